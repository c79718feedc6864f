/*
 * List row holding the alarm's description text, drawn by the text holder.
 */
package dssl.client.screens.alarms.details

import dssl.client.common.interfaces.ListItem

data class DescriptionItem(val description: String) : ListItem {
    override val itemType: Int
        get() = RowType.TEXT_ROW_TYPE
}
