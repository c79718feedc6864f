/*
 * Keeps returned byte buffers grouped by capacity in a sorted map, so take can reuse the smallest
 * stored buffer at least as large as requested, while subclasses decide how new buffers are
 * allocated. All map access is synchronized on the map itself.
 */
package dssl.client.util.bytebufferpool

import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Deque
import java.util.NavigableMap
import java.util.TreeMap

abstract class ByteBufferPool {
    private val buffers: NavigableMap<Int, Deque<ByteBuffer>> = TreeMap()

    protected abstract fun create(capacity: Int): ByteBuffer

    fun take(capacity: Int): ByteBuffer {
        synchronized(buffers) {
            // This is the lowest capacity key not below the request. For example, keys 512 and
            // 4096 with take(1000) select 4096, and that buffer's limit is set to 1000.
            val e = buffers.ceilingEntry(capacity)
            return if (e != null) {
                val d = e.value

                if (d.isNotEmpty()) {
                    d.poll().also {
                        it.clear()
                        it.limit(capacity)
                    }
                } else {
                    // Take a buffer from a non-empty deque of larger capacity
                    buffers.tailMap(capacity, false)
                        .values
                        .asSequence()
                        .filter { it.isNotEmpty() }
                        .map { it.poll() }
                        .firstOrNull()
                        ?.also {
                            it.clear()
                            it.limit(capacity)
                        }
                        ?: create(capacity)
                }
            } else {
                // No key this large exists yet, so an empty deque is registered under the
                // requested capacity before a new buffer is allocated.
                buffers[capacity] = ArrayDeque(3)
                create(capacity)
            }
        }
    }

    open fun give(buffer: ByteBuffer) {
        synchronized(buffers) {
            buffers.getOrPut(buffer.capacity(), { ArrayDeque() }).offer(buffer)
        }
    }
}
