/*
 * Exposes a selection string together with an array of argument values.
 */
package dssl.client.db

interface QueryFilter {
    val queryArgs: Array<Any>
    val querySelection: String
}
