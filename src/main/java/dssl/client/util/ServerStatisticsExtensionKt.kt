/*
 * Tracks a server's view frequency as an average rate over a sliding window that ends at a given
 * timestamp. viewsCountFor estimates past views from the stored rate, updatedFor adds one view to
 * that estimate, and updateServerStatisticsFor stores the result back on the entity.
 */
@file:JvmName("ServerStatisticsExtensionKt")

package dssl.client.util

import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity

/**
 * Length of the interval over which server views are averaged
 */
private const val FREQUENCY_WINDOW = 2596000L

fun ServerEntity.updateServerStatisticsFor(timeStamp: Long) {
    val newStats = serverStatistics.updatedFor(timeStamp)
    serverStatistics = newStats
}

fun ServerStatistics.frequencyFor(timeStamp: Long): Double {
    val viewsCount = viewsCountFor(timeStamp)
    return viewsCount / FREQUENCY_WINDOW
}

private fun ServerStatistics.updatedFor(timeStamp: Long): ServerStatistics {
    val viewsCount = viewsCountFor(timeStamp) + 1
    // lastViewTimeStamp always grows by at least 1, even if timeStamp is older than the stored
    // one.
    return copy(
            lastViewTimeStamp = Math.max(timeStamp, lastViewTimeStamp + 1L),
            frequencyUse = viewsCount / (FREQUENCY_WINDOW + 1)
    )
}

private fun ServerStatistics.viewsCountFor(timeStamp: Long): Double {
    // Only the overlap of the window with time up to the last view counts. A last view at or after
    // timeStamp - 1 gives length FREQUENCY_WINDOW, and a last view before the window start gives
    // 0.
    val lastTimeStamp = Math.min(lastViewTimeStamp, timeStamp - 1L)
    val firstTimeStamp = timeStamp - FREQUENCY_WINDOW
    val length = Math.max(0, lastTimeStamp - firstTimeStamp + 1L)
    return frequencyUse * length
}
