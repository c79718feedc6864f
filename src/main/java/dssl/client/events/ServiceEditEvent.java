package dssl.client.events;

/**
 * Marker event with no payload; the edit data travels separately.
 */
public class ServiceEditEvent {
    // fire event when some of services transmited data for Edit on Activity
    public ServiceEditEvent() {
    }
}
