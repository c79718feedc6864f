/*
 * Loads a channel's thumbnail from its local server as a Glide data fetcher. It looks up the
 * channel's strong connection, then in a coroutine waits for the connection status and checks that
 * an address and SDK port are set. It then requests the thumbnail through ThumbnailApi and reports
 * the bytes or a failure to the callback, keeping the launched job in loadingJob.
 */
package dssl.client.data.thumbnail

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import dssl.client.MainActivity
import dssl.client.restful.ChannelId
import dssl.client.restful.ThumbnailApi
import dssl.client.restful.ThumbnailLocalRequestBody
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import java.nio.ByteBuffer

class LocalServerChannelDataFetcher(
    private val channelId: ChannelId,
    private val thumbnailApi: ThumbnailApi
) : ChannelDataFetcher() {
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
        val connection = MainActivity.settings.getStrongConnection(channelId)
        // With no connection, the failure is reported at once and no coroutine is started.
        if (connection == null) {
            callback.onLoadFailed(Exception("No server for channel: ${channelId.getId()}"))
            return
        }
        loadingJob = GlobalScope.launch(getExceptionHandler(callback)) {
            // The address and port are read only after this wait has finished.
            connection.connectionStatusAsync.await()
            if (connection.address.isNullOrEmpty() || connection.sdkPort == 0) {
                callback.onLoadFailed(Exception("Server disabled or unreachable"))
                return@launch
            }
            val serverId = channelId.getServerId()
            var connId = serverId
            // A non-empty remote id replaces the server id as the connection id, in both the query
            // arguments and the request body.
            if (channelId.remote.isNotEmpty()) connId = channelId.remote
            val response = thumbnailApi.getLocalThumbnail(
                connection.address,
                connection.sdkPort,
                connection.currentSid,
                connId,
                channelId.channel,
                ThumbnailLocalRequestBody(channelId.channel, connId)
            )
            if (response.isSuccessful()) {
                callback.onDataReady(ByteBuffer.wrap(response.body()?.bytes()))
            } else {
                callback.onLoadFailed(Exception("Loading image for ${channelId.getId()} failed:\n ${response.message()}"))
            }
        }
    }

}
