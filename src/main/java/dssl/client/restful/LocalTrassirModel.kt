/*
 * Holds connection settings for a local server model. Its connection key is built from id and
 * address, so an address change rebuilds it.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.util.Utils

class LocalTrassirModel: TrassirModel() {
    var address = ""
        set(value) {
            // Setting the same address again leaves the existing key untouched.
            if (value == field) return
            field = value
            updateConnectionKey()
        }
    var sdkPort = MainActivity.settings.defaultSdkPort
    var videoPort = MainActivity.settings.defaultVideoPort
    var user = ""
    var password = ""

    override fun createConnectionKey() = Utils.createConnectionKey(id, address)
}
