/*
 * Turns cloud JSON replies into the app's camera, channel and server models, and records session
 * and account state on the Cloud singleton. parseCloudDevicesList walks a device array. Trassir
 * servers become models registered with Cloud; their merge channels become separate push cameras,
 * and so do archived lost channels when the user lacks full rights. Every other device type
 * becomes a CloudCamera whose channels come from record settings, permanent settings and camera
 * resources. Each camera is found or created by connection key, merged with channels saved in
 * MainActivity.settings, and handed to Cloud.addOrReplaceCameraWithChannels, while
 * parseWebloginToCloud stores the session id, shares and balance from a login reply.
 */
package dssl.client.restful;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudMessageAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Response;
import dssl.client.util.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for cloud responses.
 *
 * Make real camera model after parse and send events to update UI. Also fill
 * credentials for server and cloud that used in current session.
 */
public class CloudResponseParser {
    /**
     * The PREFERENCE_ keys are not read by this parser; the ATTRIBUTE_ names below are the JSON
     * field names it looks up in device, resource, service and balance objects.
     */
    public static final String PREFERENCE_KEY_CLOUD = "preference_key_cloud";
    public static final String PREFERENCE_KEY_CLOUD_ENABLE = "preference_key_cloud_enable";
    public static final String PREFERENCE_KEY_CLOUD_AUTH_TYPE = "preference_key_cloud_auth_type";
    public static final String PREFERENCE_KEY_CLOUD_HOST = "preference_key_cloud_host";
    public static final String PREFERENCE_KEY_CLOUD_ACCOUNT = "preference_key_cloud_account";
    public static final String PREFERENCE_KEY_CLOUD_PASSWORD = "preference_key_cloud_password";
    public static final String ATTRIBUTE_DEVICES = "devices";
    public static final String ATTRIBUTE_DEVICE_NAME = "device_name";
    public static final String ATTRIBUTE_DEVICE_GUID = "device_guid";
    public static final String ATTRIBUTE_DEVICE_ID = "device_id";
    public static final String ATTRIBUTE_DEVICE_TYPE = "device_type";
    public static final String ATTRIBUTE_DEVICE_MODEL = "device_model";
    public static final String ATTRIBUTE_DEVICE_VENDOR = "device_vendor";
    public static final String ATTRIBUTE_DEVICE_TIMEZONE = "device_timezone";
    public static final String ATTRIBUTE_DEVICE_COORDINATES = "device_coordinates";
    public static final String ATTRIBUTE_DEVICE_SETTINGS = "device_hv_settings";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNELS = "record_channel";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF = "tariff";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF_ID = "tariff_id";
    public static final String ATTRIBUTE_DEVICE_PERMANENT_RECORD_CHANNELS = "permanent_record";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID = "channel_guid";
    public static final String ATTRIBUTE_DEVICE_SERVICES = "services";
    public static final String ATTRIBUTE_DEVICE_SERVICE_STATUS = "service_status";
    public static final String ATTRIBUTE_DEVICE_IS_ACTIVE = "is_active";
    public static final String ATTRIBUTE_DEVICE_RESOURCES = "device_hv_resources";
    public static final String ATTRIBUTE_CAMERA_RESOURCES = "resources";
    public static final String ATTRIBUTE_CAMERA_CHANNELS = "channels";
    public static final String ATTRIBUTE_RESOURCE_NUMBER = "resource_number";
    public static final String ATTRIBUTE_RESOURCE_TYPE = "resource_type";
    public static final String ATTRIBUTE_RESOURCE_GUID = "resource_guid";
    public static final String ATTRIBUTE_RESOURCE_NAME = "resource_name";
    public static final String ATTRIBUTE_MONEY = "money";
    public static final String ATTRIBUTE_CURRENCY = "currency";
    public static final String ATTRIBUTE_BALANCE = "balance";
    public static final String ATTRIBUTE_NEGATIVE_BALANCE = "negative_balance";
    public static final String ATTRIBUTE_HEALTH = "health";
    public static final String ATTRIBUTE_TARIFF_PARAMS = "tariffs_params";

    public static final int CLOUD_HISTORY_ENTRIES_CHUNK = 100;

