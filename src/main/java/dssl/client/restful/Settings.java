/*
 * Holds in memory the added servers, the channels and lost channels of each server guid, the
 * server healths and the templates, plus the user preferences read once at construction. loadCache
 * fills the maps from the repositories on an io thread. After that, each add, remove or change
 * method updates the maps under the object's lock, then calls the repository and notifies
 * listeners or the event buses after releasing it. The two producer objects answer new bus
 * subscribers from the same maps. getStrongServer decides which added, connection-managed or
 * cloud-camera server answers for a guid. Most readers copy a map under the lock and work on the
 * copy, so lookups that reach the connection manager or the cloud run without holding it.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import dssl.client.analytics.RegistratorsCountProperty;
import dssl.client.data.CameraRepository;
import dssl.client.data.ServerRepository;
import dssl.client.data.TemplateRepository;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Connection;
import dssl.client.util.CloudConnectionManager;
import dssl.client.util.DeviceBehavior;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The registry of the added servers, the channels and lost channels known for each server guid,
 * the templates and the server healths, plus the app preferences in {@link #app}. It is filled
 * from the database by {@link #loadCache} and kept in step with it by the methods that change it.
 */
public class Settings {

    /**
     * Walks servers, channels or templates; each overload does nothing unless overridden.
     */
    public static abstract class Visitor {
        /**
         * Called by enumerateServers for each server that passes its enabled filter; the default
         * does nothing.
         */
        public void look(Server server) {
        }

        public void look(Channel channel) {
        }

        /**
         * Called by enumerateTemplates for each template of a snapshot, outside the object's lock.
         */
        public void look(Template template) {
        }
    }

    /**
     * Kept in template_listeners; the template methods call it on the caller's thread, after the
     * repository call has been made.
     */
    public interface TemplatesListener {
        void onAdded(Template template);

        void onUpdate(Template template);

        void onRemoved(Template template);
    }

    /**
     * The app preferences, read from the default preference store; the preference screens copy
     * every change into these fields.
     */
    public static class Application {

        /**
         * The app preferences by the name they are logged under.
         */
        public enum PreferenceKey {
            /**
             * Each constant's key is "preference_key_" plus the name given here, e.g. ProfileName
             * becomes preference_key_profile, the same key the Application constructor reads.
             */
            ProfileName("profile"),
            CustomFps("custom_fps"),
            CustomQuality("custom_quality"),
            RequestAudio("request_audio"),
            ShowOsdInfo("show_osd_info"),
            UseFliprotate("use_fliprotate"),
            ShowLostChannels("lost_channels"),
            ShowCloudWebPage("web_page_cloud"),
            DeviceBehavior("rotation_priority"),
            ShowDisabledChannels("disabled_channels"),
            RtspArchive("allow_rtsp_archive_stream"),
            UseHardwareDecoder("hardware_decoder"),
            KeepAspectRatio("keep_aspect_ratio"),
            KeepScreenOn("keep_screen_on"),
            HealthNotifications("health_notify_level"),
            HideButtonsTimeout("hide_buttons_timeout"),
            EnableFingerprint("enable_fingerprint"),
            PinTimeout("pin_timeout");

            /**
             * Built once in the constructor from the given name; the constant's own Java name
             * plays no part in it.
             */
            private final String key;

            PreferenceKey(String name) {
                key = "preference_key_" + name;
            }

            /**
             * Returns the stored key; the context argument is not used.
             */
            public String toString(Context context) {
                return key;
            }
        }

        /** "main" or "sub" prefers that stream; anything else leaves the choice to the view. */
        public String profile_name;
        /** Milliseconds between frames of a recoded stream; "0" is no limit. */
        public String fps_limit;
        /** JPEG quality 0–100 of a recoded stream; any other value is no limit. */
        public String quality_limit;
        public boolean requestAudio;
        public boolean show_osd;
        public boolean use_fliprotate;
        public boolean show_lost_channels;
        public boolean show_cloud_web_page;
        public boolean show_disabled_channels;
        /**
         * Not read from the preferences: it starts true and changes only by direct assignment.
         */
        public boolean show_channel_name = true;
        public boolean allow_rtsp_archive_streaming;
        /**
         * With no stored value, hardware decoding defaults to on from LOLLIPOP upward and off
         * below it.
         */
        public boolean hardwareAcceleratedVideo;
        public boolean aspect_ratio;
        public boolean keep_screen_on;
        public boolean enable_pin;
        /** "off", "only_bad" or "all". */
        public String health_notification_level;
        /** "never", "always" or the name of an integer resource holding the delay. */
        public String hide_buttons_timeout;
        /**
         * When nothing is stored, null is what reaches getBehaviorFromString.
         */
        public DeviceBehavior device_behavior;

