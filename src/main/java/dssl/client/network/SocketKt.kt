/*
 * Opens a TCP socket inside a suspend call, runs a blocking block on it and returns the block's
 * result. The socket is closed afterwards, and also when the caller is cancelled.
 */
@file:JvmName("SocketKt")

package dssl.client.network

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.single

suspend fun <R> connect(host: String, port: Int, timeout: Int = 0, block: (Socket) -> R): R =
        channelFlow<R> {
            try {
                val result = Socket().use { socket ->
                    invokeOnClose {
                        // Closing the socket on cancellation makes a blocked connect or read
                        // inside block throw, so cancellation does not wait on the network.
                        if (it is CancellationException) socket.close()
                    }
                    // A timeout of 0 makes connect wait without limit.
                    socket.connect(InetSocketAddress(host, port), timeout)
                    block(socket)
                }
                // single() returns this one value; a failure passed to close(e) is rethrown to the
                // caller instead.
                send(result)
                close()
            } catch (e: Throwable) { close(e) }
        }.single()
