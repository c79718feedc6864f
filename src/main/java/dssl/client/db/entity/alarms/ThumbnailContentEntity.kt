/*
 * A sealed base adds optional preview and thumbnail URLs to ContentEntity; the data classes below
 * describe images, server-plus-channel content and hub-based channel content.
 */
package dssl.client.db.entity.alarms

/**
 * Being sealed, a when over its subclasses can be exhaustive.
 */
sealed class ThumbnailContentEntity : ContentEntity {
    abstract val previewUrl: String?
    abstract val thumbnailUrl: String?
}

data class ImageContentEntity(
    override val id: String,
    override val alarmId: Long,
    override val previewUrl: String? = null,
    override val thumbnailUrl: String? = null,
    val imageUrl: String? = null
) : ThumbnailContentEntity()

data class TrassirChannelContentEntity(
    override val id: String,
    override val alarmId: Long,
    override val previewUrl: String? = null,
    override val thumbnailUrl: String? = null,
    val serverGuid: String,
    val channelGuid: String,
    val name: String? = null
) : ThumbnailContentEntity()

/**
 * Needs only channelGuid, unlike the variant above; hub and name default to null.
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
