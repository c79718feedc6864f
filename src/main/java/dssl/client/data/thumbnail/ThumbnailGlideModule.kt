/*
 * Registers two Glide model loaders that turn a ChannelId into image bytes: one backed by the
 * local thumbnail API, then one backed by the cloud and the remote thumbnail API, both taken from
 * the application component.
 */
package dssl.client.data.thumbnail

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.module.LibraryGlideModule
import dssl.client.TrassirApp
import dssl.client.restful.ChannelId
import java.nio.ByteBuffer

class ThumbnailGlideModule : LibraryGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Glide tries appended loaders in registration order, so the local loader is asked first.
        registry.append(
            ChannelId::class.java,
            ByteBuffer::class.java,
            LocalChannelModelLoader.Factory(TrassirApp.getInstance().appComponent.localThumbnailApi)
        )
        registry.append(
            ChannelId::class.java,
            ByteBuffer::class.java,
            CloudChannelModelLoader.Factory(
                TrassirApp.getInstance().appComponent.cloud,
                TrassirApp.getInstance().appComponent.remoteThumbnailApi
            )
        )
    }
}
