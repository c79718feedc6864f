package dssl.client.cloud.get

open class Category(
    name: String,
    val subcategory: Subcategory? = null
) : AbstractCategory(name) {

    override operator fun contains(field: Field<*>): Boolean {
        // When there is no subcategory the Elvis yields false, so only the category's own fields
        // count as contained.
        return super.contains(field) || subcategory?.contains(field) ?: false
    }

    fun select(fields: List<Field<*>>): Query {
        require(fields.isNotEmpty()) { "Can't select empty fields list" }
        // Collects the fields that fail the membership check so the error can name all of them at
        // once.
        val uniques = fields.fold(mutableListOf<Field<*>>()) { acc, field ->
            if (!contains(field)) {
                acc.add(field)
            }
            acc
        }
        require(uniques.isEmpty()) { "Fields $uniques do not belong to category '$this'" }
        // Duplicates are dropped after the check, e.g. [a, b, a] becomes a query over [a, b].
        return Query(this, fields.distinct())
    }

    fun select(field: Field<*>) = select(listOf(field))

    fun select(vararg fields: Field<*>) = select(fields.toList())

}
