/*
 * Represents a local registrator whose address, SDK port and video port come from JSON, a stored
 * entity or a LocalTrassirModel. Its type string is registrator.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.db.entity.ServerEntity

import org.json.JSONObject

class LocalTrassir : Registrator {

    companion object {
        private const val ATTRIBUTE_ADDRESS = "address"
        private const val ATTRIBUTE_SDK_PORT = "port"
        private const val ATTRIBUTE_VIDEO_PORT = "video_port"
    }

    constructor(server: JSONObject) : super(server) {
        address = server.optString(ATTRIBUTE_ADDRESS)
        // Missing ports fall back to the defaults in settings, and optString turns a missing
        // address into an empty string.
        sdkPort = server.optInt(ATTRIBUTE_SDK_PORT, MainActivity.settings.defaultSdkPort)
        videoPort = server.optInt(ATTRIBUTE_VIDEO_PORT, MainActivity.settings.defaultVideoPort)
    }

    constructor(entity: ServerEntity) : super(entity) {
        address = entity.address
        // Stored entities must carry both ports; a null one throws IllegalArgumentException.
        sdkPort = requireNotNull(entity.sdkPort)
        videoPort = requireNotNull(entity.videoPort)
    }

    constructor(model: LocalTrassirModel) : super(model as TrassirModel) {
        address = model.address
        sdkPort = model.sdkPort
        videoPort = model.videoPort
        // Of the three constructors, only the model constructor copies user and password here.
        user = model.user
        password = model.password
    }

    override fun getRegistratorType() = "registrator"
}
