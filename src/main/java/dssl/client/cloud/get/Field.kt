/*
 * A typed field handle; compared by identity, not by name.
 */
package dssl.client.cloud.get

class Field<T>(val category: AbstractCategory, val name: String) {
    override fun toString(): String = name
}
