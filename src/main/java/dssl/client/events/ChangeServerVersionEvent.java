package dssl.client.events;

/**
 * Marker event with no payload; read the new version from the server object.
 */
public class ChangeServerVersionEvent {
    // fire event when Server Version changed from ServerInfo request

    public ChangeServerVersionEvent() {
    }
}
