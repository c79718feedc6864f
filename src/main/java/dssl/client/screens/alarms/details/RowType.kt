/*
 * View type ids that link each list item to its holder in the factory.
 */
package dssl.client.screens.alarms.details

interface RowType {
    companion object {
        const val TEXT_ROW_TYPE = 0
        const val IMAGE_ROW_TYPE = 1
        const val CHANNEL_ROW_TYPE = 2
    }
}
