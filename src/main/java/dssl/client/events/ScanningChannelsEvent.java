package dssl.client.events;

/**
 * Marker event with no payload; re-read scanner items.
 */
public class ScanningChannelsEvent {
    // fire event when Channels Scanner Items in Scanning Channels List updated
    public ScanningChannelsEvent() {
    }
}
