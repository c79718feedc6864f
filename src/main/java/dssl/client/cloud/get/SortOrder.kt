/*
 * Sort direction that serializes as its order string, "ascend" or "descend".
 */
package dssl.client.cloud.get

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(SortOrder.Companion::class)
sealed class SortOrder(val order: String) {
    object Ascending: SortOrder("ascend")
    object Descending: SortOrder("descend")

    override fun toString(): String =
        order

    /**
     * values() hands the companion serializer the instances it can choose from.
     */
    companion object: SealedStringSerializer<SortOrder>("SortOrder") {
        override fun values(): Array<SortOrder> =
            arrayOf(Ascending, Descending)
    }
}
