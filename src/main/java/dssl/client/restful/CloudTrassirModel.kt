/*
 * Holds the data of a cloud server whose connection key is derived from guid and account.
 */
package dssl.client.restful

import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity
import dssl.client.util.Utils

class CloudTrassirModel : TrassirModel {

    var health: DeviceHealth? = null

    var account: String = ""
        set(value) {
            // The key is rebuilt only when the account actually changes.
            if (value == field) return
            field = value
            updateConnectionKey()
        }

    var hub = ""
    var nodeKey = ""

    var serverStatistics = ServerStatistics()

    constructor() {

    }

    constructor(entity: ServerEntity) : super(entity){
        // Account is everything after the first dash of the stored key, so g-acc-x gives acc-x. A
        // null key throws IllegalArgumentException.
        account = requireNotNull(entity.serverConnectionKey).split("-", limit = 2).last()
        serverStatistics = entity.serverStatistics
    }

    override fun createConnectionKey () = Utils.createConnectionKey(guid, account)

}
