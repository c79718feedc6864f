/*
 * Analytics user property name and its three values, for cloud, non-cloud and demo cloud users.
 */
package dssl.client.analytics

object CloudUserProperty {

    const val PROPERTY_NAME = "cloud_user"

    const val VALUE_IS_CLOUD_USER = "CloudUser"
    const val VALUE_IS_NOT_CLOUD_USER = "IsNotCloudUser"

    const val VALUE_IS_DEMO_CLOUD_USER = "DemoCloudUser"
}
