/*
 * Declares field keys for the devices_and_channels category: a device GUID, plus a channels
 * subcategory whose channel entries carry resource GUID and name.
 */
package dssl.client.screens.setup.models

import dssl.client.cloud.get.Category
import dssl.client.cloud.get.Field
import dssl.client.cloud.get.Subcategory

internal object Devices : Category("devices_and_channels", Channels) {
    val guid: Field<String> = string("device_guid")

    object Channels : Subcategory("channels", "channel") {
        val guid: Field<String> = string("resource_guid")
        val name: Field<String> = string("resource_name")
    }
}
