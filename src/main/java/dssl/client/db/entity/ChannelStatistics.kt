/*
 * Room table holding a view count per channel guid, with the column defaulting to 0 in SQL.
 */
package dssl.client.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * guid has no foreign key, so these rows remain after a channel is deleted.
 */
@Entity(tableName = "channel_statistics")
data class ChannelStatistics(@PrimaryKey
                             val guid: String,
                             @ColumnInfo(name = "viewCount", defaultValue = "0")
                             val viewCount: Int)
