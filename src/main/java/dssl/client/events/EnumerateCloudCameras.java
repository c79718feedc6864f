package dssl.client.events;

/**
 * Marker event with no payload; re-read the cloud camera list.
 */
public class EnumerateCloudCameras {
    // fire event when Cloud Cameras List updated
    public EnumerateCloudCameras() {
    }
}
