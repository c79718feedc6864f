/*
 * Keeps one server connection's credentials, ports, session id and availability state, and runs
 * the login-and-refresh cycle against the server's HTTP API. enable() goes through connect() to
 * renewSession, which posts /login; the RenewSession handler stores the sid and then queues
 * version, name, guid and video-port requests on a queue named "Connections " + getName(). The
 * nested response handlers reach back to their Server through Response.server, change its fields
 * and announce each change on the server's event subscription. In this file availability changes
 * only through setAvailabilty, which logs each transition, completes availableSubject and
 * schedules a 10-second login retry for WAIT_RECONNECTING_TIMEOUT. The other request builders put
 * together channel, stream and container parameters for video tokens, screenshots, voice and
 * per-channel settings.
 */
package dssl.client.restful;

import android.content.Context;
import android.media.AudioFormat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;

import dagger.Lazy;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.audio.AudioReceiver;
import dssl.client.data.ServerRepository;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.Subscribe.Tags;
import dssl.client.events.ChangeServerNameEvent;
import dssl.client.events.ChangeServerVersionEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EventIndexable;
import dssl.client.events.RegistratorItemEvent;
import dssl.client.events.ServerShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateChannelsEvent;
import dssl.client.events.VideoPortAvailableEvent;
import dssl.client.network.Connection;
import dssl.client.network.MediaEventsService;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.SimpleHttpNetworking;
import dssl.client.network.TrassirApi;
import dssl.client.network.Tube;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.util.StringUtils;
import dssl.client.util.Utils;
import dssl.client.video.GpioControl;
import dssl.client.video.PtzControl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.Subject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Класс для сохранения подключения к серверу (организация)
 */
public class Server implements EventIndexable, AuthProvider
{

    public final static String OFFLINE_PREFIX = "OFFLINE ";
    /**
     * Prefix that generatePasswordFromCloudSid puts before the cloud node sid, giving a password
     * of the form "CLOUDPLAINSID <sid>".
     */
    public final static String CLOUDPLAINSID_PREFIX = "CLOUDPLAINSID ";
    /**
     * CheckSessionExpired.failed looks for this substring in error messages. When it is found,
     * only session_id is cleared and the server is not shut down.
     */
    public final static String SESSION_EXPIRED_ERROR = "no session";

    /**
     * Keys read from the JSON replies of /version, /channels and /settings by the nested handlers
     * below.
     */
    private final static String ATTRIBUTE_SERVER_NAME = "name";
    private final static String ATTRIBUTE_MAJOR_VERSION = "major_version";
    private final static String ATTRIBUTE_MINOR_VERSION = "minor_version";
    private final static String ATTRIBUTE_PRODUCT_NAME = "product_name";
    private final static String ATTRIBUTE_SDK_VERSION = "sdk_version";
    private final static String ATTRIBUTE_SP_LEVEL = "servicepack_level";
    private final static String ATTRIBUTE_GP_LEVEL = "grabberpack_level";
    private final static String ATTRIBUTE_CHANNELS = "channels";
    private final static String ATTRIBUTE_REMOTE_CHANNELS = "remote_channels";
    private static final String ATTRIBUTE_ZOMBIES = "zombies";
    /**
     * Form-body fragments that already end in '=', so a value is appended directly. For example,
     * CHANNEL_URL_PARAMETER + "3" + "&" + SERVER_URL_PARAMETER + "srv1" gives
     * channel=3&server=srv1.
     */
    private final static String SERVER_URL_PARAMETER = "server=";
    private final static String CHANNEL_URL_PARAMETER = "channel=";
    private final static String STREAM_URL_PARAMETER = "stream=";
    private final static String CONTAINER_URL_PARAMETER = "container=";
    private final static String SCREENSHOT_TIMESTAMP_PARAMETER = "timestamp=";
    private static final String CUSTOM_FPS_URL_PARAMETER = "framerate=";
    private static final String CUSTOM_QUALITY_URL_PARAMETER = "quality=";
    private static final String ARCHIVE_TIME_START = "arch_time_start=";

    /**
     * Route the tube used to reach the device. Only RELAY and TRAIL are tested here; TRAIL lets
     * onConnected start the login after the first acceptor instead of waiting for the second.
     */
    public enum TubeConnectionType
    {
        LOCAL, RELAY, TRAIL
    }

    /**
     * Per-instance number that, together with address, forms the default connectionKey while no
     * explicit key is stored.
     */
    public int localId = Utils.generateLocalId();

    public boolean enable = false; // Использовать ли сервер вообще
    public String last_error = null; // последняя ошибка подключения или trassir-api либо null
    public String name = ""; // имя сервера, используется для отображения по всему приложению
    public String id = ""; // guid сервера, например trassir17 или cs13

    /**
     * Display version built as product-major.minor by UpdateServerVersion. shutdown clears it, and
     * a 404 on an online server replaces it with a localized old-version text.
     */
    public String version = "";
    /**
     * Stays 0 until /version reports sdk_version. A value of 1 or more enables the hardware
     * archive and 2 or more enables RTSP archive streams; UpdateServerChannels also uses it to
     * switch off have_hardware_archive.
     */
    public int versionSDK = 0;
    /**
     * Defaults that remain until a /version reply carries a non-empty product name and a major
     * version above 0.
     */
    public int versionMajor = 3;
    public int versionMinor = 1;
    public String sp_level = "";
    public String gp_level = "";

    public String user = ""; // учетная запись, либо SDK если это облачная камера
    /**
     * Put directly in front of address with no separator added, so the value itself must carry the
     * "://" part.
     */
    public String scheme = "https://"; // "http://" или "https://"
    public String address = ""; // ip сервера или адрес вроде 127.0.0.1
    public String password = ""; // пароль от учетной записи

    /**
     * Login sid. It is set from the /login reply through setSid and put into voice URLs as sid=.
     * shutdown, resetConnection and CheckSessionExpired write this field directly.
     */
    private String session_id = "";
    /**
     * Key passed to the cloud to look up the node sid in generatePasswordFromCloudSid.
     */
    public String nodeKey = "";
    public String hub = "";
    /**
     * -1 means no acceptor is assigned; resetConnection puts it back to -1.
     */
    public int acceptorId = -1;
    /**
     * When false, channels with a remote id still get stored, but UpdateServerChannels sends them
     * no Update or Create notifications.
     */
    public boolean showNetworkChannels = true;

    public boolean useCloudLogin = false;

    /**
     * null means connectionKey() builds a key from localId and address on each call.
     * setConnectionKey stores a key given from outside, and renewConnectionKey stores the current
     * one.
     */
    private String connection_key = null;


    // показывает, сколько раз за сессию уже было выполнено подключение
    private int acceptorCount = 0;

    /**
     * Taken from the application component while the object is constructed, so the app component
     * must exist before any Server is created.
     */
    private Context context = TrassirApp.getInstance().getAppComponent().getContext();
    /**
     * Read through settings.get() at each use rather than being resolved once at construction.
     */
    private Provider<Settings> settings = TrassirApp.getInstance().getAppComponent().getSettingsProvider();

    protected TreeSet<Integer> sdk_port = new TreeSet<>(); // порт с номером 12404, 12405...
    /**
     * Sorted sets, because several acceptors may report ports. getSdkPort takes the highest and
     * getVideoPort the lowest, and repeated ports collapse, so adding 12404 twice leaves one
     * entry.
     */
    protected TreeSet<Integer> video_server_port = new TreeSet<>();
    /**
     * Current connection state. It starts as NOT_AVAILABLE, which is one of the conditions
     * isReadyForRenewSession requires.
     */
    protected AvailabilityState availability = AvailabilityState.NOT_AVAILABLE;

    /**
     * Cleared together with last_error at the start of each fresh login attempt of a plain server
     * in renewSession.
     */
    public String lastConnectionLog = null;
    /**
     * Counts fresh login attempts of plain servers in renewSession. A cloud camera's successful
     * version reply resets it to 0.
     */
    public long attemptConnectionCount = 0;
    public boolean support_archive_hq_feature = true;

    /**
     * Held only around the short updates of renew_session and renew_session_requests, which the
     * caller thread and the response handlers both touch.
     */
    protected ReentrantLock renew_session_guard = new ReentrantLock();
    /**
     * The /login request in flight. While it is non-null, renewSession attaches further handlers
     * to it instead of sending a second login. RenewSession clears it on success and again in
     * reset.
     */
    protected Request renew_session = null;
    /**
     * Optional group. When set, the login and guid requests are registered in it as "login" and
     * "receive-registrator-id", and shutdown cancels the whole group.
     */
    protected RequestGroup renew_session_requests = null;
    public boolean isOnline = false;

    /**
     * Result of the last TCP probe of the video port made by CheckVideoPort.
     */
    public boolean videoport_connected = true;
    /**
     * Time in milliseconds of the last channel-list update. A successful login sets it to 0, so
     * the next UpdateServerChannels.reset passes its 8000 ms gate and applies deletions at once.
     */
    public long last_updating_channels = 0;

    /**
     * Resolved lazily on the first get(). connectWithTube and updateAvailabiltyFromCloud use it.
     */
    protected Lazy<Tube> tube;

    protected Connection connection;
    /**
     * BehaviorSubject, so a new subscriber first receives the latest enable flag. getEnableUpdates
     * delivers it on the io scheduler.
     */
    protected Subject<Boolean> enableUpdates = BehaviorSubject.create();
    /**
     * Completes on the first move to AVAILABLE or WAIT_RECONNECTING_TIMEOUT. A CompletableSubject
     * stays completed, so later getConnectionStatusAsync calls finish at once.
     */
    protected CompletableSubject availableSubject = CompletableSubject.create();
    /**
     * Starts with "", so a subscriber that arrives before any login first receives an empty sid.
     */
    protected Subject<String> sessionId = BehaviorSubject.createDefault("");
    /**
     * Stays null until setTubeConnectionType is called; until then isRelayConnection and
     * isTrailConnection both return false.
     */
    private TubeConnectionType tubeConnectionType;
    SubscriptionWindow subscriptionWindow;

    private Subscription serverEventSubscription = null;

    /**
     * Writes the field before notifying, so a subscriber that reads getCurrentSid inside onNext
     * sees the new sid.
     */
    public void setSid(String sid)
    {
        session_id = sid;
        sessionId.onNext(sid);
    }

    /**
     * Returns the subject itself, typed as Observable. A new subscriber first gets the latest sid.
     */
    public Observable<String> getSidUpdates()
    {
        return sessionId;
    }

    public String getCurrentSid()
    {
        return session_id;
    }

    public boolean isRelayConnection()
    {
        return tubeConnectionType == TubeConnectionType.RELAY;
    }

    public boolean isTrailConnection()
    {
        return tubeConnectionType == TubeConnectionType.TRAIL;
    }

    public void setTubeConnectionType(TubeConnectionType type)
    {
        tubeConnectionType = type;
    }

    public AvailabilityState getAvailability()
    {
        return availability;
    }

    /**
     * Built from the current scheme, address and highest known sdk port. With no port known,
     * getSdkPort supplies 0.
     */
    public MediaEventsService getMediaApi()
    {
        return TrassirApi.getMediaApi(scheme, address, getSdkPort());
    }

    /**
     * AuthProvider variant that completes immediately without contacting the server. The
     * handler-based overload below performs the actual /login.
     */
    @Override
    public Completable renewSession()
    {
        return Completable.complete();
    }

