package dssl.client.restful

import dssl.client.db.entity.ServerEntity
import dssl.client.events.Subscription

import org.json.JSONObject

/**
 * Базовый класс для регистраторов.
 * Не следует создавать экземпляры данного класса. Этот класс призван обеспечить совместность логики между видеорегистраторами TrassirCloud и локальных.
 */
abstract class Registrator: Server {

    companion object {
        /**
         * Имя атрибута локального идентификатора сервера в json.
         */
        const val ATTRIBUTE_LOCAL_ID = "id"

        /**
         * Имя атрибута guid сервера в json.
         */
        const val ATTRIBUTE_SERVER_ID = "server_id"

        /**
         * Имя атрибута имя сервера в json.
         */

        const val ATTRIBUTE_SERVER_NAME = "name"

        /**
         * Имя атрибута имя пользователя.
         */
        const val ATTRIBUTE_USER = "user"

        /**
         * Имя атрибута пароль.
         */
        const val ATTRIBUTE_PASSWORD = "password"

        /**
         * Имя атрибута имя подключения.
         */
        const val ATTRIBUTE_SERVER_CONNECTION_NAME = "connection_name"

        /**
         * Имя атрибута признак показа сетевых каналов.
         */
        const val ATTRIBUTE_SERVER_SHOW_NETWORK_CHANNELS = "show_network_channels"

        /**
         * Имя атрибута признак включения сервера.
         */
        const val ATTRIBUTE_SERVER_ENABLE = "enable"

        /**
         * Имя атрибута тип регистратора.
         */
        const val ATTRIBUTE_REGISTRATOR_TYPE = "registrator_type"

        const val TYPE_SERVER_LOCAL = "registrator"
        const val TYPE_SERVER_CLOUD = "cloud_trassir"
    }

    abstract fun getRegistratorType(): String

    override fun getName(): String {
        //если задано имя подключения, показываем его вместо имени сервера
        return connectionName.ifEmpty { null } ?: super.getName()
    }

    constructor() {}

    constructor(server: JSONObject) {
        // Keeps the current localId when the JSON has no "id".
        localId = server.optInt(ATTRIBUTE_LOCAL_ID, localId)
        // A missing or empty server_id falls back to the local id as text, so id is never empty
        // here.
        id = server.optString(ATTRIBUTE_SERVER_ID).ifEmpty { null } ?: localId.toString()

        name = server.optString(ATTRIBUTE_SERVER_NAME)
        // The user defaults to "SDK" when the attribute is absent.
        user = server.optString(ATTRIBUTE_USER, "SDK")
        password = server.optString(ATTRIBUTE_PASSWORD)
        connectionName = server.optString(ATTRIBUTE_SERVER_CONNECTION_NAME)
        // Network channels are shown unless the JSON says otherwise, while enable defaults to
        // false.
        showNetworkChannels = server.optBoolean(ATTRIBUTE_SERVER_SHOW_NETWORK_CHANNELS, true)
        enable = server.optBoolean(ATTRIBUTE_SERVER_ENABLE)
        // A disabled server is marked DISABLED_CONNECTION right away instead of keeping its
        // default availability.
        if (!enable) {
            availability = Server.AvailabilityState.DISABLED_CONNECTION
        }
    }

    constructor(entity: ServerEntity) {
        localId = entity.id
        id = entity.serverGuid
        name = entity.name
        user = entity.user
        password = entity.password
        connectionName = entity.connectionName
        showNetworkChannels = entity.isShowNetworkChannels
        enable = entity.isEnabled
        if (!enable) {
            availability = Server.AvailabilityState.DISABLED_CONNECTION
        }
    }

    constructor(model: TrassirModel) {
        localId = model.id
        // As with JSON, an empty guid is replaced by the local id, e.g. local id 5 gives "5".
        id = model.guid.ifEmpty { localId.toString() }
        name = model.name
    }

    override fun getEventSubscription(): Subscription {
        return Subscription(this, "RegistratorEvents", connectionKey())
    }

    //короткое имя подключения сервера
    var connectionName = ""
}
