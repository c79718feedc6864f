package dssl.client.db.entity.alarms

/**
 * Channel attachment of an alarm; channelGuid is required, while hub, name and URLs may be absent.
 */
data class P2PChannelContentEntity(
    override val id: String,
    override val alarmId: Long,
    override val previewUrl: String? = null,
    override val thumbnailUrl: String? = null,
    val channelGuid: String,
    val hub: String? = null,
    val name: String? = null
) : ThumbnailContentEntity()
