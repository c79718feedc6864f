package dssl.client.db.entity.alarms

data class TrassirChannelContentEntity(
    override val id: String,
    override val alarmId: Long,
    override val previewUrl: String? = null,
    override val thumbnailUrl: String? = null,
    val serverGuid: String,
    val channelGuid: String,
    val name: String? = null
) : ThumbnailContentEntity()
