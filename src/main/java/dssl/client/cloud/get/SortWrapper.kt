/*
 * Second step of sort(order).by(field), which passes the order's real SortOrder to sortBy.
 */
package dssl.client.cloud.get

class SortWrapper(val query: Query, val order: Order) {
    fun by(field: Field<*>): Query = query.sortBy(field, order.realOrder)
}
