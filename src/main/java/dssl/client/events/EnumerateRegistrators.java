package dssl.client.events;

/**
 * Marker event with no payload; re-read registrator health.
 */
public class EnumerateRegistrators {
    // fire event when Registrator Health updated
    public EnumerateRegistrators() {
    }
}
