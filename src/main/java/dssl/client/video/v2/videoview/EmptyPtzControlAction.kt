/*
 * An action that takes no arguments and does nothing when it is invoked.
 */
package dssl.client.video.v2.videoview

internal object EmptyPtzControlAction : () -> Unit {
    override fun invoke() {}
}
