package dssl.client.cloud.get

/**
 * Sealed, so every builder is declared in this file and each produces a Filter.
 */
sealed class FilterBuilder {

    abstract fun build(): Filter

}
