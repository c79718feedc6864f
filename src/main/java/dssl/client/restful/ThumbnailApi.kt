/*
 * Declares suspend Retrofit calls that fetch channel thumbnails. The cloud call posts JSON to a
 * node host and gets a typed response.
 */
package dssl.client.restful

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ThumbnailApi {

    @POST("https://{node}/thumbnail_get")
    @Headers("Content-Type: application/json;charset=utf-8", "Accept: application/json")
    suspend fun getCloudThumbnail(@Path("node") node: String, @Query("sid") sid: String, @Body payload: ThumbnailRequestBody): Response<ThumbnailResponseBody>

    /**
     * The local call posts to the server's address and port, passes session, server and channel as
     * query parameters, and returns the raw body.
     */
    @POST("https://{address}:{port}/thumbnail")
    suspend fun getLocalThumbnail(
        @Path("address") address: String,
        @Path("port") port: Int,
        @Query("sid") sid: String,
        @Query("server") server: String,
        @Query("channel") channel: String,
        @Body payload: ThumbnailLocalRequestBody
    ): Response<ResponseBody>
}
