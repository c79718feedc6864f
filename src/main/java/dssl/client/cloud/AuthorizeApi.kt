/*
 * Declares a Retrofit interface that posts an authorization request and returns the response as an
 * RxJava Single.
 */
package dssl.client.cloud

import dssl.client.models.AuthorizeRequestOauth
import dssl.client.models.AuthorizeRequestPassword
import dssl.client.models.AuthorizeResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthorizeApi {
    @POST("api-authorize")
    fun authorize(@Body body: AuthorizeRequestPassword): Single<AuthorizeResponse>
    /**
     * Kotlin picks this overload by body type, and both overloads post to the same path.
     */
    @POST("api-authorize")
    fun authorize(@Body body: AuthorizeRequestOauth): Single<AuthorizeResponse>
}
