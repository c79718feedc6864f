/*
 * Order marker for Query.sort that maps to SortOrder.Ascending.
 */
package dssl.client.cloud.get

object ascending: Order(SortOrder.Ascending)
