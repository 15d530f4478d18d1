/*
 * The constructor resolves the trust manager inside the super(...) argument, so it exists before
 * the superclass builds its SSLContext.
 */
package com.privilix.privilix.api;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS 1.1/1.2 socket factory of SSLSocketFactoryCompat over the platform's default trust
 * manager, for the clients that build it with no arguments.
 */
public class TLSSocketFactory extends SSLSocketFactoryCompat {

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        super(defaultTrustManager());
    }

    /**
     * init with a null KeyStore loads the system's default CA store. The first X509TrustManager
     * among the managers is returned; an unknown algorithm, or a factory with none, ends in an
     * exception.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new IllegalStateException("No X509TrustManager");
    }
}
