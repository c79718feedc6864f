/*
 * Retrofit call that pings /media/{token} with a counter and a sid and returns the reply as text.
 */
package dssl.client.network

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MediaEventsService {
    @GET("/media/{token}")
    fun ping(@Path("token") token: String,
             @Query("ping") count: Long,
             @Query("sid") sid: String): Observable<String>
}
