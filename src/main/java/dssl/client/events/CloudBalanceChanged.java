package dssl.client.events;

/**
 * Marker event with no payload; the new balance must be read separately.
 */
public class CloudBalanceChanged {
    /*
    event fire when Cloud balance update
     */
    public CloudBalanceChanged() {
    }
}
