/*
 * Builds one process-wide OkClient and hands it out. init runs the private constructor once, and
 * later calls keep the first client. The constructor installs a default CookieManager and picks
 * interceptors from runtime flags and an InstallationFlagStore. It then applies timeouts, the
 * cookie handler and certificate pinning before building. getClient reads the stored instance, so
 * init must run first.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.RequestRecordingInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.InstallationFlagStore;
import com.mirovel.mobile.sdk.android.library.interceptor.SignedRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.ErrorResponseInterceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class ClientProvider {

	/**
	 * Set only by the first init call; later configs never replace it.
	 */
	private static ClientProvider instance;
	private final OkClient client;
	
	private static final byte[] ENCODED = {
		10, -45, -86, 4, -25, -6, -1, 9, 3, 70, -82, 7, 81, -78, 9, -3, 80, -65, 0, -11, 0, 13, 5, -1, 8, 4, -17, 17
	};

	private ClientProvider(final Context context,
	                       final MirovelClientConfigModel clientConfigModel
	                      )
	{
		try {
			// set the cookie manager for clients cookies
			final CookieManager cookieManager = new CookieManager();
			// The manager becomes the JVM-wide default, and the builder later receives it back
			// through CookieHandler.getDefault(), so the client shares cookies with any other user
			// of the default handler.
			CookieHandler.setDefault(cookieManager);

			// set the cookie policy
			if (clientConfigModel.shouldStoreCookies()) {
				// ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that
				// sent them.
				cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
			} else {
				cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
				// clear the cookies stored so far
				if (cookieManager.getCookieStore() != null) {
					cookieManager.getCookieStore().removeAll();
				}
			}

			// configure http client
			// set the default timeout to 1 minute
			final int connectionTimeout = clientConfigModel.getHttpClientTimeout() <= 0 ? 60000 : clientConfigModel
					.getHttpClientTimeout();
			final OkClientBuilder clientBuilder = new OkClientBuilder();

			// optional interceptors are switched on by flags looked up at runtime
			Object flags;
			try {
				// A reflective failure arrives wrapped, so rethrowing its cause lets the outer
				// catch see the underlying exception.
				flags = ReflectionHelper.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
			} catch (Throwable e) {
				throw e.getCause();
			}

			boolean firstFlag;
			try {
				firstFlag = (Boolean) ReflectionHelper.loadClass("\u02c9").getMethod("\u02ce", null).invoke(flags, null);
			} catch (Throwable e) {
				throw e.getCause();
			}
			// Each flag read from the same flags object switches on one optional interceptor, and
			// interceptors are handed to the builder in the order of these steps.
			if (firstFlag) {
				Interceptor interceptor;
				try {
					interceptor = (Interceptor) ReflectionHelper.loadClass("com.mirovel.mobile.sdk.android.library.interceptor.ConditionalRequestInterceptor")
							.getDeclaredConstructor(null).newInstance(null);
				} catch (Throwable e) {
					throw e.getCause();
				}
				clientBuilder.addInterceptor(interceptor);
			}

			boolean secondFlag;
			try {
				secondFlag = (Boolean) ReflectionHelper.loadClass("\u02c9").getMethod("\u02cf", null).invoke(flags, null);
			} catch (Throwable e) {
				throw e.getCause();
			}
			if (secondFlag) {
				clientBuilder.addInterceptor(new RequestRecordingInterceptor());
			}

			final InstallationFlagStore interceptorCheck =
					new InstallationFlagStore(context);
			// Exactly one of these two interceptors is added, depending on the stored installation
			// flag, and both receive the client config.
			if (interceptorCheck.isFlagSet()) {
				clientBuilder.addInterceptor(new SignedRequestInterceptor(clientConfigModel));
			} else {
				clientBuilder.addInterceptor(new ErrorResponseInterceptor(clientConfigModel, interceptorCheck));
			}

			try {
				// Connect and read use the same timeout. For example, a configured 30000 stays
				// 30000, while 0 or -1 becomes 60000.
				this.client = clientBuilder.connectTimeout(connectionTimeout)
						.readTimeout(connectionTimeout)
						.cookieHandler(CookieHandler.getDefault())
						.pinCertificate(context.getResources(),
								clientConfigModel.getCertificatePinningKeyStore(),
								clientConfigModel.getKeyStoreHash())
						.build();
			} catch (final Exception e) {

				// any failure while building the client is reported as a security problem
				throw new SecurityException(
						decode(ENCODED[6],
								ENCODED[18],
								ENCODED[18]).intern(), e);
			}
		} catch (final Throwable t) {
			// sneakyThrow never returns; the throw is only there for the compiler, so checked
			// throwables leave the constructor undeclared.
			throw sneakyThrow(t);
		}
	}

	public static void init(final Context context, final MirovelClientConfigModel clientConfigModel) {
		// configure static http client instance
		if (instance == null) {
			instance = new ClientProvider(context, clientConfigModel);
		}
	}

	/**
	 * Reads the instance built by init, so init must have been called earlier.
	 */
	public static OkClient getClient() {
		return instance.client;
	}
	/**
	 * Builds a string of 25 - 4*key bytes. The first byte comes from seed, and each next byte is
	 * the previous one minus an ENCODED entry plus 2. The entries are read from index size+5
	 * onward, so key 0 gives 25 bytes and size 3 starts at ENCODED[8].
	 */
	private static String decode(short size, byte seed, byte key) {
		byte[] out = new byte[25 - 4 * key];
		int off = size + 4;
		key = (byte) (70 - 2 * seed);
		for (int i = 0; ; i++) {
			out[i] = key;
			if (i == out.length-1) {
				break;
			}
			key = (byte) (key - ENCODED[++off] + 2);
		}
		// The hibyte constructor with 0 maps each byte to the char of the same unsigned value,
		// with no charset decoding.
		return new String(out, 0);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged.
		throw (T) thrown;
	}
}
