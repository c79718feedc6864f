package dssl.client.events;

/**
 * Marker event with no payload; re-read the local model list on receipt.
 */
public class DiscoveryLocalTrassirModels {
    /*
    event fire when Discovery Local Trassir Models List updated
     */
    public DiscoveryLocalTrassirModels() {
    }
}
