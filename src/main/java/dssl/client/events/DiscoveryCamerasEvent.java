package dssl.client.events;

/**
 * Marker event with no payload; re-read discovery items on receipt.
 */
public class DiscoveryCamerasEvent {
    // fire event when Discovery Items in Cloud Cameras List updated
    public DiscoveryCamerasEvent() {
    }
}
