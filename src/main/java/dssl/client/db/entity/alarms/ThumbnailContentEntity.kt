package dssl.client.db.entity.alarms

/**
 * Sealed, so the image and channel content types are the only subclasses; both share the optional
 * URLs.
 */
sealed class ThumbnailContentEntity : ContentEntity {
    abstract val previewUrl: String?
    abstract val thumbnailUrl: String?
}
