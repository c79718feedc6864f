/*
 * Sends Wi-Fi settings to a camera at a fixed address and returns its text reply. setupCameraWiFi
 * runs on Dispatchers.IO and writes a fixed header, then a 196-byte payload, both packed
 * little-endian through ByteRepresentation.toByteArray. It then reads a 16-byte reply header,
 * whose payloadLength sets how many body bytes to read and decode as UTF-8.
 */
package dssl.client.camera.setup

import dssl.client.network.connect
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HotspotManager @Inject constructor() {
    suspend fun setupCameraWiFi(
        ssid: String,
        password: String,
        authType: AuthType
    ): String = withContext(Dispatchers.IO) {
        val message = MessagePayload(ssid, password, authType.value)

        // Sends the header and the Wi-Fi settings, then returns the camera's reply as text.
        connect(
            DEFAULT_HOTSPOT_CAMERA_IP,
            DEFAULT_HOTSPOT_CAMERA_PORT,
            CONNECTION_TIMEOUT
        ) {
            // The buffered stream holds both writes until flush; without flush the bytes could
            // stay buffered while the read below waits for a reply.
            it.outputStream.buffered().apply {
                write(WIFI_SETUP_MESSAGE_HEADER.toByteArray())
                write(message.toByteArray())
                flush()
            }

            // readFully waits for a reply that arrives in several segments, and throws
            // EOFException when the stream ends first.
            DataInputStream(it.inputStream.buffered()).run {
                val headerBuffer = ByteArray(MessageHeader.SIZE_IN_BYTES)
                readFully(headerBuffer)

                val header = MessageHeader.fromByteArray(headerBuffer)
                // payloadLength comes from the camera: zero gives an empty string, and a negative
                // value makes ByteArray throw.
                val payloadBuffer = ByteArray(header.payloadLength)

                readFully(payloadBuffer)

                payloadBuffer.toString(Charsets.UTF_8)
            }
        }
    }

    enum class AuthType(val value: Int) {
        NONE(0),
        WPA_PSK_TKIP(1),
        WPA_PSK_AES(2),
        WPA2_PSK_TKIP(3),
        WPA2_PSK_AES(4),
        WEP_SHARED(5),
        WEP_OPEN(6)
    }

    private abstract class ByteRepresentation {
        abstract val packedSize: Int
        abstract fun pack(buffer: ByteBuffer)

        /**
         * The buffer is exactly packedSize bytes, so pack must write no more than that or the put
         * throws; any bytes it leaves unwritten stay zero.
         */
        fun toByteArray(): ByteArray {
            return ByteBuffer
                .allocate(packedSize)
                .order(ByteOrder.LITTLE_ENDIAN)
                .also { pack(it) }
                .array()
        }
    }

    private data class MessageHeader(
        val mark: Int = MAGIC_MARK,

        val commandType: Int,

        val messageType: Short,

        val errorCode: Short,

        val payloadLength: Int
    ) : ByteRepresentation() {

        /**
         * The header packs to 4 + 4 + 2 + 2 + 4 = 16 bytes, in the order pack writes them.
         */
        override val packedSize = Companion.SIZE_IN_BYTES

        override fun pack(buffer: ByteBuffer) {
            buffer.putInt(mark)
            buffer.putInt(commandType)
            buffer.putShort(messageType)
            buffer.putShort(errorCode)
            buffer.putInt(payloadLength)
        }

        companion object {
            const val SIZE_IN_BYTES = 16

            fun fromByteArray(array: ByteArray): MessageHeader {
                // Fields must be read in the same order and byte order that pack writes them.
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                return MessageHeader(
                    mark = buffer.int,
                    commandType = buffer.int,
                    messageType = buffer.short,
                    errorCode = buffer.short,
                    payloadLength = buffer.int
                )
            }
        }
    }

    private data class MessagePayload(
        val ssid: String,
        val password: String,
        val authType: Int
    ) : ByteRepresentation() {
        /**
         * The payload packs to 64 + 128 + 4 = 196 bytes, which matches the payloadLength in
         * WIFI_SETUP_MESSAGE_HEADER.
         */
        override val packedSize = SIZE_IN_BYTES

        override fun pack(buffer: ByteBuffer) {
            buffer.put(ssid.toFixedSizedEncodedByteArray(SSID_LENGTH))
            buffer.put(password.toFixedSizedEncodedByteArray(PASSWORD_LENGTH))
            buffer.putInt(authType)
        }

        private fun String.toFixedSizedEncodedByteArray(size: Int): ByteArray {
            // copyOf pads with zeros or truncates, so "home" becomes 4 bytes plus 60 zeros, while
            // a longer value may be cut inside a multi-byte character and leaves no trailing zero.
            return this.toByteArray(Charsets.UTF_8).copyOf(size)
        }

        @Suppress("unused")
        companion object {
            private const val SSID_LENGTH = 64
            private const val PASSWORD_LENGTH = 128;

            const val SIZE_IN_BYTES = 196;
        }
    }

    @Suppress("unused")
    companion object {
        private const val MAGIC_MARK = 30903268

        /**
         * The header is built once and reused for every call; a change to the payload layout must
         * update this payloadLength as well.
         */
        private val WIFI_SETUP_MESSAGE_HEADER =
            MessageHeader(
                mark = MAGIC_MARK,
                commandType = 1,
                messageType = 0,
                errorCode = 0,
                payloadLength = 196
            )

        private const val DEFAULT_HOTSPOT_CAMERA_PORT = 8889

        private const val DEFAULT_HOTSPOT_CAMERA_IP = "192.168.10.1"

        private const val CONNECTION_TIMEOUT = 10000
    }
}
