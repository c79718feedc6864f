/*
 * Retrofit endpoint that fetches a server's version string as an RxJava Single.
 */
package dssl.client.network;

import io.reactivex.Single;

import retrofit2.http.GET;

public interface TrassirSdkService {
    @GET("version")
    Single<String> getVersion();
}
