/*
 * Socket factory for Apache HttpClient whose TLS sockets come from its own SSLContext. That
 * context uses a trust manager that checks the server chain in two steps: first the leaf
 * certificate's validity dates, then the platform's default trust store. A failure in either step
 * is raised as a CertificateException with a fixed message, which fails the handshake. For a
 * socket layered over an existing connection, the factory's hostname verifier runs before the
 * socket is returned.
 */
package com.ralnovel.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
    /**
     * Created when the instance is initialised, before the constructor body calls init on it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // System trust store used to verify the server chain
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust anchors.
        factory.init((KeyStore) null);
        final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Compares the current time only against the first certificate's notBefore and
                    // notAfter; judging trust in the whole chain is left to the default manager.
                    chain[0].checkValidity();
                    defaultTrustManager.checkServerTrusted(chain, authType);
                } catch (Exception e) {
                   throw new CertificateException("Certificate not valid or trusted.");
                } 
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        // No key managers are passed and the default random source is used, so only the custom
        // trust manager is set.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException{
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The verifier throws when the host does not match the certificate, and in that case the
        // socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException{
        // The unconnected socket comes from the same context, so it uses the same trust manager
        // once it connects.
        return sslContext.getSocketFactory().createSocket();
    }
}
