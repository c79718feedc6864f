package dssl.client.events;

/**
 * Marker event with no payload, sent once thumbnail data has been set.
 */
public class ScanningThumbnailsEvent {
    // fire even when Channels Thumbnails Scanner finished set thumbs data to Server
    public ScanningThumbnailsEvent() {
    }
}
