/*
 * Order marker for Query.sort that maps to SortOrder.Descending.
 */
package dssl.client.cloud.get

object descending: Order(SortOrder.Descending)
