/*
 * Counterpart to CloudChannelModelLoader for channels whose fromCloudCamera is false. The two
 * handles() checks are exact opposites, so each ChannelId is accepted by exactly one of the two
 * loaders. Accepted channels get a LocalServerChannelDataFetcher, keyed the same way by
 * getChannelId().
 */
package dssl.client.data.thumbnail

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

import dssl.client.restful.ChannelId
import dssl.client.restful.ThumbnailApi

import java.nio.ByteBuffer

class LocalChannelModelLoader(private val thumbnailApi: ThumbnailApi)
    : ModelLoader<ChannelId, ByteBuffer> {

    override fun buildLoadData(model: ChannelId, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer>? {
        // The key ignores size and options, as in the cloud loader.
        return ModelLoader.LoadData(ObjectKey(model.getChannelId()), LocalServerChannelDataFetcher(model, thumbnailApi))
    }

    override fun handles(model: ChannelId): Boolean {
        return !model.fromCloudCamera
    }

    class Factory(private val thumbnailApi: ThumbnailApi) :
            ModelLoaderFactory<ChannelId, ByteBuffer> {

        override fun build(multiFactory: MultiModelLoaderFactory) = LocalChannelModelLoader(thumbnailApi)

        override fun teardown() {
        }
    }
}
