/*
 * Declares a single start operation for implementations to provide.
 */
package dssl.client.video.v2

interface VideoDrawer {
    fun start()
}
