/*
 * Room join table that places channels into templates: each row puts one channel at a position
 * string inside one template.
 */
package dssl.client.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore

/**
 * Deleting either the parent TemplateModel or the parent ChannelModel deletes the matching rows
 * here, so no row keeps a dangling template_id or channel_id.
 */
@Entity(tableName = "TEMPLATE_CHANNELS",
        primaryKeys = ["template_id", "channel_id"],
        foreignKeys = [ForeignKey(entity = ChannelModel::class,
                                  parentColumns = ["guid"],
                                  childColumns = ["channel_id"],
                                  onDelete = ForeignKey.CASCADE),
                       ForeignKey(entity = TemplateModel::class,
                                  parentColumns = ["id"],
                                  childColumns = ["template_id"],
                                  onDelete = ForeignKey.CASCADE)])
/**
 * The composite key lets a channel appear at most once per template.
 */
data class TemplateChannelsModel(@ColumnInfo(name = "template_id")
                                 var templateId: Int,
                                 @ColumnInfo(name = "channel_id")
                                 var channelId: String,
                                 var position: String) {

    // Not stored; declared outside the constructor so it stays out of equals/hashCode/copy
    @Ignore
    var id: Int = 0
}
