/*
 * Adds infix helpers for writing query filters as expressions. Field comparisons make leaf
 * filters, and and/or on a filter or builder feed a FilterBuilderImpl, which applies the
 * precedence. Passing a field instead of a filter returns an OperationWrapper, so the comparison
 * written next becomes the right operand.
 */
package dssl.client.cloud.get

fun <T : Comparable<T>> Field<T>.eq(value: T): Filter = createFilter(this, value, Filter.Field.Operation.Equal)

fun <T : Comparable<T>> Field<T>.neq(value: T): Filter = createFilter(this, value, Filter.Field.Operation.NotEqual)

fun <T : Comparable<T>> Field<T>.less(value: T): Filter = createFilter(this, value, Filter.Field.Operation.Less)

fun <T : Comparable<T>> Field<T>.lessEq(value: T): Filter =
  createFilter(this, value, Filter.Field.Operation.LessOrEqual)

fun <T : Comparable<T>> Field<T>.greater(value: T): Filter = createFilter(this, value, Filter.Field.Operation.Greater)

fun <T : Comparable<T>> Field<T>.greaterEq(value: T): Filter =
  createFilter(this, value, Filter.Field.Operation.GreaterOrEqual)

fun <T : String> Field<T>.regexp(value: T): Filter = regexp(value, true)

/**
 * When caseSensitive is false, RegExpCI is used in place of RegExp.
 */
fun <T : String> Field<T>.regexp(value: T, caseSensitive: Boolean = true): Filter = createFilter(this, value,
  if (caseSensitive) Filter.Field.Operation.RegExp else Filter.Field.Operation.RegExpCI)

/**
 * The value is sent as its toString text, and a tag is attached only when the field's category is
 * a Subcategory; otherwise it is null.
 */
private fun <T> createFilter(field: Field<T>, value: T, operation: Filter.Field.Operation): Filter {
  val category = field.category
  val subcategory = category as? Subcategory
  return Filter.Field(field.name, operation, value.toString(), subcategory?.tag)
}

/**
 * The nested builder is fully built first, so its whole expression acts as one parenthesized
 * operand, e.g. a and (c or d) rather than (a and c) or d.
 */
infix fun FilterBuilder.and(builder: FilterBuilder): FilterBuilder = and(builder.build())
infix fun FilterBuilder.or(builder: FilterBuilder): FilterBuilder = or(builder.build())

infix fun FilterBuilder.and(filter: Filter): FilterBuilder = (this as FilterBuilderImpl).and(filter)

infix fun FilterBuilder.or(filter: Filter): FilterBuilder = (this as FilterBuilderImpl).or(filter)

/**
 * The lambda stores which combinator to apply once a comparison such as eq is called on the
 * wrapper.
 */
infix fun <T> FilterBuilder.and(field: Field<T>): OperationWrapper<T> =
  OperationWrapper(this, field) { and(it) }

infix fun <T> FilterBuilder.or(field: Field<T>): OperationWrapper<T> =
  OperationWrapper(this, field) { or(it) }

infix fun <T : Comparable<T>> OperationWrapper<T>.eq(value: T) = operation(builder, field.eq(value))

infix fun <T : Comparable<T>> OperationWrapper<T>.neq(value: T) = operation(builder, field.neq(value))

infix fun <T : Comparable<T>> OperationWrapper<T>.less(value: T) = operation(builder, field.less(value))

infix fun <T : Comparable<T>> OperationWrapper<T>.lessEq(value: T) = operation(builder, field.lessEq(value))

infix fun <T : Comparable<T>> OperationWrapper<T>.greater(value: T) = operation(builder, field.greater(value))

infix fun <T : Comparable<T>> OperationWrapper<T>.greaterEq(value: T) = operation(builder, field.greaterEq(value))

infix fun <T : String> OperationWrapper<T>.regexp(value: T) = operation(builder, field.regexp(value))

/**
 * Wraps a single filter as the initial operand, so each Filter.and or Filter.or starts a new
 * builder.
 */
private fun Filter.toBuilder(): FilterBuilder = FilterBuilderImpl(this)

infix fun Filter.and(other: Filter): FilterBuilder = toBuilder() and other
infix fun Filter.or(other: Filter): FilterBuilder = toBuilder() or other

infix fun Filter.and(builder: FilterBuilder): FilterBuilder = toBuilder() and builder
infix fun Filter.or(builder: FilterBuilder): FilterBuilder = toBuilder() or builder

infix fun <T> Filter.and(field: Field<T>): OperationWrapper<T> = toBuilder() and field
infix fun <T> Filter.or(field: Field<T>): OperationWrapper<T> = toBuilder() or field
