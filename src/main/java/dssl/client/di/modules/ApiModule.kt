/*
 * Provides two ThumbnailApi implementations, told apart by the Named qualifiers declared in the
 * companion; both are singletons.
 */
package dssl.client.di.modules

import dagger.Module
import dagger.Provides

import dssl.client.extensions.asConverterFactory
import dssl.client.network.TrassirApi
import dssl.client.network.trustTrassir
import dssl.client.restful.ThumbnailApi

import javax.inject.Named
import javax.inject.Singleton

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import retrofit2.Retrofit

@Module
class ApiModule {
    /**
     * Shared constants so this module and the accessors in ApplicationComponent use the same
     * qualifier strings.
     */
    companion object {
        const val THUMBNAIL_API_LOCAL = "local"
        const val THUMBNAIL_API_REMOTE = "remote"
    }

    @Singleton
    @Provides
    @Named(THUMBNAIL_API_LOCAL)
    fun provideLocalThumbnailApi(): ThumbnailApi {
        return TrassirApi.getThumbnailApi(baseUrl = "https://dummyhost")
    }

    @Singleton
    @Provides
    @Named(THUMBNAIL_API_REMOTE)
    fun provideRemoteThumbnailApi(): ThumbnailApi {
        // The remote variant builds its own Retrofit with a kotlinx.serialization JSON converter
        // and an OkHttp client configured by trustTrassir, while the local one comes ready-made
        // from TrassirApi.getThumbnailApi.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://dummyhost")
            .addConverterFactory(Json.asConverterFactory())
            .client(OkHttpClient.Builder().trustTrassir().build())
            .build()
        return retrofit.create(ThumbnailApi::class.java)
    }
}