        /**
         * Each preference is read once here; later changes reach these fields only by assignment
         * or setBehavior, since nothing here reads the store again.
         */
        Application(SharedPreferences preferences) {
            profile_name = preferences.getString("preference_key_profile", "auto");
            // The default "0" makes getFpsLimit 0, so isFramerateRecodingStream starts false.
            fps_limit = preferences.getString("preference_key_custom_fps", "0");
            // The default -1 lies outside 0–100, so quality recoding stays off until a value is
            // chosen.
            quality_limit = preferences.getString("preference_key_custom_quality", "-1");
            requestAudio = preferences.getBoolean("preference_key_request_audio", false);
            show_osd = preferences.getBoolean("preference_key_show_osd_info", true);
            use_fliprotate = preferences.getBoolean("preference_key_use_fliprotate", false);
            show_lost_channels = preferences.getBoolean("preference_key_lost_channels", false);
            show_cloud_web_page = preferences.getBoolean("preference_key_web_page_cloud", true);
            show_disabled_channels = preferences.getBoolean("preference_key_disabled_channels", false);
            allow_rtsp_archive_streaming = preferences.getBoolean("preference_key_allow_rtsp_archive_stream", false);
            hardwareAcceleratedVideo = preferences.getBoolean("preference_key_hardware_decoder", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            aspect_ratio = preferences.getBoolean("preference_key_keep_aspect_ratio", true);
            keep_screen_on = preferences.getBoolean("preference_key_keep_screen_on", false);
            // screens/preference/ScreenProtectionSettings stores the PIN switch under this key
            enable_pin = preferences.getBoolean("preference_key_previous_enable_pin", false);
            health_notification_level = preferences.getString("preference_key_health_notify_level", "only_bad");
            hide_buttons_timeout = preferences.getString("preference_key_hide_buttons_timeout", "never");
            device_behavior = dssl.client.util.DeviceBehavior.getBehaviorFromString(
                    preferences.getString("preference_key_rotation_priority", null));
        }

        public void setBehavior(DeviceBehavior behavior) {
            device_behavior = behavior;
        }

        public boolean isRequestingAudio() {
            return requestAudio;
        }

        /**
         * Unparseable or null text gives 0, which counts as no frame limit.
         */
        public int getFpsLimit() {
            return parse(fps_limit, 0);
        }

        /**
         * Unparseable text gives -1, the same as no quality limit.
         */
        public int getQualityLimit() {
            return parse(quality_limit, -1);
        }

        /**
         * E.g. "40" parses to 40, which is above 0, so frames are recoded; "0" or "abc" give 0 and
         * are not.
         */
        public boolean isFramerateRecodingStream() {
            return getFpsLimit() > 0;
        }

        /**
         * Both ends are inclusive: "0" and "100" count as recoding, "101" and "-1" do not.
         */
        public boolean isQualityRecodingStream() {
            int quality = getQualityLimit();
            return quality >= 0 && quality <= 100;
        }

        /**
         * True when either limit applies; with the defaults "0" and "-1" both checks fail.
         */
        public boolean isRecodingStream() {
            return isFramerateRecodingStream() || isQualityRecodingStream();
        }

        /**
         * Exact, case-sensitive match, so "Main" or the default "auto" give false.
         */
        public boolean isPrefferedToMainStream() {
            return "main".equals(profile_name);
        }

        public boolean isPrefferedToSubStream() {
            return "sub".equals(profile_name);
        }

        /**
         * Falls back on any NumberFormatException, which Integer.parseInt also throws for null;
         * e.g. "12.5" or " 7" give otherwise.
         */
        private static int parse(String value, int otherwise) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /**
     * Producer of the "ChannelEvents" buses: answers a new subscriber with the known channels that
     * its {@link EnumerateChannels.Params} (or the ChannelId of a channel's own bus) admit.
     */
    private class ChannelsProducer {
        /**
         * The filter may be Params, a ChannelId or anything else. A ChannelId becomes default
         * Params narrowed to that one channel, and any other object, null included, becomes
         * default Params.
         */
        @Produce
        public Channel enumerateChannels(EventDispatcher dispatcher, Object filter) {
            EnumerateChannels.Params params;
            if (filter instanceof EnumerateChannels.Params) {
                params = (EnumerateChannels.Params) filter;
            } else {
                params = new EnumerateChannels.Params();
                if (filter instanceof ChannelId)
                    params.channelId = (ChannelId) filter;
            }

            // collectChannels returns a list copied under the lock, so dispatching runs without
            // holding it.
            for (Channel channel : collectChannels(params))
                dispatcher.dispatch(channel);

            // A Finish-tagged EnumerateChannels follows the last channel so subscribers know the
            // listing is complete; it is sent even when no channel matched.
            SubscriptionWindow.getChannelSubscription().send(new EnumerateChannels(), Subscribe.Tags.Finish);
            // Null because every channel was already dispatched one by one.
            return null;
        }
    }

    /**
     * Producer of the "RegistratorEvents" buses: answers a new subscriber with every added server.
     */
    private class RegistratorsProducer {
        /**
         * Dispatches from a copy of the added servers, so the lock is not held while subscribers
         * run. Returns null because every server was already dispatched directly.
         */
        @Produce
        public Registrator enumerateRegistrators(EventDispatcher dispatcher) {
            for (Registrator server : addedServers())
                dispatcher.dispatch(server);
            return null;
        }
    }

    /**
     * The user property under which reportLocalServersCount stores the bucketed number of local
     * servers.
     */
    private static final String LOCAL_REGISTRATORS_COUNT_PROPERTY = "local_registrators_count";

    public final Application app;
    /**
     * Copy-on-write, so a listener may be added or removed from another thread, or from inside a
     * callback, while a notify loop is running.
     */
    public final Set<TemplatesListener> template_listeners = new CopyOnWriteArraySet<>();
    /**
     * Both producers are inner classes and read this object's maps through it.
     */
    public final Object channelsProducer = new ChannelsProducer();
    public final Object registratorsProducer = new RegistratorsProducer();
    public int defaultSdkPort = 8080;
    public int defaultVideoPort = 555;

    private final Cloud cloud;
    private final CloudConnectionManager ccm;
    private final ServerRepository serverRepository;
    private final CameraRepository cameraRepository;
    private final TemplateRepository templateRepository;
    private final FirebaseAnalytics analytics;

    /** The added servers by local id. */
    private final Map<Integer, Registrator> servers = new LinkedHashMap<>();
    /** For each guid, the added server that serves it; several added servers may share a guid. */
    private final Map<String, Registrator> strongServers = new HashMap<>();
    /** Channels by server guid, each map keyed by channel id without server. */
    private final Map<String, Server.Channels> channels = new HashMap<>();
    /** Lost channels by server guid, each map keyed by the full channel id. */
    private final Map<String, Server.LostChannels> zombies = new HashMap<>();
    /** Healths by server connection key. */
    private final Map<String, Health> healths = new ConcurrentHashMap<>();
    /**
     * Keyed by local id; addTemplate derives the next id from these keys, and the linked order is
     * the order enumerateTemplates visits.
     */
    private final Map<Integer, Template> templates = new LinkedHashMap<>();

    /**
     * Separate from the object's lock, so readers are not held up while load waits on the
     * database; they only wait for the short step that fills the maps.
     */
    private final Object loadLock = new Object();
    /**
     * Volatile so isLoaded sees the change from any thread without taking a lock; it is written
     * only inside loadLock.
     */
    private volatile boolean loaded = false;

    /**
     * Only the preferences are read here; the maps stay empty until loadCache runs.
     */
    public Settings(Context context, Cloud cloud, Connection connection, CloudConnectionManager ccm,
                    ServerRepository serverRepository, CameraRepository cameraRepository,
                    TemplateRepository templateRepository, DeviceFactory deviceFactory,
                    FirebaseAnalytics analytics) {
        this.cloud = cloud;
        this.ccm = ccm;
        this.serverRepository = serverRepository;
        this.cameraRepository = cameraRepository;
        this.templateRepository = templateRepository;
        this.analytics = analytics;
        app = new Application(PreferenceManager.getDefaultSharedPreferences(context));
    }

    // ****************************************************************************
    // Cache
    // ****************************************************************************

    public boolean isLoaded() {
        // Turns true after a load attempt even when it failed, so it means finished, not
        // succeeded.
        return loaded;
    }

    /**
     * Reads the added servers, their channels, the templates and the cloud camera placeholders
     * from the database on an io thread, once; then runs onLoaded on that thread.
     */
    public void loadCache(Runnable onLoaded) {
        // The error path also runs onLoaded, so callers waiting on the cache continue with
        // whatever was read. In both cases onLoaded runs on the io thread, so any UI work in it
        // has to switch threads itself.
        Completable.fromAction(this::load)
                .subscribeOn(Schedulers.io())
                .subscribe(onLoaded::run, error -> {
                    Timber.e(error, "Failed to load the settings cache");
                    onLoaded.run();
                });
    }

    /**
     * Under loadLock it returns at once when already loaded, so concurrent or repeated calls read
     * the database only once.
     */
    private void load() {
        synchronized (loadLock) {
            if (loaded)
                return;
            try {
                // Each read blocks this io thread, and all four finish before any map changes; if
                // one throws, nothing is put into the maps.
                List<Registrator> loadedServers = serverRepository.loadAddedServers().blockingGet();
                // Which channels come back depends on cloud.enable and cloud.user at this moment.
                List<Channel> loadedChannels = serverRepository.loadAllChannels(cloud.enable, cloud.user).blockingGet();
                List<Template> loadedTemplates = templateRepository.loadAllTemplates().blockingGet();
                List<CloudCameraPlaceholder> placeholders = cameraRepository.loadCameraPlaceholders(cloud.enable).blockingGet();

                // A single locked step fills servers, channels and templates, so a reader sees
                // none or all of them.
                synchronized (this) {
                    if (loadedServers != null) {
                        for (Registrator server : loadedServers) {
                            servers.put(server.localId, server);
                            Registrator strong = strongServers.get(server.id);
                            // The first server of a guid serves it unless it is disabled and a
                            // later one is enabled. With A disabled then B enabled, B serves; with
                            // A enabled then B, A stays.
                            if (strong == null || (!strong.enable && server.enable))
                                strongServers.put(server.id, server);
                        }
                    }
                    if (loadedChannels != null) {
                        for (Channel channel : loadedChannels) {
                            // Lost channels are filed by full id under zombies, and live ones by
                            // channel id in their guid's map.
                            if (channel instanceof LostChannel)
                                putZombie((LostChannel) channel);
                            else
                                channelsOf(channel.id.server).put(channel.id.getChannelId(), channel);
                        }
                    }
                    if (loadedTemplates != null) {
                        for (Template template : loadedTemplates)
                            templates.put(template.getLocalId(), template);
                    }
                }

                // Placeholders go to the cloud outside the object's lock but still under loadLock,
                // so a second load cannot add them twice.
                if (placeholders != null) {
                    for (CloudCameraPlaceholder placeholder : placeholders)
                        cloud.addCameraPlaceholder(placeholder);
                }
            } finally {
                // Set in finally, so a failed read still marks loading as done and no later call
                // retries it.
                loaded = true;
            }
        }
        // Runs after loadLock is released. A failed read skips it because the exception leaves the
        // method first.
        reportLocalServersCount();
    }

    // ****************************************************************************
    // Channels
    // ****************************************************************************

    public synchronized Channel getChannel(ChannelId id) {
        if (id == null)
            return null;
        // Looked up by guid first, then by the id without server, the same keys load uses for live
        // channels.
        Server.Channels serverChannels = channels.get(id.server);
        return serverChannels != null ? serverChannels.get(id.getChannelId()) : null;
    }

    public synchronized LostChannel getLostChannel(ChannelId id) {
        if (id == null)
            return null;
        Server.LostChannels serverZombies = zombies.get(id.server);
        // Lost channels are looked up by the full id, unlike getChannel.
        return serverZombies != null ? serverZombies.get(id.getId()) : null;
    }

    /**
     * A live channel wins; a lost one is returned only when no live entry has this id.
     */
    public synchronized Channel getLiveOrLostChannel(ChannelId id) {
        Channel channel = getChannel(id);
        return channel != null ? channel : getLostChannel(id);
    }

    /**
     * Emits the channel as soon as it is known, checking twice a second until then.
     */
    public Single<Channel> getChannelAsync(ChannelId id) {
        // Tick 0 fires at once, so an already known channel is emitted without delay, and
        // firstOrError stops the interval at the first hit. If the channel never appears, polling
        // goes on until the subscriber disposes; the interval runs on RxJava's computation
        // scheduler.
        return Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .flatMapMaybe(tick -> {
                    Channel channel = getLiveOrLostChannel(id);
                    return channel != null ? Maybe.just(channel) : Maybe.<Channel>empty();
                })
                .firstOrError();
    }

    /**
     * The guid of the server that holds a channel of this id, or an empty string.
     */
    public synchronized String whoseChannel(String channel) {
        // Only live channels are searched, and the first guid in the map's iteration order whose
        // map holds the key is returned.
        for (Map.Entry<String, Server.Channels> entry : channels.entrySet()) {
            if (entry.getValue().containsKey(channel))
                return entry.getKey();
        }
        return "";
    }

    /**
     * A copy of the server's channels, empty when none are known.
     */
    public synchronized Server.Channels getServerChannels(String serverGuid) {
        // The caller gets its own map, so changing it does not touch the cache.
        Server.Channels copy = new Server.Channels();
        Server.Channels serverChannels = channels.get(serverGuid);
        if (serverChannels != null)
            copy.putAll(serverChannels);
        return copy;
    }

    public synchronized void setServerChannels(String serverGuid, Server.Channels serverChannels) {
        // Stores a copy, so later changes to the caller's map do not reach the cache; the guid's
        // whole previous map is replaced.
        Server.Channels copy = new Server.Channels();
        copy.putAll(serverChannels);
        channels.put(serverGuid, copy);
    }

    /**
     * Forgets the server's channels and lost channels; the database keeps them.
     */
    public synchronized void removeServerChannels(Server server) {
        // Both live and lost entries of the guid go; the other guids are untouched.
        channels.remove(server.id);
        zombies.remove(server.id);
    }

    /**
     * Forgets the channels of every cloud registrator, here and in the database.
     */
    public void removeCloudTrassirChannels() {
        // Both maps are trimmed in one locked step, and the database delete runs after the lock is
        // released.
        synchronized (this) {
            removeCloudTrassirEntries(channels);
            removeCloudTrassirEntries(zombies);
        }
        serverRepository.deleteCloudTrassirChannels();
    }

    /**
     * Guids are collected first and removed after the loop, since removing during the entrySet
     * loop would throw ConcurrentModificationException. A single cloud channel drops the guid's
     * whole map: a guid with ten channels, one of them fromCloudTrassir, loses all ten.
     */
    private static <C extends Channel> void removeCloudTrassirEntries(Map<String, ? extends Map<String, C>> byServer) {
        List<String> guids = new ArrayList<>();
        for (Map.Entry<String, ? extends Map<String, C>> entry : byServer.entrySet()) {
            for (C channel : entry.getValue().values()) {
                if (channel.id.fromCloudTrassir) {
                    guids.add(entry.getKey());
                    break;
                }
            }
        }
        for (String guid : guids)
            byServer.remove(guid);
    }

    /**
     * Whether any template shows a channel of this added server; this reads the database.
     */
    public boolean serverChannelsAreUsage(int localId) {
        // An unknown local id gives false without reaching the database; otherwise the check goes
        // by the server's guid.
        Server server = getServer(localId);
        return server != null && serverRepository.isServerUsedInTemplates(server.id);
    }

    /**
     * The number of channels that are not lost, on servers that are not disabled.
     */
    public int getLiveNumberOfChannels() {
        // The map is copied under the lock and counted outside it, because getStrongServer may
        // call the connection manager and the cloud.
        Map<String, Server.Channels> snapshot;
        synchronized (this) {
            snapshot = new HashMap<>(channels);
        }
        int count = 0;
        for (Map.Entry<String, Server.Channels> entry : snapshot.entrySet()) {
            Server server = getStrongServer(entry.getKey());
            // Guids with no serving server, and servers whose connection is disabled, add nothing.
            if (server == null || server.isDisabledConnection())
                continue;
            for (Channel channel : entry.getValue().values()) {
                // A remote channel counts only when its server shows network channels.
                if (channel.isLost() || (channel.id.isRemote() && !server.showNetworkChannels))
                    continue;
                count++;
            }
        }
        return count;
    }

    public synchronized void addZombieChannel(LostChannel channel) {
        putZombie(channel);
    }

    public synchronized void removeZombieChannel(ChannelId id) {
        // Removes by full id, like getLostChannel; a guid whose map becomes empty stays in
        // zombies.
        Server.LostChannels serverZombies = zombies.get(id.server);
        if (serverZombies != null)
            serverZombies.remove(id.getId());
    }

    /**
     * A copy of the server's lost channels, or null when none are known.
     */
    public synchronized Server.LostChannels cloneServerZombies(String serverGuid) {
        // Returns null rather than an empty copy, unlike getServerChannels.
        Server.LostChannels serverZombies = zombies.get(serverGuid);
        if (serverZombies == null)
            return null;
        Server.LostChannels copy = new Server.LostChannels();
        copy.putAll(serverZombies);
        return copy;
    }

    /**
     * A channel that its server no longer reports stays known as a lost channel marked removed.
     */
    public synchronized void addRemovedChannel(Channel channel) {
        // The live entry is not removed here. A lost copy marked removed is added and replaces any
        // lost entry with the same full id.
        LostChannel lost = new LostChannel(channel);
        lost.setRemoved(true);
        putZombie(lost);
    }

    /**
     * Creates the guid's map on first use, and a lost channel with an existing full id replaces
     * the old one; callers hold the object's lock.
     */
    private void putZombie(LostChannel channel) {
        Server.LostChannels serverZombies = zombies.get(channel.id.server);
        if (serverZombies == null) {
            serverZombies = new Server.LostChannels();
            zombies.put(channel.id.server, serverZombies);
        }
        serverZombies.put(channel.id.getId(), channel);
    }

    /**
     * Creates the guid's map on first use; callers hold the object's lock, and only load uses it.
     */
    private Server.Channels channelsOf(String serverGuid) {
        Server.Channels serverChannels = channels.get(serverGuid);
        if (serverChannels == null) {
            serverChannels = new Server.Channels();
            channels.put(serverGuid, serverChannels);
        }
        return serverChannels;
    }

    /**
     * The channels and lost channels that the params admit, for the channel producer.
     */
    private List<Channel> collectChannels(EnumerateChannels.Params params) {
        // The lists are copied under the lock and filtered outside it, since getStrongServer may
        // call the connection manager and the cloud.
        List<Channel> result = new ArrayList<>();
        Map<String, List<Channel>> byServer = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Server.Channels> entry : channels.entrySet())
                byServer.put(entry.getKey(), new ArrayList<Channel>(entry.getValue().values()));
            // Lost channels join the live list of the same guid, so both go through the same
            // server filters.
            if (params.allowZombieChannels) {
                for (Map.Entry<String, Server.LostChannels> entry : zombies.entrySet()) {
                    List<Channel> list = byServer.get(entry.getKey());
                    if (list == null) {
                        list = new ArrayList<>();
                        byServer.put(entry.getKey(), list);
                    }
                    list.addAll(entry.getValue().values());
                }
            }
        }

