/*
 * Base for a server model whose connectionKey is rebuilt by the subclass's createConnectionKey
 * whenever id or guid changes value; the entity constructor copies id, guid and name.
 */
package dssl.client.restful

import dssl.client.db.entity.ServerEntity
import dssl.client.util.Utils

abstract class TrassirModel {

    constructor()

    constructor(entity: ServerEntity) {
        this.id = entity.id
        this.guid = entity.serverGuid
        this.name = entity.name
    }

    var id: Int = Utils.generateLocalId()
    set(value) {
        // Property initializers bypass this setter, so the no-argument constructor leaves
        // connectionKey empty until id or guid changes.
        if (value != field) {
            field = value
            updateConnectionKey()
        }
    }

    var guid: String = ""
    set(value) {
        if (value != field) {
            field = value
            updateConnectionKey()
        }
    }

    var connectionKey = ""
        private set

    var name: String = ""

    protected abstract fun createConnectionKey(): String

    protected fun updateConnectionKey() {
        connectionKey = createConnectionKey()
    }

}
