/*
 * Wraps a no-argument Kotlin function as a Runnable and ignores its result.
 */
package dssl.client.video.v2.videoview

private class RunnableAdapter<T : () -> Any>(private val function: T) : Runnable {

    override fun run() {
        function.invoke()
    }

}
