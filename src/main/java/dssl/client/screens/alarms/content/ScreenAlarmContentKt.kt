/*
 * Converts a stored alarm content entity into the page model used by the content screen. Image
 * entities keep their thumbnail and image URLs. Both channel kinds become an archive position
 * tagged with its source. P2P channels use the alarm's device GUID in place of a server GUID.
 */
package dssl.client.screens.alarms.content

import dssl.client.db.data.alarms.AlarmData
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.ThumbnailContentEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity
import dssl.client.restful.ChannelId

import java.util.concurrent.TimeUnit

internal fun ThumbnailContentEntity.toAlarmContent(alarm: AlarmData): AlarmContent {
    // The time is cut down from microseconds to milliseconds and the UTC offset is added:
    // 1_000_000_500 µs with a 180-minute offset gives 1_000_000 + 10_800_000 = 11_800_000 ms.
    return when (this) {

        is ImageContentEntity -> AlarmContent.Image(thumbnailUrl, imageUrl)

        is TrassirChannelContentEntity -> AlarmContent.Channel(
                channelId = ChannelId(channelGuid, serverGuid).also { it.fromCloudTrassir = true },
                serverTimestampInMillis =
                    TimeUnit.MICROSECONDS.toMillis(alarm.createdTimestampMicros) +
                    TimeUnit.MINUTES.toMillis(alarm.utcOffsetMinutes.toLong()))

        is P2PChannelContentEntity -> AlarmContent.Channel(
                channelId = ChannelId(channelGuid, alarm.deviceGuid).also { it.fromCloudCamera = true },
                serverTimestampInMillis =
                    TimeUnit.MICROSECONDS.toMillis(alarm.createdTimestampMicros) +
                    TimeUnit.MINUTES.toMillis(alarm.utcOffsetMinutes.toLong()))
    }
}