        for (Map.Entry<String, List<Channel>> entry : byServer.entrySet()) {
            Server server = getStrongServer(entry.getKey());
            // A guid that no server answers for is dropped whatever the params say.
            if (server == null)
                continue;
            if (!params.allowFromDisabledServers && server.isDisabledConnection())
                continue;
            if (!params.allowFromOfflineServers && !server.isOnline())
                continue;
            // A cloud server known only to the connection manager is dropped unless the params
            // allow it; one that was added always passes this check.
            if (!params.allowFromCcmServers && server instanceof CloudTrassir && !isCloudTrassirAdded(server.id))
                continue;
            for (Channel channel : entry.getValue()) {
                // With a channelId only entries equal to it pass; when lost channels are allowed,
                // both a live and a lost entry with that id can pass.
                if (params.channelId != null && !params.channelId.equals(channel.id))
                    continue;
                if (!params.allowRemoteChannels && channel.id.isRemote())
                    continue;
                result.add(channel);
            }
        }
        return result;
    }

    // ****************************************************************************
    // Servers and connections
    // ****************************************************************************

    private synchronized List<Registrator> addedServers() {
        // Returns a copy, so callers can iterate without the lock and without
        // ConcurrentModificationException.
        return new ArrayList<>(servers.values());
    }

    public synchronized Server getServer(int localId) {
        return servers.get(localId);
    }

