/*
 * Grouped list entry with group and item types, deep ordering and content equality.
 */
package dssl.client.common.interfaces

interface ListingItem {
	fun isGroup(): Boolean
	val groupType: Int
	val itemType: Int
	fun deepCompareTo(other: ListingItem): Int
	fun areContentsTheSame(other: ListingItem): Boolean
}
