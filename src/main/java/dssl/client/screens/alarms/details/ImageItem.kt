/*
 * List row for an image content entity, shown as a center-cropped thumbnail.
 */
package dssl.client.screens.alarms.details

import dssl.client.common.interfaces.ListItem
import dssl.client.db.entity.alarms.ThumbnailContentEntity

data class ImageItem(val content: ThumbnailContentEntity) : ListItem {
    override val itemType: Int
        get() = RowType.IMAGE_ROW_TYPE
}
