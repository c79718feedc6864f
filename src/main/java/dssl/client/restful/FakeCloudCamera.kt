/*
 * Builds an offline cloud camera from a camera found during setup. It is keyed by the camera id
 * and the primary account, gets fresh health, and carries a device JSON holding only device_guid.
 */
package dssl.client.restful

import dssl.client.eventbus.Subscribe
import dssl.client.events.SessionAvailableEvent
import dssl.client.screens.setup.models.FoundCamera
import dssl.client.util.Utils

import org.json.JSONObject

class FakeCloudCamera(camera: FoundCamera, primaryAccount: String) : CloudCamera(
    Utils.createConnectionKey(camera.id, primaryAccount)
) {
    init {
        name = camera.defaultName
        id = camera.id
        model = camera.model
        vendor = camera.vendor
        user = primaryAccount
        health = DeviceHealth()
        json_device = JSONObject().put("device_guid", camera.id)
    }

    /**
     * Skips any connection: availability becomes WAITING_TUBE and a SessionAvailableEvent is sent
     * with the Update tag.
     */
    override fun enable() {
        //just make it always online
        setAvailabilty(AvailabilityState.WAITING_TUBE)
        eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Update)
    }
}
