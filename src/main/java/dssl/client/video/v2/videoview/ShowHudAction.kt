/*
 * A no-argument function object whose invoke body is empty, so calling it has no effect.
 */
package dssl.client.video.v2.videoview

private object ShowHudAction : () -> Unit {
    override fun invoke() {
    }
}
