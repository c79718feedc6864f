/*
 * List row for a channel content entity, which the factory draws with a play icon.
 */
package dssl.client.screens.alarms.details

import dssl.client.common.interfaces.ListItem
import dssl.client.db.entity.alarms.ThumbnailContentEntity

data class ChannelItem(val content: ThumbnailContentEntity) : ListItem {
    override val itemType: Int
        get() = RowType.CHANNEL_ROW_TYPE
}
