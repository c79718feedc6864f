/*
 * Retrofit definition for fetching an AAC audio stream from /media/{token}, with channel count,
 * sample rate and bitrate as query parameters. The path starts with a slash, so it replaces any
 * path in the base URL. @Streaming hands the body over unbuffered, and the subscriber reads and
 * closes it.
 */
package dssl.client.network

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AudioStreamService {

    @GET("/media/{token}?stream=audio&container=aac")
    @Headers("User-Agent: Android TRASSIR Client", "Accept: audio/aac", "Connection: close")
    @Streaming
    fun getAacStream(
        @Path("token") token: String,
        @Query("channels") channelCount: Int,
        @Query("samplerate") sampleRate: Int,
        @Query("bitrate") bitRate: Int
    ): Observable<ResponseBody>

}
