/*
 * Contract for closeable frame producers: copy a frame into a buffer, drop pending frames and
 * report errors, by default on a stream that never emits.
 */
package dssl.client.video.v2.source

import io.reactivex.Observable
import java.io.Closeable
import java.nio.ByteBuffer

interface FrameSource : Closeable {
    val errorEvents: Observable<Throwable> get() = Observable.never()

    fun readFrame(buffer: ByteBuffer): Int

    fun clear()
}
