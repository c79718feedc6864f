/*
 * Alarm content, either an image with optional URLs or a channel at a server timestamp in
 * milliseconds.
 */
package dssl.client.screens.alarms.content

import android.os.Parcelable
import dssl.client.restful.ChannelId
import kotlinx.android.parcel.Parcelize

sealed class AlarmContent : Parcelable {
    @Parcelize
    data class Image(val thumbnailUrl: String? = null, val imageUrl: String? = null) : AlarmContent()

    @Parcelize
    data class Channel(val channelId: ChannelId, val serverTimestampInMillis: Long) : AlarmContent()
}
