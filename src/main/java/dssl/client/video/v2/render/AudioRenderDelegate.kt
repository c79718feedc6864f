/*
 * A callback interface whose one method reports that audio is available.
 */
package dssl.client.video.v2.render

interface AudioRenderDelegate {

    fun onAudioAvailable()
}
