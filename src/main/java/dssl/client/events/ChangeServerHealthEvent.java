package dssl.client.events;

/**
 * Marker event with no payload; listeners must re-read the server's health themselves.
 */
public class ChangeServerHealthEvent {
    // fire event when Server health changed
    // -loging/-logout
    // -network error
    // -authorization error

    public ChangeServerHealthEvent() {
    }
}
