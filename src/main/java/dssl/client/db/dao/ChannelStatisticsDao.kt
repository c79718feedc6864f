package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dssl.client.db.entity.ChannelStatistics

@Dao
interface ChannelStatisticsDao : BaseDao<ChannelStatistics> {
    /**
     * Update first, and insert with a count of 1 only when no row matched, all inside one
     * transaction.
     */
    @Transaction
    suspend fun incrementOrInsert(guid: String) {
        // Try to update the existing count
        val updatedRows = incrementChannelViewCount(guid)

        // If no rows were updated, insert a new record
        if (updatedRows == 0) {
            val statistic = ChannelStatistics(guid, 1)
            // IGNORE leaves an already present row alone instead of resetting its count to 1.
            insertIfEmpty(statistic)
        }
    }

    @Query("UPDATE channel_statistics SET viewCount = viewCount + 1 WHERE guid = :guid")
    suspend fun incrementChannelViewCount(guid: String): Int

    @Query("SELECT * FROM channel_statistics WHERE guid = :guid")
    suspend fun getChannelStatistics(guid: String): ChannelStatistics?

    // Channels with the highest view counts
    @Query("SELECT * FROM channel_statistics WHERE viewCount != 0 ORDER BY viewCount DESC LIMIT :limit")
    suspend fun getMostViewedChannels(limit: Int): List<ChannelStatistics>
}
