/*
 * Allocates direct buffers and rejects heap buffers on return, so every buffer pooled here is
 * direct.
 */
package dssl.client.util.bytebufferpool

import java.nio.ByteBuffer

class DirectByteBufferPool : ByteBufferPool() {
    override fun create(capacity: Int): ByteBuffer {
        return ByteBuffer.allocateDirect(capacity)
    }

    override fun give(buffer: ByteBuffer) {
        require(buffer.isDirect) { "A HeapByteBuffer cannot be given to a DirectByteBufferPool!" }
        super.give(buffer)
    }
}
