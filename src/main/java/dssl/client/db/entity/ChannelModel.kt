/*
 * Room entity with one row per channel in CHANNELS, keyed by guid alone, holding stream
 * availability, codec, aspect ratio, removal flag and the server and remote identifiers.
 */
package dssl.client.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because guid is the only key, two channels cannot share a guid even when their serverGuid
 * differs.
 */
@Entity(tableName = "CHANNELS")
data class ChannelModel(@field:PrimaryKey
                        var guid: String,
                        var name: String,
                        var origin: Int,
                        var haveMainstream: Boolean,
                        var haveSubstream: Boolean,
                        var codec: String,
                        var remoteName: String,
                        var parentDeviceName: String,
                        var serverGuid: String,
                        var remoteGuid: String,
                        var aspectRatioType: String,
                        var aspectRatio: Float,
                        var isMerged: Boolean,
                        var haveVoiceComm: Boolean,
                        var isRemoved: Boolean,
                        var resourceType: Int) {

    /**
     * Codes stored in origin; TemplateChannelsModel rows that reference a channel are cascaded
     * away when that channel's row is deleted.
     */
    companion object {
        const val FROM_LOCAL_TRASSIR = 0
        const val FROM_CLOUD_TRASSIR = 1
        const val FROM_CLOUD_CAMERA = 2
    }
}