    /**
     * Resolved once, when the class is initialised, from the application's component; every camera
     * and vtrassir companion built here comes from this factory.
     */
    private static DeviceFactory sDeviceFactory = TrassirApp.Companion.getInstance().getAppComponent().getDeviceFactory();

    /**
     * Finds or creates the CloudCamera for one device or channel guid and refreshes its identity,
     * health and connection fields on every call. The lookup key is built from the plain guid and
     * the account name. needPrepend marks a merge or lost channel camera: its id gets the suffix
     * and relayConnection becomes false. It may throw IllegalStateException, which no method in
     * this class catches.
     */
    private static CloudCamera constructCloudCamera(JSONObject json_device, JSONObject json_account, JSONObject json_health, String server_guid, String cloud_node_key, String device_id, String camera_guid, String name, String type, boolean needPrepend, boolean hasAllRights) {
        // the camera id gets the "-m" suffix, the connection key keeps the plain guid
        String cloudCamGuid = camera_guid;
        if (needPrepend) {
            cloudCamGuid = camera_guid + "-m";
        }

        Cloud cloud = Cloud.getInstance();

        String cloudCamKey = Utils.createConnectionKey(camera_guid, json_account.optString("account"));

        CloudCamera cloudCam = cloud.getCameraByConnectionKey(cloudCamKey);
        CloudCamera camWithSameGuid = cloud.getCameraByDeviceGuid(cloudCamGuid);

        // A camera already holds this id but under another connection key. With full rights, or
        // when the holder is only a placeholder, the old entry is dropped so the new one can take
        // the id; otherwise parsing stops with an exception.
        if (camWithSameGuid != null && cloudCam == null){
            if (hasAllRights || (camWithSameGuid instanceof CloudCameraPlaceholder)) {
                cloud.removeCameraByConnectionKey(camWithSameGuid.connectionKey());
            }else {
                throw new IllegalStateException("Equal device guids on different nodes");
            }
        }

        // A fake camera found by key is discarded and rebuilt, so it gets defaults just like a
        // brand new camera.
        if(cloudCam instanceof FakeCloudCamera){
            cloud.removeCameraByConnectionKey(cloudCam.connectionKey());
            cloudCam = null;
        }

        // User, model, vendor, password and the other defaults are set only for newly created
        // cameras; a reused camera keeps its earlier values, while the fields below are
        // overwritten on every parse.
        if(cloudCam == null) {
            cloudCam = sDeviceFactory.createCloudCamera(cloudCamKey);
            fillCloudCameraDefaults(cloudCam, json_account.optString("account"), json_device);
        }

        // id may carry the suffix while the connection key does not, which is why saved channels
        // are later looked up by cloudCam.id; deviceId here replaces the value set by the
        // defaults.
        cloudCam.id = cloudCamGuid;
        cloudCam.deviceId = device_id;
        cloudCam.name = name;
        cloudCam.type = type;
        cloudCam.nodeKey = cloud_node_key;
        cloudCam.hub = server_guid;

        fillCloudCameraHealth(cloudCam, json_health);

        // Plain device cameras use the relay connection; merge and lost channel cameras, built
        // with needPrepend true, do not.
        cloudCam.relayConnection = !needPrepend;

        // The raw device JSON is kept only with full rights. constructChannel reads has_hw_archive
        // from it, so restricted users get channels whose have_hardware_archive stays at its
        // Channel default.
        if (hasAllRights) {
            cloudCam.json_device = json_device;
        }

        return cloudCam;
    }

    /**
     * Shortcut for merge channels and archived lost channels: type PushCamera, suffixed id, no
     * relay.
     */
    private static CloudCamera constructCloudCameraForMergeChannel(JSONObject json_device, JSONObject json_account, JSONObject json_health, String server_guid, String cloud_node_key, String device_id, String camera_guid, String name, boolean hasAllRights) {
        return constructCloudCamera(json_device, json_account, json_health, server_guid, cloud_node_key, device_id, camera_guid, name, "PushCamera", true, hasAllRights);
    }

