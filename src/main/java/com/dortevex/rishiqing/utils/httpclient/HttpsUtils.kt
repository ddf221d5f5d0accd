/*
 * Builds TLS pieces from the platform's default trust store. initTrustManager takes the first
 * X509TrustManager from the default TrustManagerFactory, and initSSLSocketFactory puts a fresh TLS
 * context around that manager.
 */
package com.dortevex.rishiqing.utils.httpclient

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS for HttpClient with the platform's own trusted certificates.
 */
object HttpsUtils {
    fun initTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system's default CA certificates.
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun initSSLSocketFactory(): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(initTrustManager()), null)
        return sslContext.socketFactory
    }
}
