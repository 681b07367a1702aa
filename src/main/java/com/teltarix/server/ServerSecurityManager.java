/*
 * Hands HTTPS connections the platform's default hostname verifier and SSL socket factory; the URL
 * passed to getHostnameVerifier does not change the result.
 */
package com.teltarix.server;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS settings for the library's HTTPS connections: the platform's own checks.
 */
public final class ServerSecurityManager {

    private ServerSecurityManager() {}

    public static HostnameVerifier getHostnameVerifier(URL url) {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
