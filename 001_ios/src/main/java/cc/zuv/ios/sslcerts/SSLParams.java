/*
 * Builds a TLS context whose only trust manager is the anonymous X509TrustManager below. It
 * returns the socket factory together with that same manager, so a caller that needs both gets a
 * matching pair. Both are public fields filled only in getSslSocketFactory, and a caller reads
 * them from the returned object after checking it for null.
 */
package cc.zuv.ios.sslcerts;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL socket factory and trust manager for ssl(true): they trust every certificate.
 */
public class SSLParams {

	private static final Logger log = LoggerFactory.getLogger(SSLParams.class);

	public SSLSocketFactory sslSocketFactory;
	public X509TrustManager trustManager;

	/**
	 * The callers pass three nulls (no certificates, key store or password), which means: trust
	 * every certificate. Gives null if no TLS context can be made.
	 */
	public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
		// Both check methods return normally for any chain and auth type, and getAcceptedIssuers
		// gives an empty array rather than null.
		X509TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers leave the provider to use its default; only the trust manager
			// array is supplied.
			context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
			SSLParams params = new SSLParams();
			params.sslSocketFactory = context.getSocketFactory();
			params.trustManager = trustManager;
			return params;
		} catch (GeneralSecurityException e) {
			// getInstance can throw NoSuchAlgorithmException and init can throw
			// KeyManagementException, both GeneralSecurityException subtypes, so either failure
			// ends here with a logged message and null.
			log.error("SSL错误 {}", e.getMessage());
			return null;
		}
	}
}
