/*
 * Stand-in for the cloud service's REST API: home lookup and login (restful/Cloud.java,
 * CloudResponseParser), registration and its confirmation, the user's servers and cameras with
 * their channels, services and health history, tariffs, currencies, time zones, balance, sharing
 * and guest rights, publishing, camera search/add/edit, info messages, thumbnails, archive export
 * tasks, purchase and promo-code confirmation, the authorized gate for alarms and push recipients,
 * the alarms' image and channel content, the message a login reply carries. It runs on 127.0.0.1
 * and answers from what it holds — accounts, devices, tariffs, alarms and the rest, put in through
 * the methods below — and from what it is sent.
 *
 * The app finds it through the cloud host setting ("127.0.0.1:<port>"). The global address sends
 * an account on to its home node, which is this same server reached by the name NODE_HOST. Started
 * on NODE_PORT (443, a real node's port) it names the node without a port, as the authorized
 * session of alarms and push recipients sets only the node's host.
 * Purchases are never confirmed unless a test has put the purchase in (addPurchase).
 */
package dssl.client.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class CloudStandIn extends StandInHttp {

    /** The name the home node is reached by; the global address is 127.0.0.1. */
    public static final String NODE_HOST = "localhost";
    /** The port a node serves on, which the node's name then leaves out. */
    public static final int NODE_PORT = 443;

    /** The device type the app takes a cloud device for a video server by (CloudResponseParser). */
    private static final String SERVER_TYPE = "Trassir";
    private static final long SUBSCRIBE_WAIT_MILLIS = 25000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] RIGHTS = {"HEALTH", "VIEW", "VIEW_ARCHIVE", "CLOUD_VIEW", "EXPORT", "MODIFY", "PTZ", "SOUND", "BOOKMARK", "SETUP", "ALTER_RIGHTS"};

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, String> gateTokens = new HashMap<>();
    private final Map<String, String> guestKeys = new HashMap<>();
    private final Map<String, JsonObject> unboundCameras = new LinkedHashMap<>();
    private final List<JsonObject> tariffs = new ArrayList<>();
    private final List<String> disclaimers = new ArrayList<>();
    private final JsonObject currencies = new JsonObject();
    private final JsonArray timezones = new JsonArray();
    private final Map<String, Long> products = new LinkedHashMap<>();
    private final Map<String, String> purchases = new HashMap<>();
    private final Map<String, Long> promoCodes = new HashMap<>();
    private final List<Role> roles = new ArrayList<>();
    private final Map<Long, String[]> alarmCategories = new LinkedHashMap<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private final Map<String, long[]> alarmSubscriptions = new HashMap<>();
    private final Map<String, JsonObject> publications = new HashMap<>();
    private JsonObject message;
    private long nextId = 1;
    private long version = 1;

    //region Java API

    public synchronized Account addUser(String email, String password) {
        Account account = new Account(email, password);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    public synchronized Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
    }

    /**
     * A video server registered to the owner's account. When linked to a server stand-in, its
     * channels, pictures, archive export and address (trails) come from there.
     */
    public synchronized Device addServer(String owner, String guid, String name, VideoServerStandIn linked) {
        Device device = addDevice(owner, guid, name, SERVER_TYPE, linked);
        if (linked != null) {
            for (VideoServerStandIn.Channel channel : linked.channels()) device.addChannel(channel.guid, channel.name);
        }
        return device;
    }

    /** A cloud camera (type "PushCamera", "PullDevice", "LanserP2P") of the owner's account. */
    public synchronized Device addCamera(String owner, String guid, String name, String type) {
        return addDevice(owner, guid, name, type, null);
    }

    /** A cloud camera whose channels the linked server stand-in records, as its cloud recorder. */
    public synchronized Device addCamera(String owner, String guid, String name, String type, VideoServerStandIn recorder) {
        Device device = addDevice(owner, guid, name, type, recorder);
        for (VideoServerStandIn.Channel channel : recorder.channels()) device.addChannel(channel.guid, channel.name);
        return device;
    }

    public synchronized Device device(String guid) {
        return devices.get(guid);
    }

    /** A camera not yet bound to any account, which the app can find by its id and add. */
    public synchronized void addUnboundCamera(String cameraId, String vendor, String model, String ip, int channelCount, String login, String password) {
        unboundCameras.put(cameraId, obj("camera_id", cameraId, "camera_model", model, "camera_vendor", vendor, "camera_ip", ip,
                "camera_coordinates", "", "camera_timezone", "", "camera_video_channel_count", channelCount, "hw_archive", false,
                "login", login, "password", password));
    }

    public synchronized void addTariff(long id, String title, String type, double price, long archiveDepthDays) {
        tariffs.add(obj("id", id, "title", title, "type", type, "price", price, "archive_depth_days", archiveDepthDays, "actual", true));
    }

    public synchronized void addDisclaimer(String text) {
        disclaimers.add(text);
    }

    public synchronized void addCurrency(String id, String name, double exchangeRate, double minPayment) {
        currencies.add(id, obj("name", name, "exchange_rate", exchangeRate, "min_payment", minPayment));
    }

    public synchronized void addTimezone(String name, double utcOffsetHours) {
        timezones.add(obj("name", name, "value", String.valueOf(utcOffsetHours)));
    }

    /** A product the app may buy; a confirmed purchase of it adds the amount (hundredths) to the balance. */
    public synchronized void addProduct(String productId, long amount) {
        products.put(productId, amount);
    }

    /** A purchase the store has made; only a purchase put in here is ever confirmed, once. */
    public synchronized void addPurchase(String purchaseToken, String productId) {
        purchases.put(purchaseToken, productId);
    }

    public synchronized void addPromoCode(String code, long amount) {
        promoCodes.put(code, amount);
    }

    /** The owner shares a device with the receiver, granting the named rights (VIEW, HEALTH, ...). */
    public synchronized void share(String owner, String receiver, String deviceGuid, String... rights) {
        Role role = role(owner, receiver);
        if (role == null) roles.add(role = new Role(nextId++, newId(8), account(owner).email, account(receiver).email));
        JsonObject granted = new JsonObject();
        for (String right : RIGHTS) granted.addProperty(right, java.util.Arrays.asList(rights).contains(right) ? 1 : 0);
        role.rights.put(devices.get(deviceGuid).id, granted);
    }

    public synchronized void addAlarmCategory(long id, String name, String description) {
        alarmCategories.put(id, new String[]{name, description});
        changed();
    }

    /** A new alarm for the account; returns its id. Priority is critical, high, normal, low or info. */
    public synchronized long addAlarm(String account, long categoryId, String deviceGuid, String description, String priority, boolean confirmable) {
        Alarm alarm = new Alarm(nextId++, categoryId, account(account).email, deviceGuid, description, priority, confirmable);
        alarm.version = ++version;
        alarms.add(alarm);
        notifyAll();
        return alarm.id;
    }

    public synchronized String alarmStatus(long id) {
        Alarm alarm = alarm(id);
        return alarm == null ? null : alarm.status;
    }

    /** An image (JPEG) the alarm carries. */
    public synchronized void addAlarmImage(long alarmId, byte[] jpeg) {
        addAlarmContent(alarm(alarmId), jpeg);
    }

    /** A channel of the alarm's device that the alarm carries, shown from the alarm's time. */
    public synchronized void addAlarmChannel(long alarmId, String channelGuid) {
        addAlarmContent(alarm(alarmId), channelGuid);
    }

    /** The message that login replies carry from now on (an update the app asks the user for), or none (null). */
    public synchronized void setMessage(String text, boolean critical) {
        message = text == null ? null : obj("text", text, "critical", critical);
    }

    /** The link the confirmation e-mail of a registered account carries, or null. */
    public synchronized String confirmationLink(String email) {
        Account account = account(email);
        if (account == null || account.confirmationCode == null) return null;
        return "https://127.0.0.1:" + port() + "/confirm?c=" + account.confirmationCode;
    }

    /** The rights (HEALTH, VIEW, ...) the owner has granted the guest on a device, or null. */
    public synchronized JsonObject grantedRights(String owner, String guest, String deviceGuid) {
        Device device = devices.get(deviceGuid);
        Role role = role(owner, guest);
        return device == null || role == null ? null : role.rights.get(device.id);
    }

    /** The public page of a published channel (title, is_active, link_guid, ...), or null. */
    public synchronized JsonObject publication(String channelGuid) {
        return publications.get(channelGuid);
    }

    //endregion

    //region dispatch

    @Override
    protected synchronized void handle(Call call) throws IOException {
        String path = call.path;
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[2].startsWith("alarms-")) {
            String account = gateTokens.get(parts[1]);
            if (account == null) call.error(401, "no session");
            else call.json(alarmGate(account, parts[2], call.json()));
            return;
        }
        if (parts.length == 3 && parts[1].equals("alarm-content")) {
            byte[] content = alarmContent(parts[2]);
            if (content == null) call.error(404, "no such content");
            else call.bytes(200, "image/jpeg", content);
            return;
        }
        if (path.equals("/home-find")) {
            call.json(homeFind(call, str(call.json(), "user")));
        } else if (path.equals("/weblogin")) {
            call.json(weblogin(call));
        } else if (path.equals("/register")) {
            call.json(register(call.json()));
        } else if (path.equals("/confirm-async")) {
            Account account = null;
            for (Account a : accounts.values()) if (str(call.json(), "ccode").equals(a.confirmationCode)) account = a;
            if (account == null) {
                call.error(403, "unknown code");
            } else {
                account.confirmed = true;
                call.json(obj("success", 1, "account", account.email));
            }
        } else if (path.equals("/api-authorize")) {
            Account account = account(str(call.json(), "login"));
            if (account == null || !account.confirmed || !account.password.equals(str(call.json(), "password"))) {
                call.json(401, obj("success", 0, "description", "bad username or password"));
            } else {
                String token = newId(16);
                gateTokens.put(token, account.email);
                call.json(obj("success", 1, "sid", token));
            }
        } else {
            String sid = call.param("sid", str(call.json(), "sid"));
            String[] session = sessions.get(sid);
            if (session == null) call.error(401, "no session");
            else withSession(call, path, account(session[0]), account(session[1]));
        }
    }

    private void withSession(Call call, String path, Account me, Account owner) throws IOException {
        JsonObject body = call.json();
        if (path.equals("/health")) {
            JsonArray list = new JsonArray();
            for (Device d : devices.values()) {
                if (d.owner.equals(owner.email) && may(me, d, "HEALTH")) list.add(deviceJson(d));
            }
            call.json(obj("success", 1, "devices", list));
        } else if (path.equals("/balance")) {
            call.json(balance(me));
        } else if (path.equals("/available-resources")) {
            // the devices of this session's home that its owner shares with the user
            JsonObject shared = new JsonObject();
            for (Device d : devices.values()) {
                if (d.owner.equals(owner.email) && !d.owner.equals(me.email) && may(me, d, "VIEW")) shared.add(d.guid, deviceJson(d));
            }
            call.json(shared);
        } else if (path.equals("/client-exchange")) {
            JsonArray servers = new JsonArray();
            for (Device d : devices.values()) {
                if (!d.owner.equals(owner.email) || d.linked == null || !d.type.equals(SERVER_TYPE) || !may(me, d, "VIEW")) continue;
                JsonArray trails = new JsonArray();
                trails.add(obj("alt_ip_address", "127.0.0.1", "alt_sdk_port", d.linked.port(), "alt_rtsp_port", d.linked.videoPort(), "priority", 0));
                servers.add(obj("server_guid", d.guid, "server_name", d.name, "trails", trails, "fingerprint", d.linked.fingerprint()));
            }
            call.json(obj("success", 1, "servers", servers));
        } else if (path.equals("/get-timezones")) {
            call.json(timezones);
        } else if (path.equals("/user-tariffs")) {
            JsonArray list = new JsonArray();
            for (JsonObject t : tariffs) list.add(t);
            JsonArray texts = new JsonArray();
            for (String d : disclaimers) texts.add(d);
            call.json(obj("tariffs", list, "disclaimers", texts));
        } else if (path.equals("/currencies")) {
            call.json(currencies);
        } else if (path.equals("/mobile-purchase-ids")) {
            JsonArray ids = new JsonArray();
            for (String id : products.keySet()) ids.add(id);
            call.json(ids);
        } else if (path.equals("/confirm-google-play-purchase")) {
            String product = purchases.get(str(body, "purchaseToken"));
            if (product == null || !product.equals(str(body, "productId")) || !products.containsKey(product)) {
                call.error(400, "purchase not found");
            } else {
                purchases.remove(str(body, "purchaseToken"));
                me.balance += products.get(product);
                call.json(balance(me));
            }
        } else if (path.equals("/activate-special-code")) {
            String code = str(body, "special_code");
            if (!promoCodes.containsKey(code) || !me.usedCodes.add(code)) {
                call.error(400, "invalid code");
            } else {
                me.balance += promoCodes.get(code);
                call.json(balance(me));
            }
        } else if (path.equals("/indicator-history")) {
            call.json(history(me, call));
        } else if (path.equals("/device-erase")) {
            Device d = devices.get(call.param("device_guid", ""));
            if (d == null || !d.owner.equals(me.email)) {
                call.json(refused("device not found"));
            } else {
                devices.remove(d.guid);
                for (Role role : roles) role.rights.remove(d.id);
                call.json(done());
            }
        } else if (path.equals("/device-search")) {
            call.json(searchCamera(call.param("device_id", "")));
        } else if (path.equals("/device-add")) {
            call.json(addFoundCamera(me, call.param("device_type", "PushCamera"), body));
        } else if (path.equals("/device-edit")) {
            Device d = devices.get(call.param("device_guid", ""));
            if (d == null || !d.owner.equals(me.email)) {
                call.error(404, "device not found");
            } else {
                if (body.has("device_name")) d.name = str(body, "device_name");
                if (body.has("device_coordinates")) d.coordinates = str(body, "device_coordinates");
                if (body.has("device_timezone")) d.timezone = str(body, "device_timezone");
                JsonObject settings = settings(body);
                if (settings.has("dev_login")) d.login = str(settings, "dev_login");
                if (settings.has("dev_password")) d.password = str(settings, "dev_password");
                call.json(done());
            }
        } else if (path.equals("/info-messages")) {
            JsonObject messages = new JsonObject();
            for (String message : me.infoMessages) messages.add(message, new JsonObject());
            call.json(obj("info_messages", messages));
        } else if (path.equals("/update-info-message")) {
            if (str(body, "action").equals("reset")) me.infoMessages.remove(str(body, "message"));
            call.json(done());
        } else if (path.equals("/update-recipient")) {
            if (body.has("current")) me.pushTokens.add(str(body, "current"));
            if (!str(body, "previous").equals(str(body, "current"))) me.pushTokens.remove(str(body, "previous"));
            call.json(done());
        } else if (path.equals("/share-create")) {
            call.json(shareCreate(me, str(body, "email")));
        } else if (path.equals("/role-edit")) {
            call.json(roleEdit(me, body));
        } else if (path.equals("/granted-shares-for-device")) {
            call.json(grantedShares(me, devices.get(str(body, "device_guid"))));
        } else if (path.equals("/blacklist-add")) {
            String pattern = str(body, "blocked_user_email");
            me.blacklist.add(pattern);
            for (Role role : roles) {
                if (role.receiver.equals(me.email) && Pattern.matches(pattern, role.owner)) role.rights.clear();
            }
            call.json(done());
        } else if (path.equals("/tv-get")) {
            call.json(publication(me, str(body, "resource_guid"), null));
        } else if (path.equals("/tv-update")) {
            call.json(publication(me, str(body, "resource_guid"), body));
        } else if (path.equals("/service-add") || path.equals("/service-edit") || path.equals("/service-remove")) {
            call.json(services(me, call.jsonBody(), path.equals("/service-remove")));
        } else if (path.equals("/get")) {
            call.json(get(me, body));
        } else if (path.equals("/thumbnail_get")) {
            call.json(thumbnails(me, body));
        } else if (path.equals("/jit-export-create-task")) {
            call.json(exportTask(me, body));
        }
    }

    //endregion

    //region accounts and login

    private JsonObject homeFind(Call call, String user) {
        Account account = account(user);
        if (account == null || !account.confirmed) {
            return obj("success", 0, "error", "bad username or password", "description", "bad username or password");
        }
        String node = node();
        JsonArray homes = new JsonArray();
        if (call.host().equals(NODE_HOST)) {
            homes.add(obj("node", node, "account", account.email, "region", node, "is_primary", true));
        } else {
            homes.add(obj("node", "", "account", account.email, "region", node));
        }
        return obj("success", 1, "user", account.email, "homes", homes);
    }

    private String node() {
        return port() == NODE_PORT ? NODE_HOST : NODE_HOST + ":" + port();
    }

    private JsonObject weblogin(Call call) {
        Account home = account(call.param("login"));
        String username = call.param("username", "");
        Account me;
        if (!username.isEmpty()) {
            me = account(username);
            if (me == null || !me.password.equals(call.param("password", ""))) return refused("bad username or password");
            if (!me.confirmed) return refused("account is not confirmed");
        } else {
            JsonObject key = new JsonObject();
            try {
                key = com.google.gson.JsonParser.parseString(call.param("guest_key", "")).getAsJsonObject();
            } catch (Exception ignored) {
            }
            me = account(guestKeys.get(str(key, "key")));
            if (me == null) return refused("bad username or password");
        }
        if (home == null || (home != me && role(home.email, me.email) == null)) return refused("access denied");

        String sid = newId(16);
        sessions.put(sid, new String[]{me.email, home.email});
        JsonObject reply = balance(me);
        if (message != null) reply.add("message", message);
        reply.addProperty("sid", sid);
        reply.addProperty("is_mine", home == me);
        reply.addProperty("is_partner", me.partner);
        reply.addProperty("is_legal_entity", me.legalEntity);
        if (home == me) {
            JsonArray shares = new JsonArray();
            for (Role role : roles) {
                if (role.receiver.equals(me.email) && !role.rights.isEmpty()) shares.add(obj("owner", role.owner));
            }
            String guestKey = newId(16);
            guestKeys.put(guestKey, me.email);
            reply.add("shares_shortcut", obj("guest_key", obj("key", guestKey), "shares", shares));
        }
        return reply;
    }

    private JsonObject balance(Account me) {
        return obj("success", 1, "currency", me.currency, "balance", me.balance, "money", me.balance, "negative_balance", me.negativeBalance);
    }

    private JsonObject register(JsonObject body) {
        String email = str(body, "email");
        String error = null;
        if (str(body, "full_name").trim().isEmpty()) error = "Incorrect username";
        else if (!EMAIL.matcher(email).matches()) error = "Incorrect e-mail address";
        else if (account(email) != null) error = "The e-mail is already registered.";
        else if (str(body, "region").isEmpty()) error = "Invalid region";
        if (error != null) return obj("success", 0, "description", error);
        Account account = addUser(email, str(body, "password"));
        account.fullName = str(body, "full_name");
        account.legalEntity = "true".equals(str(body, "is_legal_entity"));
        account.confirmed = "true".equals(str(body, "is_autoconfirm"));
        account.confirmationCode = newId(12);
        return done();
    }

    //endregion

    //region devices

    private Device addDevice(String owner, String guid, String name, String type, VideoServerStandIn linked) {
        Device device = new Device(this, (int) nextId++, guid, account(owner).email, name, type, linked);
        devices.put(guid, device);
        return device;
    }

    private JsonObject deviceJson(Device d) {
        JsonArray recordChannels = new JsonArray();
        JsonArray services = new JsonArray();
        JsonArray channels = new JsonArray();
        JsonObject withService = new JsonObject();
        synchronized (d) {
            for (String[] channel : d.channels) {
                JsonObject service = d.services.get(channel[0]);
                JsonObject resource = obj("resource_guid", channel[0], "resource_name", channel[1], "resource_type", 3,
                        "resource_number", channels.size() + 1, "enabled_archive", service != null && str(service, "is_active").equals("1"));
                channels.add(resource);
                if (service == null) continue;
                withService.add(channel[0], resource);
                services.add(service);
                JsonObject record = obj("channel_guid", channel[0], "tariff", str(service, "tariff"), "tariff_id", num(service, "tariff_id"));
                if (service.has("main_bitrate_kb")) record.add("main_bitrate_kb", service.get("main_bitrate_kb"));
                if (service.has("sub_bitrate_kb")) record.add("sub_bitrate_kb", service.get("sub_bitrate_kb"));
                recordChannels.add(record);
            }
        }
        return obj("device_guid", d.guid, "device_id", d.id, "device_type", d.type, "device_name", d.name, "hub", d.hub,
                "device_model", d.model, "device_vendor", d.vendor, "device_coordinates", d.coordinates,
                "device_timezone", d.timezone, "has_hw_archive", d.hardwareArchive,
                "health", obj("Connection", obj("ih_red", d.online ? 0 : 1, "ih_value", d.online ? "online" : "offline", "ih_detail", "")),
                "device_hv_settings", obj("record_channel", recordChannels), "device_hv_resources", withService,
                "services", services, "resources", obj("channels", channels));
    }

    private JsonObject history(Account me, Call call) {
        Device d = devices.get(call.param("device_guid", ""));
        if (d == null || !may(me, d, "HEALTH")) return refused("device not found");
        int offset = (int) Math.max(0, parse(call.param("offset")));
        long limit = parse(call.param("limit"));
        JsonArray entries = new JsonArray();
        synchronized (d) {
            for (int i = d.history.size() - 1 - offset; i >= 0 && entries.size() < limit; i--) {
                long[] entry = d.history.get(i);
                entries.add(obj("ih_type", "Connection", "ih_value", entry[1] == 1 ? "online" : "offline",
                        "ih_red", entry[1] == 1 ? 0 : 1, "ih_timestamp", String.valueOf(entry[0])));
            }
        }
        return obj("success", 1, "ih", entries);
    }

    private JsonObject searchCamera(String cameraId) {
        if (devices.containsKey(cameraId)) return obj("success", 0, "description", "Camera is already bound");
        JsonObject camera = unboundCameras.get(cameraId);
        if (camera == null) return obj("success", 0, "description", "Camera not found");
        JsonObject found = camera.deepCopy();
        found.remove("login");
        found.remove("password");
        return obj("success", 1, "camera", found);
    }

    private JsonObject addFoundCamera(Account me, String type, JsonObject body) {
        String guid = str(body, "device_guid");
        JsonObject camera = unboundCameras.get(guid);
        if (camera == null) return obj("success", 0, "description", devices.containsKey(guid) ? "Camera is already bound" : "Camera not found");
        JsonObject settings = settings(body);
        if (!str(settings, "dev_login").equals(str(camera, "login")) || !str(settings, "dev_password").equals(str(camera, "password"))) {
            return obj("success", 0, "description", "Bad username or password");
        }
        unboundCameras.remove(guid);
        Device device = addDevice(me.email, guid, str(body, "device_name"), type, null);
        device.vendor = str(camera, "camera_vendor");
        device.model = str(camera, "camera_model");
        device.coordinates = str(body, "device_coordinates");
        device.timezone = str(body, "device_timezone");
        device.login = str(settings, "dev_login");
        device.password = str(settings, "dev_password");
        for (int i = 1; i <= num(camera, "camera_video_channel_count"); i++) device.addChannel(newId(4), device.name + " " + i);
        return done();
    }

    /** The device settings of an add or edit, which the app sends as [name, value] pairs. */
    private static JsonObject settings(JsonObject body) {
        JsonObject settings = new JsonObject();
        if (body.has("device_settings") && body.get("device_settings").isJsonArray()) {
            for (JsonElement pair : body.getAsJsonArray("device_settings")) {
                settings.add(pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1));
            }
        }
        return settings;
    }

    /** Adds, changes or removes the services (tariffs) of channels; a paid one needs the balance. */
    private JsonObject services(Account me, JsonElement body, boolean remove) {
        if (body == null || !body.isJsonArray()) return refused("bad request");
        for (JsonElement element : body.getAsJsonArray()) {
            JsonObject sent = element.getAsJsonObject();
            Device d = devices.get(str(sent, "device_guid"));
            if (d == null || !d.owner.equals(me.email)) return refused("device not found");
            JsonArray list = sent.has("services") ? sent.getAsJsonArray("services") : new JsonArray();
            synchronized (d) {
                for (JsonElement s : list) {
                    JsonObject service = s.getAsJsonObject();
                    String channel = str(service, "resource_guid");
                    if (remove) {
                        d.services.remove(channel);
                        continue;
                    }
                    JsonObject tariff = null;
                    for (JsonObject t : tariffs) if (num(t, "id") == num(service, "tariff_id")) tariff = t;
                    JsonObject held = d.services.get(channel);
                    if (tariff == null || held != null && num(held, "tariff_id") == num(tariff, "id")) continue;
                    long price = Math.round(tariff.get("price").getAsDouble() * 100);
                    boolean paid = me.balance - price >= -me.negativeBalance;
                    if (paid) me.balance -= price;
                    JsonObject kept = obj("resource_guid", channel, "service_type", str(tariff, "type"), "tariff", str(tariff, "title"),
                            "tariff_id", num(tariff, "id"), "is_active", paid ? 1 : 0, "service_status", paid ? "active" : "Insufficient funds");
                    if (service.has("main_bitrate_kb")) kept.add("main_bitrate_kb", service.get("main_bitrate_kb"));
                    if (service.has("sub_bitrate_kb")) kept.add("sub_bitrate_kb", service.get("sub_bitrate_kb"));
                    d.services.put(channel, kept);
                }
            }
        }
        return done();
    }

    /** The "get" query over devices_and_channels: device_guid with its channels' guids and names. */
    private JsonObject get(Account me, JsonObject body) {
        JsonArray selected = new JsonArray();
        int total = 0;
        int offset = (int) num(body, "offset");
        long limit = body.has("limit") ? num(body, "limit") : Long.MAX_VALUE;
        if (str(body, "category").equals("devices_and_channels")) {
            for (Device d : devices.values()) {
                if (!may(me, d, "VIEW")) continue;
                JsonArray channels = new JsonArray();
                synchronized (d) {
                    for (String[] c : d.channels) channels.add(obj("resource_guid", c[0], "resource_name", c[1]));
                }
                JsonObject record = obj("device_guid", d.guid, "channels", channels);
                boolean match = true;
                if (body.has("filters")) for (JsonElement f : body.getAsJsonArray("filters")) match &= matches(f.getAsJsonObject(), record);
                if (!match) continue;
                if (total++ >= offset && selected.size() < limit) selected.add(record);
            }
        }
        return obj("records_selected", selected, "records_total", total, "primary_field", "device_guid",
                "limit", body.has("limit") ? limit : total, "offset", offset);
    }

    private static boolean matches(JsonObject filter, JsonObject record) {
        if (filter.has("AND") || filter.has("OR")) {
            boolean and = filter.has("AND");
            boolean result = and;
            for (JsonElement child : filter.getAsJsonArray(and ? "AND" : "OR")) {
                boolean m = matches(child.getAsJsonObject(), record);
                result = and ? result && m : result || m;
            }
            return result;
        }
        String value = str(record, str(filter, "field"));
        String ref = str(filter, "ref");
        String op = str(filter, "op");
        int order = value.compareTo(ref);
        if (op.equals("equal")) return order == 0;
        if (op.equals("not")) return order != 0;
        if (op.equals("less")) return order < 0;
        if (op.equals("greater")) return order > 0;
        if (op.equals("le")) return order <= 0;
        if (op.equals("ge")) return order >= 0;
        if (op.equals("grep")) return Pattern.compile(ref).matcher(value).find();
        if (op.equals("grepi")) return Pattern.compile(ref, Pattern.CASE_INSENSITIVE).matcher(value).find();
        return false;
    }

    private JsonObject thumbnails(Account me, JsonObject body) {
        JsonArray result = new JsonArray();
        JsonArray wanted = body.has("thumbnails") ? body.getAsJsonArray("thumbnails") : new JsonArray();
        for (JsonElement w : wanted) {
            JsonObject request = w.getAsJsonObject();
            Device d = devices.get(str(request, "device_guid"));
            JsonArray channels = request.has("resource_guids") ? request.getAsJsonArray("resource_guids") : new JsonArray();
            for (JsonElement c : channels) {
                String channel = c.getAsString();
                byte[] frame = d == null || !may(me, d, "VIEW") ? null : d.frame(channel);
                if (frame == null) {
                    result.add(obj("device_guid", str(request, "device_guid"), "resource_guid", channel, "error", "not found"));
                } else {
                    result.add(obj("device_guid", d.guid, "resource_guid", channel, "content", Base64.getEncoder().encodeToString(frame),
                            "age_sec", 0, "repeat_after_sec", 10));
                }
            }
        }
        return obj("thumbnails", result);
    }

    private JsonObject exportTask(Account me, JsonObject body) {
        Device d = devices.get(str(body, "device_guid"));
        if (d == null || !may(me, d, "EXPORT")) return obj("success", 0, "description", "device not found");
        long start = num(body, "start_ts");
        long end = num(body, "end_ts");
        if (end <= start) return obj("success", 0, "description", "bad interval");
        if (d.linked == null || !d.online) return obj("success", 0, "description", "device is offline");
        String task = d.linked.createExportTask(str(body, "resource_guid"), start, end);
        if (task == null) return obj("success", 0, "description", "no archive in the interval");
        return obj("success", 1, "hub", d.hub, "task_id", task);
    }

    //endregion

    //region sharing and publishing

    private Role role(String owner, String receiver) {
        for (Role role : roles) if (role.owner.equals(owner) && role.receiver.equalsIgnoreCase(receiver)) return role;
        return null;
    }

    /** The owner may do anything with a device; anyone else what a role grants them. */
    private boolean may(Account me, Device d, String right) {
        if (d.owner.equals(me.email)) return true;
        Role role = role(d.owner, me.email);
        JsonObject rights = role == null ? null : role.rights.get(d.id);
        return rights != null && num(rights, right) != 0;
    }

    private JsonObject shareCreate(Account me, String email) {
        if (!EMAIL.matcher(email).matches()) return refused("Incorrect e-mail address");
        Account receiver = account(email);
        if (receiver != null) {
            for (String pattern : receiver.blacklist) if (Pattern.matches(pattern, me.email)) return refused("User blocked you");
        }
        Role role = role(me.email, email);
        if (role == null) {
            role = new Role(nextId++, newId(8), me.email, receiver == null ? email : receiver.email);
            roles.add(role);
        }
        JsonArray list = new JsonArray();
        list.add(obj("role_id", role.id, "role_hash", role.hash));
        return obj("success", 1, "receiver_email", role.receiver, "roles", list);
    }

    private JsonObject roleEdit(Account me, JsonObject body) {
        Role role = null;
        for (Role r : roles) if (r.id == num(body, "role_id") && r.hash.equals(str(body, "role_hash")) && r.owner.equals(me.email)) role = r;
        if (role == null) return refused("role not found");
        JsonObject diff = body.has("rights_diff") ? body.getAsJsonObject("rights_diff") : new JsonObject();
        JsonObject perDevice = diff.has("device") ? diff.getAsJsonObject("device") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : perDevice.entrySet()) {
            Device d = null;
            for (Device candidate : devices.values()) if (String.valueOf(candidate.id).equals(entry.getKey())) d = candidate;
            if (d == null || !d.owner.equals(me.email)) return refused("device not found");
            JsonObject rights = new JsonObject();
            for (String right : RIGHTS) rights.addProperty(right, num(entry.getValue().getAsJsonObject(), right));
            role.rights.put(d.id, rights);
        }
        return done();
    }

    private JsonArray grantedShares(Account me, Device d) {
        JsonArray list = new JsonArray();
        if (d == null || !d.owner.equals(me.email)) return list;
        for (Role role : roles) {
            JsonObject rights = role.owner.equals(me.email) ? role.rights.get(d.id) : null;
            if (rights == null) continue;
            list.add(obj("role_id", role.id, "role_hash", role.hash, "receiver_email", role.receiver, "grantor_comment", "",
                    "confirmed", account(role.receiver) != null, "rights", rights));
        }
        return list;
    }

    /** Reads (changes null) or changes the public page of a channel of the user's own device. */
    private JsonObject publication(Account me, String resource, JsonObject changes) {
        Device owner = null;
        for (Device d : devices.values()) {
            synchronized (d) {
                for (String[] c : d.channels) if (c[0].equals(resource) && d.owner.equals(me.email)) owner = d;
            }
        }
        if (owner == null) return obj("success", 0, "description", "channel not found");
        JsonObject page = publications.get(resource);
        if (page == null) {
            page = obj("resource_guid", resource, "title", "", "description", "", "additional_text", "", "additional_link", "",
                    "is_active", false, "res_x", 640, "res_y", 360, "is_allow_archive", false, "is_allow_audio", false, "link_guid", "");
        }
        if (changes != null) {
            for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
                if (page.has(entry.getKey()) && !entry.getKey().equals("link_guid")) page.add(entry.getKey(), entry.getValue());
            }
            if (str(changes, "recreate").equals("true") || str(page, "link_guid").isEmpty()) page.addProperty("link_guid", newId(8));
            publications.put(resource, page);
        }
        JsonObject reply = page.deepCopy();
        reply.addProperty("success", 1);
        return reply;
    }

    //endregion

    //region alarms

    private JsonObject alarmGate(String account, String call, JsonObject body) {
        if (call.equals("alarms-subscribe")) {
            String token = str(body, "token");
            long[] seen = alarmSubscriptions.get(token);
            if (seen == null) {
                token = newId(12);
                alarmSubscriptions.put(token, new long[]{version});
                JsonArray categories = new JsonArray();
                for (Long id : alarmCategories.keySet()) {
                    JsonObject category = category(account, id);
                    Alarm last = null;
                    for (Alarm a : alarms) if (a.account.equals(account) && a.category == id && (last == null || a.id > last.id)) last = a;
                    if (last != null) category.add("last_alarm", last.json(this));
                    categories.add(category);
                }
                return obj("token", token, "categories", categories);
            }
            long deadline = System.currentTimeMillis() + SUBSCRIBE_WAIT_MILLIS;
            long left;
            while (version == seen[0] && port() != 0 && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            JsonArray changed = new JsonArray();
            for (Alarm a : alarms) if (a.account.equals(account) && a.version > seen[0]) changed.add(a.json(this));
            JsonArray categories = new JsonArray();
            for (Long id : alarmCategories.keySet()) categories.add(category(account, id));
            seen[0] = version;
            return obj("token", token, "alarms", changed, "categories", categories);
        }
        if (call.equals("alarms-search")) {
            List<Alarm> found = new ArrayList<>();
            long pivot = num(body, "pivot_db_id");
            boolean up = str(body, "direction").equals("up");
            for (Alarm a : alarms) {
                if (!a.account.equals(account)) continue;
                if (pivot > 0 && (up ? a.id <= pivot : a.id >= pivot)) continue;
                if (body.has("from") && a.created < num(body, "from") || body.has("to") && a.created > num(body, "to")) continue;
                if (!in(body, "device_guids", a.device) || !in(body, "category_ids", String.valueOf(a.category))
                        || !in(body, "priorities", a.priority) || !in(body, "statuses", a.status)) continue;
                found.add(a);
            }
            Collections.sort(found, (x, y) -> up ? Long.compare(x.id, y.id) : Long.compare(y.id, x.id));
            JsonArray list = new JsonArray();
            long limit = body.has("limit") ? num(body, "limit") : Long.MAX_VALUE;
            for (Alarm a : found) if (list.size() < limit) list.add(a.json(this));
            return obj("alarms", list);
        }
        if (call.equals("alarms-store")) {
            for (Alarm a : alarms) {
                if (a.id == num(body, "parent_db_id") && a.account.equals(account)) {
                    review(a, str(body, "status"), account, num(body, "created_ts"));
                    return obj("status", "saved");
                }
            }
            return obj("status", "unknown_parent");
        }
        if (call.equals("alarms-update")) {
            JsonObject filter = body.has("filter") ? body.getAsJsonObject("filter") : new JsonObject();
            JsonArray updated = new JsonArray();
            long pivot = num(filter, "pivot_db_id");
            long at = body.has("review_ts") ? num(body, "review_ts") : System.currentTimeMillis() * 1000;
            for (Alarm a : alarms) {
                if (!a.account.equals(account) || pivot > 0 && a.id > pivot) continue;
                if (!in(filter, "category_ids", String.valueOf(a.category)) || !in(filter, "statuses", a.status)
                        || !in(filter, "alarm_db_ids", String.valueOf(a.id))) continue;
                review(a, str(body, "status"), account, at);
                updated.add(a.id);
            }
            return obj("updated", updated, "failed", new JsonArray());
        }
        return refused("no such call");
    }

    private JsonObject category(String account, long id) {
        int unread = 0;
        int unreacted = 0;
        for (Alarm a : alarms) {
            if (!a.account.equals(account) || a.category != id) continue;
            if (a.status.equals("new")) unread++;
            if (a.confirmable && (a.status.equals("new") || a.status.equals("read"))) unreacted++;
        }
        String[] held = alarmCategories.get(id);
        return obj("db_id", id, "name", held[0], "description", held[1], "unread", unread, "unreacted", unreacted);
    }

    private Alarm alarm(long id) {
        for (Alarm alarm : alarms) if (alarm.id == id) return alarm;
        return null;
    }

    private void addAlarmContent(Alarm a, Object content) {
        a.contents.add(content);
        a.version = ++version;
        notifyAll();
    }

    /** The bytes of an alarm's content ("<alarm id>-<index>"): its image, or its channel's picture. */
    private byte[] alarmContent(String contentId) {
        String[] id = contentId.split("-");
        Alarm a = id.length == 2 ? alarm(parse(id[0])) : null;
        int index = id.length == 2 ? (int) parse(id[1]) : -1;
        if (a == null || index < 0 || index >= a.contents.size()) return null;
        Object content = a.contents.get(index);
        Device d = devices.get(a.device);
        return content instanceof byte[] ? (byte[]) content : d == null ? null : d.frame((String) content);
    }

    private void review(Alarm a, String status, String reviewer, long at) {
        a.status = status;
        a.reviewer = reviewer;
        a.reviewed = at;
        a.version = ++version;
        notifyAll();
    }

    /** Whether a list member of the body, when present, holds the value. */
    private static boolean in(JsonObject body, String key, String value) {
        if (!body.has(key) || !body.get(key).isJsonArray()) return true;
        for (JsonElement e : body.getAsJsonArray(key)) if (e.getAsString().equals(value)) return true;
        return false;
    }

    //endregion

    private synchronized void changed() {
        version++;
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        super.stop();
        notifyAll();
    }

    private static long parse(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /** An account of the cloud. Amounts are in hundredths of the currency. */
    public static final class Account {
        public final String email;
        public volatile String password;
        public volatile String fullName = "";
        public volatile String currency = "";
        public volatile long balance;
        public volatile long negativeBalance;
        public volatile boolean legalEntity;
        public volatile boolean partner;
        volatile boolean confirmed = true;
        volatile String confirmationCode;
        /** Info messages waiting for the user, e.g. "PROMO_INVITE" or "PROMO_END_WARNING". */
        public final Set<String> infoMessages = Collections.synchronizedSet(new LinkedHashSet<String>());
        /** Push tokens registered by the app. */
        public final Set<String> pushTokens = Collections.synchronizedSet(new LinkedHashSet<String>());
        final List<String> blacklist = new ArrayList<>();
        final Set<String> usedCodes = new LinkedHashSet<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public boolean isConfirmed() {
            return confirmed;
        }
    }

    /** A server or camera registered to an account, with its channels. */
    public static final class Device {
        public final String guid;
        public final int id;
        public final String owner;
        public final String type;
        public final VideoServerStandIn linked;
        public volatile String name;
        public volatile String hub;
        public volatile String vendor = "";
        public volatile String model = "";
        public volatile String coordinates = "";
        public volatile String timezone = "";
        public volatile boolean hardwareArchive;
        volatile boolean online = true;
        volatile String login = "";
        volatile String password = "";
        private final CloudStandIn cloud;
        private final List<String[]> channels = new ArrayList<>();
        private final Map<String, JsonObject> services = new LinkedHashMap<>();
        private final Map<String, byte[]> frames = new HashMap<>();
        private final List<long[]> history = new ArrayList<>();

        Device(CloudStandIn cloud, int id, String guid, String owner, String name, String type, VideoServerStandIn linked) {
            this.cloud = cloud;
            this.id = id;
            this.guid = guid;
            this.owner = owner;
            this.name = name;
            this.type = type;
            this.linked = linked;
            this.hub = guid;
            history.add(new long[]{System.currentTimeMillis() * 1000, 1});
        }

        public synchronized Device addChannel(String channelGuid, String channelName) {
            channels.add(new String[]{channelGuid, channelName});
            return this;
        }

        public synchronized Device frame(String channelGuid, byte[] jpeg) {
            frames.put(channelGuid, jpeg);
            return this;
        }

        /** Connects or disconnects the device; the change goes into its health history. */
        public Device online(boolean connected) {
            synchronized (this) {
                online = connected;
                history.add(new long[]{System.currentTimeMillis() * 1000, connected ? 1 : 0});
            }
            cloud.changed();
            return this;
        }

        public synchronized String login() {
            return login;
        }

        public synchronized String password() {
            return password;
        }

        /** The service (tariff) of a channel as the cloud reports it, or null. */
        public synchronized JsonObject service(String channelGuid) {
            JsonObject service = services.get(channelGuid);
            return service == null ? null : service.deepCopy();
        }

        synchronized byte[] frame(String channelGuid) {
            boolean held = false;
            for (String[] c : channels) held |= c[0].equals(channelGuid);
            if (!held) return null;
            if (frames.containsKey(channelGuid)) return frames.get(channelGuid);
            VideoServerStandIn.Channel channel = linked == null ? null : linked.channel(channelGuid);
            return channel != null ? channel.frame() : VideoServerStandIn.plainFrame(guid + channelGuid);
        }
    }

    private static final class Role {
        final long id;
        final String hash;
        final String owner;
        final String receiver;
        final Map<Integer, JsonObject> rights = new LinkedHashMap<>();

        Role(long id, String hash, String owner, String receiver) {
            this.id = id;
            this.hash = hash;
            this.owner = owner;
            this.receiver = receiver;
        }
    }

    private static final class Alarm {
        final long id;
        final long category;
        final String account;
        final String device;
        final String description;
        final String priority;
        final boolean confirmable;
        final long created = System.currentTimeMillis() * 1000;
        /** Images (JPEG bytes) and channels (guids) of the alarm's device. */
        final List<Object> contents = new ArrayList<>();
        String status = "new";
        String reviewer;
        long reviewed;
        long version;

        Alarm(long id, long category, String account, String device, String description, String priority, boolean confirmable) {
            this.id = id;
            this.category = category;
            this.account = account;
            this.device = device;
            this.description = description;
            this.priority = priority;
            this.confirmable = confirmable;
        }

        JsonObject json(CloudStandIn cloud) {
            Device d = cloud.devices.get(device);
            JsonArray list = new JsonArray();
            for (int i = 0; i < contents.size(); i++) {
                Object content = contents.get(i);
                String contentId = id + "-" + i;
                String url = "https://" + cloud.node() + "/alarm-content/" + contentId;
                if (content instanceof byte[]) {
                    list.add(obj("type", "image", "content_id", contentId, "preview_url", url, "thumbnail_url", url, "image_url", url));
                } else if (d != null && d.type.equals(SERVER_TYPE)) {
                    // a server's channel is typed after the server type, "<type>_channel" (models/*ChannelContent)
                    list.add(obj("type", SERVER_TYPE.toLowerCase(Locale.US) + "_channel", "content_id", contentId, "preview_url", url, "thumbnail_url", url,
                            "channel_guid", content, "server_guid", device));
                } else {
                    list.add(obj("type", "p2p_channel", "content_id", contentId, "preview_url", url, "thumbnail_url", url,
                            "channel_guid", content, "hub", d == null ? null : d.hub));
                }
            }
            return obj("db_id", id, "category_id", category, "primary_account", account, "created_ts", created,
                    "utc_offset_min", java.util.TimeZone.getDefault().getOffset(created / 1000) / 60000, "device_guid", device,
                    "device_name", d == null ? null : d.name, "device_type", d == null ? null : d.type, "description", description,
                    "priority", priority, "confirmable", confirmable, "status", status, "reviewer", reviewer,
                    "review_ts", reviewer == null ? null : reviewed, "contents", list);
        }
    }
}
