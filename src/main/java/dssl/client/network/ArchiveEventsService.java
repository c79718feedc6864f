/*
 * Declares a Retrofit GET on archive_events, with token and sid query parameters, returning raw
 * strings as an RxJava Observable.
 */
package dssl.client.network;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ArchiveEventsService {
    @GET("archive_events")
    Observable<String> archiveEvents(
            @Query("token") String token,
            @Query("sid") String sid
    );
}
