/*
 * Builds a TLS context whose trust comes from a given key store and can install it as the
 * process-wide default for HTTPS connections.
 */
package com.telvenia.radioxdevel.utils;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** An SSL context trusting the given key store (the platform's trust when it is empty) */
public class SecureHttpClient {
    private final SSLContext sslContext;

    public SecureHttpClient(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store must already be loaded, or size() throws. A null argument makes the
        // factory use the platform's default trust anchors.
        factory.init(keyStore.size() > 0 ? keyStore : null);
        sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered. The null random source
        // means the default one is used.
        sslContext.init(null, factory.getTrustManagers(), null);
    }

    /** Installs the context's socket factory as HttpsURLConnection's default */
    public void apply() throws Exception {
        // This changes the default for every HttpsURLConnection created afterwards in the process,
        // not only this caller's connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
