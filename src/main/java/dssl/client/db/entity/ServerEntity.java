/*
 * Flattens a server into one record, built either from a Registrator or from a CloudTrassirModel.
 * Each source has a constructor that sets the fields only that path fixes (id, type, cloud-login
 * flag) and then calls the matching extractAttributes overload. The update methods rerun only that
 * overload on the same instance. Fields a path never assigns keep their initializers or earlier
 * values, which is why cloud-built entities keep "" for address, user and password and null ports.
 * Server statistics live alongside the record and are set separately.
 */
package dssl.client.db.entity;

import dssl.client.MainActivity;
import dssl.client.db.data.ServerStatistics;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.LocalTrassir;
import dssl.client.restful.Registrator;

/**
 * Stored in the database {@link Registrator}
 */
public class ServerEntity {
    /**
     * Package-private so that CloudServerOfflineCapabilityEntity can read server.id without the
     * getter.
     */
    int id;
    private String serverGuid = "";
    private String registratorType;
    private String name = "";
    private String connectionName = "";
    private String address = "";
    private Integer sdkPort;
    private Integer videoPort;
    private String user = "";
    private String password = "";
    private String fingerprint;
    private String serverConnectionKey;
    private boolean showNetworkChannels;
    private boolean useCloudLogin;
    private boolean isEnabled;
    private boolean isAdded;
    /**
     * Starts as an empty ServerStatistics, so the getter returns a non-null value until
     * setServerStatistics or the full constructor stores null.
     */
    private ServerStatistics serverStatistics = new ServerStatistics();

    public ServerEntity(int id, String serverGuid, String registratorType, String name, String connectionName,
                        String address, Integer sdkPort, Integer videoPort, String user,
                        String password, String fingerprint, String serverConnectionKey,
                        boolean showNetworkChannels, boolean useCloudLogin, boolean isEnabled,
                        boolean isAdded, ServerStatistics serverStatistics) {
        this.id = id;
        this.serverGuid = serverGuid;
        this.registratorType = registratorType;
        this.name = name;
        this.connectionName = connectionName;
        this.address = address;
        this.sdkPort = sdkPort;
        this.videoPort = videoPort;
        this.user = user;
        this.password = password;
        this.fingerprint = fingerprint;
        this.serverConnectionKey = serverConnectionKey;
        this.showNetworkChannels = showNetworkChannels;
        this.useCloudLogin = useCloudLogin;
        this.isEnabled = isEnabled;
        this.isAdded = isAdded;
        this.serverStatistics = serverStatistics;
    }

    /**
     * Marks the entity as "cloud_trassir" with cloud login on and an empty fingerprint. The cloud
     * extractAttributes overload never touches these fields, so later updates from a
     * CloudTrassirModel keep them.
     */
    public ServerEntity(CloudTrassirModel cloudTrassir) {
        id = cloudTrassir.getId();
        registratorType = "cloud_trassir";
        fingerprint = "";
        useCloudLogin = true;
        extractAttributes(cloudTrassir);
    }

    /**
     * The id comes from the registrator's local id, not its GUID; the GUID goes into serverGuid
     * inside extractAttributes.
     */
    public ServerEntity(Registrator registrator) {
        id = registrator.localId;
        registratorType = registrator.getRegistratorType();
        extractAttributes(registrator);
    }

    public int getId() {
        return id;
    }

    public String getServerGuid() {
        return serverGuid;
    }

    public String getRegistratorType() {
        return registratorType;
    }

    public String getName() {
        return name;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getAddress() {
        return address;
    }

    public Integer getSdkPort() {
        return sdkPort;
    }

    public Integer getVideoPort() {
        return videoPort;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getServerConnectionKey() {
        return serverConnectionKey;
    }

    public boolean isShowNetworkChannels() {
        return showNetworkChannels;
    }

    public boolean isUseCloudLogin() {
        return useCloudLogin;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public ServerStatistics getServerStatistics() {
        return serverStatistics;
    }

    public void setServerStatistics(ServerStatistics serverStatistics) {
        this.serverStatistics = serverStatistics;
    }

    /**
     * Refreshes fields in place and returns this, so a call can be chained. The id and
     * registratorType are not re-read.
     */
    public ServerEntity update(Registrator registrator) {
        extractAttributes(registrator);
        return this;
    }

    public ServerEntity update(CloudTrassirModel cloudTrassir) {
        extractAttributes(cloudTrassir);
        return this;
    }

    /**
     * Copies the shared fields first, then branches on the concrete type. Each branch writes only
     * its own group, so a field set by an earlier update through the other branch keeps its old
     * value.
     */
    private void extractAttributes(Registrator registrator) {
        serverGuid = registrator.id;
        name = registrator.name;
        connectionName = registrator.getConnectionName();
        user = registrator.user;
        password = registrator.password;
        showNetworkChannels = registrator.showNetworkChannels;
        isEnabled = registrator.enable;
        // Reads the static MainActivity.settings, so it must be initialised before any
        // Registrator-based construction or update. The flag is true whenever a strong server
        // exists for this GUID.
        isAdded = MainActivity.settings.getStrongServer(registrator.id) != null;
        // A LocalTrassir supplies address and ports. Any other registrator supplies a connection
        // key and its own cloud-login flag, so address stays "" and the ports stay null.
        if (registrator instanceof LocalTrassir) {
            address = registrator.address;
            sdkPort = registrator.getSdkPort();
            videoPort = registrator.getVideoPort();
        } else {
            serverConnectionKey = registrator.connectionKey();
            useCloudLogin = registrator.useCloudLogin;
        }
    }

    /**
     * Sets only the GUID, name and connection key. User, password, address and the flags are left
     * as they were.
     */
    private void extractAttributes(CloudTrassirModel cloudTrassirModel) {
        serverGuid = cloudTrassirModel.getGuid();
        name = cloudTrassirModel.getName();
        serverConnectionKey = cloudTrassirModel.getConnectionKey();
    }
}
