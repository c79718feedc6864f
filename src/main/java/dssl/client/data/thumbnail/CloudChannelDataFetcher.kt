/*
 * Fetches a thumbnail for a cloud camera channel. It first looks up the channel's connection in
 * the app settings, failing at once without starting a coroutine if none exists. It then launches
 * a coroutine that waits for the cloud connection status. Next it resolves the node and session id
 * from the connection's node key, posts a thumbnail request for that single channel, and decodes
 * the Base64 image in the reply. Exceptions thrown inside the coroutine go to the base class
 * handler.
 */
package dssl.client.data.thumbnail

import android.util.Base64

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.DataFetcher.DataCallback

import dssl.client.MainActivity
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.ThumbnailApi
import dssl.client.restful.ThumbnailRequestBody
import dssl.client.restful.ThumbnailRequestDevice

import java.nio.ByteBuffer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

class CloudChannelDataFetcher(private val channelId: ChannelId,
                              private val cloud: Cloud,
                              private val thumbnailApi: ThumbnailApi)
    : ChannelDataFetcher() {

    @Suppress("EXPERIMENTAL_API_USAGE")
    override fun loadData(priority: Priority, callback: DataCallback<in ByteBuffer>) {
        val connection = MainActivity.settings.getStrongConnection(channelId)
        if (connection == null) {
            callback.onLoadFailed(Exception())
            return
        }
        loadingJob = GlobalScope.launch(getExceptionHandler(callback)) {
            cloud.connectionStatusAsync.await()

            // Both values come from the same node key, and the request needs both of them, so the
            // load fails if either is missing.
            val node = cloud.getNode(connection.nodeKey)
            val sid = cloud.getNodeSid(connection.nodeKey)
            if (node == null || sid == null) {
                callback.onLoadFailed(Exception("Node or sid not available"))
                return@launch
            }

            // The request names exactly one device holding one channel, so only the first returned
            // thumbnail matters.
            val device = listOf(ThumbnailRequestDevice(channelId.getServerId(), listOf(channelId.channel), "", 0))
            val body = ThumbnailRequestBody(device)
            val response = thumbnailApi.getCloudThumbnail(node, sid, body)

            if (response.isSuccessful) {
                // An empty string is treated the same as a missing body or an empty thumbnail
                // list.
                val base64 = response.body()?.thumbnails?.firstOrNull()?.base64Image?.takeIf { it.isNotEmpty() }
                if (base64 == null) {
                    callback.onLoadFailed(Exception("No thumbnail content"))
                    return@launch
                }
                // Flag 0 is Base64.DEFAULT. The decoded array is wrapped rather than copied into
                // the buffer.
                callback.onDataReady(ByteBuffer.wrap(Base64.decode(base64, 0)))
            } else {
                // This branch covers a non-success HTTP status; network exceptions from the call
                // go to the exception handler instead.
                callback.onLoadFailed(Exception("Loading image for ${channelId.getId()} failed:\n ${response.message()}"))
            }
        }
    }
}