    /**
     * The added server with this connection key.
     */
    public synchronized Server getServerConnection(String connectionKey) {
        // The first match in insertion order wins; null when no added server has this key.
        for (Registrator server : servers.values()) {
            if (server.connectionKey().equals(connectionKey))
                return server;
        }
        return null;
    }

    /**
     * Equal keys collapse, so the set can be smaller than the number of added servers.
     */
    public synchronized HashSet<String> getServerConnectionKeys() {
        HashSet<String> keys = new HashSet<>();
        for (Registrator server : servers.values())
            keys.add(server.connectionKey());
        return keys;
    }

    /**
     * Includes disabled servers, and guids are compared exactly.
     */
    public synchronized List<Server> getAddedServersById(String serverGuid) {
        List<Server> result = new ArrayList<>();
        for (Registrator server : servers.values()) {
            if (server.id.equals(serverGuid))
                result.add(server);
        }
        return result;
    }

    /**
     * Counts a fresh list built under the lock.
     */
    public int getAddedServersCount(String serverGuid) {
        return getAddedServersById(serverGuid).size();
    }

    public synchronized boolean hasServers() {
        return !servers.isEmpty();
    }

    /**
     * True only for a CloudTrassir that was added, not for one known only to the connection
     * manager.
     */
    public synchronized boolean isCloudTrassirAdded(String serverGuid) {
        for (Registrator server : servers.values()) {
            if (server instanceof CloudTrassir && server.id.equals(serverGuid))
                return true;
        }
        return false;
    }

