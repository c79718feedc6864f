/*
 * Holds one cloud user's offline settings for one server: the pair of integer ids plus serialized
 * trails and an offline password, both of which may be null. Public constructors take the entities
 * and read their ids, while the package-private constructor takes raw ids.
 */
package dssl.client.db.entity;

/**
 * This entity is intended for storing various information and settings regarding servers
 * under the cloud and the offline mode of operation
 */
public class CloudServerOfflineCapabilityEntity {

    private int cloudUserId;
    private int serverId;
    private String serializedTrails;
    private String offlinePassword;

    /**
     * Takes raw ids, so any other class in this package can rebuild an entity from stored values
     * without loading a CloudUserEntity or ServerEntity.
     */
    CloudServerOfflineCapabilityEntity(int cloudUserId, int serverId, String serializedTrails, String offlinePassword) {
        this.cloudUserId = cloudUserId;
        this.serverId = serverId;
        this.serializedTrails = serializedTrails;
        this.offlinePassword = offlinePassword;
    }

    /**
     * Reads server.id directly through package access. Both entities must be non-null, or a
     * NullPointerException is thrown.
     */
    public CloudServerOfflineCapabilityEntity(CloudUserEntity cloudUser, ServerEntity server, String serializedTrails, String offlinePassword) {
        this(cloudUser.getId(), server.id, serializedTrails, offlinePassword);
    }

    /**
     * Leaves serializedTrails and offlinePassword null, so callers must handle null from both
     * getters.
     */
    public CloudServerOfflineCapabilityEntity(CloudUserEntity cloudUser, ServerEntity server) {
        this(cloudUser, server, null, null);
    }

    public int getCloudUserId() {
        return cloudUserId;
    }

    public int getServerId() {
        return serverId;
    }

    public String getSerializedTrails() {
        return serializedTrails;
    }

    public String getOfflinePassword() {
        return offlinePassword;
    }
}
