/*
 * Builds an authorization code request URL by appending oauth/authorize to a base URL and then
 * each query parameter in call order; baseUrl must be called first, since every other method uses
 * the builder it creates.
 */
package unnamed;

import android.net.Uri;

/**
 * Builds the authorize URL of the authorization code flow.
 */
public final class AuthorizeUrlBuilder {

    private Uri.Builder builder;

    public AuthorizeUrlBuilder baseUrl(final String baseUrl) {
        // Calling baseUrl again starts a new builder and drops the parameters added so far.
        builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("oauth/authorize");
        return this;
    }

    public AuthorizeUrlBuilder codeResponse() {
        // Uri.Builder percent-encodes each value it appends.
        builder.appendQueryParameter("response_type", "code");
        return this;
    }

    public AuthorizeUrlBuilder clientId(final String clientId) {
        builder.appendQueryParameter("client_id", clientId);
        return this;
    }

    public AuthorizeUrlBuilder redirectUri(final String redirectUri) {
        builder.appendQueryParameter("redirect_uri", redirectUri);
        return this;
    }

    public AuthorizeUrlBuilder scope(final String scope) {
        builder.appendQueryParameter("scope", scope);
        return this;
    }

    public AuthorizeUrlBuilder state(final String state) {
        builder.appendQueryParameter("state", state);
        return this;
    }

    public String build() {
        return builder.build().toString();
    }
}
