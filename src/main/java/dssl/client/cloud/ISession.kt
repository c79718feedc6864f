/*
 * Exposes a Retrofit builder for callers to finish configuring and build.
 */
package dssl.client.cloud

import retrofit2.Retrofit

interface ISession {
    val retrofitBuilder : Retrofit.Builder

}