    /**
     * Created on first use and then reused. UpdateServerId re-targets this same object with
     * setChildObject when the server guid changes.
     */
    @Override
    public Subscription getEventSubscription()
    {
        if (serverEventSubscription == null)
        {
            serverEventSubscription = new Subscription(this, getClass().getSimpleName() + "Events", id);
        }
        return serverEventSubscription;
    }

    /**
     * An id containing one of the three cloud markers is looked up as given. Any other id is
     * scoped to this server, so "5" on a server with id "srv1" becomes ChannelId("5", "srv1").
     */
    public Channel getChannel(String channelid)
    {
        if (channelid.contains("@LSID-") ||
                channelid.contains("@CCID-") ||
                channelid.contains("@CSID-")
        )
        {
            return settings.get().getChannel(new ChannelId(channelid));
        }
        else
        {
            return settings.get().getChannel(new ChannelId(channelid, id));
        }
    }

    /**
     * Hands each channel that settings store under this server's id to the visitor. It returns
     * without calling the visitor when settings have no map for the id.
     */
    public void enumerateChannels(Settings.Visitor visitor)
    {
        Channels channels = settings.get().getServerChannels(id);
        if (channels == null)
        {
            return;
        }
        for (Entry<String, Channel> pair : channels.entrySet())
        {
            Channel channel = pair.getValue();
            visitor.look(channel);
        }

    }

    /**
     * Hands each lost channel returned by cloneServerZombies for this id to the visitor. A null
     * result means no calls at all.
     */
    public void enumerateZombies(Settings.Visitor visitor)
    {
        LostChannels channels = settings.get().cloneServerZombies(id);
        if (channels == null)
        {
            return;
        }
        for (Entry<String, LostChannel> pair : channels.entrySet())
        {
            LostChannel channel = pair.getValue();
            visitor.look(channel);
        }
    }

    public boolean isOnline()
    {
        return isOnline;
    }

    /**
     * Resets availability to NOT_AVAILABLE first, which isReadyForRenewSession needs. The enable
     * flag is published before connect(), so observers learn of it before any login event.
     */
    public void enable()
    {
        enable = true;
        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
        enableUpdates.onNext(enable);
        connect();
    }

