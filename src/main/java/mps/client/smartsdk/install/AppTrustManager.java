/*
 * Hands out one X509TrustManager, made once per AppTrustManager. Its client and server checks
 * return without throwing, so every certificate chain passes. It is shaped for SSLContext.init,
 * which is how RxspConfigurator's constructor uses the manager it is given.
 */
package mps.client.smartsdk.install;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust for the HTTPS connections to a printer's settings servlet. Printers carry self-signed
 * certificates, so the certificate the printer presents is accepted.
 */
public class AppTrustManager {
    private final X509TrustManager _trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty list, so no certificate authority is named to the peer.
            return new X509Certificate[0];
        }
    };

    public X509TrustManager getTrustManager() {
        return _trustManager;
    }
}
