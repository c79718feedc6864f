/*
 * Base for sort-direction markers; each one carries the real SortOrder.
 */
package dssl.client.cloud.get

abstract class Order(val realOrder: SortOrder)