    /**
     * Always sends the Enable event. A login starts only when the server is ready (enabled,
     * offline, NOT_AVAILABLE) and the device reports an available network.
     */
    protected void connect()
    {

        getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Enable);
        if (isReadyForRenewSession() && NetworkAvailability.isAvailable(MainActivity.context))
        {
            renewSession(null);
        }
    }

    /**
     * Called when a tube acceptor is up, with the local address and ports to use. Each call
     * records the ports and bumps acceptorCount, but a login starts only on the second acceptor of
     * the session, or on the first for TRAIL connections.
     */
    public void onConnected(String localAddress, int sdk_port, int videoserver_port)
    {

        setAvailabilty(AvailabilityState.TUBE_ACCEPTOR_FINISH);
        address = localAddress;
        last_error = null;
        onAcceptorUp(sdk_port, videoserver_port);
        Timber.d("TrassirConnect tube onConnected");

        // The test is for exactly 2. A first local acceptor only stores its ports, the second
        // starts renewSession, and a third does not start another one.
        if (getAcceptorConnectionCount() == 2 || isTrailConnection())
        {
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Finish);
            renewSession(null);
        }

    }

    /**
     * Tears down the session: clears session and version data, drops health entries, cancels this
     * server's pending requests, then cancels the login request and the request group. enable and
     * availability are left unchanged here; disable() sets those.
     */
    public void shutdown()
    {
        getEventSubscription().send(new ServerShutdownEvent(), Subscribe.Tags.Disable);

        isOnline = false;
        session_id = "";
        version = "";
        sp_level = "";
        gp_level = "";

        TrassirApp.getInstance().getAppComponent().getSettings().removeServerHealths(this);

        connection.cancelServerRequests(this);

        if (renew_session != null)
        {
            renew_session.cancel();
            renew_session = null;
        }
        renew_session_guard.lock();
        if (renew_session_requests != null)
        {
            renew_session_requests.cancel();
            renew_session_requests = null;
        }

        renew_session_guard.unlock();
    }

    /**
     * Clears enable before shutdown, so isReadyForRenewSession is false from that point and no
     * delayed retry can start a new login. availability ends in a disabled or inactive state.
     */
    public void disable()
    {
        enable = false;
        enableUpdates.onNext(enable);
        shutdown();
        last_error = null;
        // Cloud cameras get their own inactive state. Both branches then send the same Disable
        // event.
        if (this instanceof CloudCamera)
        {
            setAvailabilty(AvailabilityState.INACTIVE_CLOUD_CAMERA);
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Disable);
        } else
        {
            setAvailabilty(AvailabilityState.DISABLED_CONNECTION);
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Disable);
        }
    }

    public Observable<Boolean> getEnableUpdates()
    {
        return enableUpdates.observeOn(Schedulers.io());
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Forgets the address, acceptor, session and ports. acceptorCount returns to 0, so the next
     * onConnected sequence again waits for its second acceptor.
     */
    public void resetConnection()
    {
        address = "";
        acceptorId = -1;
        session_id = "";
        isOnline = false;
        resetConnectionPorts();
    }

    /**
     * Falls back to address when no name is set. Queue names are built from this value, so a name
     * change made by UpdateServerName sends later requests to a differently named queue.
     */
    public String getName()
    {
        return name.length() != 0 ? name : address;
    }

    public HttpsRequest makeRequest()
    {
        return Connection.makeJsonHttpsRequest(this);
    }

    /**
     * True only when the server is enabled, offline and in NOT_AVAILABLE. setAvailabilty turns
     * WAIT_RECONNECTING_TIMEOUT back into NOT_AVAILABLE so that its delayed retry can pass this
     * test.
     */
    public boolean isReadyForRenewSession()
    {
        return enable && !isOnline() && availability == AvailabilityState.NOT_AVAILABLE;
    }

    public enum VoiceCommand
    {
        SEND, START, STOP
    }

    public String constructVoiceRequest(ChannelId channelid, VoiceCommand command)
    {
        String result = scheme + address + ":" + Integer.toString(getSdkPort()) + "/microphone?sid=" + session_id + "&";

        // формируем параметры для запроса
        if (command == VoiceCommand.START)
        {
            // Opening the microphone declares 8000 Hz with a single channel.
            result += "open=1&samplerate=" + Integer.toString(8000) + "&channels=";
            result += "1&";
        } else if (command == VoiceCommand.STOP)
        {
            result += "close=1&";
        }

        result += makeChannelRequestingParams(channelid);

        return result;
    }

    /**
     * метод посылает данные для голоса
     */

    public void sendVoice(AudioReceiver audioReceiver, ChannelId channelid, byte[] buffer)
    {
        // Sends one audio chunk. The last argument is false here and true for start and stop; the
        // listeners report the outcome back to audioReceiver.
        String params = constructVoiceRequest(channelid, VoiceCommand.SEND);
        SimpleHttpNetworking.getInstance().sendVoice(buffer, params, new VoiceSuccessListener(audioReceiver), new VoiceErrorListener(audioReceiver), false);
    }

    public void stopVoice(ChannelId channelid, byte[] buffer)
    {
        String params = constructVoiceRequest(channelid, VoiceCommand.STOP);
        // The dummy listeners discard the server's reply to the close request.
        SimpleHttpNetworking.getInstance().sendVoice(buffer, params, SimpleHttpNetworking.getDummySuccessJSONRequestListener(), SimpleHttpNetworking.getDummyErrorListener(), true);
    }

    public void startVoice(AudioReceiver audioReceiver, ChannelId channelid, byte[] buffer)
    {
        String params = constructVoiceRequest(channelid, VoiceCommand.START);
        SimpleHttpNetworking.getInstance().sendVoice(buffer, params, new VoiceSuccessListener(audioReceiver), new VoiceErrorListener(audioReceiver), true);
    }

    /**
     * продлевает сессию
     */
    public void renewSession(final JsonResponseHandler handler)
    {

        // Only a fresh attempt on a plain server clears last_error and lastConnectionLog and
        // counts the attempt. CloudTrassir, CloudCamera, and servers that are not ready skip this
        // bookkeeping.
        if (isReadyForRenewSession() && !(this instanceof CloudTrassir) && !(this instanceof CloudCamera))
        {
            last_error = null;
            lastConnectionLog = null;
            ++attemptConnectionCount;
        }
        // если запрос на вход уже выполняется, добавляем обработчик к нему
        Request request = renew_session;

        // Set in both branches, so a caller that joins a login already in flight also sees
        // REQUESTING_LOGIN.
        setAvailabilty(AvailabilityState.REQUESTING_LOGIN);

        // No login pending. A new request is built and published under the guard, so concurrent
        // callers join it; the RenewSession handler is attached ahead of the caller's handler.
        if (request == null)
        {
            request = makeRequest();
            request.ignoreOfflineServer(false);

            renew_session_guard.lock();
            renew_session = request;
            if (renew_session_requests != null)
            {
                renew_session_requests.addRequest("login", request);
            }

            renew_session_guard.unlock();

            // добавили обработку ответа
            RenewSession complete = new RenewSession(context);
            request.addHandler(complete);
            request.addHandler(handler);

            // добавляем запрос
            request.post("/login", "password=" + StringUtils.encodeForPost(getPassword()) + "&username=" + StringUtils.encodeForPost(getUser()));
        } else
        {
            // A login is already in flight, so the caller's handler joins it instead of sending a
            // second /login.
            request.addHandler(handler);
        }
    }

    /**
     * обновляет идентификатор сервера (проверяет онлайн сервера)
     */
    public void updateServerId()
    {
        // Posts /settings/ on the server's named queue. UpdateServerId reads the guid from the
        // "name" key and marks a Registrator AVAILABLE.
        setAvailabilty(AvailabilityState.REQUESTING_GUID);
        Request request = makeRequest();
        request.setQueueName("Connections " + getName());

        UpdateServerId complete = new UpdateServerId();
        request.addHandler(complete);

        renew_session_guard.lock();
        if (renew_session_requests != null)
        {
            renew_session_requests.addRequest("receive-registrator-id", request);
        }
        renew_session_guard.unlock();
        request.post("/settings/");
    }

    public void checkVideoPort(Request request)
    {
        // Attaches the port probe to a request the caller built and runs it. After login it is
        // used when the stored video port already differs from the settings default.
        request.addHandler(new CheckVideoPort());
        request.execute();
    }

    public void updateVideoPortInternal()
    {
        Request request = makeRequest();
        request.setQueueName("Connections " + getName());
        // UpdateVideoPort is attached before CheckVideoPort, so the port read from the reply is
        // stored before the probe runs.
        request.addHandler(new UpdateVideoPort());
        request.addHandler(new CheckVideoPort());
        request.post("/settings/webserver/videoserver_port");
    }

    /**
     * Same as updateVideoPortInternal but without a queue name, and with the caller's handler
     * added after the probe.
     */
    public void updateVideoPort(JsonResponseHandler handler)
    {
        Request request = makeRequest();

        UpdateVideoPort complete = new UpdateVideoPort();
        CheckVideoPort videoportCommit = new CheckVideoPort();
        request.addHandler(complete);
        request.addHandler(videoportCommit);
        request.addHandler(handler);

        request.post("/settings/webserver/videoserver_port");
    }

    /**
     * обновляет имя сервера (в одном потоке с другими через очередь)
     */
    public void updateNameInternal()
    {
        // Queued variant. It runs after the other "Connections" requests of this server and
        // carries no caller handler.
        Request request = makeRequest();
        request.setQueueName("Connections " + getName());
        UpdateServerName complete = new UpdateServerName();
        request.addHandler(complete);
        request.post("/settings/name");
    }

    /**
     * обновление имени сервера (имя назначенное пользователем для этого сервера)
     */
    public void updateName(JsonResponseHandler handler)
    {
        // Unqueued variant. UpdateServerName handles the reply before the caller's handler.
        Request request = makeRequest();

        UpdateServerName complete = new UpdateServerName();
        request.addHandler(complete);
        request.addHandler(handler);
        // добавляем запрос
        request.post("/settings/name");
    }

    public void updateVersionInternal()
    {
        // запрос версии
        Request request = makeRequest();
        request.setQueueName("Connections " + getName());
        UpdateServerVersion complete = new UpdateServerVersion(context);
        request.addHandler(complete);
        request.post("/version");
    }

    /**
     * обновление версии
     */
    public void updateVersion(JsonResponseHandler handler)
    {
        // запрос версии
        Request request = makeRequest();

        // добавили обработку ответа
        UpdateServerVersion complete = new UpdateServerVersion(context);
        request.addHandler(complete);
        request.addHandler(handler);

        // добавляем запрос версии
        request.post("/version");
    }

    public void updateChannelsInternal()
    {
        // Puts the channel refresh on the same named queue as the other post-login requests.
        Request request = makeRequest();
        request.setQueueName("Connections " + getName());
        updateChannels(request);
    }

    public void updateChannels(Request request)
    {
        // Accounts whose user is "SDK" fetch /objects/ and all others fetch /channels;
        // UpdateServerChannels parses both replies. renewExpiredSesion(true) is set on the
        // request.
        UpdateServerChannels complete = new UpdateServerChannels();
        request.addHandler(complete);
        request.renewExpiredSesion(true);
        // добавляем запрос
        if (user.contentEquals("SDK"))
        {
            request.post("/objects/");
        } else
        {
            request.post("/channels");
        }
    }

    public void updateHealth(Request request)
    {
        // Parses /health into a Health record; renewExpiredSesion(true) is set as for the other
        // session-bound reads.
        UpdateServerHealth complete = new UpdateServerHealth();
        request.addHandler(complete);
        request.renewExpiredSesion(true);
        request.post("/health");
    }

    public void openPtzControl(ChannelId id, final JsonResponseHandler handler)
    {
        // A missing channel is reported through the connection's error path to the handler instead
        // of throwing. Otherwise a new PtzControl replaces any earlier one on the channel and is
        // opened.
        Channel channel = settings.get().getChannel(id);
        if (channel == null)
        {
            connection.sendErrorMessageToHandler(this, new Exception("Channel with id '" + id.getId() + "' not found."), handler);
            return;
        }
        channel.ptz = new PtzControl(connection, this, id);
        channel.ptz.open(handler);
    }

    /**
     * The lookup and PtzControl creation happen at call time. open() runs only when the
     * Completable is subscribed, once per subscription, and resolves through CompletableHandler.
     */
    public Completable rxOpenPtzControl(ChannelId id)
    {
        Channel channel = settings.get().getChannel(id);
        if (channel == null)
        {
            return Completable.error(new Exception("Channel with id '" + id.getId() + "' not found."));
        }
        channel.ptz = new PtzControl(connection, this, id);

        return Completable.create(e -> channel.ptz.open(new CompletableHandler(e)));
    }

    public void openGpioControl(ChannelId id, final JsonResponseHandler handler)
    {
        // Same pattern as PTZ: an unknown channel goes to the handler as an error, and a known one
        // gets a fresh GpioControl that is opened at once.
        Channel channel = settings.get().getChannel(id);
        if (channel == null)
        {
            connection.sendErrorMessageToHandler(this, new Exception("Channel with id '" + id.getId() + "' not found."), handler);
            return;
        }

        channel.gpio = new GpioControl(this, id);
        channel.gpio.open(handler);
    }

    /**
     * Соединение:
     * <p>
     * - гарантирует уникальность идентификатора сервера
     */
    public String connectionKey()
    {
        // Without a stored key, a new key is derived from localId and address on every call, so it
        // follows address changes until renewConnectionKey or setConnectionKey stores one.
        if (connection_key == null)
        {
            return Utils.createConnectionKey(localId, address);
        }

        return connection_key;
    }

    public void renewConnectionKey()
    {
        // Clearing first makes connectionKey() compute a fresh key from the current address
        // instead of returning the stored one.
        connection_key = null;
        connection_key = connectionKey();
    }

    public void setConnectionKey(String key)
    {
        connection_key = key;
    }

    public boolean readyForConnect()
    {
        // A server counts as connectable once it has a non-empty address.
        return !TextUtils.isEmpty(address);
    }

    public void connectWithTube()
    {
        // Disabled servers and servers without an address are skipped silently.
        if (isDisabledConnection() || !readyForConnect())
        {
            return;
        }

        try
        {
            // If the native tube library cannot be loaded, UnsatisfiedLinkError is caught here. It
            // is turned into TUBE_ACCEPTOR_STOPPED plus a Failed event rather than ending the app.
            tube.get().connectToDevice(this);
        } catch (UnsatisfiedLinkError ex)
        {
            last_error = ex.getLocalizedMessage();
            // getLocalizedMessage can be null. A fixed text keeps last_error non-null, so the
            // status text reads as failed.
            if (last_error == null)
            {
                last_error = "Cannot load tube library.";
            }
            setAvailabilty(AvailabilityState.TUBE_ACCEPTOR_STOPPED);
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Failed);
            ex.printStackTrace();
        }
    }

    /**
     * When audio is requested the body looks like
     * channel=3&server=srv1&stream=main&audio=pcmu&container=rtsp; without audio that fragment is
     * empty. Channel.RenewStreamToken reads the reply before the caller's handler.
     */
    public void renewRtspStreamToken(ChannelId channelid, String streamid, final JsonResponseHandler handler)
    {
        HttpsRequest request = makeRequest();
        request.renewExpiredSesion(true);

        Channel.RenewStreamToken complete = new Channel.RenewStreamToken(channelid);
        request.addHandler(complete);
        request.addHandler(handler);

        String audio = "";
        if (settings.get().app.isRequestingAudio())
        {
            audio = "audio=pcmu&";
        }

        String channel = makeChannelRequestingParams(channelid);
        channel += "&stream=" + streamid + "&" + audio + CONTAINER_URL_PARAMETER + "rtsp";

        request.post("/get_video", channel);
    }

    public void renewMainStreamToken(ChannelId channelid, final JsonResponseHandler handler)
    {
        renewRtspStreamToken(channelid, "main", handler);
    }


    public void renewSubStreamToken(ChannelId channelid, final JsonResponseHandler handler)
    {
        renewRtspStreamToken(channelid, "sub", handler);
    }

    /**
     * Requests a JPEG stream limited by the app's fps and quality settings. Quality is added only
     * in the range 0..100, so 70 adds &quality=70 and -1 leaves it out; framerate= is sent in all
     * cases.
     */
    public void renewCustomStreamToken(ChannelId channelId, boolean isMainStream, final JsonResponseHandler handler)
    {
        HttpsRequest request = makeRequest();
        request.renewExpiredSesion(true);

        Channel.RenewStreamToken complete = new Channel.RenewStreamToken(channelId);
        request.addHandler(complete);
        request.addHandler(handler);

        String qualityPart = "";
        int quality = settings.get().app.getQualityLimit();
        if (quality >= 0 && quality <= 100)
        {
            qualityPart = "&" + CUSTOM_QUALITY_URL_PARAMETER + quality;
        }

        String channelReq = makeChannelRequestingParams(channelId);
        channelReq += "&" +
                STREAM_URL_PARAMETER + (isMainStream ? "main" : "sub") + "&" +
                CONTAINER_URL_PARAMETER + "jpeg&" +
                CUSTOM_FPS_URL_PARAMETER + settings.get().app.getFpsLimit() +
                qualityPart;

        request.post("/get_video", channelReq);
    }

    /**
     * A "hardware_" prefix marks a hardware-archive stream: it is removed and hw=true is added, so
     * hardware_main becomes stream=main&hw=true&. The channel part is built with addServer false,
     * and arch_time_start is appended only for a non-empty startTime.
     */
    public void renewArchiveToken(ChannelId channelid, String streamType, String container, final String startTime, Request request)
    {

        String proxy = "";
        if (streamType.contains("hardware_"))
        { // проверяем, не железный ли это поток
            proxy = "hw=true&";
            streamType = streamType.replace("hardware_", "");
        }

        String audio = "";
        if (settings.get().app.isRequestingAudio())
        {
            audio = "audio=pcmu&";
        }

        request.renewExpiredSesion(true);
        String start = "";
        if (!startTime.isEmpty())
        {
            start = "&" + ARCHIVE_TIME_START + startTime;
        }

        request.post("/get_video", makeChannelRequestingParams(channelid, false)
                + "&" + STREAM_URL_PARAMETER + streamType + "&" + proxy
                + audio + CONTAINER_URL_PARAMETER + container + start);
    }

    public void renewArchiveToken(ChannelId channelid, String streamType, String container, final String startTime, final JsonResponseHandler handler)
    {
        // Convenience overload that creates the request and adds the caller's handler; the other
        // overload builds the body and posts it.
        Request request = makeRequest();
        request.addHandler(handler);
        renewArchiveToken(channelid, streamType, container, startTime, request);
    }


    /**
     * Keeps a media token alive by sending ping=<n> with a GET to /media/<token>, renewing an
     * expired session if needed.
     */
    public void prolongTokenLive(String token, int ping, final JsonResponseHandler handler)
    {
        Request request = makeRequest();
        request.renewExpiredSesion(true);
        request.addHandler(handler);
        request.get("/media/" + token, "ping=" + ping);
    }

    public void screenshot(ChannelId channelid, final JsonResponseHandler handler)
    {
        // The channel number appears in both the path and the body, for example /screenshot/3 with
        // channel=3&server=srv1.
        Request request = makeRequest();
        request.addHandler(handler);
        request.post("/screenshot/" + channelid.channel, makeChannelRequestingParams(channelid));
    }

    public void screenshot(ChannelId channelid, String timestamp, String token, final JsonResponseHandler handler)
    {
        // Archive frame: uses the params without server (addServer false) and adds the stream
        // token and the frame timestamp.
        Request request = makeRequest();
        request.addHandler(handler);
        request.post("/screenshot/" + channelid.channel, makeChannelRequestingParams(channelid, false) + "&token=" + token + "&" + SCREENSHOT_TIMESTAMP_PARAMETER + timestamp);
    }

    public void updateFliprotate(ChannelId channelid, final JsonResponseHandler handler)
    {
        // Free cloud channels are skipped without calling the handler.
        Channel channel = settings.get().getChannel(channelid);
        if (Channel.isFreeCloudChannel(channel, channelid))
        {
            return;
        }

        String queue = "Connections " + getName();

        // Flip and rotate are two requests on the same named queue. Only the rotate request
        // carries the caller's handler.
        Request request = makeRequest();
        request.setQueueName(queue);
        request.addHandler(new Channel.UpdateFlipInfo(channelid));
        request.post("/settings/channels/" + channelid.channel + "/flip");

        // запрос поворота
        request = makeRequest();
        request.setQueueName(queue);
        request.addHandler(new Channel.UpdateRotateInfo(channelid));
        request.addHandler(handler);
        request.post("/settings/channels/" + channelid.channel + "/rotate");
    }

    /**
     * обновляет коэффициент
     */
    public void updateRatio(ChannelId channelid, final JsonResponseHandler handler)
    {
        // Free cloud channels are skipped without calling the handler; otherwise the aspect ratio
        // goes to Channel.UpdateRatioInfo and then to the caller.
        Channel channel = settings.get().getChannel(channelid);
        if (Channel.isFreeCloudChannel(channel, channelid))
        {
            return;
        }

        String queue = "Connections " + getName();

        // запрос коэффициента
        Request request = makeRequest();
        request.setQueueName(queue);
        request.addHandler(new Channel.UpdateRatioInfo(channelid));
        request.addHandler(handler);
        request.post("/settings/channels/" + channelid.channel + "/aspect_ratio");
    }

    /**
     * Builds the channel part of a request body. The "||" on the cloud branch returns true before
     * cloudChannel is dereferenced whenever the channel is not free, which includes a null
     * cloudChannel.
     */
    public String makeChannelRequestingParams(ChannelId channelid, boolean addServer)
    {

        if (channelid.fromCloudCamera)
        {
            Cloud cloud = Cloud.getInstance();
            Channel cloudChannel = cloud.getChannel(channelid.getId());
            boolean isFreeCloudChannel = cloudChannel != null && cloudChannel.tariff != null && cloudChannel.tariff.length() > 0;

            // A non-free cloud channel, or a free one that is inactive while a server is wanted,
            // gets channel=N&server=p2p. A lost resource gets channel=N only. A free channel that
            // is active, or any free channel with addServer false, falls through to channel=N.
            if (!isFreeCloudChannel || (!cloudChannel.isActiveService && addServer))
            {
                if (cloudChannel != null && cloudChannel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST)
                {
                    return CHANNEL_URL_PARAMETER + channelid.channel;
                }
                return CHANNEL_URL_PARAMETER + channelid.channel + "&" + SERVER_URL_PARAMETER + "p2p";
            }

        } else
        {
            // A non-cloud id uses its own server id, replaced by the remote id when one is set. A
            // CloudTrassir channel without a remote id sends the channel alone.
            String serverid = channelid.getServerId();
            if (channelid.remote.length() > 0)
            {
                serverid = channelid.remote;
            } else
            {
                if (channelid.fromCloudTrassir)
                {
                    return CHANNEL_URL_PARAMETER + channelid.channel;
                }
            }


            // An empty server id falls back to this server's id, so channel "3" with no server and
            // no remote on server srv1 yields channel=3&server=srv1.
            if (serverid.length() == 0)
            {
                serverid = id;
            }
            return CHANNEL_URL_PARAMETER + channelid.channel + "&" + SERVER_URL_PARAMETER + serverid;
        }
        return CHANNEL_URL_PARAMETER + channelid.channel;
    }

    public String makeChannelRequestingParams(ChannelId channelid)
    {
        return makeChannelRequestingParams(channelid, true);
    }

    // ****************************************************************************
    // EventWindow
    // ****************************************************************************

    @Produce
    public RegistratorItemEvent produceRegistratorItemEvent()
    {
        // Supplies the current state to new subscribers: the title comes from getName and the
        // health is the entry stored under connectionKey.
        RegistratorItemEvent event = new RegistratorItemEvent();
        event.title = getName();
        event.health = settings.get().getServerHealth(connectionKey());
        return event;
    }

    @Produce
    public SessionAvailableEvent produceSessionAvailableEvent()
    {
        return new SessionAvailableEvent(this);
    }

    @Produce
    public Channel enumerateChannels(final EventDispatcher dispatcher)
    {
        // Walks the channels inside a background request rather than on the caller's thread.
        // Produced, Running, Processed and Finish events on the channel subscription bracket the
        // walk, and each channel goes to the dispatcher. The method returns null because results
        // travel through the dispatcher.
        Request request = Connection.makeBackgroundRequest("enumerateChannels");
        request.addHandler(new BaseResponseHandler()
        {
            EnumerateChannels enumerateChannelEvent = new EnumerateChannels();

            @Override
            public void prepare(Request request)
            {
                SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Subscribe.Tags.Produced);
            }

            @Override
            public void running(Request request)
            {
                SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Tags.Running);
            }

            @Override
            public void process(Response response)
            {
                enumerateChannels(new Settings.Visitor()
                {
                    @Override
                    public void look(Channel channel)
                    {
                        Timber.d(getClass().getSimpleName(), "Server.enumerateChannels " + channel.name);
                        dispatcher.dispatch(channel);
                    }
                });
                SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Tags.Processed);
            }

            @Override
            public void reset(Response response)
            {
                SubscriptionWindow.getChannelSubscription().send(enumerateChannelEvent, Tags.Finish);
            }
        });
        request.execute();
        return null;
    }

    public int getAcceptorConnectionCount()
    {
        return acceptorCount;
    }

    public void onAcceptorUp(int sdkPort, int videoserverPort)
    {
        // Counts the acceptor and adds its ports. Ports pile up in the sets until
        // resetConnectionPorts clears them.
        ++acceptorCount;
        addSdkPort(sdkPort);
        addVideoPort(videoserverPort);
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public void addSdkPort(int sdkPort)
    {
        sdk_port.add(sdkPort);
    }

    private void resetSdkPort()
    {
        sdk_port.clear();
    }

    /**
     * Replaces the whole set, so later calls to getSdkPort return exactly this port.
     */
    public void setSdkPort(int sdkPort)
    {
        sdk_port.clear();
        sdk_port.add(sdkPort);
    }

    public void addVideoPort(int videoserverPort)
    {
        video_server_port.add(videoserverPort);
    }

    private void resetVideoPort()
    {
        video_server_port.clear();
    }

    /**
     * Replaces the whole set with one port; UpdateVideoPort uses this.
     */
    public void setVideoPort(int videoserverPort)
    {
        video_server_port.clear();
        video_server_port.add(videoserverPort);
    }

    public void resetConnectionPorts()
    {
        // Clearing acceptorCount together with the ports restarts the two-acceptor count used by
        // onConnected.
        acceptorCount = 0;
        resetSdkPort();
        resetVideoPort();
    }

    public int getSdkPort()
    {
        // Returns 0 when no port is known. With 12404 and 12405 both present it returns 12405.
        if (sdk_port == null || sdk_port.isEmpty())
        {
            return 0;
        }
        return sdk_port.last(); // берем самый старший если есть несколько подключений
    }

    public int getVideoPort()
    {
        // Returns 0 when no port is known. With 8080 and 8081 both present it returns 8080.
        if (video_server_port == null || video_server_port.isEmpty())
        {
            return 0;
        }
        return video_server_port.first(); // берем самый младший если есть несколько подключений
    }

    public boolean isInactiveConnection()
    {
        // Covers the inactive states for plain servers, the cloud account and cloud cameras.
        return availability == AvailabilityState.INACTIVE_CONNECTION || availability == AvailabilityState.INACTIVE_CLOUD || availability == AvailabilityState.INACTIVE_CLOUD_CAMERA;
    }

    public boolean isDisabledConnection()
    {
        // A server that is not enabled counts as disabled whatever its availability says.
        return !enable || availability == AvailabilityState.DISABLED_CONNECTION || availability == AvailabilityState.DISABLED_CLOUD;
    }

    public boolean isActiveConnectingNow()
    {
        // True when the server is enabled and in one of the 14 transitional states: CONNECTING,
        // WAIT_RECONNECTING_TIMEOUT, REQUESTING_LOGIN, REQUESTING_GUID, WAIT_CLOUD_AVAILABLE,
        // WAIT_CLOUD_DEVICES, WAITING_TUBE, and TUBE_ACCEPTOR_ STARTING, CONFIGURING, REQUESTING,
        // ESTABLISHED, RELAY, LOCAL or FINISH.
        return enable
                && availability != AvailabilityState.NOT_AVAILABLE
                && availability != AvailabilityState.AVAILABLE
                && availability != AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST
                && availability != AvailabilityState.DISABLED_CLOUD
                && availability != AvailabilityState.INACTIVE_CLOUD
                && availability != AvailabilityState.INACTIVE_CLOUD_CAMERA
                && availability != AvailabilityState.INACTIVE_CONNECTION
                && availability != AvailabilityState.DISABLED_CONNECTION
                && availability != AvailabilityState.TUBE_ACCEPTOR_STOPPING
                && availability != AvailabilityState.TUBE_ACCEPTOR_STOPPED;
    }

    /**
     * Mirrors the cloud and tube state onto this server and sends an Update event for each change.
     * If the cloud is online but the tube is not ready, the server parks in WAITING_TUBE and
     * nothing else is checked.
     */
    public void updateAvailabiltyFromCloud()
    {
        Cloud cloud = Cloud.getInstance();
        Tube tube = this.tube.get();

        // если облако онлайн, а туннель ещё не готов и статус сервера не WAITING_TUBE,
        // то делаем переход в статус WAITING_TUBE
        if (cloud.isOnline() && !tube.readyForConnecting() && getCurrentAvailability() != AvailabilityState.WAITING_TUBE)
        {
            setAvailabilty(AvailabilityState.WAITING_TUBE);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        } else
        {

            // The first matching cloud condition wins: inactive, then disabled, then connecting,
            // then online after WAIT_CLOUD_AVAILABLE, which moves to WAIT_RECONNECTING_TIMEOUT and
            // so schedules a login retry.
            if (cloud.isInactiveConnection())
            {
                setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
                getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
            } else if (cloud.isDisabledConnection())
            {
                setAvailabilty(AvailabilityState.DISABLED_CLOUD);
                getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
            } else if (cloud.isActiveConnectingNow())
            {
                setAvailabilty(AvailabilityState.WAIT_CLOUD_AVAILABLE);
                getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
            } else if (availability == AvailabilityState.WAIT_CLOUD_AVAILABLE && cloud.isOnline())
            {
                setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
                getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
            }

            // Runs even after a branch above. A server still in WAITING_TUBE whose tube has become
            // ready moves to the retry state.
            if (availability == AvailabilityState.WAITING_TUBE && tube.readyForConnecting())
            {
                setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
                getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
            }
        }
    }

    /**
     * While the server sits in DISABLED_CLOUD and the cloud connection is disabled, every new
     * state is ignored. Otherwise each change is logged as old text -> new text, using the
     * human-readable strings.
     */
    public void setAvailabilty(AvailabilityState newState)
    {
        Cloud cloud = Cloud.getInstance();
        if (availability == AvailabilityState.DISABLED_CLOUD && cloud.isDisabledConnection())
        {
            return;
        }

        String last = convertAvailabilityToHumanReadable();
        availability = newState;
        String current = convertAvailabilityToHumanReadable();
        Timber.d("%s.availability %s -> %s", getName(), last, current);

        if (availability == AvailabilityState.AVAILABLE)
        {
            // The Cloud singleton passes through here as a Server too, and its AVAILABLE does not
            // complete its own availableSubject.
            if (this != cloud)
            {
                availableSubject.onComplete();
            }
            String successVariant = "<span class='mainSuccessTextColor'>" + current + "</span>";
        }
        else if (availability == AvailabilityState.WAIT_RECONNECTING_TIMEOUT)
        {
            // Schedules renewSession 10000 ms later on a background thread. Readiness is checked
            // again at that point, so a server that has been disabled or is online by then is not
            // logged in again.
            if (this != cloud)
            {
                availableSubject.onComplete();
            }
            MainActivity.runOnBackgroundThread(() ->
            {
                if (isReadyForRenewSession())
                {
                    renewSession(null);
                }
            }, 10000);

            // возвращаем NOT_AVAILABLE, чтобы отложенный renewSession смог выполниться
            availability = AvailabilityState.NOT_AVAILABLE;
        }
    }

    public Completable getConnectionStatusAsync()
    {
        // A disabled server completes at once. An enabled one waits for availableSubject, which
        // completes at most once per instance.
        if (!enable)
        {
            return Completable.complete();
        }
        return availableSubject;
    }

    public AvailabilityState getCurrentAvailability()
    {
        return availability;
    }

    /**
     * Возвращает лимит в микросекундах ожидания получения изображения, после которого
     * следует отображать индикаторы ожидания.
     */
    public int convertAvailabilityToMicroSecondsLimit()
    {
        // Microsecond figure returned per state. Login (20000) and cloud or plain connecting
        // (12000) are the longest; REQUESTING_GUID gives 5000, the tube steps 1000 to 10000, and
        // settled states such as AVAILABLE give 200.
        switch (availability)
        {
            case DISABLED_CONNECTION:
            case INACTIVE_CONNECTION:
            case AVAILABLE: {
                return 200;
            }
            case WAIT_CLOUD_AVAILABLE:
            case CONNECTING: {
                return 12000;
            }
            case WAIT_CLOUD_DEVICES:
            case WAITING_TUBE:
            case TUBE_ACCEPTOR_REQUESTING:
            case TUBE_ACCEPTOR_LOCAL: {
                return 4000;
            }
            case TUBE_ACCEPTOR_STARTING:
            case TUBE_ACCEPTOR_CONFIGURING:
            case TUBE_ACCEPTOR_STOPPING:
            case TUBE_ACCEPTOR_STOPPED:
            case TUBE_ACCEPTOR_ESTABLISHED: {
                return 1000;
            }
            case TUBE_ACCEPTOR_RELAY:
            case TUBE_ACCEPTOR_FINISH: {
                return 10000;
            }
            case REQUESTING_LOGIN: {
                return 20000;
            }
            case REQUESTING_GUID: {
                return 5000;
            }
            case NOT_AVAILABLE:
            case DISABLED_CLOUD:
            case INACTIVE_CLOUD:
            case CLOUD_DEVICE_NOT_IN_LIST:
            case INACTIVE_CLOUD_CAMERA:
            case WAIT_RECONNECTING_TIMEOUT: {
                return 200;
            }
            default: {
                return 200;
            }
        }
    }

    /**
     * Maps the state to a 0..100 progress weight along the connect path, for example CONNECTING
     * 10, WAITING_TUBE 25, TUBE_ACCEPTOR_LOCAL 50, REQUESTING_LOGIN 85 and AVAILABLE 100. The
     * weights do not follow enum order; RELAY gives 55 while ESTABLISHED gives 62.
     */
    public int convertAvailabilityToIndicatorWeight(int received_frames)
    {
        // показатель веса анимации в полосе между методами подключения от 0 до 100 при подключении
        int upper_maximum_weight_limit = 100;

        switch (availability)
        {
            case NOT_AVAILABLE:
            case INACTIVE_CONNECTION:
            case DISABLED_CONNECTION:
            case DISABLED_CLOUD:
            case INACTIVE_CLOUD:
            case CLOUD_DEVICE_NOT_IN_LIST:
            case INACTIVE_CLOUD_CAMERA: {
                return 0;
            }
            case WAIT_RECONNECTING_TIMEOUT: {
                return 0;
            }
            case CONNECTING: {
                return 10;
            }
            case WAIT_CLOUD_AVAILABLE: {
                return 15;
            }
            case WAIT_CLOUD_DEVICES: {
                return 20;
            }
            case TUBE_ACCEPTOR_REQUESTING: {
                return 40;
            }
            case TUBE_ACCEPTOR_ESTABLISHED: {
                return 62;
            }
            case TUBE_ACCEPTOR_RELAY: {
                return 55;
            }
            case REQUESTING_LOGIN: {
                return 85;
            }
            case REQUESTING_GUID: {
                return 90;
            }
            case AVAILABLE: {
                return upper_maximum_weight_limit;
            }
            case WAITING_TUBE: {
                return 25;
            }
            case TUBE_ACCEPTOR_LOCAL: {
                return 50;
            }
            case TUBE_ACCEPTOR_STARTING: {
                return 32;
            }
            case TUBE_ACCEPTOR_CONFIGURING: {
                return 35;
            }
            case TUBE_ACCEPTOR_FINISH: {
                // After a failed tube finish, and during TUBE_ACCEPTOR_STOPPING, the caller's
                // received_frames count is returned as the weight instead of a fixed step.
                if (last_error != null)
                {
                    return received_frames;
                }

                return 65;
            }
            case TUBE_ACCEPTOR_STOPPING: {
                return received_frames;
            }
            case TUBE_ACCEPTOR_STOPPED: {
                return upper_maximum_weight_limit;
            }
            default: {
                return 0;
            }
        }
    }

    public String convertAvailabilityToDevelopString()
    {
        return availability.toString();
    }

    public String convertAvailabilityToHumanReadable()
    {
        // setAvailabilty calls this for every transition log, and it reads localized strings from
        // the stored context, so the context must be valid whenever the state changes.
        String human_str;

        switch (availability)
        {
            case CONNECTING: {
                human_str = context.getResources().getString(R.string.connecting);
                break;
            }
            case WAIT_CLOUD_AVAILABLE: {
                human_str = context.getResources().getString(R.string.availability_state_cloud_connecting);
                break;
            }
            case WAIT_CLOUD_DEVICES: {
                human_str = context.getResources().getString(R.string.availability_state_updating_cloud_devices);
                break;
            }
            case INACTIVE_CONNECTION:
            case NOT_AVAILABLE: {
                // For NOT_AVAILABLE and INACTIVE_CONNECTION, a recorded error wins over the
                // disabled flag, and the disabled flag wins over plain not-connected.
                if (last_error != null)
                {
                    human_str = context.getResources().getString(R.string.connected_failed);
                } else if (!enable)
                {
                    human_str = context.getResources().getString(R.string.availability_state_disabled);
                } else
                {
                    human_str = context.getResources().getString(R.string.availability_state_not_connected);
                }
                break;
            }
            case AVAILABLE: {
                human_str = context.getResources().getString(R.string.availability_state_connected);
                break;
            }
            case DISABLED_CONNECTION: {
                human_str = context.getResources().getString(R.string.availability_state_disabled);
                break;
            }
            case DISABLED_CLOUD: {
                human_str = context.getResources().getString(R.string.availability_state_cloud_disabled);
                break;
            }
            case INACTIVE_CLOUD: {
                human_str = context.getResources().getString(R.string.availability_state_cloud_inactive);
                break;
            }
            case CLOUD_DEVICE_NOT_IN_LIST: {
                human_str = context.getResources().getString(R.string.availability_state_device_not_found);
                break;
            }
            case INACTIVE_CLOUD_CAMERA: {
                human_str = context.getResources().getString(R.string.availability_state_cloud_camera_inactive);
                break;
            }
            case WAITING_TUBE: {
                human_str = context.getResources().getString(R.string.availability_state_tube_starting);
                break;
            }
            case TUBE_ACCEPTOR_LOCAL: {
                human_str = context.getResources().getString(R.string.availability_state_tube_connect_from_local);
                break;
            }
            case TUBE_ACCEPTOR_REQUESTING: {
                human_str = context.getResources().getString(R.string.availability_state_tube_cloud_connect);
                break;
            }
            case TUBE_ACCEPTOR_STARTING: {
                human_str = context.getResources().getString(R.string.availability_state_tube_acceptor_prepare);
                break;
            }
            case TUBE_ACCEPTOR_CONFIGURING: {
                human_str = context.getResources().getString(R.string.availability_state_tube_configuring);
                break;
            }
            case TUBE_ACCEPTOR_STOPPING: {
                human_str = context.getResources().getString(R.string.availability_state_tube_stopping);
                break;
            }
            case TUBE_ACCEPTOR_STOPPED: {
                human_str = context.getResources().getString(R.string.availability_state_tube_stopped);
                break;
            }
            case TUBE_ACCEPTOR_ESTABLISHED: {
                human_str = context.getResources().getString(R.string.availability_state_tube_connection_established);
                break;
            }
            case TUBE_ACCEPTOR_RELAY: {
                human_str = context.getResources().getString(R.string.availability_state_tube_connect_from_relay);
                break;
            }
            case TUBE_ACCEPTOR_FINISH: {
                // A finished tube reads as failed when last_error is set and as successful
                // otherwise.
                if (last_error != null)
                {
                    human_str = context.getResources().getString(R.string.availability_state_tube_finish_failed);
                } else
                {
                    human_str = context.getResources().getString(R.string.availability_state_tube_finish_success);
                }
                break;
            }
            case REQUESTING_LOGIN: {
                human_str = context.getResources().getString(R.string.availability_state_request_login);
                break;
            }
            case REQUESTING_GUID: {
                human_str = context.getResources().getString(R.string.availability_state_request_guid);
                break;
            }
            case WAIT_RECONNECTING_TIMEOUT: {
                human_str = context.getResources().getString(R.string.availability_state_reconnecting);
                break;
            }
            default: {
                human_str = context.getResources().getString(R.string.unknown);
                break;
            }
        }

        return human_str;
    }

    public String generatePasswordFromCloudSid()
    {
        // Returns null when the cloud knows no sid for nodeKey; otherwise the result is
        // CLOUDPLAINSID_PREFIX followed by the sid.
        String sid = Cloud.getInstance().getNodeSid(nodeKey);

        if (sid == null) return null;

        return CLOUDPLAINSID_PREFIX + sid;
    }

    public boolean isSupportedHardwareArchive()
    {
        // Based on the sdk_version from /version, which is 0 until a reply arrives.
        return versionSDK >= 1;
    }

    public boolean isSupportedRtspArchiveStream()
    {
        return versionSDK >= 2;
    }

    /**
     * The first matching substring picks the localized message. A null message, no match, or
     * "failed to connect to" keeps altMessage, so "Read timed out" becomes the timeout text and an
     * unknown error returns altMessage unchanged.
     */
    public static String convertErrorToHumanReadable(Server server, String errorMessage, String altMessage)
    {
        Context context = TrassirApp.getInstance().getAppComponent().getContext();
        String human = altMessage;

        if (errorMessage != null)
        {

            // Logging needs the server's connectionKey as its tag, so a null server only skips the
            // log line.
            if (server != null)
                Log.e(server.connectionKey(), "convertErrorToHumanReadable: '" + errorMessage + "'");

            if (errorMessage.contains("failed to connect to"))
            {
                human = altMessage;
            } else if (errorMessage.contains("access denied"))
            {
                human = context.getResources().getString(R.string.server_error_sdk_not_access);
            } else if (errorMessage.contains("access to channel sound denied"))
            {
                human = context.getResources().getString(R.string.voice_access_to_sound_denied);
            } else if (errorMessage.contains("not logged in"))
            {
                human = context.getResources().getString(R.string.not_logged_in);
            } else if (errorMessage.contains("FileNotFoundException"))
            { // доступ к камере запрещен
                human = context.getResources().getString(R.string.server_error_sdk_not_access);
            } else if (errorMessage.contains("invalid username or password"))
            {
                human = context.getResources().getString(R.string.server_error_login);
            } else if (errorMessage.contains("bad username or password"))
            { // учетная запись не найдена
                human = context.getResources().getString(R.string.server_error_account_not_found);
            } else if (errorMessage.contains("Server address empty."))
            { // пустой адрес сервера
                human = context.getResources().getString(R.string.server_error_empty_address);
            } else if (errorMessage.contains("timed out"))
            {
                human = context.getResources().getString(R.string.server_error_timeout);
            } else if (errorMessage.contains("channel is currently occupied by another client"))
            {
                human = context.getResources().getString(R.string.voice_channel_occupied);
            }
        }

        return human;
    }

    // ****************************************************************************
    // AvailabilityEvent
    // ****************************************************************************

    public static class AvailabilityEvent
    {
        public String error;

        public AvailabilityEvent(String error)
        {
            this.error = error;
        }
    }

    // ****************************************************************************
    // CheckSessionExpired
    // ****************************************************************************

    public static class CheckSessionExpired extends JsonResponseHandler
    { // контролирует сессию для отслеживания событий

        /**
         * Kept from prepare so the error log in failed() can name the request.
         */
        String request_desc = "";

        @Override
        public void prepare(Request request)
        {
            request_desc = request.getDescription();
        }

        @Override
        public void complete(Response response)
        {

            if (response.server == null)
            {
                return;
            }

            // Acts only on the offline-to-online edge, so repeated successful requests send just
            // one Complete event.
            if (!response.server.isOnline)
            {
                response.server.isOnline = true;
                response.server.setAvailabilty(AvailabilityState.AVAILABLE);
                response.server.getEventSubscription().send(new SessionAvailableEvent(response), Subscribe.Tags.Complete);
            }
        }

        @Override
        public void failed(Response response)
        {
            // Nothing happens without an error or a server, or for FileNotFoundException, which
            // convertErrorToHumanReadable treats as denied access.
            if (response.error_result == null)
            {
                return;
            }

            if (response.server == null)
            {
                return;
            }

            if (response.error_result instanceof FileNotFoundException)
            {
                return;
            }

            String errorMessage = response.error_result.getMessage();

            // An IOException with a message other than "Read timed out" or "unexpected end of
            // stream" ends the connection. A null message, a non-IO error or those two texts take
            // the else branch instead.
            if (response.error_result instanceof IOException && errorMessage != null && !errorMessage.equals("Read timed out") && !errorMessage.equals("unexpected end of stream"))
            { // любые ошибки завершаем работу

                Log.e(getClass().getName(), errorMessage + " for request " + request_desc);

                response.server.last_error = errorMessage;
                // облако только сбрасывает сессию, остальные серверы останавливаются
                if (response.server instanceof Cloud)
                {
                    response.server.isOnline = false;
                    response.server.session_id = "";
                } else
                {
                    response.server.shutdown();
                }

                // выбираем новый сервер, если текущий не подходит
                MainActivity.settings.selectNewStrongServer(response.server);
                response.server.setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
                response.server.getEventSubscription().send(new SessionAvailableEvent(response), Subscribe.Tags.Failed);

            } else
            { // были ошибки вида "no session" или запрещено читать события

                // Non-fatal errors only clear the sid when the text contains "no session", so the
                // next session-bound call has to log in again.
                if (errorMessage != null)
                {
                    if (errorMessage.contains(SESSION_EXPIRED_ERROR))
                    {
                        response.server.session_id = "";
                    }
                }
            }
        }
    }
    // ****************************************************************************
    // RenewSession
    // ****************************************************************************

    private static class RenewSession extends JsonResponseHandler
    { // получает токен

        /**
         * Whether the server was online when this login started. Each RenewSession belongs to one
         * login request, so the flag is per attempt.
         */
        private boolean isConnected = false;
        private Context context;

        public RenewSession(Context context)
        {
            this.context = context;
        }

        @Override
        public void running(Request request)
        {
            if (request.server == null)
            {
                return;
            }

            // запоминаем, был ли сервер онлайн до исполнения запроса
            isConnected = request.server.isOnline;
            // Keeping the earlier value in isConnected lets failed() tell a lost live session from
            // a first attempt.
            request.server.isOnline = false; // тут сбрасывается состояние сервера, если login
            // уже был запущен, а результата еще нет
        }

        @Override
        public void prepare(Request request)
        {
            if (request.server == null)
            {
                return;
            }

            // если контекст не задан или приложение не на переднем плане, запрос не выполняем
            if (context == null || !MainActivity.isInForegroundApp)
            {
                request.server.setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                request.ignore = true;
            }
        }

        @Override
        public void process(Response response)
        {
            Timber.d("request renew session");

            Server server = response.server;

            if (server == null)
            {
                return;
            }

            // A missing body is recorded as an error instead of letting the JSON parser fail.
            if (response.received_string == null)
            {
                response.error_result = new Exception("Received string is null");
                return;
            }

            try
            {
                // взял данные из JSON объекта
                JSONObject jsonResponse = new JSONObject(response.received_string);
                int success = jsonResponse.getInt("success");

                // The reply must look like {"success":1,"sid":"..."}. A non-empty sid brings the
                // server online, clears the error, zeroes last_updating_channels and releases
                // renew_session. An empty sid, any other success value (whose error_code becomes
                // the message) or a parse error goes into error_result.
                if (success == 1)
                {

                    server.setSid(jsonResponse.optString("sid", ""));

                    if (server.session_id.length() > 0)
                    {
                        Timber.d("Success complete renew session for %s", server.address);
                        server.isOnline = true;
                        server.last_error = null;
                        server.last_updating_channels = 0;
                        server.renew_session_guard.lock();
                        server.renew_session = null; // убрали запрос
                        server.renew_session_guard.unlock();

                        // A CloudTrassir reply may also carry an offline password, which is stored
                        // only when the key is present.
                        if (server instanceof CloudTrassir && jsonResponse.has("offline_password"))
                        {
                            String password = jsonResponse.optString("offline_password", null);
                            ((CloudTrassir) server).setOfflinePassword(password);
                        }
                    } else
                    {
                        response.error_result = new Exception("Server session id is empty.");
                    }
                } else
                {
                    response.error_result = new Exception(jsonResponse.optString("error_code"));
                }
            } catch (Exception e)
            {
                Timber.e(e);
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response)
        {
            Server server = response.server;
            if (server == null)
            {
                return;
            }

            // обновляем параметры сервера после входа: версию, имя, идентификатор и видеопорт
            server.updateVersionInternal();
            if (server instanceof CloudCamera)
            {
                server.updateChannelsInternal();
            } else
            {
                server.updateNameInternal();
                server.updateServerId();

                // While the stored port still equals the settings default, the real port is read
                // from the server and then probed; a port already learned is only probed.
                if (server.getVideoPort() == MainActivity.settings.defaultVideoPort)
                {
                    server.updateVideoPortInternal();
                } else
                {
                    Request request = Connection.makeBackgroundRequest("CheckVideoPortConnection", server);
                    request.setQueueName("Connections " + server.getName());
                    server.checkVideoPort(request);
                }
                server.getEventSubscription().send(new SessionAvailableEvent(response), Subscribe.Tags.Finish);
            }
        }

        @Override
        public void failed(Response response)
        {
            Server server = response.server;

            if (server == null)
            {
                return;
            }

            // дернули RenewSession, то есть запрос на вход
            String error_message = response.error_result.getMessage();
            // Bad credentials on a server that is not a cloud camera give INACTIVE_CONNECTION,
            // which isReadyForRenewSession rejects, so no automatic retry follows. Any other
            // failure goes through WAIT_RECONNECTING_TIMEOUT, which schedules one.
            if (error_message != null && error_message.contains("invalid username or password") && !(server instanceof CloudCamera))
            {
                server.setAvailabilty(AvailabilityState.INACTIVE_CONNECTION);
            } else
            {
                server.setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
            }

            // Set after setAvailabilty, so the transition logged there still shows the previous
            // error state.
            server.last_error = response.error_result.getLocalizedMessage();

            // Only a login that replaced a live session drops health data, and it shuts the server
            // down on bad credentials. Clearing the flag first keeps this to one time per attempt.
            if (isConnected)
            {
                isConnected = false; // переводим именно тут, чтобы не было вызова при каждой ошибке
                // когда сессия протухнет

                if (server.availability == AvailabilityState.INACTIVE_CONNECTION)
                { // останавливаем при неверных учетных данных
                    server.shutdown();
                }

                MainActivity.settings.removeServerHealths(server);
            }

            server.getEventSubscription().send(new SessionAvailableEvent(response), Subscribe.Tags.Failed);
        }

        @Override
        public void reset(Response response)
        {
            Server server = response.server;

            if (server == null)
            {
                return;
            }

            // Runs whatever the outcome, so the next renewSession builds a new login request
            // instead of joining a finished one.
            server.renew_session_guard.lock();
            server.renew_session = null; // убрали запрос
            server.renew_session_guard.unlock();
        }
    }

    /**
     * Any network error on a voice request is reported to the receiver as a server response
     * timeout.
     */
    private static class VoiceErrorListener implements com.android.volley.Response.ErrorListener
    {
        AudioReceiver initiator = null;

        VoiceErrorListener(AudioReceiver owner)
        {
            initiator = owner;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            initiator.gotServerResponseTimeout();
        }
    }

    /**
     * Reply handler for start and send requests. It hands the audio format to the receiver or
     * passes on the server's error code.
     */
    private static class VoiceSuccessListener implements com.android.volley.Response.Listener<JSONObject>
    {
        AudioReceiver initiator = null;

        VoiceSuccessListener(AudioReceiver owner)
        {
            initiator = owner;
        }

        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                if (response.getInt("success") == 1)
                {

                    // Defaults apply when keys are missing: 22050 Hz and 2 channels. A count of 1
                    // selects the mono constant and any other count selects stereo.
                    int samplerate = response.optInt("samplerate", 22050);
                    int channelsCount = response.optInt("channels", 2);

                    int channelOut = 0;

                    if (channelsCount == 1)
                    {
                        channelOut = AudioFormat.CHANNEL_IN_MONO;
                    } else
                    {
                        channelOut = AudioFormat.CHANNEL_OUT_STEREO;
                    }

                    initiator.renewServerResponse(samplerate, channelOut);

                } else
                {
                    // A failure without error_code passes "" to parseErrorAndReact.
                    String error_code = response.optString("error_code", "");
                    initiator.parseErrorAndReact(error_code);
                }
            } catch (JSONException e)
            {
                initiator.failWithMessage(""); // ошибка парсинга JSON
                e.printStackTrace();
            }
        }
    }

    // ****************************************************************************
    // UpdateServerChannels
    // ****************************************************************************

    private static class UpdateServerChannels extends JsonResponseHandler
    {

        private ArrayList<Channel> addedChannels = new ArrayList<>();
        private ArrayList<Channel> updatedChannels = new ArrayList<>();
        private ArrayList<Channel> removedChannels = new ArrayList<>();

        private ArrayList<LostChannel> addedZombieChannels = new ArrayList<>();
        private ArrayList<LostChannel> removedZombieChannels = new ArrayList<>();

        @Override
        public void process(Response response)
        {
            if (response.server == null)
            {
                return;
            }

            // Cleared at the start so a reused instance does not carry lists from an earlier
            // reply.
            updatedChannels.clear();
            addedChannels.clear();
            removedChannels.clear();
            addedZombieChannels.clear();
            removedZombieChannels.clear();

            try
            {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                // A reply without "success" counts as successful.
                int success = jsonResponse.optInt("success", 1);

                if (success == 1)
                {
                    JSONArray jsonChannels = jsonResponse.getJSONArray(ATTRIBUTE_CHANNELS);

                    if (jsonChannels == null)
                    {
                        jsonChannels = new JSONArray(response.received_string); // проверили на возможность того, что приходит другой формат
                    }

                    // Cloud cameras start from their stored channels, so only channels already
                    // known survive. Other servers rebuild from an empty map, and anything missing
                    // from the reply is later counted as removed.
                    Channels exists_channels = (response.server instanceof CloudCamera) ? MainActivity.settings.getServerChannels(response.server.id) : null;
                    if (exists_channels == null)
                    {
                        exists_channels = new Channels(); // создаем пустой массив только при нуле
                    }

                    for (int i = 0; i < jsonChannels.length(); ++i)
                    {
                        JSONObject jsonChannel = jsonChannels.optJSONObject(i);

                        if (jsonChannel == null) continue;

                        Channel parsed_channel = new Channel(jsonChannel);

                        // Each parsed channel gets this server's id and the cloud flags before the
                        // lookup, so its ChannelId matches the key used in settings.
                        parsed_channel.id.server = response.server.id;
                        parsed_channel.id.fromCloudCamera = (response.server instanceof CloudCamera);
                        parsed_channel.id.fromCloudTrassir = (response.server instanceof CloudTrassir);

                        if (parsed_channel.id.fromCloudCamera)
                        {
                            parsed_channel.parentDeviceName = response.server.user;
                        } else
                        {
                            parsed_channel.parentDeviceName = response.server.getName();
                            // Numbered by the map size before insertion, so channels number 0, 1,
                            // 2 in reply order and the third new channel gets 2.
                            parsed_channel.resource_number = exists_channels.size();
                        }

                        Channel matched_channel = MainActivity.settings.getChannel(parsed_channel.id);
                        // Servers whose SDK version is below 1 never report a hardware archive.
                        if (!response.server.isSupportedHardwareArchive())
                        {
                            parsed_channel.have_hardware_archive = false;
                        }

                        // A known channel is updated in place with copyFrom, so existing
                        // references see the new data. Cloud cameras whose vendor matches the
                        // mobile tag lose the substream after each refresh.
                        if (matched_channel != null)
                        {

                            // у мобильных камер после обновления отключаем субпоток
                            Server server = MainActivity.settings.getStrongServer(matched_channel.id);
                            boolean isMobileCam = (server instanceof CloudCamera) && ((CloudCamera) server).vendor != null && "MobileCam".contentEquals(((CloudCamera) server).vendor);
                            matched_channel.copyFrom(parsed_channel);

                            if (isMobileCam)
                            {
                                matched_channel.setSubStreamAvailable(false);
                            }

                            updatedChannels.add(matched_channel);
                        } else
                        {

                            // An unknown channel is added on plain servers, while cloud cameras
                            // skip channels that are not already in their stored map.
                            if (!parsed_channel.id.fromCloudCamera)
                            {
                                addedChannels.add(parsed_channel);
                            } else
                            { // добавляем только те камеры, что уже были инициализированы
                                if (!exists_channels.containsKey(parsed_channel.id.getChannelId()))
                                {
                                    continue;
                                }
                            }
                            matched_channel = parsed_channel;
                        }

                        exists_channels.put(matched_channel.id.getChannelId(), matched_channel);
                    }

                    // remote_channels is optional. For plain servers, an id already collected from
                    // the main list is skipped, and the parent name is the remote server's name.
                    JSONArray jsonRemoteChannels = jsonResponse.optJSONArray(ATTRIBUTE_REMOTE_CHANNELS);

                    if (jsonRemoteChannels != null)
                    {
                        for (int i = 0; i < jsonRemoteChannels.length(); ++i)
                        {
                            JSONObject jsonChannel = jsonRemoteChannels.optJSONObject(i);

                            if (jsonChannel == null) continue;

                            Channel parsed_channel = new Channel(jsonChannel);

                            parsed_channel.id.server = response.server.id;
                            parsed_channel.id.fromCloudCamera = (response.server instanceof CloudCamera);
                            parsed_channel.id.fromCloudTrassir = (response.server instanceof CloudTrassir);

                            if (!parsed_channel.id.fromCloudCamera)
                            {
                                if (exists_channels.containsKey(parsed_channel.id.getChannelId()))
                                { // пропускаем дубликаты камер
                                    continue;
                                }
                                parsed_channel.resource_number = exists_channels.size();
                                parsed_channel.parentDeviceName = parsed_channel.remote_name;
                            } else
                            {
                                parsed_channel.parentDeviceName = response.server.user;
                            }

                            if (!response.server.isSupportedHardwareArchive())
                            {
                                parsed_channel.have_hardware_archive = false;
                            }

                            Channel matched_channel = MainActivity.settings.getChannel(parsed_channel.id);

                            if (matched_channel != null)
                            {
                                // An existing local channel is not overwritten by remote data.
                                // Only cloud-camera channels or channels whose own id is remote
                                // are refreshed through copyFromRemote.
                                if (!parsed_channel.id.fromCloudCamera && !matched_channel.id.isRemote())
                                {
                                    continue; // только облачные и сетевые камеры можем обновлять
                                }

                                matched_channel.copyFromRemote(parsed_channel);

                                Server server = MainActivity.settings.getStrongServer(matched_channel.id);
                                boolean isMobileCam = (server instanceof CloudCamera) && ((CloudCamera) server).vendor != null && "MobileCam".contentEquals(((CloudCamera) server).vendor);

                                if (isMobileCam)
                                {
                                    matched_channel.setSubStreamAvailable(false);
                                }

                                updatedChannels.add(matched_channel);
                            } else
                            {

                                if (!parsed_channel.id.fromCloudCamera)
                                {
                                    addedChannels.add(parsed_channel);
                                } else
                                { // добавляем только те камеры, что уже были инициализированы
                                    if (!exists_channels.containsKey(parsed_channel.id.getChannelId()))
                                    {
                                        continue;
                                    }
                                }
                                matched_channel = parsed_channel;
                            }

                            exists_channels.put(matched_channel.id.getChannelId(), matched_channel);
                        }
                    }


                    // With an empty server id, the zombie lists, removal detection and settings
                    // update are skipped. The added and updated lists built so far still reach
                    // reset and complete.
                    if (response.server.id.length() == 0) return;


                    // формируем списки каналов-зомби
                    LostChannels oldZombies = MainActivity.settings.cloneServerZombies(response.server.id);

                    // Each zombie in the reply is added and removed from the old set, so whatever
                    // is left in the old set has disappeared. Old {a,b} and reply {b,c} give added
                    // b,c and removed a.
                    JSONArray jsonZombies = jsonResponse.optJSONArray(ATTRIBUTE_ZOMBIES);
                    if (jsonZombies != null)
                    {
                        for (int i = 0; i < jsonZombies.length(); ++i)
                        {
                            JSONObject jsonZombie = jsonZombies.getJSONObject(i);
                            if (jsonZombie == null) continue;
                            LostChannel zombie = new LostChannel(jsonZombie);
                            zombie.id.server = response.server.id;
                            if (zombie.id.isRemote())
                            {
                                zombie.parentDeviceName = zombie.remote_name;
                            } else
                            {
                                zombie.parentDeviceName = response.server.getName();
                            }
                            addedZombieChannels.add(zombie);
                            if (oldZombies != null)
                            {
                                oldZombies.remove(zombie.id.getId());
                            }
                        }
                    }

                    if (oldZombies != null)
                    {
                        removedZombieChannels.addAll(oldZombies.values());
                    }

                    // Stored channels whose key is missing from the new map count as removed;
                    // stored {1,2,3} with reply {1,3} removes 2.
                    Channels removedChannelsFromPrevious = MainActivity.settings.getServerChannels(response.server.id);

                    if (removedChannelsFromPrevious != null)
                    {
                        for (Entry<String, Channel> pair : removedChannelsFromPrevious.entrySet())
                        {
                            if (!exists_channels.containsKey(pair.getKey()))
                            {
                                removedChannels.add(pair.getValue());
                            }
                        }
                    }


                    // обновляем список каналов в настройках и подготавливаем список для события
                    MainActivity.settings.setServerChannels(response.server.id, exists_channels);

                    // For a cloud camera the device object itself is also announced as updated on
                    // the cloud subscription.
                    if (response.server instanceof CloudCamera)
                    {
                        CloudCamera device = Cloud.getInstance().getCameraByDeviceGuid(response.server.id);
                        SubscriptionWindow.getCloudSubscription().send(device, Subscribe.Tags.Update);
                    }


                    // Each kept channel gets an Update event on its own subscription, except
                    // remote ones while showNetworkChannels is false.
                    for (Entry<String, Channel> pair : exists_channels.entrySet())
                    { // можно оповестить все каналы для подключения плюс видео параметры
                        Channel channel = pair.getValue();
                        if (channel == null)
                        {
                            continue;
                        }

                        if (!response.server.showNetworkChannels && channel.id.isRemote())
                            continue;

                        Timber.d("server channelDidChanged " + channel.name + (channel.isMainStreamAvailable() ? " main" : "") + (channel.isSubStreamAvailable() ? "/sub" : ""));
                        SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Subscribe.Tags.Update);

                    }
                }
            } catch (Exception e)
            {
                Timber.e(e);
            } // что-то не получилось распарсить JSON
        }

        @Override
        public void reset(Response response)
        {
            // Runs after process. Create events go to newly added channels, with hidden remote
            // ones skipped.
            if (response.server == null) return;

            for (Channel channel : addedChannels)
            {
                if (!response.server.showNetworkChannels && channel.id.isRemote())
                    continue;

                SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Tags.Create);
            }

            // Deletions and zombie changes apply only to servers that are not cloud cameras, and
            // only when more than 8000 ms have passed since the last update. Two updates 3 s apart
            // apply removals only on the first; a login zeroes the timestamp so the first update
            // after it always qualifies.
            if (!(response.server instanceof CloudCamera))
            {
                if ((System.currentTimeMillis() - response.server.last_updating_channels) > 8000)
                {
                    for (Channel channel : removedChannels)
                    {
                        SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Tags.Delete);
                        MainActivity.settings.addRemovedChannel(channel);
                    }
                    for (LostChannel channel : addedZombieChannels)
                    {
                        MainActivity.settings.addZombieChannel(channel);
                    }
                    for (LostChannel channel : removedZombieChannels)
                    {
                        MainActivity.settings.removeZombieChannel(channel.id);
                    }
                }
            }

            // The timestamp is refreshed after the gate check, so the next window is measured from
            // this update.
            response.server.last_updating_channels = System.currentTimeMillis();
            response.server.getEventSubscription().send(new UpdateChannelsEvent(), Subscribe.Tags.Complete);
        }

        @Override
        public void failed(Response response)
        {
            // Failure is only logged; settings and the stored lists stay as the last successful
            // reply left them.
            Timber.w(response.error_result, "Failed to update channels");
        }

        @Override
        public void complete(Response response)
        {
            // Persists the results: disappeared zombies are deleted by channel id, added and
            // updated channels are saved, removed channels are saved as LostChannel marked
            // removed, and new zombies are saved. Unlike reset, this step has no 8000 ms gate.
            List<String> zombieChannelIds = new ArrayList<>(removedZombieChannels.size());
            for (LostChannel channel : removedZombieChannels)
            {
                zombieChannelIds.add(channel.id.getChannelId());
            }

            ServerRepository serverRepository = TrassirApp.getInstance().getAppComponent().getServerRepository();
            if (response.server != null)
            {
                serverRepository.deleteSomeChannelsForServer(response.server.id, zombieChannelIds);
            }

            serverRepository.saveAllChannels(addedChannels);
            serverRepository.saveAllChannels(updatedChannels);

            List<Channel> removedAsZombies = new ArrayList<>(removedChannels.size());
            for (Channel chan : removedChannels)
            {
                LostChannel lostChannel = new LostChannel(chan);
                lostChannel.setRemoved(true);
                removedAsZombies.add(lostChannel);
            }
            serverRepository.saveAllChannels(removedAsZombies);
            serverRepository.saveAllChannels(addedZombieChannels);
        }
    }

    /**
     * Map from channel id string to Channel, keyed as UpdateServerChannels writes it with
     * getChannelId().
     */
    public static class Channels extends HashMap<String, Channel>
    {
        /**
         * Copies only entries whose resource_type equals type. A null map is ignored, and existing
         * keys are overwritten by matches.
         */
        public void putAllByResourseType(Channels added, CloudResponseParser.ChannelResourceType type)
        {
            if (added != null)
            {
                for (Entry<String, Channel> pair : added.entrySet())
                {
                    if (pair.getValue().resource_type == type)
                    {
                        this.put(pair.getKey(), pair.getValue());
                    }
                }
            }
        }
    }

    public static class LostChannels extends HashMap<String, LostChannel>
    {
    }

    // ****************************************************************************
    // UpdateServerHealth
    // ****************************************************************************

    private static class UpdateServerHealth extends JsonResponseHandler
    {      // получаем здоровье сервера

        @Override
        public void process(Response response)
        {

            if (response.server == null)
            {
                return;
            }

            try
            {
                JSONObject jsonGuidResponse = new JSONObject(response.received_string);
                Health health = new Health(jsonGuidResponse);
                MainActivity.settings.setServerHealth(response.server.connectionKey(), health);
                response.server.getEventSubscription().send(health, Tags.Update);
            } catch (Exception e)
            { // не распарсили
                response.error_result = e;
                Timber.e(e);
            }
        }

        @Override
        public void reset(Response response)
        {
            if (response.server == null)
            {
                return;
            }
            // необходимо всегда дергать событие уже после того как попытались обновить данные в настройках
            RegistratorItemEvent registratorEvent = new RegistratorItemEvent();
            registratorEvent.title = response.server.getName();
            registratorEvent.health = MainActivity.settings.getServerHealth(response.server.connectionKey());
            response.server.getEventSubscription().send(registratorEvent, Tags.Update);
        }

        /**
         * An "access denied" error stores an unknown health flagged access_denied and sends it;
         * other errors leave the stored health as it was.
         */
        @Override
        public void failed(Response response)
        {

            String error = response.error_result.getMessage();
            if (error != null && error.contains("access denied"))
            {
                Health health = Health.createUnknownHealth();
                health.access_denied = true;
                MainActivity.settings.setServerHealth(response.server.connectionKey(), health);
                response.server.getEventSubscription().send(health, Tags.Update);
            } else
            {
                Timber.d("failed receive health");
            }
        }
    }

    // ****************************************************************************
    // UpdateServerVersion
    // ****************************************************************************

    private static class UpdateServerVersion extends JsonResponseHandler
    { // получаем версию по http протоколу
        private Context context;

        public UpdateServerVersion(Context context)
        {
            this.context = context;
        }

        @Override
        public void process(Response response)
        {

            if (response.server == null)
            {
                return;
            }

            try
            {

                JSONObject jsonResponse = new JSONObject(response.received_string);
                Timber.d(response.received_string);
                int success = jsonResponse.optInt("success", 1);

                // A success value other than 1 turns error_code into error_result and leaves the
                // version untouched.
                if (success != 1)
                { // ошибка
                    response.error_result = new Exception(jsonResponse.getString("error_code"));
                    return;
                } else
                {
                    String product_name = jsonResponse.optString(ATTRIBUTE_PRODUCT_NAME, "Trassir");
                    int major_version = jsonResponse.optInt(ATTRIBUTE_MAJOR_VERSION, 0);
                    int minor_version = jsonResponse.optInt(ATTRIBUTE_MINOR_VERSION, 0);
                    int sdk_version = jsonResponse.optInt(ATTRIBUTE_SDK_VERSION, 0);

                    if (product_name.length() > 0 && major_version > 0)
                    {

                        response.server.versionMajor = major_version;
                        response.server.versionMinor = minor_version;
                        response.server.versionSDK = sdk_version;
                        response.server.version = product_name + "-" + major_version + "." + minor_version;
                    }

                    response.server.sp_level = jsonResponse.optString(ATTRIBUTE_SP_LEVEL);
                    response.server.gp_level = jsonResponse.optString(ATTRIBUTE_GP_LEVEL);
                }
            } catch (Exception e)
            { // не распарсили
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response)
        {

            if (response.server == null)
            {
                return;
            }

            // For a cloud camera a version reply is the end of login: the server goes online, its
            // counters reset and it becomes AVAILABLE. Other servers only announce the version
            // change.
            if (response.server instanceof CloudCamera)
            {

                response.server.isOnline = true;
                response.server.last_error = null;
                response.server.attemptConnectionCount = 0;
                response.server.setAvailabilty(AvailabilityState.AVAILABLE);
                response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Complete);
            } else
            {
                response.server.getEventSubscription().send(new ChangeServerVersionEvent(), Tags.Update);
            }
        }

        @Override
        public void failed(Response response)
        {

            if (response.server == null)
            {
                return;
            }
            // The HTTP 404 Not Found client error response code indicates that the server
            // can't find the requested resource.
            // In the browser, this means the URL is not recognized.
            // In an API, this can also mean that the endpoint is valid but the resource itself does not exist.
            // Servers may also send this response instead of 403 Forbidden to hide the existence of a resource from an unauthorized client.
            // This response code is probably the most famous one due to its frequent occurence on the web.
            response.server.version = (response.server.isOnline && response.status_code == 404) ? context.getResources().getString(R.string.server_version_is_old) : "";
            response.server.sp_level = "";
            response.server.gp_level = "";
            response.server.getEventSubscription().send(new ChangeServerVersionEvent(), Tags.Update);
        }
    }

    // ****************************************************************************
    // CheckVideoPort
    // ****************************************************************************

    public static class CheckVideoPort extends BaseResponseHandler
    {
        @Override
        public void running(Request request)
        {
            if (request.server == null)
                return;

            request.server.getEventSubscription().send(new VideoPortAvailableEvent(request.server), Tags.Running);
        }

        @Override
        public void process(Response response)
        {
            if (response.server == null)
                return;

            Socket socket = new Socket();

            try
            {
                socket.connect(new InetSocketAddress(response.server.address, response.server.getVideoPort()), 8000);
                if (!socket.isConnected())
                {
                    response.server.videoport_connected = false;
                }
                socket.close();
                response.server.videoport_connected = true;
            } catch (IOException e)
            {
                response.server.videoport_connected = false;
            }
        }

        @Override
        public void reset(Response response)
        {
            if (response.server == null)
            {
                return;
            }

            response.server.getEventSubscription().send(new VideoPortAvailableEvent(response.server), Tags.Complete);
        }
    }

    /**
     * Reads "value" from /settings/webserver/videoserver_port. A reply with 8081 leaves the set as
     * {8081}; a missing key reuses the current lowest port, so {8080, 8081} collapses to {8080}.
     */
    private static class UpdateVideoPort extends JsonResponseHandler
    {
        @Override
        public void process(Response response)
        {
            if (response.server == null)
            {
                return;
            }

            try
            {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                response.server.setVideoPort(jsonResponse.optInt("value", response.server.getVideoPort()));
            } catch (Exception e)
            {
                Timber.e(e);
            } // что-то не получилось распарсить JSON
        }

        @Override
        public void complete(Response response)
        {
            if (response.server == null)
            {
                return;
            }

            // The Update event is sent only on completion, after process has stored the new port.
            response.server.getEventSubscription().send(new VideoPortAvailableEvent(response.server), Tags.Update);
        }
    }


    // ****************************************************************************
    // UpdateServerName
    // ****************************************************************************

    private static class UpdateServerName extends JsonResponseHandler
    { // получаем имя сервера
        boolean wasChanged;

        @Override
        public void process(Response response)
        {

            if (response.server == null)
            {
                return;
            }

            try
            {
                wasChanged = false;
                JSONObject jsonResponse = new JSONObject(response.received_string);
                int success = jsonResponse.optInt("success", 1);

                if (success != 1)
                { // ошибка
                    return;
                } else
                {
                    // A missing "value" throws inside the try block, so the name stays and
                    // wasChanged stays false.
                    String name_server = jsonResponse.getString("value");
                    wasChanged = !name_server.contentEquals(response.server.name);
                    response.server.name = name_server;
                }
            } catch (Exception e)
            { // не распарсили
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response)
        {

            if (response.server == null || !wasChanged)
            {
                return;
            }

            response.server.getEventSubscription().send(new ChangeServerNameEvent(), Tags.Update);
        }
    }


    // ****************************************************************************
    // UpdateServerId
    // ****************************************************************************

    private static class UpdateServerId extends JsonResponseHandler
    { // получаем идентификатор сервера

        @Override
        public void process(Response response)
        {

            if (!(response.server instanceof Registrator))
            {
                return; // облачный сервер получает id иначе
            }

            try
            {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                int success = jsonResponse.optInt("success", 1);

                if (success != 1)
                { // ошибка
                    Timber.d(jsonResponse.getString("error_code"));
                    return;
                }

                String guid_server = jsonResponse.getString("name");

                // Compared before id is overwritten, so changeServerId still sees the old id on
                // the server and the event subscription follows the new guid.
                if (response.server.id != null && guid_server != null && !response.server.id.equals(guid_server))
                { // у нас есть запись, обновляем ключ
                    MainActivity.settings.changeServerId((Registrator) response.server, guid_server);

                    if (response.server.serverEventSubscription != null)
                    {
                        response.server.serverEventSubscription.setChildObject(guid_server);
                    }
                }

                response.server.id = guid_server; // сохранили для различия серверов
                response.server.isOnline = true;
                response.server.last_error = null;

                response.server.setAvailabilty(AvailabilityState.AVAILABLE);

            } catch (Exception e)
            { // не распарсили
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response)
        {
            // Complete and reset each send a SessionAvailableEvent, tagged Complete and Finish, so
            // listeners see both the outcome and the end of the guid request.
            Timber.d("complete update server id");
            if (response.server == null) return;
            response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Complete);
        }

        @Override
        public void reset(Response response)
        {
            Timber.d("reset update server id");
            if (response.server == null) return;

            response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Finish);
        }
    }

    /**
     * Connection states. The TUBE_ACCEPTOR values follow the tunnel setup and the CLOUD values
     * mirror the cloud account. WAIT_RECONNECTING_TIMEOUT is turned back into NOT_AVAILABLE by
     * setAvailabilty right after it schedules a retry.
     */
    public enum AvailabilityState
    {
        NOT_AVAILABLE,
        CONNECTING,
        INACTIVE_CONNECTION,
        DISABLED_CONNECTION,
        WAIT_RECONNECTING_TIMEOUT,
        REQUESTING_LOGIN,
        REQUESTING_GUID,
        AVAILABLE,
        DISABLED_CLOUD,
        INACTIVE_CLOUD,
        CLOUD_DEVICE_NOT_IN_LIST,
        WAIT_CLOUD_AVAILABLE,
        WAIT_CLOUD_DEVICES,
        WAITING_TUBE,
        TUBE_ACCEPTOR_STARTING,
        TUBE_ACCEPTOR_CONFIGURING,
        TUBE_ACCEPTOR_STOPPING,
        TUBE_ACCEPTOR_STOPPED,
        TUBE_ACCEPTOR_REQUESTING,
        TUBE_ACCEPTOR_ESTABLISHED,
        TUBE_ACCEPTOR_RELAY,
        TUBE_ACCEPTOR_LOCAL,
        TUBE_ACCEPTOR_FINISH,
        INACTIVE_CLOUD_CAMERA,
    }
}
