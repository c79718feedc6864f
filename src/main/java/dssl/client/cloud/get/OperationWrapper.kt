/*
 * Pairs a filter builder and a typed field with a builder operation.
 */
package dssl.client.cloud.get

class OperationWrapper<T>(val builder: FilterBuilder, val field: Field<T>, val operation: FilterBuilder.(Filter) -> FilterBuilder)