    /**
     * The server that serves this guid: the chosen added server, else the cloud server that the
     * connection manager keeps connected, else the cloud camera with this device guid.
     */
    public Server getStrongServer(String serverGuid) {
        // A null guid gives null before any lookup.
        if (serverGuid == null)
            return null;
        // The lock covers only the map read; the connection manager and the cloud are asked
        // outside it.
        synchronized (this) {
            Registrator strong = strongServers.get(serverGuid);
            if (strong != null)
                return strong;
        }
        Server server = ccm.getServerById(serverGuid);
        if (server != null)
            return server;
        return cloud.getCameraByDeviceGuid(serverGuid);
    }

    public Server getStrongServer(ChannelId id) {
        if (id == null)
            return null;
        // For a cloud camera channel, id.server is a camera device guid, so the added servers and
        // the connection manager are skipped.
        if (id.fromCloudCamera)
            return cloud.getCameraByDeviceGuid(id.server);
        return getStrongServer(id.server);
    }

    public Server getStrongConnection(ChannelId id) {
        // Assumes live video.
        return getStrongConnection(id, true);
    }

    /**
     * The server to ask for a channel's video. A cloud camera channel with a tariff is served by
     * the camera's cloud recorder, except live video while its service is inactive, which comes
     * from the camera itself.
     */
    public Server getStrongConnection(ChannelId id, boolean live) {
        if (id == null)
            return null;
        // Channels not from a cloud camera go to the server of their guid, whatever live is.
        if (!id.fromCloudCamera)
            return getStrongServer(id.server);

        CloudCamera camera = cloud.getCameraByDeviceGuid(id.server);
        if (camera == null)
            return null;
        Channel channel = getChannel(id);
        // A tariff counts only when non-empty, so a tariff of "" is the same as none.
        boolean paid = channel != null && channel.tariff != null && channel.tariff.length() > 0;
        // Archive video (live false) with a tariff goes to vtrassir when the camera has one. Live
        // video goes there only while isActiveService is set. In every other case, and always
        // without vtrassir, the camera itself serves.
        if (paid && camera.vtrassir != null && (!live || channel.isActiveService))
            return camera.vtrassir;
        return camera;
    }

