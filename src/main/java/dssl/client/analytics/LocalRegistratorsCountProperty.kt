/*
 * Analytics user property name for the bucketed count of local registrators.
 */
package dssl.client.analytics

object LocalRegistratorsCountProperty : RegistratorsCountProperty() {

    const val PROPERTY_NAME = "local_registrators_count"
}