    /**
     * Builds a Channel for one resource with only the main stream marked available; callers adjust
     * streams, tariff and rights afterwards. The name falls back to the camera name when the
     * resource has none, and resource_number falls back to 0.
     */
    private static Channel constructChannel(CloudCamera cloudCamera, int resource_type, String guid, JSONObject resource_json){
        Channel channel = new Channel(cloudCamera, guid);

        channel.name = resource_json.optString(ATTRIBUTE_RESOURCE_NAME, cloudCamera.name);
        channel.resource_number = resource_json.optInt(ATTRIBUTE_RESOURCE_NUMBER, 0);
        channel.resource_type = ChannelResourceType.getByValue(resource_type);
        if(cloudCamera.json_device != null){
            channel.have_hardware_archive = cloudCamera.json_device.optBoolean("has_hw_archive");
        }
        if(channel.isLost()){
            // The fixed rights value 259 equals 0x103, the same bits that merge channels get OR'ed
            // in below.
            channel.rights = 259;
        }
        channel.setSubStreamAvailable(false);
        channel.setMainStreamAvailable(true);

        return channel;
    }

    /**
     * Carries over the state saved for the same guid from the stored channel map. If the copy
     * leaves rights at 0, the rights computed before the copy are restored, so for example the 259
     * set for a lost channel survives a stored entry with rights 0.
     */
    private static void copyTokenAndRatioIfExists(Channel channel, String channel_guid, Server.Channels existing_channels){
        if(existing_channels != null && existing_channels.containsKey(channel_guid)){
            int old_rights = channel.rights;
            channel.copyFrom(existing_channels.get(channel_guid));
            if(channel.rights == 0){
                channel.rights = old_rights;
            }
        }
    }

    /**
     * Missing health data yields an empty DeviceHealth marked DISCONNECTED, so the camera never
     * ends this call with null health.
     */
    private static void fillCloudCameraHealth(CloudCamera cloudCamera, JSONObject json_health){
        if(json_health != null){
            cloudCamera.health = new DeviceHealth(json_health);
        }else{
            cloudCamera.health = new DeviceHealth();
            cloudCamera.health.health_connection_state = DeviceHealth.HealthConnectionState.DISCONNECTED;
        }
    }

    /**
     * isShared is true whenever the login differs from the primary account, ignoring case, and the
     * password is derived from the cloud session id rather than read from the reply. A missing
     * model, vendor, coordinates or timezone becomes an empty string, and a missing device_id
     * becomes "0".
     */
    private static void fillCloudCameraDefaults(CloudCamera cloudCamera, String login, JSONObject json_device){
        Cloud cloud = Cloud.getInstance();
        cloudCamera.setUser(login);
        cloudCamera.model = json_device.optString(ATTRIBUTE_DEVICE_MODEL, "");
        cloudCamera.vendor = json_device.optString(ATTRIBUTE_DEVICE_VENDOR, "");
        cloudCamera.useCloudLogin = false;
        cloudCamera.isShared = !cloudCamera.user.equalsIgnoreCase(cloud.primaryAccount);
        cloudCamera.password = cloud.generatePasswordFromCloudSid();
        cloudCamera.coordinates = json_device.optString(CloudResponseParser.ATTRIBUTE_DEVICE_COORDINATES, "");
        cloudCamera.timezoneFromHealth = json_device.optString(CloudResponseParser.ATTRIBUTE_DEVICE_TIMEZONE, "");
        cloudCamera.deviceId = Integer.toString(json_device.optInt(CloudResponseParser.ATTRIBUTE_DEVICE_ID, 0));
    }

    /**
     * Attaches a vtrassir companion only once; an existing companion is left untouched, so later
     * changes to the parent's name or hub do not reach it. Its key joins server_guid, a fixed
     * infix and the account, and parentConnectionKey points back to the parent camera.
     */
    private static void fillVtrassirForCamera(CloudCamera cloudCamera, JSONObject json_account, String server_guid){
        if(cloudCamera.vtrassir == null){
            cloudCamera.vtrassir = sDeviceFactory.createCloudCamera(server_guid + "-vtrassir-" + json_account.optString("account"));
            cloudCamera.vtrassir.parentConnectionKey = cloudCamera.connectionKey();
            cloudCamera.vtrassir.id = cloudCamera.id;
            cloudCamera.vtrassir.nodeKey = cloudCamera.nodeKey;
            cloudCamera.vtrassir.relayConnection = false;
            cloudCamera.vtrassir.hub = cloudCamera.hub;
            cloudCamera.vtrassir.setUser(json_account.optString("account"));
            cloudCamera.vtrassir.name = cloudCamera.name;
        }
    }

