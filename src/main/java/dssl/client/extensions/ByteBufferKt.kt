package dssl.client.extensions

import java.nio.Buffer

/**
 * Очищает буфер и устанавливает его предел.
 *
 * @param capacity предел буфера после очистки
 */
fun <T : Buffer> T.clearLimit(capacity: Int): T {
    // clear resets position to 0 and the limit to capacity, so the limit must be set afterwards.
    clear()
    limit(capacity)

    return this
}
