/*
 * ListItem that also supplies a Long stable id for its row.
 */
package dssl.client.common.interfaces

interface StableListItem : ListItem {
    fun getStableId(): Long
}
