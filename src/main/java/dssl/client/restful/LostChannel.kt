/*
 * Represents a channel marked as lost. Each constructor sets the lost resource type and, when no
 * live stream is available, marks the main stream available so the channel still has a stream. The
 * removed flag comes from the database model or JSON, is kept by copy and is written back by
 * toModel.
 */
package dssl.client.restful

import dssl.client.db.entity.ChannelModel

import org.json.JSONObject

class LostChannel: Channel {

    constructor(model: ChannelModel): super(model) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        if (noLiveStreamsAvailable()) setMainStreamAvailable(true)
        removed = model.isRemoved
    }

    constructor(channel: Channel): super(channel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        if (noLiveStreamsAvailable())
            setMainStreamAvailable(true)
    }

    constructor(jsonChannel: JSONObject): super(jsonChannel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        if (noLiveStreamsAvailable())
            setMainStreamAvailable(true)

        // A missing is_removed attribute leaves the channel not removed.
        removed = jsonChannel.optBoolean(ATTRIBUTE_REMOVED, false)
    }

    companion object {
        /**
         * Признак удаления канала (потери).
         */
        private const val ATTRIBUTE_REMOVED = "is_removed"
    }

    /**
     * Признак удаления канала (потери).
     */
    var removed = false


    var thumbnailRequested = false

    override fun copy(another: Channel) {
        // Sends lost channels to the overload below so that removed is copied as well; any other
        // Channel gets only the base fields.
        if (another is LostChannel) {
            copy(another)
        }
        else
        {
            super.copy(another)
        }
    }

    fun copy(another: LostChannel) {
        super.copy(another as Channel)
        removed = another.removed
    }

    override fun toModel(): ChannelModel {
        val channelModel = super.toModel()
        // Adds the removed flag to the base model so that it is kept in the database row.
        channelModel.isRemoved = removed
        return channelModel
    }
}
