package dssl.client.db.entity.alarms

/**
 * Image attachment of an alarm; every URL may be null, so callers must handle absent images.
 */
data class ImageContentEntity(
    override val id: String,
    override val alarmId: Long,
    override val previewUrl: String? = null,
    override val thumbnailUrl: String? = null,
    val imageUrl: String? = null
) : ThumbnailContentEntity()
