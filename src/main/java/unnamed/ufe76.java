package unnamed;

import android.net.Uri;

/**
 * Builds the authorize URL of the authorization code flow.
 */
public final class ufe76 {

    private Uri.Builder builder;

    public ufe76 ˊ(final String baseUrl) {
        builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("oauth/authorize");
        return this;
    }

    public ufe76 ˊ() {
        builder.appendQueryParameter("response_type", "code");
        return this;
    }

    public ufe76 ˋ(final String clientId) {
        builder.appendQueryParameter("client_id", clientId);
        return this;
    }

    public ufe76 ˎ(final String redirectUri) {
        builder.appendQueryParameter("redirect_uri", redirectUri);
        return this;
    }

    public ufe76 ˏ(final String scope) {
        builder.appendQueryParameter("scope", scope);
        return this;
    }

    public ufe76 ᐝ(final String state) {
        builder.appendQueryParameter("state", state);
        return this;
    }

    public String ˋ() {
        return builder.build().toString();
    }
}
