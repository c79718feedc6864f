/*
 * Builds Retrofit clients for the server's archive, video, audio, media, cloud and thumbnail
 * endpoints. Each factory call makes a new Retrofit and, through build(connectTimeoutMs,
 * readTimeoutMs), a new OkHttpClient, so the services share no connection pool. Five factories use
 * a 10 s connect timeout and a read timeout of 0, which OkHttp treats as no limit. The thumbnail
 * client also limits reads to 10 s.
 */
package dssl.client.network

import dssl.client.cloud.CloudApi
import dssl.client.extensions.asConverterFactory
import dssl.client.restful.ThumbnailApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object TrassirApi {

    @JvmStatic
    fun getArchiveApi(address: String, port: Int): ArchiveEventsService {
        return Retrofit.Builder()
                .baseUrl("http://$address:$port/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build(10000, 0)
                .create(ArchiveEventsService::class.java)
    }

    @JvmStatic
    fun getVideoStreamApi(streamUrl: String): VideoStreamService {
        return Retrofit.Builder()
                .baseUrl(streamUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build(10000, 0)
                .create(VideoStreamService::class.java)
    }

    @JvmStatic
    fun getAudioStreamApi(streamUrl: String): AudioStreamService {
        return Retrofit.Builder()
            .baseUrl(streamUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build(10000, 0)
            .create(AudioStreamService::class.java)
    }

    @JvmStatic
    fun getMediaApi(scheme: String, address: String, port: Int): MediaEventsService {
        return Retrofit.Builder()
                .baseUrl("$scheme$address:$port/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build(10000, 0)
                .create(MediaEventsService::class.java)
    }

    @JvmStatic
    fun getCloudApi(address: String): CloudApi {
        // encodeDefaults = false leaves properties still at their default values out of serialized
        // bodies.
        val json = Json(JsonConfiguration.Stable.copy(
            encodeDefaults = false,
            // No strict mode to ignore extra fields. Keep it in mind for development.
            strictMode = false
        ))
        // Scalars is added before JSON, and Retrofit uses the first factory that accepts a type,
        // so String and primitive bodies bypass JSON.
        return Retrofit.Builder()
            .baseUrl("https://$address")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build(10000, 0)
            .create(CloudApi::class.java)
    }

    @JvmStatic
    fun getThumbnailApi(baseUrl: String): ThumbnailApi {
        // Unlike the others, this client has no RxJava call adapter and no scalars converter.
        return Retrofit.Builder()
                .addConverterFactory(Json.asConverterFactory())
                .baseUrl(baseUrl)
                .build(10000, 10000)
                .create(ThumbnailApi::class.java)
    }
}
