/*
 * Retrofit suspend calls that fetch either one JPEG frame or an MJPEG stream from path {token},
 * relative to the base URL.
 */
package dssl.client.network

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Streaming

interface VideoStreamService {

    @GET("{token}")
    @Headers("User-Agent: Android TRASSIR Client", "Accept: image/jpeg")
    suspend fun getJpegFrame(@Path("token") token: String): ResponseBody

    @GET("{token}")
    @Headers("User-Agent: Android TRASSIR Client", "Accept: image/jpeg", "Connection: close")
    @Streaming
    suspend fun getMjpegStream(@Path("token") token: String): ResponseBody

}
