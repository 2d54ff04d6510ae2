/*
 * Helpers for preparing HttpURLConnection objects for HTTPS. isSslAvailable decides once, and
 * caches in static fields, whether this session can already use HttpsURLConnection. It bases that
 * on the process role, an active client applet session or a Java Web Start service.
 * applyPermissiveSsl consults it and, when it is false, gives an HTTPS connection its own
 * SSLContext built from TRUST_ALL_MANAGERS along with the ALLOW_ALL_HOSTNAMES verifier, both of
 * which forward every check to the platform defaults.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.ClientApplet;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class provides common utility static functions for use in SSL connections.
 */
public class SSLStatics {

    private static boolean sslEnabled = false;
    /**
     * Each method builds a fresh default trust manager through defaultTrustManager and forwards to
     * it, so certificate checks follow the JVM's default trust store; a setup failure surfaces as
     * IllegalStateException rather than CertificateException.
     */
    public static final TrustManager[] TRUST_ALL_MANAGERS = new TrustManager[]{
        new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager().getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(
                    X509Certificate[] certs, String authType) throws CertificateException {
                defaultTrustManager().checkClientTrusted(certs, authType);
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) throws CertificateException {
                defaultTrustManager().checkServerTrusted(certs, authType);
            }
        }
    };
    /**
     * Delegates to whatever default verifier HttpsURLConnection holds at the moment verify is
     * called.
     */
    public static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {

        @Override
        public boolean verify(String host, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    };

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust material, and the
            // first X509TrustManager it returns is used.
            tmf.init((KeyStore)null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager)tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
    /**
     * Together with available, this caches the answer of isSslAvailable; once checked is set, the
     * answer is never recomputed.
     */
    private static boolean checked = false;

    private static boolean available = false;

    /**
     * Determine (only once) whether this session is able to call HttpsURLConnection.
     */
    public static boolean isSslAvailable() {
        if (!checked) {
            checked = true;
            // Only client processes that are neither server nor standalone can get true.
            if (!Util.isClient() || Util.isServer() || Util.isStandalone()) {
                available = false;
            } else if (ClientApplet.sessionActive) {
                available = true;
            } else {
                // Check whether this is a Java Web Start instance by
                // calling the BasicService.getCodeBase() method.
                try {
                    // A successful lookup and getCodeBase call mark this as a Web Start launch;
                    // UnavailableServiceException means it is not one.
                    BasicService service = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
                    service.getCodeBase();
                    available = true;
                } catch (UnavailableServiceException e) {
                    available = false;
                }
            }
            return available;
        } else {
            return available;
        }
    }

    public static void applyPermissiveSsl(HttpURLConnection httpConn) {
        // If we are unable to access SSL, install our own SSL context on the connection.
        if (!SSLStatics.isSslAvailable()) {
            // Any Throwable during setup is swallowed, leaving the connection with the socket
            // factory and verifier it already had.
            try {
                // Plain HTTP connections are left untouched.
                if (httpConn instanceof HttpsURLConnection) {
                    HttpsURLConnection sslConn = (HttpsURLConnection)httpConn;
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, SSLStatics.TRUST_ALL_MANAGERS, new SecureRandom());
                    sslConn.setSSLSocketFactory(sc.getSocketFactory());
                    sslConn.setHostnameVerifier(SSLStatics.ALLOW_ALL_HOSTNAMES);
                }
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
