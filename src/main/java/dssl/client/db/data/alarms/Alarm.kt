/*
 * Joins an alarm's stored row with its attached image and channel content, and exposes the
 * AlarmData fields by delegating every property to that row.
 */
package dssl.client.db.data.alarms

import dssl.client.db.entity.alarms.AlarmWithPendingUpdatesView
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.ThumbnailContentEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity

class Alarm(
    protected val alarmData: AlarmWithPendingUpdatesView,
    protected val images: List<ImageContentEntity>,
    protected val trassirChannels: List<TrassirChannelContentEntity>,
    protected val p2pChannels: List<P2PChannelContentEntity>
) : AlarmData by alarmData {

    /**
     * Built on each read as three lists in a fixed order: images, an always-empty middle list,
     * then P2P channels followed by Trassir channels.
     */
    val contents: List<List<ThumbnailContentEntity>>
        get() = listOf(images, emptyList(), listOf(p2pChannels, trassirChannels).flatten())
}