    /**
     * When the failed server serves its guid, another enabled added server of that guid takes
     * over, an online one first.
     */
    public synchronized void selectNewStrongServer(Server failed) {
        // Does nothing unless failed is, by identity, the current server of its guid, so a report
        // about a server that was already replaced changes nothing.
        if (strongServers.get(failed.id) != failed)
            return;
        Registrator replacement = null;
        for (Registrator server : servers.values()) {
            // Skips the failed server, servers of other guids and disabled ones.
            if (server == failed || !server.id.equals(failed.id) || !server.enable)
                continue;
            // Keeps the first candidate unless it is offline and a later one is online. With B
            // offline, then C online, then D online, C is picked.
            if (replacement == null || (!replacement.isOnline() && server.isOnline()))
                replacement = server;
        }
        // With no candidate, the failed server keeps serving the guid.
        if (replacement != null)
            strongServers.put(failed.id, replacement);
    }

    /**
     * Adds the server, or takes its new state when it is already added, and saves it.
     */
    public void addServer(Registrator server) {
        boolean created;
        synchronized (this) {
            // put returns the server that held this local id, so created is true only for a new
            // local id.
            Registrator previous = servers.put(server.localId, server);
            created = previous == null;
            // A different object under the same local id that was serving its guid gives up that
            // entry. If the guid is unchanged, the new object then takes it over through the next
            // check.
            if (previous != null && previous != server && strongServers.get(previous.id) == previous)
                strongServers.remove(previous.id);
            // An existing server of this guid keeps serving it; this one takes the guid only when
            // it is free.
            if (!strongServers.containsKey(server.id))
                strongServers.put(server.id, server);
        }
        // The server is saved on every call, new or updated, but the Create event and the
        // analytics update happen only for a new local id.
        serverRepository.saveServer(server);
        if (created) {
            SubscriptionWindow.getRegistratorSubscription().send(server, Subscribe.Tags.Create);
            reportLocalServersCount();
        }
    }

