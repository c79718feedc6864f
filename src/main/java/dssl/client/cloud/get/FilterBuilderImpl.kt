/*
 * Combines filters from a chain of and/or calls using one stack of pending operators and one of
 * operands, so that and binds tighter than or. Each call may first reduce earlier operators, and
 * build reduces whatever remains.
 */
package dssl.client.cloud.get

import java.util.ArrayDeque

internal class FilterBuilderImpl(initialFilter: Filter) : FilterBuilder() {
  private val opStack = ArrayDeque<OpType>()
  /**
   * Always holds one more filter than opStack holds operators, so every pop finds two operands and
   * build ends with exactly one.
   */
  private val filterStack = ArrayDeque<Filter>()

  init {
    filterStack.push(initialFilter)
  }

  override fun build(): Filter {
    while (opStack.isNotEmpty()) {
      pop()
    }
    return filterStack.peek()
  }

  fun and(filter: Filter): FilterBuilder {
    push(OpType.And, filter)
    return this
  }

  fun or(filter: Filter): FilterBuilder {
    push(OpType.Or, filter)
    return this
  }

  // Сворачивает операции, чей приоритет не ниже текущей (меньшее значение — более высокий приоритет).
  private fun push(op: OpType, filter: Filter) {
    // For a or b, then and c, Or (1) is not <= And (0), so nothing reduces and b and c bind first;
    // for a and b, then or c, the pending And reduces at once to And(a, b).
    while (opStack.isNotEmpty() && opStack.peek().priority <= op.priority) {
      pop()
    }
    opStack.push(op)
    filterStack.push(filter)
  }

  private fun pop() {
    val type = opStack.pop()
    // The right operand sits on top, so it is popped first to keep the children in call order.
    val right = filterStack.pop()
    val left = filterStack.pop()
    filterStack.push(type(left, right))
  }

  private sealed class OpType(val priority: Int) {
    abstract operator fun invoke(left: Filter, right: Filter): Filter

    object And : OpType(0) {
      /**
       * Merging existing And nodes makes a and b and c one And with three children instead of
       * nested ones; Or below does the same.
       */
      override fun invoke(left: Filter, right: Filter): Filter = when {
        left is Filter.Operation.And && right is Filter.Operation.And -> {
          Filter.Operation.And(left.children + right.children)
        }

        left is Filter.Operation.And -> {
          Filter.Operation.And(left.children + right)
        }

        right is Filter.Operation.And -> {
          Filter.Operation.And(listOf(left) + right.children)
        }

        else -> Filter.Operation.And(listOf(left, right))
      }
    }

    object Or : OpType(1) {
      override fun invoke(left: Filter, right: Filter): Filter = when {
        left is Filter.Operation.Or && right is Filter.Operation.Or -> {
          Filter.Operation.Or(left.children + right.children)
        }

        left is Filter.Operation.Or -> {
          Filter.Operation.Or(left.children + right)
        }

        right is Filter.Operation.Or -> {
          Filter.Operation.Or(listOf(left) + right.children)
        }

        else -> Filter.Operation.Or(listOf(left, right))
      }
    }
  }

}
