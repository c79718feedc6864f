package dssl.client.events;

/**
 * Marker event with no payload; re-read the cloud model list.
 */
public class EnumerateCloudTrassirModels {
    /*
    event fire when Cloud Trassir Models List updated
     */
    public EnumerateCloudTrassirModels() {
    }
}
