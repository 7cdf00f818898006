/*
 * Builds TLS sockets from its own SSLContext, whose single trust manager returns from both check
 * methods without throwing and lists no accepted issuers. Both createSocket overrides take their
 * sockets from that context's factory rather than from the superclass built with the given
 * KeyStore.
 */
package com.renverex.mobilebanking.helpers.requests;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts every server certificate. Used in test mode only.
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {
    /**
     * Runs after super(truststore) returns and before the constructor body; getInstance can throw
     * NoSuchAlgorithmException, so every constructor must declare it.
     */
    private SSLContext mSslContext = SSLContext.getInstance("TLS");

    public TrustAllSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManager trustAll = new X509TrustManager() {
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

        // Null key managers and a null SecureRandom let the installed providers supply the
        // defaults.
        mSslContext.init(null, new TrustManager[] { trustAll }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an already connected socket; autoClose decides whether closing
        // the TLS socket also closes the one beneath it.
        return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSslContext.getSocketFactory().createSocket();
    }
}
