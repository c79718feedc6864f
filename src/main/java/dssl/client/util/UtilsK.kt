/*
 * Computes a channel's price from a service price and the channel's stream bitrates.
 */
@file:JvmName("UtilsK")

package dssl.client.util

import dssl.client.restful.Channel
import java.util.Calendar

const val SEARCH_DEBOUNCE_TIMEOUT_MS = 200L


/**
 * Each bitrate is raised to at least 64 before summing, and the result is floored at 0.01 per day
 * of the current month. For example, price 0.5 with bitrates 32 and 100 gives 0.5 × 164 = 82.0.
 */
fun calculatePrice(
    price: Double = 0.0,
    vararg bitrates: Int
): Double {
    val daysInMount = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)

    val mbps = bitrates
        .asSequence()
        .map { it.coerceAtLeast(64) }
        .sum()

    return (price * mbps).coerceAtLeast(0.01 * daysInMount)
}

fun performPriceCalculate(servicePrice: Double, channel: Channel): Double {
    val mStream = channel.main_bitrate_kb
    val xStream = channel.sub_bitrate_kb
    // Prices both streams, or only the sub stream, or otherwise the main stream, even when neither
    // stream is available.
    return if (channel.isMainStreamAvailable() && channel.isSubStreamAvailable()) {
        calculatePrice(servicePrice, mStream, xStream)
    } else if (!channel.isMainStreamAvailable() && channel.isSubStreamAvailable()) {
        calculatePrice(servicePrice, xStream)
    } else {
        calculatePrice(servicePrice, mStream)
    }
}