    /**
     * Removes the added server. When no other added server shares its guid, its channels go too:
     * kept as lost channels for the templates that show them when preserveTemplateChannels is
     * set, otherwise taken out of the templates and deleted.
     */
    public void removeServer(int localId, boolean preserveTemplateChannels) {
        Registrator server;
        boolean last;
        Server.Channels removedChannels;
        synchronized (this) {
            // An unknown local id returns at once, with no side effects.
            server = servers.remove(localId);
            if (server == null)
                return;
            // When the removed server served its guid, the first other added server with that
            // guid, in insertion order, takes over whether it is enabled or not.
            if (strongServers.get(server.id) == server) {
                strongServers.remove(server.id);
                for (Registrator other : servers.values()) {
                    if (other.id.equals(server.id)) {
                        strongServers.put(server.id, other);
                        break;
                    }
                }
            }
            // last means no added server of this guid is left, so the guid's channels and old lost
            // channels go. With preserve, fresh lost channels are then built from the removed live
            // ones.
            last = !strongServers.containsKey(server.id);
            removedChannels = last ? channels.remove(server.id) : null;
            if (last) {
                zombies.remove(server.id);
                if (preserveTemplateChannels && removedChannels != null) {
                    for (Channel channel : removedChannels.values())
                        putZombie(new LostChannel(channel));
                }
            }
        }

        // Outside the lock: the server is disabled, a cloud server also unsubscribes, and its
        // health is forgotten before its database row goes.
        server.disable();
        if (server instanceof CloudTrassir)
            ((CloudTrassir) server).unsubscribe();
        removeServerHealths(server);
        serverRepository.removeServer(server);

        // With preserve, the database keeps the channels for the templates; otherwise the channels
        // leave every template and then the database.
        if (last) {
            if (preserveTemplateChannels) {
                serverRepository.preserveTemplateChannels(server.id);
            } else {
                removeChannelsFromTemplates(server.id);
                serverRepository.deleteChannelsForServer(server.id);
            }
        }

        // The Delete event and the analytics update go out whether or not the guid was the last,
        // after the database work.
        SubscriptionWindow.getRegistratorSubscription().send(server, Subscribe.Tags.Delete);
        reportLocalServersCount();
    }

    /**
     * Template.removeServerChannels edits each template under the lock and returns the ids it took
     * out; the database and the listeners are handled afterwards.
     */
    private void removeChannelsFromTemplates(String serverGuid) {
        List<String> removedIds = new ArrayList<>();
        List<Template> changed = new ArrayList<>();
        synchronized (this) {
            for (Template template : templates.values()) {
                List<String> ids = template.removeServerChannels(serverGuid);
                if (!ids.isEmpty()) {
                    removedIds.addAll(ids);
                    changed.add(template);
                }
            }
        }
        // When no template held a channel of the guid, there is no database call and no listener
        // call.
        if (removedIds.isEmpty())
            return;
        templateRepository.deleteChannelsFromAllTemplates(removedIds);
        // Each changed template is reported once, even when it lost several channels.
        for (Template template : changed) {
            for (TemplatesListener listener : template_listeners)
                listener.onUpdate(template);
        }
    }

    /**
     * Moves the server, its channels and its lost channels to the guid that the server reported,
     * saves the new guid and tells the server's listeners. The caller sets server.id afterwards.
     */
    public void changeServerId(Registrator server, String newGuid) {
        // The old guid is read before anything changes, since server.id is updated by the caller
        // later.
        String oldGuid = server.id;
        synchronized (this) {
            // The maps move only when this server served the old guid; if another added server
            // shares it, that server takes over and the channels stay under the old guid.
            if (strongServers.get(oldGuid) == server) {
                strongServers.remove(oldGuid);
                boolean shared = false;
                for (Registrator other : servers.values()) {
                    if (other != server && other.id.equals(oldGuid)) {
                        strongServers.put(oldGuid, other);
                        shared = true;
                        break;
                    }
                }
                // When no other server shares the old guid, its channels and lost channels move to
                // the new guid. If the new guid already has its own maps, those are kept and the
                // old ones are dropped.
                if (!shared) {
                    Server.Channels serverChannels = channels.remove(oldGuid);
                    if (serverChannels != null && !channels.containsKey(newGuid))
                        channels.put(newGuid, serverChannels);
                    Server.LostChannels serverZombies = zombies.remove(oldGuid);
                    if (serverZombies != null && !zombies.containsKey(newGuid))
                        zombies.put(newGuid, serverZombies);
                }
            }
            // The server takes the new guid only when no server serves it yet and the server is
            // still the object stored under its local id.
            if (!strongServers.containsKey(newGuid) && servers.get(server.localId) == server)
                strongServers.put(newGuid, server);
        }
        // The database update runs outside the lock.
        serverRepository.updateServerGuid(server, newGuid);

        ChangeServerGuidEvent event = new ChangeServerGuidEvent();
        event.oldServerGuid = oldGuid;
        event.newServerGuid = newGuid;
        event.oldServerConnectionKey = server.connectionKey();
        event.newServerConnectionKey = server.connectionKey();
        // The event goes to this server's own subscription, tagged Update.
        server.getEventSubscription().send(event, Subscribe.Tags.Update);
    }

