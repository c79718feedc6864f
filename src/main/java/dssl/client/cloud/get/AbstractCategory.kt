/*
 * Categories create their own typed fields: each factory call builds a Field bound to this
 * category and records it, so membership checks see every field made through these calls.
 */
package dssl.client.cloud.get

abstract class AbstractCategory(val categoryName: String) {

    private val _fields: MutableList<Field<*>> = mutableListOf()
    /**
     * This is the same list object, not a copy, so it reflects fields registered later.
     */
    val fields: List<Field<*>> = _fields

    override fun toString(): String = categoryName

    open operator fun contains(field: Field<*>): Boolean = fields.contains(field)

    fun boolean(name: String) = registerField<Boolean>(name)
    fun integer(name: String) = registerField<Int>(name)
    fun long(name: String) = registerField<Long>(name)
    fun float(name: String) = registerField<Float>(name)
    fun double(name: String) = registerField<Double>(name)
    fun string(name: String) = registerField<String>(name)

    private fun <T> registerField(name: String): Field<T> =
        Field<T>(this, name).also {
            _fields.add(it)
        }

}
