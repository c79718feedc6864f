/*
 * Stands in for a cloud camera and converts to and from CameraPlaceholderModel, keeping only guid,
 * name and user plus a fresh DeviceHealth. Its connection key pairs the guid, without its -m
 * suffix, with the literal placeholder.
 */
package dssl.client.restful

import dssl.client.db.entity.CameraPlaceholderModel
import dssl.client.eventbus.Subscribe
import dssl.client.events.SessionAvailableEvent
import dssl.client.util.Utils

class CloudCameraPlaceholder : CloudCamera {

    private constructor(cameraGuid: String, cameraName: String, cameraUser: String):
            super(Utils.createConnectionKey(cameraGuid.removeSuffix("-m"), "placeholder")) {
        id = cameraGuid //keep the real guid
        name = cameraName
        user = cameraUser
        health = DeviceHealth()
    }

    constructor(camera: CloudCamera): this(camera.id, camera.name, camera.user)

    constructor(model: CameraPlaceholderModel): this(model.guid, model.name, model.user)

    fun toModel(): CameraPlaceholderModel {
        return CameraPlaceholderModel(id, name, user)
    }

    /**
     * Does no network work: it sets availability to WAITING_TUBE and announces a session with the
     * Update tag.
     */
    override fun enable() {
        //just make it always online
        setAvailabilty(AvailabilityState.WAITING_TUBE)
        eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Update)
    }
}