    /**
     * Visits every added server, or only the enabled ones.
     */
    public void enumerateServers(Visitor visitor, boolean withDisabled) {
        // Iterates a copy, so a visitor may add or remove servers while it runs.
        for (Registrator server : addedServers()) {
            if (withDisabled || server.enable)
                visitor.look(server);
        }
    }

    public Health getServerHealth(String connectionKey) {
        return connectionKey != null ? healths.get(connectionKey) : null;
    }

    public void setServerHealth(String connectionKey, Health health) {
        // A null health removes the entry, so getServerHealth then returns null for this key.
        if (health == null)
            healths.remove(connectionKey);
        else
            healths.put(connectionKey, health);
    }

    public void removeServerHealths(Server server) {
        // Only the entry under the server's current connection key is removed.
        healths.remove(server.connectionKey());
    }

    public boolean anyServerGotError() {
        for (Registrator server : addedServers()) {
            // Errors of disabled servers are ignored; any enabled server with a last_error makes
            // this true.
            if (server.enable && server.last_error != null)
                return true;
        }
        return false;
    }

    /**
     * Completes when every added server has finished its first connection attempt.
     */
    public Completable allConnectionsDoneAsync() {
        // The sources are collected now, so a server added after this call is not waited for.
        // merge completes when all complete, fails on the first error, and completes at once when
        // no server is added.
        List<CompletableSource> attempts = new ArrayList<>();
        for (Registrator server : addedServers())
            attempts.add(server.getConnectionStatusAsync());
        return Completable.merge(attempts);
    }

    /**
     * A model for a cloud server; it keeps the local id under which the server is stored, so that
     * saving it updates that row.
     */
    public CloudTrassirModel createCloudTrassirModel(String deviceGuid) {
        // The local id comes from an added cloud server first, then the connection manager's
        // server, then the stored row; with none, the model keeps its default id.
        CloudTrassirModel model = new CloudTrassirModel();
        Server known = null;
        synchronized (this) {
            for (Registrator server : servers.values()) {
                if (server instanceof CloudTrassir && server.id.equals(deviceGuid)) {
                    known = server;
                    break;
                }
            }
        }
        if (known == null)
            known = ccm.getServerById(deviceGuid);
        if (known != null) {
            model.setId(known.localId);
        } else {
            // blockingGet blocks the calling thread until the repository answers.
            dssl.client.db.entity.ServerEntity stored = serverRepository.getCloudServer(deviceGuid).blockingGet();
            if (stored != null)
                model.setId(stored.getId());
        }
        model.setGuid(deviceGuid);
        return model;
    }

    /**
     * Counts only LocalTrassir servers, and stores the bucket value RegistratorsCountProperty
     * gives for that count, not the raw number.
     */
    private void reportLocalServersCount() {
        int count = 0;
        for (Registrator server : addedServers()) {
            if (server instanceof LocalTrassir)
                count++;
        }
        analytics.setUserProperty(LOCAL_REGISTRATORS_COUNT_PROPERTY, RegistratorsCountProperty.getValueForCount(count));
    }

    // ****************************************************************************
    // Templates
    // ****************************************************************************

    public synchronized Template getTemplate(int localId) {
        return templates.get(localId);
    }

    public synchronized int getTemplateCount() {
        return templates.size();
    }

    /**
     * Visitors get a snapshot, so they may add or remove templates while it runs.
     */
    public void enumerateTemplates(Visitor visitor) {
        List<Template> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(templates.values());
        }
        for (Template template : snapshot)
            visitor.look(template);
    }

    /**
     * Stores a new template under the next free local id, and saves it.
     */
    public void addTemplate(Template template) {
        synchronized (this) {
            // The next id is one above the highest key and at least 1: keys 1, 2 and 5 give 6, and
            // an empty map gives 1. Gaps left by removed templates are not reused, and any id the
            // template already had is overwritten.
            int localId = 1;
            for (int id : templates.keySet())
                localId = Math.max(localId, id + 1);
            template.setLocalId(localId);
            templates.put(localId, template);
        }
        templateRepository.saveTemplate(template);
        for (TemplatesListener listener : template_listeners)
            listener.onAdded(template);
    }

    /**
     * Replaces the stored template of the same local id, and saves it.
     */
    public void updateTemplate(Template template) {
        synchronized (this) {
            // Puts under the template's own local id, so a template that was never stored is added
            // without an id being assigned.
            templates.put(template.getLocalId(), template);
        }
        templateRepository.saveTemplate(template);
        for (TemplatesListener listener : template_listeners)
            listener.onUpdate(template);
    }

    public void removeTemplate(int localId) {
        Template template;
        synchronized (this) {
            // An unknown local id leaves the method below without any database or listener call.
            template = templates.remove(localId);
        }
        if (template == null)
            return;
        templateRepository.removeTemplate(template);
        for (TemplatesListener listener : template_listeners)
            listener.onRemoved(template);
    }
}
