package dssl.client.events;

/**
 * Marker event with no payload; read the new name from the server object.
 */
public class ChangeServerNameEvent {
    // fire event when Server Name changed from ServerInfo request

    public ChangeServerNameEvent() {
    }
}
