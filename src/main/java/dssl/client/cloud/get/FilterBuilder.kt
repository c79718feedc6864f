package dssl.client.cloud.get

/**
 * Every builder produces a Filter; the filter functions take FilterBuilderImpl as the only kind.
 */
abstract class FilterBuilder {

    abstract fun build(): Filter

}
