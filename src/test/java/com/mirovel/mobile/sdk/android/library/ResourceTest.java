/*
 * Exercises the resource helpers against the test server: the built-in profile helper returns the
 * signed-in user's profile, an expired token leads to a PIN prompt and a retried call, and a 400
 * answer reaches resourceCallBadRequest. BadProfileQuery shows how an app's own
 * ResourceHelperAbstract subclass plugs in: it declares a Retrofit interface, calls it with the
 * helper's authentication header, and hands failures to handleFailure so the base class picks the
 * handler callback.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    /**
     * Each error callback stores a fixed label, while success stores the response body itself.
     */
    private static final class Outcome extends MirovelResourceHandler<String> {
        volatile String result;

        @Override
        public void resourceCallSuccess(final String body) {
            result = body;
        }

        @Override
        public void resourceCallError() {
            result = "error";
        }

        @Override
        public void resourceCallErrorAuthenticationFailed() {
            result = "authentication failed";
        }

        @Override
        public void resourceCallBadRequest() {
            result = "bad request";
        }

        @Override
        public void getUnauthorizedClient() {
            result = "unauthorized client";
        }

        @Override
        public void getScopeError() {
            result = "scope error";
        }

        @Override
        public void getInvalidGrantType() {
            result = "invalid grant type";
        }
    }

    /** An app's own helper, asking the profile for something it does not take. */
    private static final class BadProfileQuery extends ResourceHelperAbstract<String> {

        /**
         * The fields=everything query is what the server answers with a 400 in
         * aBadRequestReachesResourceCallBadRequest.
         */
        interface Api {
            @GET("/profile?fields=everything")
            void get(@Header("Authorization") String authorization, Callback<String> callback);
        }

        BadProfileQuery(final MirovelClient client) throws Throwable {
            super(client, true);
        }

        @Override
        protected void performResourceActionImpl(final MirovelResourceHandler<String> handler, final String[] scopes,
                final String... params) {
            restAdapter.create(Api.class).get(getAuthenticationHeader(), new Callback<String>() {
                @Override
                public void success(final String body, final Response response) {
                    handler.resourceCallSuccess(body);
                }

                @Override
                public void failure(final RetrofitError error) {
                    // Hands handleFailure the original scopes and params along with the error, so
                    // the base class gets everything the first call used.
                    handleFailure(error, handler, scopes, params);
                }
            });
        }
    }

    @Test
    public void getProfileClientReturnsTheSignedInUsersProfile() throws Throwable {
        final MirovelClient client = TestHost.signIn("1234");
        final Outcome outcome = new Outcome();
        new ResourceHelperAbstract.GetProfileClient(client).performResourceAction(outcome, TestHost.SCOPES);
        TestHost.await(() -> outcome.result != null);
        // The profile body must name alice as its subject.
        assertTrue(outcome.result, outcome.result.contains("\"sub\":\"alice\""));
    }

    @Test
    public void anExpiredTokenReauthorizesOnceAndRetries() throws Throwable {
        final MirovelClient client = TestHost.signIn("1234");
        // Expires the tokens on the server, so the first profile call is refused and the SDK asks
        // for the PIN.
        TestHost.standIn(client, "POST", "/stand-in/expire-tokens", "");
        final Outcome outcome = new Outcome();
        new ResourceHelperAbstract.GetProfileClient(client).performResourceAction(outcome, TestHost.SCOPES);
        // Answers the PIN prompt; the retried call only starts after it.
        TestHost.enterPin("1234");
        TestHost.await(() -> outcome.result != null);
        assertTrue(outcome.result, outcome.result.contains("\"sub\":\"alice\""));
        // isRetry confirms the body came from the second attempt, not the first.
        assertTrue(outcome.isRetry());
    }

    @Test
    public void aBadRequestReachesResourceCallBadRequest() throws Throwable {
        final MirovelClient client = TestHost.signIn("1234");
        final Outcome outcome = new Outcome();
        new BadProfileQuery(client).performResourceAction(outcome, TestHost.SCOPES);
        TestHost.await(() -> outcome.result != null);
        assertEquals("bad request", outcome.result);

        // a 400 with an empty body, or one that is not JSON, is a bad request too
        for (final String body : new String[]{"", "Bad Request"}) {
            // Queues the 400 for the next /profile request, so this time the built-in helper, not
            // BadProfileQuery, meets it.
            TestHost.answerNext("/profile", 400, ResponseBody.create(null, body));
            final Outcome plain = new Outcome();
            new ResourceHelperAbstract.GetProfileClient(client).performResourceAction(plain, TestHost.SCOPES);
            TestHost.await(() -> plain.result != null);
            // The body is the assertion message, so a failure shows which of the two cases broke.
            assertEquals(body, "bad request", plain.result);
        }
    }
}
