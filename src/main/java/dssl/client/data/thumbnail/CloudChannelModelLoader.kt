/*
 * Plugs cloud channels into Glide. For every ChannelId whose fromCloudCamera is true, it builds a
 * cache key from getChannelId() and a CloudChannelDataFetcher. The Factory hands its Cloud and
 * ThumbnailApi to each loader it builds.
 */
package dssl.client.data.thumbnail

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.ThumbnailApi

import java.nio.ByteBuffer

class CloudChannelModelLoader(private val cloud: Cloud,
                              private val thumbnailApi: ThumbnailApi)
    : ModelLoader<ChannelId, ByteBuffer> {

    override fun buildLoadData(model: ChannelId, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer>? {
        // Width, height and options are ignored, so every requested size of one channel shares the
        // same source key and fetch.
        return ModelLoader.LoadData(ObjectKey(model.getChannelId()), CloudChannelDataFetcher(model, cloud, thumbnailApi))
    }

    override fun handles(model: ChannelId): Boolean {
        return model.fromCloudCamera
    }

    class Factory(private val cloud: Cloud,
                  private val thumbnailApi: ThumbnailApi) :
            ModelLoaderFactory<ChannelId, ByteBuffer> {

        /**
         * Each build returns a new loader that shares the factory's Cloud and ThumbnailApi
         * instances.
         */
        override fun build(multiFactory: MultiModelLoaderFactory) = CloudChannelModelLoader(cloud, thumbnailApi)

        override fun teardown() {
        }
    }
}