    /**
     * Builds channels from one settings array, either record or permanent entries. It keeps only
     * entries whose channel_guid has a resource of type CHANNEL or CHANNEL_LOST in channels_info.
     * Null settings or null channels_info give an empty map, never null. Example: an entry with
     * tariff "t1" whose matching service has service_type merge_channel gets that service's active
     * flag and status, streams taken from its bitrate keys, and rights OR'ed with 0x103.
     */
    private static Server.Channels parseChannelsFromSettings(CloudCamera cloudCamera, Server.Channels existing_channels, JSONObject channels_info, JSONArray channels_settings , JSONArray services){
        Server.Channels result_channels = new Server.Channels();

        if(channels_settings != null) {
            for (int i = 0; i < channels_settings.length(); ++i) {
                JSONObject record_channel = channels_settings.optJSONObject(i);
                if(record_channel != null){
                    String channel_guid = record_channel.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID,"");
                    JSONObject resource = channels_info != null ? channels_info.optJSONObject(channel_guid) : null;
                    if(resource != null){
                        int resource_type = resource.optInt(ATTRIBUTE_RESOURCE_TYPE, 0);
                        if (isValidChannelType(resource_type)) {
                            Channel channel = constructChannel(cloudCamera, resource_type, channel_guid, resource);
                            channel.tariff = record_channel.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF, "");
                            boolean isMergeChannel = false;
                            // Service data is read only for tariffed channels; when several
                            // services share the guid, the last one wins, and a missing is_active
                            // defaults to 1.
                            if(channel.tariff != null && channel.tariff.length() > 0 && services != null){
                                channel.tariffId = record_channel.optLong(ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF_ID, 0);
                                for(int j=0; j < services.length(); ++j){
                                    JSONObject service = services.optJSONObject(j);
                                    if(service != null && channel_guid.contentEquals(service.optString(ATTRIBUTE_RESOURCE_GUID, ""))){
                                        channel.isActiveService = Utils.intToBool(service.optInt(ATTRIBUTE_DEVICE_IS_ACTIVE, 1));
                                        channel.serviceStatus = service.optString(ATTRIBUTE_DEVICE_SERVICE_STATUS, "");
                                        // The chained assignment flags the channel id as merged
                                        // and also keeps the flag for the stream and rights
                                        // handling below.
                                        isMergeChannel = channel.id.isMerged = service.optString("service_type", "").contentEquals("merge_channel");
                                    }
                                }
                            }

                            if(isMergeChannel){
                                // For merge channels a stream counts as available only when its
                                // bitrate key is present, replacing the main-only default from
                                // constructChannel.
                                channel.setSubStreamAvailable(record_channel.has("sub_bitrate_kb"));
                                channel.setMainStreamAvailable(record_channel.has("main_bitrate_kb"));
                                channel.main_bitrate_kb = record_channel.optInt("main_bitrate_kb", 0);
                                channel.sub_bitrate_kb = record_channel.optInt("sub_bitrate_kb", 0);

                                channel.rights |= 0x103;
                            }

                            // For merge channels, saved state is looked up under the suffixed
                            // guid, matching the id given to merge channel cameras.
                            copyTokenAndRatioIfExists(channel, isMergeChannel ? channel_guid + "-m" : channel_guid, existing_channels);

                            result_channels.put(channel.id.getChannelId(), channel);
                        }
                    }
                }
            }
        }

        return result_channels;
    }

    /**
     * Runs only when the shares object carries a guest_key, which is stored on Cloud as JSON text.
     * Each share's owner starts a home node lookup for that account. The result is true only if at
     * least one share was processed. A share that is not an object, or has no owner string, throws
     * JSONException.
     */
    private static boolean parseShares(JSONObject response) throws JSONException{

        if(response == null){
            return false;
        }

        JSONObject guest_key = response.optJSONObject("guest_key");
        if(guest_key != null){
            Cloud cloud = Cloud.getInstance();
            cloud.guestKey = guest_key.toString();
            JSONArray shares = response.optJSONArray("shares");
            if(shares != null && shares.length() > 0){
                for(int i=0; i < shares.length(); ++i){
                    JSONObject share = shares.getJSONObject(i);
                    cloud.createFindCloudHomeRequestForAccount(share.getString("owner"));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Turns each entry in the device's merge_channel settings into its own push camera holding a
     * single channel. The camera name is the resource name for that guid; without one it falls
     * back to the device name, and then to an empty string.
     */
    private static void addMergeChannels(JSONObject device, JSONObject account,
                                         JSONObject health, String device_id,
                                         String server_guid, String cloud_device_guid,
                                         String cloud_node_key, boolean hasAllRights){
        JSONObject conf = device.optJSONObject(ATTRIBUTE_DEVICE_SETTINGS);

        if(conf == null){
            return;
        }

        JSONObject resource = device.optJSONObject(ATTRIBUTE_DEVICE_RESOURCES);

        JSONArray merge_channels = conf.optJSONArray("merge_channel");
        if(merge_channels == null){
            return;
        }
        for(int i=0; i < merge_channels.length(); ++i){
            JSONObject merge_channel_info = merge_channels.optJSONObject(i);
            if(merge_channel_info != null) {
                String merge_channel_guid = merge_channel_info.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID);
                JSONObject merge_resource = resource != null ? resource.optJSONObject(merge_channel_guid) : null;
                CloudCamera cloudCamera = constructCloudCameraForMergeChannel(device, account, health,
                        cloud_device_guid, cloud_node_key, device_id, merge_channel_guid,
                        merge_resource != null ? merge_resource.optString(ATTRIBUTE_RESOURCE_NAME,
                                device.optString(ATTRIBUTE_DEVICE_NAME, "")) : device.optString(ATTRIBUTE_DEVICE_NAME, ""), hasAllRights);
                JSONArray services = device.optJSONArray(ATTRIBUTE_DEVICE_SERVICES);
                // The entry is wrapped in a one-element array so that parseChannelsFromSettings
                // can treat it like a list of record settings.
                JSONArray settings = new JSONArray().put(merge_channel_info);
                // Saved channels are keyed by the suffixed camera id, so a merged camera's stored
                // state stays apart from the parent device's.
                Server.Channels existing_channels = MainActivity.settings.getServerChannels(cloudCamera.id);
                Server.Channels loaded_channels = parseChannelsFromSettings(cloudCamera, existing_channels, resource, settings, services);
                fillVtrassirForCamera(cloudCamera, account, server_guid);
                for (Map.Entry<String, Channel> entry : loaded_channels.entrySet()) {
                    // Channels are tagged with server_guid as mergedServerGuid before the camera
                    // and its channels replace any earlier entry in Cloud.
                    entry.getValue().id.mergedServerGuid = server_guid;
                }
                Cloud.getInstance().addOrReplaceCameraWithChannels(cloudCamera, existing_channels, loaded_channels , hasAllRights);
            }
        }
    }

    /**
     * Collects a regular camera's channels from three sources in this order: record settings,
     * permanent settings, then camera resources. It also decides whether the camera needs a
     * vtrassir companion. Permanent entries are put after record entries, so on a shared key the
     * permanent channel wins, and a resource channel is added only for a guid not already present.
     */
    private static void parseCloudCameraChannels(CloudCamera cloudCamera, JSONObject account, JSONObject device, String cloud_node_key, String server_guid, String cloud_device_guid, boolean hasAllRights){
        Server.Channels existing_channels = MainActivity.settings.getServerChannels(cloudCamera.id);
        Server.Channels channels = new Server.Channels();
        JSONObject conf = device.optJSONObject(ATTRIBUTE_DEVICE_SETTINGS);
        boolean enable_vtrassir = false;
        JSONObject resource = device.optJSONObject(ATTRIBUTE_DEVICE_RESOURCES);
        JSONArray services = device.optJSONArray(ATTRIBUTE_DEVICE_SERVICES);
        if(conf != null) {
            JSONArray settings = conf.optJSONArray(ATTRIBUTE_DEVICE_RECORD_CHANNELS);
            JSONArray permanent_settings = conf.optJSONArray(ATTRIBUTE_DEVICE_PERMANENT_RECORD_CHANNELS);

            Server.Channels recordChannels = parseChannelsFromSettings(cloudCamera, existing_channels, resource, settings, services);
            Server.Channels permanentChannels = parseChannelsFromSettings(cloudCamera, existing_channels, resource, permanent_settings, services);

            if(recordChannels != null && recordChannels.size() > 0){
                channels.putAll(recordChannels);
            }

            if(permanentChannels != null && permanentChannels.size() > 0){
                channels.putAll(permanentChannels);
            }

            // A companion is needed when either settings list is non-empty, even if none of its
            // entries produced a channel; a lost channel among the resources also enables it
            // below.
            enable_vtrassir = (settings != null && settings.length() > 0) ||
                    (permanent_settings != null && permanent_settings.length() > 0);
        }

        JSONObject cameraResource = device.optJSONObject(ATTRIBUTE_CAMERA_RESOURCES);
        if(cameraResource != null){
            JSONArray resourceChannels = cameraResource.optJSONArray(ATTRIBUTE_CAMERA_CHANNELS);
            if(resourceChannels != null) {
                for (int i = 0; i < resourceChannels.length(); ++i) {
                    JSONObject resource_channel = resourceChannels.optJSONObject(i);
                    if (resource_channel != null) {
                        int resource_type = resource_channel.optInt(ATTRIBUTE_RESOURCE_TYPE, 0);
                        if (isValidChannelType(resource_type)) {
                            if (resource_type == ChannelResourceType.CHANNEL_LOST.getValue()) {
                                enable_vtrassir = true;
                            }

                            String channel_guid = resource_channel.optString(ATTRIBUTE_RESOURCE_GUID, "");
                            if (!channels.containsKey(channel_guid)) {
                                Channel channel = constructChannel(cloudCamera, resource_type, channel_guid, resource_channel);
                                copyTokenAndRatioIfExists(channel, channel_guid, existing_channels);

                                if(hasAllRights){
                                    // channels described in the device resources are skipped
                                    if(resource != null && resource.optJSONObject(channel_guid) != null){
                                        continue;
                                    }
                                    // Tariff fields are reset after the saved state is copied, so
                                    // for full-rights users only channels that come from settings
                                    // carry a tariff.
                                    channel.tariff = "";
                                    channel.tariffId = 0;
                                }
                                if (!channels.containsKey(channel_guid)) {
                                    channels.put(channel_guid, channel);
                                }
                            }
                        }
                    }
                }
            }
        }

        if(enable_vtrassir) {
            // The companion's key is built from the device guid.
            fillVtrassirForCamera(cloudCamera, account, cloud_device_guid);
        }

        Cloud.getInstance().addOrReplaceCameraWithChannels(cloudCamera, existing_channels, channels, hasAllRights);
    }

    /**
     * Only plain channels (3) and lost channels (31) become Channel objects; folders, servers,
     * templates, netrec and unknown types are ignored.
     */
    private static boolean isValidChannelType(int resource_type){
        return resource_type == ChannelResourceType.CHANNEL.getValue() || resource_type == ChannelResourceType.CHANNEL_LOST.getValue();
    }

    /**
     * @param devices_array - JsonArray
     * @param response_account - Json
     * @param cloud_node_key - String
     */
    static void parseCloudDevicesList(JSONObject response_account, JSONArray devices_array, String cloud_node_key, boolean hasAllRights) {

        // A null array does nothing, and null entries are skipped; devices are handled in array
        // order, each registering its models or cameras with Cloud before the next is read.
        if (devices_array == null) {
            return;
        }

        for (int j = 0; j < devices_array.length(); ++j) {

            JSONObject json_device = devices_array.optJSONObject(j);
            if (json_device == null) {
                continue;
            }

            String deviceType = json_device.optString(ATTRIBUTE_DEVICE_TYPE);
            if (deviceType != null) {
                String server_guid = json_device.optString("hub");
                String device_id = Integer.toString(json_device.optInt(CloudResponseParser.ATTRIBUTE_DEVICE_ID));
                String deviceGuid = json_device.optString(CloudResponseParser.ATTRIBUTE_DEVICE_GUID, "");
                JSONObject json_health = json_device.optJSONObject(ATTRIBUTE_HEALTH);
                // Trassir servers, matched ignoring case, become CloudTrassirModel entries; every
                // other device type becomes one CloudCamera.
                if (deviceType.compareToIgnoreCase("Trassir") == 0) {
                    CloudTrassirModel model = MainActivity.settings.createCloudTrassirModel(deviceGuid);
                    model.setAccount(response_account.optString("account"));
                    model.setName(json_device.optString(ATTRIBUTE_DEVICE_NAME, ""));
                    model.setHub(server_guid);
                    model.setNodeKey(cloud_node_key);
                    if(json_health != null){
                        model.setHealth(new DeviceHealth(json_health));
                    }
                    Cloud.getInstance().addTrassirModel(model);
                    // Merge channels are detected by searching the whole serialized device JSON
                    // for the text, so the word anywhere in the object triggers addMergeChannels.
                    // That method returns early when the settings hold no merge_channel array.
                    if( json_device.toString().contains("merge_channel")){
                        addMergeChannels(json_device,
                                response_account, json_health, device_id,
                                deviceGuid, server_guid, cloud_node_key, hasAllRights);
                    }

                    // Without full rights, each lost channel (type 31) that has enabled_archive
                    // becomes a separate push camera holding just that channel; a device without
                    // resources or channels is skipped.
                    if(!hasAllRights) {
                        JSONObject resource = json_device.optJSONObject(ATTRIBUTE_CAMERA_RESOURCES);
                        if(resource == null){
                            continue;
                        }

                        JSONArray channels = resource.optJSONArray(ATTRIBUTE_CAMERA_CHANNELS);
                        if(channels == null){
                            continue;
                        }

                        for(int i=0; i < channels.length(); ++i){
                            JSONObject channel_info = channels.optJSONObject(i);
                            if(channel_info != null){
                                int resource_type = channel_info.optInt("resource_type", 0);
                                if(channel_info.optBoolean("enabled_archive")
                                        && (resource_type == ChannelResourceType.CHANNEL_LOST.getValue() )){
                                    String channel_guid = channel_info.optString("resource_guid");
                                    // The camera is built with the device's hub as its server
                                    // guid, while the lost channel's mergedServerGuid and its
                                    // vtrassir companion use the device guid.
                                    CloudCamera cloudCamera = constructCloudCameraForMergeChannel(json_device, response_account, json_health, server_guid, cloud_node_key, device_id, channel_guid, channel_info.optString(ATTRIBUTE_RESOURCE_NAME), hasAllRights);
                                    Server.Channels existing_channels = MainActivity.settings.getServerChannels(cloudCamera.id);
                                    Channel lostChannel = constructChannel(cloudCamera, resource_type, channel_guid, channel_info);
                                    lostChannel.id.isMerged = true;
                                    lostChannel.id.mergedServerGuid = deviceGuid;
                                    Server.Channels channels_result = new Server.Channels();
                                    channels_result.put(lostChannel.id.getChannelId(), lostChannel);
                                    fillVtrassirForCamera(cloudCamera, response_account, deviceGuid);
                                    // false matches hasAllRights here, since this branch runs only
                                    // without full rights.
                                    Cloud.getInstance().addOrReplaceCameraWithChannels(cloudCamera, existing_channels, channels_result, false);
                                }
                            }
                        }
                    }
                }else {
                    // Non-Trassir devices keep their plain guid and use the relay connection;
                    // parseCloudCameraChannels parses their channels and registers the camera with
                    // Cloud.
                    CloudCamera cloudCam = constructCloudCamera(json_device, response_account, json_health, server_guid, cloud_node_key, device_id, deviceGuid, json_device.optString(CloudResponseParser.ATTRIBUTE_DEVICE_NAME, ""), deviceType, false, hasAllRights);
                    parseCloudCameraChannels(cloudCam, response_account, json_device, cloud_node_key, server_guid, deviceGuid, hasAllRights);
                }
            }
        }
    }

    /**
     * Handles a weblogin reply for one home node. A server message is published as an event
     * whether or not login succeeded. On success, the session entry for cloudNodeKey gets the sid
     * and is marked finished. If that node is the primary home node, Cloud also takes the sid,
     * online state and account flags. An empty sid or an unknown session sets an error on the
     * response, but shares and balance are still parsed. Returns true when shares were found.
     */
    static boolean parseWebloginToCloud(Response response, JSONObject json, String cloudNodeKey) throws JSONException{
        boolean fetchShares = false;
        JSONObject messageFromServer = json.optJSONObject("message");
        if (messageFromServer != null) {
            SubscriptionWindow.getCloudSubscription().send(new CloudMessageAvailableEvent(messageFromServer.optString("text"), Utils.optBoolean(messageFromServer, "critical", false)), Subscribe.Tags.Update);
        }

        if (json.optInt("success") == 1) {
            String sid = json.optString("sid", "");

            Cloud cloud = Cloud.getInstance();
            JSONObject session = cloud.homeNodeSessions.optJSONObject(cloudNodeKey);

            if (session != null) {
                session.put("sid", sid);
                session.put("updatingHealth", false);
                session.put("startingWeblogin", false);
                session.put("finishWeblogin", true);
                session.put("is_mine", Utils.optBoolean(json, "is_mine", false));
                cloud.homeNodeSessions.put(cloudNodeKey, session);
            }

            JSONObject share = json.optJSONObject("shares_shortcut");
            // The server is marked online and given the sid before the sid is checked, so an empty
            // sid still leaves isOnline true.
            response.server.isOnline = true;
            response.server.setSid(sid);

            if (sid.length() > 0 && session != null) {
                if (cloud.isPrimaryHomeNode(session)) {
                    cloud.setSid(sid);
                    cloud.isOnline = true;
                    // Multi-account support is inferred only from whether shares_shortcut is
                    // present.
                    cloud.supportMultiaccount = share != null;
                    cloud.nodeKey = cloudNodeKey;
                    cloud.partner = Utils.optBoolean(json, "is_partner", false);
                    cloud.paySystemEnable = false;
                    cloud.saveUser();
                }
                response.error_result = null;
            } else {
                response.error_result = new Exception("Cloud session id is empty.");
            }

            fetchShares = parseShares(share);
            parseBalanceFromJson(json, true);
            cloud.isLegalEntity = json.optBoolean("is_legal_entity", false);
        }

        return  fetchShares;
    }

    /**
     * Amounts arrive as integer minor units and are divided by 100, so a balance of 12345 becomes
     * 123.45. A zero balance falls back to money: balance 0 with money 5000 reports 50.0. Without
     * a currency, no balance is set and the currencies are requested instead.
     */
    static void parseBalanceFromJson(JSONObject cloudResult, boolean add_zero_rub_account) {
        String currency = cloudResult.optString(CloudResponseParser.ATTRIBUTE_CURRENCY, "");
        Cloud cloud = Cloud.getInstance();

        if (!currency.isEmpty()) {
            float balance = cloudResult.optInt(CloudResponseParser.ATTRIBUTE_BALANCE, 0) / 100f;
            float money = cloudResult.optInt(CloudResponseParser.ATTRIBUTE_MONEY, 0) / 100f;

            cloud.setBalanceInformation(balance == 0 ? money : balance,
                    cloudResult.optInt(CloudResponseParser.ATTRIBUTE_NEGATIVE_BALANCE, 0) / 100f,
                    currency, add_zero_rub_account);
        } else {
            cloud.getCurrencies();
        }
    }

    /**
     * Maps the numeric resource_type codes in cloud replies; getByValue returns UNKNOWN for any
     * code not listed, such as 4 or 30.
     */
    public enum ChannelResourceType {
        FOLDER(0),
        SERVER(1),
        TEMPLATE(2),
        CHANNEL(3),
        CHANNEL_LOST(31),
        CHANNEL_NETREC(32),
        UNKNOWN(-1)
        ;

        private final int code;
        ChannelResourceType(int code) {
            this.code = code;
        }

        public static ChannelResourceType getByValue(int value){
            switch (value){
                case 0: return FOLDER;
                case 1: return SERVER;
                case 2: return TEMPLATE;
                case 3: return CHANNEL;
                case 31: return CHANNEL_LOST;
                case 32: return CHANNEL_NETREC;
                default: return UNKNOWN;
            }
        }

        public int getValue(){
            return code;
        }
    }
}
