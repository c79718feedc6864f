/*
 * Models one camera channel from a local server, a cloud server or a cloud camera, and serves as
 * both the stored record and the live view state. Instances are built from server JSON, database
 * models, cloud cameras, parcels or other channels, and each constructor reloads saved aspect
 * ratio and favourite state from shared preferences. Rights bits and stream, PTZ, archive and
 * audio flags are folded into capability bit masks for the live and archive screens. Nested
 * response handlers locate the channel through the global settings by its ChannelId and update its
 * token, ratio, rotation or flip. A nested Connection holds the stream token and a periodic ping
 * that keeps it alive.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.db.entity.ChannelModel;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.network.MediaEventsService;
import dssl.client.network.Response;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.util.CalendarUtils;
import dssl.client.video.GpioControl;
import dssl.client.video.PtzControl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class Channel implements Parcelable {

    public enum AspectRatio {
        RATIO_AUTO(0), RATIO_FIXED(1);

        public int value;

        AspectRatio(int val) {
            value = val;
        }
    }

    /**
     * Rotation steps in quarter turns; value is the numeric code and matches the ordinal.
     */
    public enum RotateOperations {
        OPERATION_ROTATE_0(0), OPERATION_ROTATE_90(1), OPERATION_ROTATE_180(2), OPERATION_ROTATE_270(3);

        public int value;

        RotateOperations(int val) {
            value = val;
        }

        /**
         * Exact, case-sensitive match; any other string, including an empty one, gives
         * OPERATION_ROTATE_0.
         */
        public static RotateOperations getRotateOperationsFromString(String operation) {
            if (operation.equals("rotate90")) {
                return RotateOperations.OPERATION_ROTATE_90;
            } else if (operation.equals("rotate180")) {
                return RotateOperations.OPERATION_ROTATE_180;
            } else if (operation.equals("rotate270")) {
                return RotateOperations.OPERATION_ROTATE_270;
            }
            return RotateOperations.OPERATION_ROTATE_0;
        }
    }

    public enum FlipOperations { //mirror
        OPERATION_FLIP_NONE(0), OPERATION_FLIP_V(1), OPERATION_FLIP_H(2);

        public int value;

        FlipOperations(int val) {
            value = val;
        }

        /**
         * "vmirror" maps to OPERATION_FLIP_H and "hmirror" maps to OPERATION_FLIP_V; any other
         * string gives OPERATION_FLIP_NONE.
         */
        public static FlipOperations getFlipOperationsFromString(String operation) {
            if (operation.equals("vmirror")) {
                return FlipOperations.OPERATION_FLIP_H;
            } else if (operation.equals("hmirror")) {
                return FlipOperations.OPERATION_FLIP_V;
            }
            return FlipOperations.OPERATION_FLIP_NONE;
        }
    }

    public enum QualityPreferred {
        QUALITY_PREFERRED_AUTO, QUALITY_PREFERRED_MAIN_BY_USER, QUALITY_PREFERRED_SUB_BY_USER
    }

    private static final String ATTRIBUTE_GUID = "guid";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_RIGHTS = "rights";
    private static final String ATTRIBUTE_HAVE_MAINSTREAM = "have_mainstream";
    private static final String ATTRIBUTE_HAVE_SUBSTREAM = "have_substream";
    private static final String ATTRIBUTE_HAVE_PTZ = "have_ptz";
    private static final String ATTRIBUTE_HAVE_VOICE_COMM = "have_voice_comm";
    private static final String ATTRIBUTE_HAVE_HARDWARE_ARCHIVE = "have_hardware_archive";
    static final String ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION = "has_hw_archive";
    private static final String ATTRIBUTE_REMOTESERVER_NAME = "server_name";
    private static final String ATTRIBUTE_REMOTESERVER_GUID = "server_guid";
    private static final String ATTRIBUTE_CODEC = "codec";
    private static final String ATTRIBUTE_TOKEN = "token";
    private static final String ATTRIBUTE_FLIP = "flip";
    private static final String ATTRIBUTE_ROTATE = "rotate";
    private static final String ATTRIBUTE_RATIO_VALUE = "channel_ratio_value";
    private static final String ATTRIBUTE_HAVE_RSTP_ARCHIVE_SUPPORT = "have_rtsp_archive_support";
    private static final String ATTRIBUTE_MERGED = "merged";
    private static final String ATTRIBUTE_ASPECT_RATIO = "aspect_ratio";

    /**
     * Capability bits returned by getLiveCapabilities and getArchiveCapabilities, combined with
     * OR; for example MAIN | SUB | ARCHIVE = 1 + 2 + 4 = 7.
     */
    public static int CHANNEL_CAPABILITIES_STREAM_MAIN = 1;
    public static int CHANNEL_CAPABILITIES_STREAM_SUB = 1 << 1;
    public static int CHANNEL_CAPABILITIES_ARCHIVE = 1 << 2;
    public static int CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE = 1 << 3;
    public static int CHANNEL_CAPABILITIES_GPIO = 1 << 4;
    public static int CHANNEL_CAPABILITIES_PTZ = 1 << 5;
    public static int CHANNEL_CAPABILITIES_AUDIO = 1 << 7;
    public static int CHANNEL_CAPABILITIES_P2P_AUDIO = 1 << 6;
    public static int CHANNEL_CAPABILITIES_SCREENSHOT = 1 << 8;
    public static int CHANNEL_CAPABILITIES_EXPORT = 1 << 9;

    /**
     * Bits tested against the rights field. For example, rights = 3 grants VIEW and VIEWARCHIVE
     * but not EXPORT (256) or PTZ (512).
     */
    public static final int CHANNEL_RIGHTS_VIEW = 1;
    public static final int CHANNEL_RIGHTS_VIEWARCHIVE = 1 << 1;
    public static final int CHANNEL_RIGHTS_MODIFY = 1 << 2;
    public static final int CHANNEL_RIGHTS_SETUP = 1 << 3;
    public static final int CHANNEL_RIGHTS_EXPORT = 1 << 8;
    public static final int CHANNEL_RIGHTS_PTZ = 1 << 9;

    private static final int colorResTextError = R.color.colorError;
    private static final int colorResTextGood = android.R.color.white;
    /**
     * Stays null until connect() is called; getStreamToken and setStreamToken dereference it
     * without a check.
     */
    private Connection connection;
    public ChannelId id = new ChannelId("", "");
    public String name = "";
    public int rights = 0;
    public int resource_number = 0;

    public String remote_name = "";
    public String remote_guid = "";
    public String codec = "";
    public String parentDeviceName = "";
    public String tariff;
    public long tariffId = 0;
    public boolean have_thumbnail = false;
    public PtzControl ptz = null;
    public GpioControl gpio = null;

    public CloudResponseParser.ChannelResourceType resource_type;

    public float ratio_value = 0;
    public long last_update_thumbnail = 0;
    public boolean attempt_autoswitch_stream = false;
    private volatile boolean have_mainstream = true;
    private volatile boolean have_substream = true;
    public volatile int main_bitrate_kb = 0;
    public volatile int sub_bitrate_kb = 0;
    public volatile boolean have_ptz = false;
    public volatile boolean have_voice_comm = false;
    public volatile boolean have_fliprotate = false;
    public volatile boolean have_hardware_archive = false;
    public volatile boolean have_rtsp_stream_archive_support = false;
    /**
     * Recorded days as strings, deduplicated on add. getArchiveDays exposes a read-only view of
     * this list, so callers see later changes.
     */
    private final List<String> archive_days = Collections.synchronizedList(new ArrayList<>());

    private boolean isFavourite = false;
    public boolean isActiveService = true;
    /**
     * A null value means the mute state has not been read from preferences yet; isMuted() fills it
     * on first use.
     */
    private Boolean isMuted = null;

    /**
     * Only ever set to true here. copy() ORs it with the source's value, so once audio has arrived
     * it stays reported.
     */
    private boolean audioRecieved = false;

    public String serviceStatus = "";

    public QualityPreferred qualityPreffered = QualityPreferred.QUALITY_PREFERRED_AUTO;

    public RotateOperations rotate_operation = RotateOperations.OPERATION_ROTATE_0;
    public FlipOperations flip_operation = FlipOperations.OPERATION_FLIP_NONE;

    public AspectRatio aspect_ratio_type = AspectRatio.RATIO_AUTO;

    /**
     * Assigns field defaults first, then overwrites them from the parcel. parentDeviceName, ptz,
     * gpio, connection and audioRecieved are not written by writeToParcel, so they keep these
     * defaults.
     */
    protected Channel(Parcel in) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
        rights = 0;
        resource_number = 0;
        remote_name = "";
        remote_guid = "";
        codec = "";
        parentDeviceName = "";
        tariffId = 0;
        have_thumbnail = false;
        ptz = null;
        gpio = null;
        ratio_value = 0;
        last_update_thumbnail = 0;
        attempt_autoswitch_stream = false;
        have_mainstream = true;
        have_substream = true;
        main_bitrate_kb = 0;
        sub_bitrate_kb = 0;
        have_ptz = false;
        have_voice_comm = false;
        have_fliprotate = false;
        have_hardware_archive = false;
        have_rtsp_stream_archive_support = false;
        rotate_operation = RotateOperations.OPERATION_ROTATE_0;
        flip_operation = FlipOperations.OPERATION_FLIP_NONE;
        aspect_ratio_type = AspectRatio.RATIO_AUTO;

        // Reads must follow exactly the order of writeToParcel; a single swapped or missing read
        // shifts every later field.
        id = in.readParcelable(ChannelId.class.getClassLoader());
        name = in.readString();
        rights = in.readInt();
        resource_number = in.readInt();
        remote_name = in.readString();
        remote_guid = in.readString();
        codec = in.readString();
        tariff = in.readString();
        tariffId = in.readLong();
        have_thumbnail = in.readByte() != 0;
        ratio_value = in.readFloat();
        last_update_thumbnail = in.readLong();
        attempt_autoswitch_stream = in.readByte() != 0;
        have_mainstream = in.readByte() != 0;
        have_substream = in.readByte() != 0;
        main_bitrate_kb = in.readInt();
        sub_bitrate_kb = in.readInt();
        have_ptz = in.readByte() != 0;
        have_voice_comm = in.readByte() != 0;
        have_fliprotate = in.readByte() != 0;
        have_hardware_archive = in.readByte() != 0;
        have_rtsp_stream_archive_support = in.readByte() != 0;
        // createStringArrayList reads the list written by writeStringList; it is appended to the
        // empty synchronized list rather than replacing it.
        archive_days.addAll(in.createStringArrayList());
        isFavourite = in.readByte() != 0;
        isActiveService = in.readByte() != 0;
        // readValue restores null as well as true or false, which keeps the "not loaded yet" state
        // of isMuted.
        isMuted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        serviceStatus = in.readString();
        int tmpResource_type = in.readInt();
        // Enums travel as ordinals with -1 for null, so reordering enum constants changes how
        // older parcels decode.
        resource_type = tmpResource_type == -1 ? null : CloudResponseParser.ChannelResourceType.values()[tmpResource_type];
        int tmpQualityPreffered = in.readInt();
        qualityPreffered = tmpQualityPreffered == -1 ? null : QualityPreferred.values()[tmpQualityPreffered];
        int tmpRotate_operation = in.readInt();
        rotate_operation = tmpRotate_operation == -1 ? null : RotateOperations.values()[tmpRotate_operation];
        int tmpFlip_operation = in.readInt();
        flip_operation = tmpFlip_operation == -1 ? null : FlipOperations.values()[tmpFlip_operation];
        int tmpAspect_ratio_type = in.readInt();
        aspect_ratio_type = tmpAspect_ratio_type == -1 ? null : AspectRatio.values()[tmpAspect_ratio_type];
        int tmpService_type = in.readInt();
        service_type = tmpService_type == -1 ? null : ServiceType.values()[tmpService_type];
    }

    /**
     * Closes any previous connection first, so its ping task stops and its token is cleared before
     * a fresh Connection with an empty token replaces it.
     */
    public void connect() { //подключение к каналу
        if (connection != null) {
            connection.close();
        }
        connection = new Connection(this.id);
    }

    /**
     * Keeps the Connection object but clears its token and stops pinging; a later getStreamToken
     * returns the empty token.
     */
    public void disconnect() { //отключение канала.
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Does nothing before connect(); otherwise it starts the periodic ping for the current
     * connection.
     */
    public void supportTokenLife() {
        if (connection != null) {
            connection.supportTokenLive();
        }
    }

    /**
     * connect() must have run first, because connection is dereferenced directly.
     */
    public String getStreamToken() { //получить токен потока.
        return connection.getToken();
    }

    public void setStreamToken(String token) { //установить токен потока.
        connection.setToken(token);
    }

    /**
     * Holds one stream token per channel. The token is read and written under the object's monitor
     * because the ping runs on an RxJava io thread.
     */
    public static class Connection {

        /**
         * An empty token marks a connection that is closed or not yet authorised.
         */
        private static String NO_TOKEN = "";

        public Connection(ChannelId id) {
            this.channelId = id;
        }

        private ChannelId channelId;
        private String token = NO_TOKEN;
        private Disposable supportTokenTask = null;

        public synchronized void setToken(String token) {
            this.token = token;
        }

        public synchronized String getToken() {
            return token;
        }

        /**
         * Clears the token under the lock, then disposes the ping subscription so no further pings
         * are sent with the old token.
         */
        public void close() {
            synchronized (this) {
                token = NO_TOKEN;
            }

            if (supportTokenTask != null) {
                supportTokenTask.dispose();
                supportTokenTask = null;
            }
        }

        /**
         * Looks up the server for the channel and pings its media API every 5 seconds. The tick
         * counter is passed along with the current token and session id.
         */
        public void supportTokenLive() {
            Server server = MainActivity.settings.getStrongConnection(channelId, false);

            // Skips the ping and only logs when the server has no address or its SDK port is 0.
            if ((!TextUtils.isEmpty(server.address)) && (server.getSdkPort() != 0)) {
                MediaEventsService mediaApi = server.getMediaApi();

                // getToken() is read on every tick, so a token renewed through setToken is used by
                // the next ping. retry() with no arguments resubscribes after each error, so the
                // interval keeps running until close() disposes it.
                supportTokenTask = Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                        .flatMap(aLong -> mediaApi.ping(getToken(), aLong, server.getCurrentSid()))
                        .retry()
                        .subscribe(
                                response -> Timber.d("Ping response: %s", response),
                                throwable -> Timber.w("Ping failed with error: %s", throwable.getMessage())
                        );
            } else {
                Timber.w("Can't support token live: invalid server");
            }
        }
    }

    /**
     * A direct key hit on the full id counts as a favourite. For channels not from a cloud camera,
     * every stored key is also parsed back into a ChannelId and matched on channel plus original
     * server guid, so a favourite saved under another id form still matches.
     */
    public static boolean isFavourite(ChannelId channel_id, SharedPreferences prefs) {
        if (prefs.contains(channel_id.getId()))
            return true;

        if(!channel_id.fromCloudCamera) {
            for(String key_fav : prefs.getAll().keySet()) {
                ChannelId keyChannelId = new ChannelId(key_fav);
                if(channel_id.channel.equals(keyChannelId.channel) && channel_id.getOriginalServerGuid().equals(keyChannelId.getOriginalServerGuid()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Reads the same "FavPrefs" file that setFavourite writes.
     */
    public static boolean isFavourite(ChannelId channel_id) {
        SharedPreferences prefs = MainActivity.context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
        return isFavourite(channel_id, prefs);
    }

    /**
     * A favourite is stored as the key's presence, so clearing it removes the key instead of
     * writing false. This matters because isFavourite only checks contains().
     */
    public synchronized void setFavourite(boolean fav) {
        isFavourite = fav;
        SharedPreferences prefs = MainActivity.context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isFavourite)
            prefsEditor.putBoolean(id.getId(), isFavourite);
        else
            prefsEditor.remove(id.getId());
        // commit() writes synchronously on the calling thread before returning.
        prefsEditor.commit();
    }

    /**
     * Loads lazily and caches the result. A key present in "MutePreferences" means muted; later
     * calls return the cached value without reading preferences again.
     */
    public synchronized boolean isMuted() {
        if (isMuted == null) {
            SharedPreferences prefs = MainActivity.context.getSharedPreferences("MutePreferences", Context.MODE_PRIVATE);
            this.isMuted = prefs.contains(id.getId());
        }
        return this.isMuted;
    }

    /**
     * Updates the cache and storage together. As with favourites, unmuting removes the key because
     * presence alone means muted.
     */
    public synchronized void setMute(boolean mute) {
        isMuted = mute;
        SharedPreferences prefs = MainActivity.context.getSharedPreferences("MutePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isMuted)
            prefsEditor.putBoolean(id.getId(), isMuted);
        else
            prefsEditor.remove(id.getId());
        prefsEditor.commit();
    }

    public void setAudioReceived() {
        audioRecieved = true;
    }

    public boolean isLost() { //пропал
        return resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST;
    }

    /**
     * Returns a read-only view; change the days only through the setters and add methods below.
     */
    public List<String> getArchiveDays() { //дни с записью
        return Collections.unmodifiableList(archive_days);
    }

    /**
     * Replaces the whole set. An empty collection leaves the channel with no recorded days.
     */
    public void setArchiveDays(Collection<String> days) { //заполнить дни с записью
        archive_days.clear();
        archive_days.addAll(days);
    }

    /**
     * Copies the array into a temporary list before replacing, so a getString failure partway
     * through leaves the old days untouched.
     */
    public void setArchiveDays(JSONArray archiveDaysArray) throws Exception { //разобрать JSON & заполнить дни с записью
        ArrayList<String> archiveDays = new ArrayList<>();

        for (int i = 0; i < archiveDaysArray.length(); i++)
            archiveDays.add(archiveDaysArray.getString(i));

        setArchiveDays(archiveDays);
    }

    /**
     * Adds each day that is not already present, which keeps entries unique.
     */
    public void addArchiveDayAll(Collection<String> days) { //добавить список дней с записью
        for (String day : days) {
            if (archive_days.contains(day) == false) {
                synchronized (archive_days) {
                    archive_days.add(day);
                }
            }
        }
    }

    public void addArchiveDay(String day) { //добавить день с записью
        if (archive_days.contains(day) == false) {
            synchronized (archive_days) {
                archive_days.add(day);
            }
        }
    }

    /**
     * Converts an epoch time into the same date-string form the other day entries use.
     */
    public void addArchiveDay(long time) { //добавить день с записью
        String day = CalendarUtils.convertToDate(time);
        addArchiveDay(day);
    }

    /**
     * Handles the reply to a stream-token request. The channel is looked up again by id, so a
     * channel removed meanwhile is skipped.
     */
    public static class RenewStreamToken extends JsonResponseHandler { //обновление токена для канала.
        private ChannelId channel_id;

        public RenewStreamToken(ChannelId id) {
            this.channel_id = id;
        }

        @Override
        public void process(Response in) {
            // Any earlier error is only logged; processing still goes on and tries to parse the
            // body.
            if (in.error_result != null)
                Timber.d(in.error_result.toString());

            Channel channel = MainActivity.settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json_object = new JSONObject(in.received_string);
                    // optString returns an empty string when "token" is absent, which sets the
                    // empty token a closed Connection uses. A JSON parse error is stored back on
                    // the response instead of being thrown.
                    channel.setStreamToken(json_object.optString(ATTRIBUTE_TOKEN));
                } catch (Exception e) {
                    in.error_result = e;
                }
            }
        }

        @Override
        public void failed(Response in) {
            if(this.channel_id.fromCloudCamera) {
                // For cloud cameras only, an error mentioning "no session" clears the server's
                // session id so a new session can be obtained.
                if(in.error_result != null && in.error_result.toString().contains("no session")) {
                    in.server.setSid("");
                }
            }

            // On any failure the channel's connection is closed, which stops its ping and clears
            // its token.
            Channel channel = MainActivity.settings.getChannel(channel_id);
            if (channel != null) {
                channel.disconnect();
            }
            if (in.error_result != null)
                Timber.d(in.error_result.toString());
        }
    }

    /**
     * Both a null and an empty codec count as missing.
     */
    public boolean emptyCodec() {
        return codec == null || codec.length() == 0;
    }

    /**
     * Free means a cloud-camera id, an existing channel that is not lost, and a tariff that is
     * present but empty (see isFreeCloudCamera).
     */
    public static boolean isFreeCloudChannel(Channel channel, ChannelId id) {
        return id.fromCloudCamera && channel != null && !channel.isLost() && channel.isFreeCloudCamera();
    }

    /**
     * Parses "w:h" into a fixed ratio. For example "16:9" gives RATIO_FIXED with 16 / 9 ≈ 1.778.
     */
    public void setRatioFromString(String ratio) { //разобрать ratio и выставить coefficient
        String pics[] = ratio.split(":");

        // Any string without exactly one colon, such as "" or "RATIO_AUTO", switches to RATIO_AUTO
        // and leaves ratio_value unchanged.
        if (pics.length != 2) {
            aspect_ratio_type = AspectRatio.RATIO_AUTO;
            return;
        }

        aspect_ratio_type = AspectRatio.RATIO_FIXED;
        // Non-numeric parts make parseFloat throw NumberFormatException; a "w:0" string gives an
        // infinite or NaN ratio.
        ratio_value = Float.parseFloat(pics[0]) / Float.parseFloat(pics[1]);
    }

    /**
     * Applies the server's "value" string through setRatioFromString; parse errors are stored on
     * the response.
     */
    public static class UpdateRatioInfo extends JsonResponseHandler { //обновление ratio (внешний вид).
        private ChannelId channel_id;

        public UpdateRatioInfo(ChannelId id) {
            this.channel_id = id;
        }

        @Override
        public void process(Response in) {
            Channel channel = MainActivity.settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json_object = new JSONObject(in.received_string);
                    channel.setRatioFromString(json_object.optString("value"));
                } catch (Exception e) {
                    in.error_result = e;
                }
            }
        }
    }

    public static class UpdateRotateInfo extends JsonResponseHandler { //обновление rotate (повернуть изображение).
        private ChannelId channel_id;

        public UpdateRotateInfo(ChannelId id) {
            this.channel_id = id;
        }

        @Override
        public void process(Response in) {
            Channel channel = MainActivity.settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json_object = new JSONObject(in.received_string);
                    // A successful parse also marks the channel as supporting flip and rotate.
                    channel.rotate_operation = RotateOperations.getRotateOperationsFromString(json_object.optString("value"));
                    channel.have_fliprotate = true;
                } catch (Exception e) {
                    in.error_result = e;
                }
            }
        }
    }

    /**
     * Unlike the rotate handler, this one does not set have_fliprotate; copy() later derives that
     * flag from the flip value alone.
     */
    public static class UpdateFlipInfo extends JsonResponseHandler { //обновление flip (внешний вид).
        private ChannelId channel_id;

        public UpdateFlipInfo(ChannelId id) {
            this.channel_id = id;
        }

        @Override
        public void process(Response in) {
            Channel channel = MainActivity.settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json_object = new JSONObject(in.received_string);
                    channel.flip_operation = FlipOperations.getFlipOperationsFromString(json_object.optString("value"));
                } catch (Exception e) {
                    in.error_result = e;
                }
            }
        }
    }

    /**
     * Rebuilds a channel from its database row; toModel writes the matching fields.
     */
    public Channel(ChannelModel channel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
        last_update_thumbnail = 0;
        id.channel = channel.getGuid();
        name = channel.getName();
        parentDeviceName = channel.getParentDeviceName();
        have_mainstream = channel.getHaveMainstream();
        have_substream = channel.getHaveSubstream();
        codec = channel.getCodec();
        remote_name = channel.getRemoteName();
        remote_guid = channel.getRemoteGuid();
        id.remote = channel.getRemoteGuid();
        ratio_value = channel.getAspectRatio();
        // toModel stores the enum name. "RATIO_FIXED" restores a fixed ratio with the saved
        // ratio_value, while "RATIO_AUTO" has no colon, so setRatioFromString sets auto and keeps
        // the value read above.
        if (AspectRatio.RATIO_FIXED.name().equals(channel.getAspectRatioType())) {
            aspect_ratio_type = AspectRatio.RATIO_FIXED;
        } else {
            setRatioFromString(channel.getAspectRatioType());
        }

        // Origin codes match toModel: 1 means cloud server, 2 means cloud camera, and any other
        // value leaves both flags false.
        switch (channel.getOrigin()) {
            case 1:
                id.fromCloudTrassir = true;
                break;
            case 2:
                id.fromCloudCamera = true;
                break;
        }

        id.isMerged = channel.isMerged();
        // For merged channels the stored server guid goes to mergedServerGuid, and id.server is
        // taken from the id's own channel id instead.
        if (id.isMerged) {
            id.mergedServerGuid = channel.getServerGuid();
            id.server = id.getChannelId();
        } else {
            id.server = channel.getServerGuid();
        }
        resource_type = CloudResponseParser.ChannelResourceType.getByValue(channel.getResourceType());

        // Must run after id is complete, because the saved ratio and favourite entries are keyed
        // by it.
        setSavedChannelSettings(this.id);
    }

    /**
     * Copy constructor. It resets every field to its default and then takes values from the
     * source.
     */
    public Channel(Channel channel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
        parentDeviceName = "";
        rights = 0;
        tariffId = 0;
        have_thumbnail = false;
        ptz = null;
        gpio = null;
        last_update_thumbnail = 0;
        attempt_autoswitch_stream = false;
        have_mainstream = true;
        have_substream = true;
        main_bitrate_kb = 0;
        sub_bitrate_kb = 0;
        have_ptz = false;
        have_voice_comm = false;
        have_fliprotate = false;
        have_hardware_archive = false;
        have_rtsp_stream_archive_support = false;
        remote_name = "";
        remote_guid = "";
        codec = "";
        rotate_operation = RotateOperations.OPERATION_ROTATE_0;
        flip_operation = FlipOperations.OPERATION_FLIP_NONE;
        aspect_ratio_type = AspectRatio.RATIO_AUTO;
        resource_number = 0;

        // The ChannelId object is shared, not copied, so later changes to one channel's id flags
        // also show in the other.
        this.id = channel.id;
        this.name = channel.name;
        this.parentDeviceName = channel.parentDeviceName;
        // Remote server data is taken only from channels that do not come from a cloud camera.
        if (!channel.id.fromCloudCamera) {
            this.remote_guid = channel.remote_guid;
            this.remote_name = channel.remote_name;
        }
        // copy() sets parentDeviceName again and may also overwrite name, depending on where the
        // source comes from.
        copy(channel);
        setSavedChannelSettings(id);
    }

    /**
     * A cloud camera channel: the camera's id becomes the server part of the ChannelId, and its
     * user becomes the parent device name.
     */
    public Channel(CloudCamera camera, String channel) { //канал облачной камеры
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
        id.fromCloudCamera = true;
        id.channel = channel;
        id.server = camera.id;
        parentDeviceName = camera.user;
        name = camera.getName();
        last_update_thumbnail = 0;

        setSavedChannelSettings(this.id);
    }

    /**
     * Builds a channel from the server's channel JSON. Numeric flags arrive as strings, and
     * parseInt throws NumberFormatException on non-numeric values.
     */
    public Channel(JSONObject obj) { //из JSON
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
        parentDeviceName = "";
        rights = 0;
        tariffId = 0;
        have_thumbnail = false;
        ptz = null;
        gpio = null;
        last_update_thumbnail = 0;
        attempt_autoswitch_stream = false;
        have_mainstream = true;
        have_substream = true;
        main_bitrate_kb = 0;
        sub_bitrate_kb = 0;
        have_ptz = false;
        have_voice_comm = false;
        have_fliprotate = false;
        have_hardware_archive = false;
        have_rtsp_stream_archive_support = false;
        remote_name = "";
        remote_guid = "";
        codec = "";
        rotate_operation = RotateOperations.OPERATION_ROTATE_0;
        flip_operation = FlipOperations.OPERATION_FLIP_NONE;
        aspect_ratio_type = AspectRatio.RATIO_AUTO;
        resource_number = 0;

        id.channel = obj.optString(ATTRIBUTE_GUID);
        name = obj.optString(ATTRIBUTE_NAME);

        // Rights are parsed only when the key exists; otherwise they stay 0 and grant nothing.
        if (obj.has(ATTRIBUTE_RIGHTS))
            rights = Integer.parseInt(obj.optString(ATTRIBUTE_RIGHTS));

        // A missing stream flag defaults to "0", so it becomes false here, overriding the field
        // default of true.
        have_mainstream = Integer.parseInt(obj.optString(ATTRIBUTE_HAVE_MAINSTREAM, "0")) == 1;
        have_substream = Integer.parseInt(obj.optString(ATTRIBUTE_HAVE_SUBSTREAM, "0")) == 1;

        if (obj.has(ATTRIBUTE_HAVE_PTZ))
            have_ptz = Integer.parseInt(obj.optString(ATTRIBUTE_HAVE_PTZ)) == 1;

        if (obj.has(ATTRIBUTE_HAVE_VOICE_COMM))
            have_voice_comm = Integer.parseInt(obj.optString(ATTRIBUTE_HAVE_VOICE_COMM)) == 1;

        if (obj.has(ATTRIBUTE_CODEC))
            codec = obj.optString(ATTRIBUTE_CODEC, "");

        if (obj.has(ATTRIBUTE_REMOTESERVER_NAME) && obj.has(ATTRIBUTE_REMOTESERVER_GUID)) {
            remote_name = obj.optString(ATTRIBUTE_REMOTESERVER_NAME);
            remote_guid = obj.optString(ATTRIBUTE_REMOTESERVER_GUID);
            id.remote = remote_guid;
        }

        if (obj.has(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE))
            have_hardware_archive = Integer.parseInt(obj.optString(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE)) == 1;

        // The boolean "has_hw_archive" is checked after the numeric flag, so it wins when both are
        // present.
        if (obj.has(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION))
            have_hardware_archive = obj.optBoolean(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION);

        if (obj.has(ATTRIBUTE_RATIO_VALUE))
            ratio_value = Float.parseFloat(obj.optString(ATTRIBUTE_RATIO_VALUE));

        // Parsed after channel_ratio_value, so a "w:h" string here overrides that number, and a
        // string without a colon turns the ratio back to auto.
        if (obj.has(ATTRIBUTE_ASPECT_RATIO)) {
            setRatioFromString(obj.optString(ATTRIBUTE_ASPECT_RATIO));
        }

        if (obj.has(ATTRIBUTE_FLIP))
            flip_operation = FlipOperations.getFlipOperationsFromString(obj.optString(ATTRIBUTE_FLIP));

        if (obj.has(ATTRIBUTE_ROTATE))
            rotate_operation = RotateOperations.getRotateOperationsFromString(obj.optString(ATTRIBUTE_ROTATE));

        if (obj.has(ATTRIBUTE_MERGED))
            id.isMerged = obj.optBoolean(ATTRIBUTE_MERGED);

        // For channels reached through another server, the remote server name is shown as the
        // parent device.
        if (id.isRemote())
            parentDeviceName = remote_name;

        setSavedChannelSettings(id);
    }

    /**
     * Shares the source's ChannelId object, unlike copy(), which leaves id alone.
     */
    public void copyFrom(Channel channel) {
        id = channel.id;
        copy(channel);
    }

    /**
     * Copies capability and view state but keeps id, tariff and archive days.
     */
    protected void copy(Channel channel) {
        this.rights = channel.rights;
        this.have_mainstream = channel.have_mainstream;
        this.have_substream = channel.have_substream;
        this.have_ptz = channel.have_ptz;
        this.parentDeviceName = channel.parentDeviceName;
        this.have_voice_comm = channel.have_voice_comm;
        this.codec = channel.codec;

        this.rotate_operation = channel.rotate_operation;
        this.flip_operation = channel.flip_operation;
        // Derived from the flip value only: any flip other than NONE sets it, and the source's
        // have_fliprotate is ignored.
        this.have_fliprotate = channel.flip_operation != FlipOperations.OPERATION_FLIP_NONE;

        this.audioRecieved = this.audioRecieved || channel.audioRecieved;

        // Cloud-camera sources do not overwrite the name, thumbnail time, resource number or
        // hardware-archive flag.
        if (!channel.id.fromCloudCamera) {
            this.name = channel.name;
            this.last_update_thumbnail = channel.last_update_thumbnail;
            this.resource_number = channel.resource_number;
            this.have_hardware_archive = channel.have_hardware_archive;
        }

        // A fixed ratio in the source always wins. If only this channel is fixed, it becomes the
        // source's type and ratio_value is set to -1; if both are auto, the ratio is kept.
        if (channel.aspect_ratio_type == AspectRatio.RATIO_FIXED) {
            aspect_ratio_type = channel.aspect_ratio_type;
            ratio_value = channel.ratio_value;
        } else if (aspect_ratio_type == AspectRatio.RATIO_FIXED)  {
                aspect_ratio_type = channel.aspect_ratio_type;
                ratio_value = -1;
        }
    }

    /**
     * After copy(), non-cloud-camera sources also pass on their cloud-server flag (set on this
     * channel's id object) and remote server data.
     */
    public void copyFromRemote(Channel channel) {
        copy(channel);

        if (!channel.id.fromCloudCamera) {
            this.id.fromCloudTrassir = channel.id.fromCloudTrassir;
            this.remote_guid = channel.remote_guid;
            this.remote_name = channel.remote_name;
        }
    }

    /**
     * Only an auto-ratio channel takes the saved ratio. With no saved entry the method returns
     * early, which also skips the favourite lookup below.
     */
    private void setSavedChannelSettings(ChannelId id) { //найти и установить сохраненный ratio и параметр isFavourite канала
        Context context = TrassirApp.Companion.getInstance().getAppComponent().getContext();

        SharedPreferences prefs = context.getSharedPreferences("RatioPrefs", Context.MODE_PRIVATE);
        if (aspect_ratio_type == AspectRatio.RATIO_AUTO) {
            if (prefs.contains(id.getChannelId()) == false)
                return;
            ratio_value = prefs.getFloat(id.getChannelId(), -1);
        }

        // Presence of the full id key in "FavPrefs" marks a favourite, the same rule that the
        // static isFavourite applies first.
        SharedPreferences p = context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
        isFavourite = p.contains(id.getId());
    }

    /**
     * Skips work when the value has not changed. Otherwise it updates memory at once and persists
     * on a new thread keyed by getChannelId(), the key setSavedChannelSettings reads.
     */
    public void updateRatioValue(final float value) { //ратио для канала (по внешнему виду)
        if (value == ratio_value)
            return;
        ratio_value = value;

        if (id.getChannelId() == null) {
            return;
        }

        // The thread reads ratio_value when it runs, so a value set in the meantime is the one
        // saved. Synchronising on id orders concurrent writers for the same channel.
        new Thread(new Runnable() {
            public void run() {
                synchronized (id) {
                    SharedPreferences prefs = MainActivity.context.getSharedPreferences("RatioPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putFloat(id.getChannelId(), ratio_value);
                    prefsEditor.commit();
                }
            }
        }).start();
    }

    /**
     * Origin is 2 for a cloud camera, 1 for a cloud server and 0 otherwise; the ChannelModel
     * constructor maps these codes back.
     */
    public ChannelModel toModel() {
        int origin = 0;
        if (id.fromCloudCamera) {
            origin = 2;
        } else if (id.fromCloudTrassir) {
            origin = 1;
        }
        return new ChannelModel(
                id.channel,
                name,
                origin,
                have_mainstream,
                have_substream,
                codec,
                remote_name,
                parentDeviceName,
                id.getServerId(),
                remote_guid,
                aspect_ratio_type.name(),
                ratio_value,
                id.isMerged,
                have_voice_comm,
                false,
                resource_type.getValue()
        );
    }

    /**
     * Origin 2 always gives a plain Channel, even when the type is lost. Otherwise CHANNEL gives
     * Channel, CHANNEL_LOST gives LostChannel, and any other type throws.
     */
    public static Channel fromModel(ChannelModel model) {
        CloudResponseParser.ChannelResourceType type = CloudResponseParser.ChannelResourceType.getByValue(model.getResourceType());
        if (type == CloudResponseParser.ChannelResourceType.CHANNEL || model.getOrigin() == 2) {
            return new Channel(model);
        } else if (type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST) {
            return new LostChannel(model);
        } else {
            throw new IllegalArgumentException("Unknown channel type");
        }
    }

    /**
     * Returns a colour value, not a resource id. A null channel, or one with neither stream, is
     * shown in the error colour.
     */
    public static int getChannelColor(Channel channel) {
        int text_color = MainActivity.context.getResources().getColor(colorResTextGood);

        if (channel != null) {

            boolean service = false;
            // An inactive service whose status contains "Insufficient funds" is exempt from the
            // no-stream error colour.
            if (channel.isActiveService == false && channel.serviceStatus.contains("Insufficient funds"))
                service = true;

            if (channel.have_mainstream == false && channel.have_substream == false && service == false) {
                text_color = MainActivity.context.getResources().getColor(colorResTextError);
            }
        } else {
            text_color = MainActivity.context.getResources().getColor(colorResTextError);
        }

        return text_color;
    }

    /**
     * A cloud camera channel that is not loaded yet still shows the normal colour while the cloud
     * is online.
     */
    public static int getChannelColor(ChannelId channel_id) {
        Channel channel = MainActivity.settings.getChannel(channel_id);
        Cloud cloud = Cloud.getInstance();
        if (channel == null && channel_id.fromCloudCamera && cloud != null && cloud.isOnline()) {
            return MainActivity.context.getResources().getColor(colorResTextGood);
        }
        return getChannelColor(channel);
    }

    /**
     * Returns four display strings: [0] the name, [1] the parent or server line, [2] the status
     * text such as lost or disabled, and [3] a source code plus resource number.
     */
    public static String[] getChannelInfo(ChannelId channel_id, Channel channel) {
        String[] info = {"", "", "", ""};
        String remoteSrv = "";
        LostChannel lost_channel = null;
        Cloud cloud = Cloud.getInstance();

        if (channel != null) {
            boolean service = false;
            if (channel.isActiveService == false && channel.serviceStatus.contains("Insufficient funds")) {
                service = true;
            }

            // The prefix marks the source: a cloud-server channel with resource_number 5 gives
            // "CT5", a cloud camera "CC5", and other channels "LC5".
            if (channel_id.fromCloudCamera) {
                info[3] += "CC" + channel.resource_number;
            } else if (channel_id.fromCloudTrassir) {
                info[3] += "CT" + channel.resource_number;
            } else {
                info[3] += "LC" + channel.resource_number;
            }

            if (channel.isLost()) {
                info[2] = MainActivity.context.getResources().getString(R.string.lost_channel);
                info[0] = channel.name;
            } else if (!channel.have_mainstream && !channel.have_substream && service == false)
                info[2] = MainActivity.context.getResources().getString(R.string.disabled_channel);
            // Runs for every non-null channel, after the lost or disabled check.
            info[0] = channel.name;


            // An empty name is replaced by a single space, so [0] is never empty for a known
            // channel.
            if (channel.name.length() == 0) {
                info[0] = " ";
            }
        } else {
            // Without a live channel, a stored lost channel supplies the name and parent. The
            // "missing" text replaces "lost" when the channel was removed.
            lost_channel = MainActivity.settings.getLostChannel(channel_id);
            if (lost_channel != null) {
                if ((!lost_channel.id.fromCloudCamera || (cloud != null && cloud.areUpdatedDevices)))
                    info[2] = MainActivity.context.getResources().getString(R.string.lost_channel);
                if (lost_channel.getRemoved())
                    info[2] = MainActivity.context.getResources().getString(R.string.missing_channel);
                info[0] = lost_channel.name;
                info[1] = lost_channel.parentDeviceName.isEmpty() ? MainActivity.context.getResources().getString(R.string.lost_channel) : lost_channel.parentDeviceName;
            } else if (channel_id.fromCloudCamera || (cloud != null && cloud.areUpdatedDevices)) {
                info[2] = MainActivity.context.getResources().getString(R.string.lost_channel);
            }
        }

        // Non-merged cloud cameras show the parent device alone, or the cloud user on a demo
        // account. Other ids use the "@parent" form.
        if (channel_id == null || (channel_id.fromCloudCamera && channel_id.isMerged == false)) {
            if (channel_id != null && channel_id.fromCloudCamera && cloud != null && cloud.isDemoAccount()) {
                info[1] = cloud.user;
            } else {
                if (channel != null) {
                    info[1] = channel.parentDeviceName;
                } else {
                    info[1] = "";
                }
            }
        } else {
            if (channel != null) {
                info[1] = "@" + channel.parentDeviceName;
                remoteSrv = channel.remote_name;
            } else if (lost_channel != null) {
                remoteSrv = lost_channel.remote_name;
            } else {
                info[1] = "";
            }

            if (remoteSrv.length() > 0) {
                // Adds three middle dots and "@" plus the remote server name after the parent, for
                // example "@srv···@remote".
                info[1] += "\u00B7\u00B7\u00B7" + "@" + remoteSrv;
            }

            // Merged channels end up with only "@" plus the parent name, replacing the remote part
            // built above.
            if (channel_id.isMerged) {
                info[1] = "@" + channel.parentDeviceName;
            }
        }

        return info;
    }

    /**
     * Defers the lookup until subscription and emits only the name and parent line; a null id
     * fails the Single.
     */
    public static Single<Pair<String, String>> getChannelInfoSubscription(ChannelId channel_id) {
        return Single.create(emitter -> {
            if (channel_id == null) {
                emitter.onError(new IllegalArgumentException("No channel id specified"));
                return;
            }

            String[] info = getChannelInfo(channel_id);
            emitter.onSuccess(new Pair<>(info[0], info[1]));
        });
    }

    public static String[] getChannelInfo(ChannelId channel_id) {
        return getChannelInfo(channel_id, MainActivity.settings.getChannel(channel_id));
    }

    /**
     * A cloud camera with an empty codec counts as supported. Otherwise the codec must be h264,
     * h264+ or h.264, compared case-insensitively.
     */
    public boolean codecSupported() {
        if (id.fromCloudCamera && codec.length() == 0)
            return true;
        return codec.length() != 0 && (codec.toLowerCase(Locale.getDefault()).equals("h264") || codec.toLowerCase(Locale.getDefault()).equals("h264+") || codec.toLowerCase(Locale.getDefault()).equals("h.264"));
    }

    /**
     * Builds the bit mask for live view. For example, rights 3 with both streams and a hardware
     * archive on a non-cloud channel gives 4 | 1 | 2 | 8 = 15.
     */
    public int getLiveCapabilities() {
        int result = 0;

        // The archive bit is set before the early return, so lost or offline cameras can still
        // report archive access.
        if ((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0 && !isFreeCloudCamera()) {
            result |= CHANNEL_CAPABILITIES_ARCHIVE;
        }

        // Lost channels and disconnected cloud cameras get no live capabilities beyond archive.
        if (isLost() || isOfflineCloudCamera()) {
            return result;
        }

        if (isMainStreamAvailable()) result |= CHANNEL_CAPABILITIES_STREAM_MAIN;
        if (isSubStreamAvailable()) result |= CHANNEL_CAPABILITIES_STREAM_SUB;
        if ((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0 && have_hardware_archive) result |= CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE;
        if ((rights & CHANNEL_RIGHTS_EXPORT) != 0) result |= CHANNEL_CAPABILITIES_SCREENSHOT;
        if ((rights & CHANNEL_RIGHTS_PTZ) != 0 && have_ptz) result |= CHANNEL_CAPABILITIES_PTZ;
        if ((rights & CHANNEL_RIGHTS_MODIFY) != 0 && have_voice_comm) result |= CHANNEL_CAPABILITIES_P2P_AUDIO;
        // Audio needs both the app's audio request setting and audio actually received on this
        // channel.
        if (MainActivity.settings.app.isRequestingAudio() && audioRecieved) result |= CHANNEL_CAPABILITIES_AUDIO;

        return result;
    }

    /**
     * A paid channel is any cloud camera that isFreeCloudChannel rejects, including lost ones.
     */
    private boolean isPaidCloudChannel() {
        return id.fromCloudCamera && !isFreeCloudChannel(this, id);
    }

    /**
     * Cloud.getInstance() is reached only for cloud camera ids, because the && short-circuits.
     */
    private boolean isOwnedCloudChannel() {
        return id.fromCloudCamera && !Cloud.getInstance().isSharedChannel(id);
    }

    /**
     * Unlike the live mask, this one has no lost or offline early return, and it adds EXPORT.
     */
    public int getArchiveCapabilities() {
        int result = 0;

        if (isMainStreamAvailable()) result |= CHANNEL_CAPABILITIES_STREAM_MAIN;
        if (isSubStreamAvailable()) result |= CHANNEL_CAPABILITIES_STREAM_SUB;
        if ((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0 && !isFreeCloudCamera()) result |= CHANNEL_CAPABILITIES_ARCHIVE;
        if ((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0 && have_hardware_archive) result |= CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE;
        if ((rights & CHANNEL_RIGHTS_EXPORT) != 0) result |= CHANNEL_CAPABILITIES_SCREENSHOT;

        // Export needs the export right plus either a paid cloud camera, or an owned cloud camera
        // with export promotion toggled on. Non-cloud channels never get this bit.
        boolean allowedExport = isOwnedCloudChannel() && FeatureToggleRegistry.isExportPromotingEnabled();
        if ((rights & CHANNEL_RIGHTS_EXPORT) != 0 && (isPaidCloudChannel() || allowedExport)) {
            result |= CHANNEL_CAPABILITIES_EXPORT;
        }

        if (MainActivity.settings.app.isRequestingAudio() && audioRecieved) result |= CHANNEL_CAPABILITIES_AUDIO;

        return result;
    }

    /**
     * Emits the live mask first and may then emit CHANNEL_CAPABILITIES_GPIO as a separate item, so
     * subscribers must OR the items together. The stream always completes, even when opening GPIO
     * fails.
     */
    public Observable<Integer> asyncGetFullLiveCapabilities() {
        return Observable.create(emitter -> {
            emitter.onNext(getLiveCapabilities());

            if (gpio != null) {
                if (!gpio.isEmpty()) {
                    emitter.onNext(CHANNEL_CAPABILITIES_GPIO);
                }
                emitter.onComplete();
            } else {
                // With no GPIO control yet, it opens one through the server and reads gpio again
                // once the handler completes; an error simply completes without a GPIO item.
                Completable.create(completableEmitter -> {
                    Server server = MainActivity.settings.getStrongConnection(id);
                    server.openGpioControl(id, new CompletableHandler(completableEmitter));
                }).subscribe(() -> {
                    if (!gpio.isEmpty()) {
                        emitter.onNext(CHANNEL_CAPABILITIES_GPIO);
                    }
                    emitter.onComplete();
                }, throwable -> emitter.onComplete());
            }
        });
    }

    /**
     * The archive mask needs no network work, so it is emitted at once as a single item.
     */
    public Observable<Integer> asyncGetFullArchiveCapabilities() {
        return Observable.just(getArchiveCapabilities());
    }

    /**
     * Offline means the cloud knows the camera and its health is missing or disconnected. An
     * unknown camera or a missing cloud counts as online.
     */
    private boolean isOfflineCloudCamera() {
        Cloud cloud = Cloud.getInstance();
        if (id.fromCloudCamera && cloud != null) {
            CloudCamera camera = cloud.getCameraByDeviceGuid(id.server);
            return camera != null && (camera.health == null || camera.health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED);
        }
        return false;
    }

    /**
     * A null tariff is not free; only a present but empty tariff is.
     */
    private boolean isFreeCloudCamera() {
        return id.fromCloudCamera && tariff != null && tariff.length() == 0;
    }

    public boolean isMainAndSubStreamsAvailable() {
        return have_substream && have_mainstream;
    }

    public boolean isMainStreamAvailable() {
        return have_mainstream;
    }

    public boolean isSubStreamAvailable() {
        return have_substream;
    }

    /**
     * Merged channels never count as having no streams, even with both stream flags false.
     */
    public boolean noStreamsAvailable() {
        return (noLiveStreamsAvailable() && !id.isMerged);
    }

    public boolean noLiveStreamsAvailable() {
        return !have_mainstream && !have_substream;
    }

    public void setMainStreamAvailable(boolean status) {
        have_mainstream = status;
    }

    public void setSubStreamAvailable(boolean status) {
        have_substream = status;
    }

    /**
     * Null or empty input gives null. Bytes that are not an image also give null from
     * BitmapFactory.
     */
    public static Bitmap getBitmapFromString(String encodedImage) {
        if (encodedImage == null || encodedImage.length() == 0)
            return null;
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Equality ignores id and compares name, rights, tariffId, remote name and guid, and parent
     * name, so two channels from different servers with the same values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel that = (Channel) o;
        return this.rights == that.rights && this.tariffId == that.tariffId
                && this.name.equals(that.name)
                && Objects.equals(this.remote_name, that.remote_name)
                && Objects.equals(this.remote_guid, that.remote_guid)
                && this.parentDeviceName.equals(that.parentDeviceName);
    }

    /**
     * Uses the same fields as equals, which keeps hash codes consistent with equality.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, rights, remote_name, remote_guid, parentDeviceName, tariffId);
    }

    public enum ServiceType{
        FREE(0),
        MERGE(1),
        RECORD(2);

        public int value;

        ServiceType(int val){
            value = val;
        }
    }
    public ServiceType service_type = ServiceType.FREE;

    /**
     * Rebuilds channels through the Parcel constructor, which must stay in step with
     * writeToParcel.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order defines the parcel format read by the Parcel constructor. Add new fields in
     * the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(id, flags);
        dest.writeString(name);
        dest.writeInt(rights);
        dest.writeInt(resource_number);
        dest.writeString(remote_name);
        dest.writeString(remote_guid);
        dest.writeString(codec);
        dest.writeString(tariff);
        dest.writeLong(tariffId);
        dest.writeByte((byte) (have_thumbnail ? 1 : 0));
        dest.writeFloat(ratio_value);
        dest.writeLong(last_update_thumbnail);
        dest.writeByte((byte) (attempt_autoswitch_stream ? 1 : 0));
        dest.writeByte((byte) (have_mainstream ? 1 : 0));
        dest.writeByte((byte) (have_substream ? 1 : 0));
        dest.writeInt(main_bitrate_kb);
        dest.writeInt(sub_bitrate_kb);
        dest.writeByte((byte) (have_ptz ? 1 : 0));
        dest.writeByte((byte) (have_voice_comm ? 1 : 0));
        dest.writeByte((byte) (have_fliprotate ? 1 : 0));
        dest.writeByte((byte) (have_hardware_archive ? 1 : 0));
        dest.writeByte((byte) (have_rtsp_stream_archive_support ? 1 : 0));
        dest.writeStringList(archive_days);
        dest.writeByte((byte) (isFavourite ? 1 : 0));
        dest.writeByte((byte) (isActiveService ? 1 : 0));
        dest.writeValue(isMuted);
        dest.writeString(serviceStatus);
        // Enums are written as ordinals with -1 for null, matching the reads in the Parcel
        // constructor.
        dest.writeInt(resource_type == null ? -1 : resource_type.ordinal());
        dest.writeInt(qualityPreffered == null ? -1 : qualityPreffered.ordinal());
        dest.writeInt(rotate_operation == null ? -1 : rotate_operation.ordinal());
        dest.writeInt(flip_operation == null ? -1 : flip_operation.ordinal());
        dest.writeInt(aspect_ratio_type == null ? -1 : aspect_ratio_type.ordinal());
        dest.writeInt(service_type == null ? -1 : service_type.ordinal());
    }
}
