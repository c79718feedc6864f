/*
 * A named category that also carries a tag string.
 */
package dssl.client.cloud.get

open class Subcategory(name: String, val tag: String): AbstractCategory(name)
