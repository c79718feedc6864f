/*
 * Builds a cloud query that selects a device's guid together with its channels' guids and names,
 * limited to the device whose guid equals the given camera id.
 */
package dssl.client.screens.setup.models

import dssl.client.cloud.get.Query
import dssl.client.cloud.get.eq

private const val CATEGORY_NAME = "devices_and_channels"
private const val SUBCATEGORY_NAME = "channels"
private const val FIELD_DEVICE_GUID = "device_guid"
private const val FIELD_RESOURCE_GUID = "resource_guid"
private const val FIELD_RESOURCE_NAME = "resource_name"
private const val SUBCATEGORY_TAG = "channel"

private val queryFields = listOf(
    Devices.guid,
    Devices.Channels.guid,
    Devices.Channels.name
)

fun CameraWithChannelsQuery(cameraId: String): Query = Devices
    .select(queryFields)
    .where(
        Devices.guid.eq(cameraId)
    )
