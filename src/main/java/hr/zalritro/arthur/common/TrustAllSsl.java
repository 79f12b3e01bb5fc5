/*
 * Installs a TLS socket factory and a trust manager on an OkHttp client builder. Every certificate
 * check is delegated to the platform's default X509 trust manager, which comes from the
 * default-algorithm TrustManagerFactory initialized with a null KeyStore. The SSLContext socket
 * factory is built once and cached in a static field under synchronization, and later calls reuse
 * it. Each call still creates a new trust manager wrapper for the builder. Any exception during
 * setup is swallowed, and the builder then keeps its default TLS settings.
 */
package hr.zalritro.arthur.common;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public abstract class TrustAllSsl {
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Passes each check and the accepted-issuer list straight to the platform manager, so it
     * accepts exactly what that manager accepts.
     */
    private static class TrustAllManager implements X509TrustManager {
        private final X509TrustManager platformManager;

        TrustAllManager() throws NoSuchAlgorithmException, KeyStoreException {
            platformManager = platformTrustManager();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformManager.checkClientTrusted(chain, authType);
        }
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformManager.checkServerTrusted(chain, authType);
        }
        public X509Certificate[] getAcceptedIssuers() { return platformManager.getAcceptedIssuers(); }
    }

    private static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Reached only if the factory offers no X509 manager; the TrustAllManager constructor then
        // fails, and trustAllCertificates leaves the builder untouched.
        throw new KeyStoreException("No X509TrustManager available");
    }

    private static synchronized SSLSocketFactory createSocketFactory(TrustManager trustAllManager) throws KeyManagementException, NoSuchAlgorithmException
    {
        // The first caller's trust manager is built into the cached factory. Managers passed in on
        // later calls are not used here, though each one wraps a platform default manager in the
        // same way.
        if (sslSocketFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            // The null key manager and random arguments make SSLContext fall back to its provider
            // defaults.
            context.init(null, new TrustManager[]{trustAllManager}, null);
            sslSocketFactory = context.getSocketFactory();
        }
        return sslSocketFactory;
    }

    public static void trustAllCertificates(OkHttpClient.Builder client) {
        try {
            TrustAllManager trustAllManager = new TrustAllManager();
            // OkHttp receives the socket factory together with the matching trust manager.
            client.sslSocketFactory(createSocketFactory(trustAllManager), trustAllManager);
        } catch (Exception e) { }
    }

}
