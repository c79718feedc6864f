/*
 * OkHttp interceptor that lets a single request override the chain's connect, read and write
 * timeouts through headers named by the companion constants. Values are in milliseconds, written
 * as decimal text. Each header found is removed before the request goes on, and a timeout without
 * a header keeps the chain's value.
 */
package dssl.client.network

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class TimeoutsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()

        var connectTimeOut = chain.connectTimeoutMillis()
        var readTimeOut = chain.readTimeoutMillis()
        var writeTimeOut = chain.writeTimeoutMillis()

        val connectNew = req.header(CONNECT_TIMEOUT)
        val readNew = req.header(READ_TIMEOUT)
        val writeNew = req.header(WRITE_TIMEOUT)

        val request = req.newBuilder()

        // A missing or empty header leaves the timeout unchanged, while a non-numeric value makes
        // toInt throw NumberFormatException and fail the call. Example: READ_TIMEOUT "30000" gives
        // a 30 s read timeout for this call only.
        if (!connectNew.isNullOrEmpty()) {
            connectTimeOut = connectNew.toInt()
            request.removeHeader(CONNECT_TIMEOUT)
        }

        if (!readNew.isNullOrEmpty()) {
            readTimeOut = readNew.toInt()
            request.removeHeader(READ_TIMEOUT)
        }

        if (!writeNew.isNullOrEmpty()) {
            writeTimeOut = writeNew.toInt()
            request.removeHeader(WRITE_TIMEOUT)
        }

        val build = request.build()

        return chain.withConnectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
            .withReadTimeout(readTimeOut, TimeUnit.MILLISECONDS)
            .withWriteTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
            .proceed(build)
    }

    companion object {
        const val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"
        const val READ_TIMEOUT = "READ_TIMEOUT"
        const val WRITE_TIMEOUT = "WRITE_TIMEOUT"
    }
}
