/*
 * Turns a registrator count into a coarse analytics bucket string.
 */
package dssl.client.analytics

abstract class RegistratorsCountProperty {

    companion object {
        private const val VALUE_0 = "0"
        private const val VALUE_1_5 = "1-5"
        private const val VALUE_5_PLUS = "5+"

        @JvmStatic
        fun getValueForCount(count: Int): String {
            // For example, 7 gives "5+", 5 gives "1-5", and 0 or a negative count gives "0".
            return when {
                count > 5 -> VALUE_5_PLUS
                count > 0 -> VALUE_1_5
                else -> VALUE_0
            }
        }
    }
}
