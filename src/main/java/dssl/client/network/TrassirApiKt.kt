/*
 * Extensions that turn a Retrofit builder into a client with millisecond timeouts and a custom TLS
 * setup, plus an optional body logger. build is the shared path: it creates a fresh OkHttpClient
 * with both timeouts and trustTrassir, attaches it and builds the Retrofit. buildApi then creates
 * the service for the reified type T.
 */
@file:JvmName("TrassirApiKt")

package dssl.client.network

import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.create

inline fun <reified T> Retrofit.Builder.buildApi(
        connectTimeoutMs: Long = 10000L,
        readTimeoutMs: Long = 10000L
): T = build(connectTimeoutMs, readTimeoutMs).create()

fun Retrofit.Builder.build(connectTimeoutMs: Long, readTimeoutMs: Long): Retrofit {
    return client(OkHttpClient.Builder()
            .withConnectionTimeout(connectTimeoutMs)
            .withReadTimeout(readTimeoutMs)
            .trustTrassir()
            .build()
    ).build()
}

fun OkHttpClient.Builder.trustTrassir(): OkHttpClient.Builder {
    // The same manager object goes both into the SSLContext and into sslSocketFactory, so the
    // socket factory and OkHttp use one trust manager.
    val X509_MANAGER = object : X509TrustManager {
        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // Any server certificate is accepted as long as it is within its validity period.

            try {
                // Only the first certificate, the server's own, is checked. An empty chain throws
                // an index exception here and, like an expired or not-yet-valid certificate, is
                // reported as CertificateException.
                val cert = chain[0]
                cert.checkValidity()
            } catch (e: Exception) {
                throw CertificateException("Certificate not valid or trusted.");
            }
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    val trustAllCerts: Array<TrustManager> = arrayOf(X509_MANAGER)

    val sc = SSLContext.getInstance("SSL")
    sc.init(null, trustAllCerts, SecureRandom())
    // Every host name is accepted, so the certificate's names are not compared with the requested
    // host.
    hostnameVerifier { _, _ -> true }
    sslSocketFactory(sc.socketFactory, X509_MANAGER)
    return this
}

fun OkHttpClient.Builder.withLogs(): OkHttpClient.Builder {
    val logging = HttpLoggingInterceptor()
    // BODY level logs request and response lines, headers and full bodies.
    logging.level = HttpLoggingInterceptor.Level.BODY
    addInterceptor(logging)
    return this
}

/**
 * Both helpers take milliseconds; in OkHttp, 0 means no timeout.
 */
fun OkHttpClient.Builder.withConnectionTimeout(timeout: Long): OkHttpClient.Builder =
    connectTimeout(timeout, TimeUnit.MILLISECONDS)

fun OkHttpClient.Builder.withReadTimeout(timeout: Long): OkHttpClient.Builder =
    readTimeout(timeout, TimeUnit.MILLISECONDS)
