/*
 * List entry that reports its view type as an Int itemType.
 */
package dssl.client.common.interfaces

interface ListItem {

	val itemType: Int

}
