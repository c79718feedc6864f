/*
 * Callbacks for token request and receipt, connection, and stream switches.
 */
package dssl.client.video.v2.videoview

interface ConnectionListener {

    fun onTokenRequested()
    fun onTokenReceived(token: String)
    fun onConnected()
    fun onChangeStream(isHardware: Boolean?)
}
