package dssl.client.common

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Runs block periodically until it will exit successfully (without exception)
 *
 * @param retries      number of retries you ready to make, default - Int.MAX_VALUE;
 *                      negative or zero means no retries (block will be run once)
 * @param retryDelay   delay between runs, default - 0 ms.
 * @param block        block of code, that can throw an exception.
 */
suspend inline fun <T> runWithRetries(retries: Int = Integer.MAX_VALUE,
                                        retryDelay: Long = 0,
                                        block: () -> T
                               ): T {
    var retryCount = 0

    while (true) {
        try {
            return block()
        } catch (e: Exception) {
            // Cancellation is rethrown at once so a cancelled coroutine never retries or delays.
            if (e is CancellationException) throw e
            // With retries = 2 the block runs at most three times; the third failure is rethrown.
            retryCount++
            if (retryCount > retries) throw e

            delay(retryDelay)
        }
    }
}
