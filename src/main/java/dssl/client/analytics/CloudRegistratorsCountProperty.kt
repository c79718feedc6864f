/*
 * Analytics user property name for the bucketed count of cloud registrators.
 */
package dssl.client.analytics

object CloudRegistratorsCountProperty : RegistratorsCountProperty() {

    const val PROPERTY_NAME = "registrators_count"
}
