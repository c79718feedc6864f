/*
 * Builds a record query for one category by chained calls, each of which changes this same
 * instance and returns it. A later call to where, limit, offset or sortBy replaces the earlier
 * value rather than combining with it. Values still null were never set.
 */
package dssl.client.cloud.get

class Query internal constructor(val category: Category, val selectedFields: List<Field<*>>) {
    var filter: Filter? = null
        private set
    var limit: Int? = null
        private set
    var offset: Int? = null
        private set
    var sortByField: Pair<String, SortOrder>? = null
        private set


    fun where(filter: Filter): Query {
        this.filter = filter
        return this
    }

    /**
     * Calls build on the builder once, at this call, and stores the result.
     */
    fun where(builder: FilterBuilder): Query =
        where(builder.build())

    fun limit(limit: Int): Query {
        this.limit = limit
        return this
    }

    fun offset(offset: Int): Query {
        this.offset = offset
        return this
    }

    fun sortBy(field: Field<*>, order: SortOrder = SortOrder.Ascending): Query {
        // Throws IllegalArgumentException when the field is not in the query's category.
        require(category.contains(field)) { "Field '$field' does not belong to category '$category'" }
        // Stores only the field name, so one sort key is kept.
        sortByField = field.name to order
        return this
    }

    /**
     * Allows query.sort(descending).by(field).
     */
    fun sort(order: Order) = SortWrapper(this, order)
}
