/*
 * Keeps the client's session with the cloud service and mirrors what it finds into cameras,
 * models, repositories and event subscriptions. A renewal builds a request group that posts
 * /home-find. FindCloudHome then fills homeNodeSessions and homeNodeConnections, both keyed
 * "node|account", and calls renewSessionInternal again, which weblogins to every node. Once all
 * weblogins have reset, WebloginToCloud starts updateHealths, and UpdateCloudHealth parses /health
 * per node until every session is flagged, which sets areUpdatedDevices. logout and shutdown
 * cancel the groups, clear the session state and either keep cameras as placeholders or wipe them.
 * The camera and model maps each have their own ReentrantLock, and readers take copies.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.analytics.CloudRegistratorsCountProperty;
import dssl.client.cloud.AlarmsRepository;
import dssl.client.cloud.Credentials;
import dssl.client.cloud.PushRecipientRegistry;
import dssl.client.data.CameraRepository;
import dssl.client.data.CloudUserRepository;
import dssl.client.data.ServerRepository;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudBalanceChanged;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.ConnectivityEvent;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.EnumerateCloudTrassirModels;
import dssl.client.events.ServiceEditEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.models.CloudCurrencies;
import dssl.client.models.CloudTariffs;
import dssl.client.models.OauthResponse;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.util.Optional;
import dssl.client.util.StringUtils;
import dssl.client.util.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends Server, so the cloud itself is a server with id "cloud" on port 443. Fields it uses but
 * does not declare here, such as renew_session_requests, renew_session, renew_session_guard,
 * last_error, isOnline and availability, come from the superclass and are shared by the inner
 * handlers below.
 */
@Singleton
public class Cloud extends Server {
    private static final String TAG = Cloud.class.getSimpleName();

    /**
     * Stored by name under preference_key_cloud_auth_type and read back with valueOf in the
     * constructor. NONE makes renewSessionInternal return at once. UNKNOWN, or GOOGLE while silent
     * login is allowed, sends a renewal with no oauth key to silent Google sign-in instead of a
     * weblogin.
     */
    public static enum AuthenticationMethod {
        NONE,
        UNKNOWN,
        EMAIL,
        GOOGLE
    }

    /**
     * Models keyed by connection key. Reads and writes happen only while modelsGuard is held, and
     * other methods iterate over the copies that copyOfTrassirModels returns.
     */
    private HashMap<String, CloudTrassirModel> models = null;
    private ReentrantLock modelsGuard = new ReentrantLock();

    /**
     * Cameras keyed by connectionKey(). The map can hold CloudCameraPlaceholder entries that
     * logout keeps when the session ends without a user logout. Every access holds camerasGuard.
     */
    private HashMap<String, CloudCamera> cameras = null;
    private ReentrantLock camerasGuard = new ReentrantLock();

    /**
     * Maps a camera connection key to the ids of its channels that are streaming now. When the set
     * becomes empty, didStopStreamCameraChannel disables the camera after a delay.
     */
    private HashMap<String, Set<String>> streamingCameraChannels = null;
    /**
     * Device guids that were asked to stream before their camera was known. It is created on first
     * use, and enableWaitingStreamingCamera enables such a camera once it arrives.
     */
    private Set<String> waitingStreamingCamera = null;

    /**
     * Sent as guest_key in every weblogin body. It starts as an empty string and logout sets it to
     * null; FindCloudHome starts weblogin to all homes only while it is null.
     */
    public String guestKey = "";
    public boolean supportMultiaccount = false;
    /**
     * Host of the user's own primary node. makeRequest prefers it over redirect as the request
     * address, and updateCredentials needs it to be non-blank before it emits credentials.
     */
    public String primaryHome = null;
    /**
     * Region of the first home that is the user's own primary. While it is null, getPrimaryRegion
     * falls back to address. Each new renewal and clearInnerStates set it back to null.
     */
    private String primaryRegion = null;
    public String primaryAccount = null;
    /**
     * Region named by a home-find result that has no node. makeRequest uses it as the host when
     * primaryHome is null, so the next home-find goes to that region.
     */
    public String redirect = null;
    /**
     * Per-node session JSON keyed "node|account": the home-find entry plus the flags sid,
     * startingWeblogin, finishWeblogin, updatingHealth and is_mine. logout and clearInnerStates
     * replace the object rather than clear it.
     */
    public JSONObject homeNodeSessions = null;
    public boolean regionRedirect = false;
    /**
     * Set to true once every session has finished a health update. It makes isActiveConnectingNow
     * false and keeps renewSessionInternal from starting another round of weblogins.
     */
    public boolean areUpdatedDevices = false;
    public boolean isLegalEntity = false;
    public boolean partner = false;
    public boolean paySystemEnable = true;
    /**
     * Chooses the wiping branch of logout when true; otherwise cameras are kept as placeholders.
     * logout sets it back to false after using it.
     */
    public boolean isUserLogout = false;
    /**
     * When true, a "bad username or password" weblogin failure starts a new renewal instead of
     * reporting INACTIVE_CLOUD. A user logout sets it back to false.
     */
    public boolean shouldIgnoreInvalidLogin = false;

    /**
     * Server objects for each home node under the same keys as homeNodeSessions, created by
     * FindCloudHome and FindSharedHome and used for weblogin, health and node requests.
     */
    private ConcurrentHashMap<String, Server> homeNodeConnections = null;
    /**
     * True while the home-find step of a renewal runs. While it is set, a renewal that joins an
     * existing group adds its handler but starts no weblogins.
     */
    private boolean homeFindNow = false;
    private AuthenticationMethod authenticationMethod = AuthenticationMethod.UNKNOWN;

    /**
     * Group of per-node /health requests. updateHealths runs it again while it exists and rebuilds
     * it only after it has been set to null.
     */
    private RequestGroup healthCloudHomeRequests = null;
    private RequestGroup findCloudRegionRequests = null;
    private RequestGroup regionCloudHomeRequests = null;

    /**
     * Allows silent Google sign-in when the method is GOOGLE. A successful oauth login clears it
     * and logout sets it again.
     */
    private boolean silentLogin = true;
    private float balance = 0;
    private float negativeBalance = 0;
    private String currency = "";

    private Subject<String> userUpdates = BehaviorSubject.create();
    private Subject<SessionAvailableEvent> cloudEvents = BehaviorSubject.create();
    /**
     * BehaviorSubjects replay the last value, so a late subscriber gets the current user, session
     * event or credentials at once.
     */
    private BehaviorSubject<Optional<Credentials>> credentialsSubject = BehaviorSubject.create();

    /**
     * Parallel lists filled by GetAvailableTimezones, name at index i and UTC offset at index i.
     * Both are null when not loaded, when the response was empty or when parsing failed.
     */
    private List<String> timezoneNames = null;
    private List<String> timezoneUTCs = null;

    private Context context;
    private PushRecipientRegistry pushRecipientRegistry;
    private DeviceFactory deviceFactory;
    private ServerRepository serverRepository;
    private CameraRepository cameraRepository;
    private CloudUserRepository cloudUserRepository;
    private AlarmsRepository alarmsRepository;
    private FirebaseAnalytics analytics;
    private SharedPreferences applicationSettings;

    /**
     * The second kind of secret, next to password. Null or empty means no oauth login (see
     * oauthIsEmpty), and it is never saved to preferences.
     */
    private String oauthKey;

    /**
     * Makes subscribing to connectivity events idempotent; subscribeToEvents and
     * unsubscribeFromEvents flip it under the object lock.
     */
    private boolean subscribed;

    @Inject
    public Cloud(Context context,
                 Connection connection,
                 PushRecipientRegistry pushRecipientRegistry,
                 DeviceFactory deviceFactory,
                 ServerRepository serverRepository,
                 CameraRepository cameraRepository,
                 CloudUserRepository cloudUserRepository,
                 AlarmsRepository alarmsRepository) {
        this.context = context;
        this.pushRecipientRegistry = pushRecipientRegistry;
        this.deviceFactory = deviceFactory;
        this.serverRepository = serverRepository;
        this.cameraRepository = cameraRepository;
        this.cloudUserRepository = cloudUserRepository;
        this.alarmsRepository = alarmsRepository;
        // The connection is set first, because prepareGoogleSignIn and the settings loading below
        // come before any request can be made.
        this.setConnection(connection);

        analytics = FirebaseAnalytics.getInstance(context);
        applicationSettings = PreferenceManager.getDefaultSharedPreferences(context);
        prepareGoogleSignIn();

        homeNodeSessions = new JSONObject();
        homeNodeConnections = new ConcurrentHashMap<>();

        id = "cloud";
        setSdkPort(443);

        // Loaded before setUser below, because setUser reports the analytics user property, whose
        // value depends on enable.
        enable = applicationSettings.getBoolean("preference_key_cloud_enable", false);

        cloudAddressFromSettings();

        setUser(applicationSettings.getString("preference_key_cloud_account", context.getString(R.string.default_cloud_user)));
        setPassword(applicationSettings.getString("preference_key_cloud_password", context.getString(R.string.default_cloud_password)));
        // valueOf throws IllegalArgumentException if the stored string is not one of the enum
        // names.
        authenticationMethod = AuthenticationMethod.valueOf(applicationSettings.getString("preference_key_cloud_auth_type", AuthenticationMethod.UNKNOWN.toString()));

        models = new HashMap<>();
        cameras = new HashMap<>();
        streamingCameraChannels = new HashMap<>();
        // Publishes the loaded enable flag on the inherited enableUpdates stream.
        enableUpdates.onNext(enable);
    }

    public void saveUser() {
        cloudUserRepository.saveUser(this.user);
    }

    public boolean isUserLegalEntity() {
        return isLegalEntity;
    }

    public boolean isDemoAccount() {
        // Compared without regard to case, so "DEMO" and "demo" both match the demo user resource.
        // user must be non-null here.
        return this.user.equalsIgnoreCase(context.getResources().getString(R.string.demo_user));
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }

    public void setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
    }

    public boolean isPartner() {
        return partner;
    }

    public boolean isPaySystemEnable() {
        return paySystemEnable;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    /**
     * Delivered on the io scheduler. Being a BehaviorSubject, it hands each new subscriber the
     * latest user at once.
     */
    public Observable<String> getUserUpdates() {
        return userUpdates.observeOn(Schedulers.io());
    }

    private void setOauthKey(String key) {
        this.oauthKey = key;
        updateCredentials();
    }

    @Override
    public void setUser(String user) {
        // Besides storing the user, this updates the analytics property, emits the user and
        // rebuilds credentials, so every call has those side effects.
        super.setUser(user);
        updateCloudUserProperty();
        userUpdates.onNext(this.user);
        updateCredentials();
    }

    private void setPassword(String password) {
        this.password = password;
        updateCredentials();
    }

    private void setPrimaryHome(String primaryHome) {
        this.primaryHome = primaryHome;
        updateCredentials();
    }

    /**
     * The secret is the password when it is non-blank and the oauth key otherwise. A Credentials
     * value is emitted only when user, that secret and primaryHome are all non-blank. For example,
     * after logout sets primaryHome to null an empty Optional is emitted. The object still carries
     * both password and oauthKey. synchronized because setters run on handler threads.
     */
    private synchronized void updateCredentials() {
        String secret = StringUtils.isNotBlank(this.password) ? password : oauthKey;
        Credentials credentials = StringUtils.isNotBlank(user, secret, primaryHome)
                ? new Credentials(user, password, oauthKey, primaryHome)
                : null;
        credentialsSubject.onNext(Optional.from(credentials));
    }

    /**
     * Empty Optionals are dropped, so subscribers never see a logout. Consecutive values compared
     * equal by equals are suppressed.
     */
    public Observable<Credentials> getCredentials() {
        return credentialsSubject.observeOn(Schedulers.io())
                .filter(optional -> optional.getValue() != null)
                .map(Optional::getValue)
                .distinctUntilChanged();
    }

    public Observable<SessionAvailableEvent> getSessionUpdates() {
        return cloudEvents.observeOn(Schedulers.io());
    }

    /**
     * A change is reported only when silent is false and a value differs. For example, balance
     * 10→10, negative 0→0 and "USD"→"USD" sends nothing, while 10→12 sends CloudBalanceChanged.
     * The fields are overwritten either way. An empty currency starts a /currencies fetch.
     */
    public void setBalanceInformation(float newBalance, float newNegativeBalance, String newCurrency, boolean silent) {
        boolean isHandleChange = !silent && (balance != newBalance || negativeBalance != newNegativeBalance || !currency.equals(newCurrency));

        balance = newBalance;
        currency = newCurrency;
        negativeBalance = newNegativeBalance;

        if (isHandleChange) {
            SubscriptionWindow.getCloudSubscription().send(new CloudBalanceChanged(), Subscribe.Tags.Update);
        }

        if (currency.isEmpty()) {
            Timber.d(TAG, "Fallback at balance information parsing: currency is empty");
            getCurrencies();
        }
    }

    /**
     * Both is_primary must be true and account must match the current user exactly; for example,
     * an account "Alice" against the user "alice" is not primary.
     */
    public boolean isPrimaryHomeNode(JSONObject jserver) {
        boolean isPrimary = Utils.optBoolean(jserver, "is_primary", false);
        String jaccount = jserver.optString("account", "");
        return isPrimary && user.contentEquals(jaccount);
    }

    /**
     * Used by updateHealths to hold off health polling while any node is still logging in; the
     * flag is set by FindCloudHome, FindSharedHome and renewSessionForNode.
     */
    private boolean isAnySessionStartingWeblogin() {
        Iterator<String> it = homeNodeSessions.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject session = homeNodeSessions.optJSONObject(key);
            if (session != null) {
                if (session.optBoolean("startingWeblogin", false)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false for an empty session set, for a non-object entry and for any session whose
     * updatingHealth is not true. An empty map therefore never counts as "all updated".
     */
    private boolean isAllSessionsUpdatingHealth() {
        synchronized (homeNodeSessions) {
            Iterator<String> it = homeNodeSessions.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject session = homeNodeSessions.optJSONObject(key);
                if (session == null) {
                    return false;
                }

                if (session.optBoolean("updatingHealth", false) == false) {
                    return false;
                }
            }

            return homeNodeSessions.length() > 0;
        }
    }

    /**
     * Same rule as above for finishWeblogin, which WebloginToCloud.reset sets. WebloginToCloud
     * uses it to decide when to report AVAILABLE and start health polling.
     */
    private boolean isAllSessionsCompleteWeblogin() {
        synchronized (homeNodeSessions) {
            Iterator<String> it = homeNodeSessions.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject session = homeNodeSessions.optJSONObject(key);
                if (session == null) {
                    return false;
                }

                if (session.optBoolean("finishWeblogin", false) == false) {
                    return false;
                }
            }

            return homeNodeSessions.length() > 0;
        }
    }

    /**
     * Enables the camera only if its guid was recorded by willBeStartStreamCameraChannel before
     * the camera existed, and removes the guid so this happens once.
     */
    public void enableWaitingStreamingCamera(CloudCamera cloudCamera) {
        if (waitingStreamingCamera != null && waitingStreamingCamera.contains(cloudCamera.id)) {
            waitingStreamingCamera.remove(cloudCamera.id);
            cloudCamera.enable();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Update)
    public void onNetworkChange(ConnectivityEvent event) {
        shutdown();
        enable();
    }

    @Subscribe(tagged = Subscribe.Tags.Create)
    public void onNetworkConnected(ConnectivityEvent event) {
        NetworkInfo network = event.getInfo();
        if (network.getState() == NetworkInfo.State.CONNECTED && isReadyForRenewSession()) {
            enable();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onNetworkDisconnected(ConnectivityEvent event) {
        NetworkInfo network = event.getInfo();
        if (network == null || (network.getState() == NetworkInfo.State.DISCONNECTED && isOnline())) {
            shutdown();
        }
    }

    @Deprecated
    public static Cloud getInstance() {
        TrassirApp trassirApp = TrassirApp.Companion.getInstance();
        return trassirApp.getAppComponent().getCloud();
    }

    /**
     * Sets the analytics property cloud_user to IsNotCloudUser when disabled, otherwise
     * DemoCloudUser or CloudUser depending on isDemoAccount.
     */
    private void updateCloudUserProperty() {
        String userProperty;
        if (!enable) {
            userProperty = "IsNotCloudUser";
        } else {
            userProperty = isDemoAccount()
                    ? "DemoCloudUser"
                    : "CloudUser";
        }

        analytics.setUserProperty("cloud_user", userProperty);
    }

    /**
     * Called at each renewSession; the subscribed flag keeps the cloud from being registered with
     * the connectivity subscription twice. disable undoes it.
     */
    private synchronized void subscribeToEvents() {
        if (!subscribed) {
            subscribed = true;
            SubscriptionWindow.getConnectivitySubscription().subscribe(this);
        }
    }

    private synchronized void unsubscribeFromEvents() {
        if (subscribed) {
            subscribed = false;
            SubscriptionWindow.getConnectivitySubscription().unsubscribe(this);
        }
    }

    /**
     * Asks for an ID token, email and profile; handleGoogleSignIn later posts the ID token as
     * "token" to /oauth.
     */
    private void prepareGoogleSignIn() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(context, signInOptions);
    }

    public boolean isGoogleSignInAvailable() {
        return false;
    }

    @Override
    public Subscription getEventSubscription() {
        return SubscriptionWindow.getCloudSubscription();
    }

    /**
     * commit writes synchronously. Only the authentication type is stored, not the oauth key, so
     * after a restart an oauth user goes through sign-in again.
     */
    public void saveToPreferences() {
        SharedPreferences.Editor editor = applicationSettings.edit();
        editor.putBoolean("preference_key_cloud_enable", enable);
        editor.putString("preference_key_cloud_host", address);
        editor.putString("preference_key_cloud_account", user);
        editor.putString("preference_key_cloud_password", password);
        editor.putString("preference_key_cloud_auth_type", authenticationMethod.toString());
        editor.commit();
    }

    /**
     * Each setter emits credentials. Clearing the oauth key before setting the password means the
     * final emission uses the password as the secret.
     */
    public void setCredentials(String user, String password) {
        setUser(user);
        setOauthKey("");
        setPassword(password);
    }

    /**
     * The password is cleared last, so the final credentials fall back to the oauth key as the
     * secret.
     */
    public void setOauthCredentials(String user, String oauthKey) {
        setUser(user);
        setOauthKey(oauthKey);
        setPassword("");
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getPrimaryRegion() {
        if (primaryRegion == null) {
            return address;
        } else {
            return primaryRegion;
        }
    }

    /**
     * "cn" and "ru" map to themselves and every other region to "sigma"; for example, "ua" gives
     * "sigma". A null region throws NullPointerException from the String switch.
     */
    public static String getSubDomainByRegion(String region) {
        switch (region) {
            case "cn":
                return "cn";
            case "ru":
                return "ru";
        }

        return "sigma";
    }

    /**
     * For example, "cn" gives "zh", "ua" gives "ua" and "de" falls through to "en".
     */
    public static String getUserLanguageByRegion(String region) {
        switch (region) {
            case "cn":
                return "zh";
            case "ru":
                return "ru";
            case "ua":
                return "ua";
        }

        return "en";
    }

    /**
     * Placeholders count too, so this is true after a network logout that kept placeholders.
     */
    public boolean hasCameras() {
        camerasGuard.lock();
        try {
            return cameras.size() > 0;
        } finally {
            camerasGuard.unlock();
        }
    }

    /**
     * A shallow copy made under the lock, so callers can iterate without holding camerasGuard
     * while other threads change the map.
     */
    HashMap<String, CloudCamera> copyOfCameras() {
        camerasGuard.lock();
        try {
            return new HashMap<>(cameras);
        } finally {
            camerasGuard.unlock();
        }
    }

    HashMap<String, CloudTrassirModel> copyOfTrassirModels() {
        modelsGuard.lock();
        try {
            return new HashMap<>(models);
        } finally {
            modelsGuard.unlock();
        }
    }

    public List<CloudTrassirModel> getTrassirModels() {
        modelsGuard.lock();
        try {
            return new ArrayList<>(models.values());
        } finally {
            modelsGuard.unlock();
        }
    }

    /**
     * Skips shared cameras and cameras with no stored channels, then makes one ServiceEntity per
     * channel that has a non-empty tariff. The online flag passed along is true only when the
     * camera's health reports CONNECTED.
     */
    public List<ServiceEntity> getCloudCameraServices() {
        List<ServiceEntity> cloudServices = new LinkedList<>();
        CloudTariffs.Tariff[] cloudTariffs = CloudTariffs.getTariffs();
        HashMap<String, CloudCamera> servers = copyOfCameras();

        Iterator<HashMap.Entry<String, CloudCamera>> it = servers.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, CloudCamera> entry = it.next();
            CloudCamera server = entry.getValue();
            if (server == null || server.isShared) {
                continue;
            }

            Channels channels = MainActivity.settings.getServerChannels(server.id);
            if (channels == null) {
                continue;
            }

            Iterator<HashMap.Entry<String, Channel>> iterator = channels.entrySet().iterator();
            while (iterator.hasNext()) {
                Channel channel = iterator.next().getValue();
                if (channel.tariff != null && !channel.tariff.isEmpty()) {
                    ServiceEntity shopService = ServiceEntity.constructService(channel,
                            (server.health != null && server.health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED),
                            cloudTariffs);
                    cloudServices.add(shopService);
                }
            }
        }

        return cloudServices;
    }

    /**
     * Ends the session in one of two modes. If isUserLogout is false, every camera is turned into
     * a placeholder (announced with Create when new), and placeholders plus their channels are
     * saved to cameraRepository and kept in the cameras map. If it is true, channels are deleted
     * with Delete events, the push recipient is unregistered and repositories are cleared. Both
     * modes then reset the session fields, cancel the pending request groups, set NOT_AVAILABLE
     * and send the shutdown events.
     */
    public void logout() {
        HashMap<String, CloudCamera> acopyOfCameras = copyOfCameras();
        Map<String, CloudCameraPlaceholder> placeholders = new HashMap<>();
        Settings settings = MainActivity.settings;
        List<Channel> channels = new ArrayList<>();
        Iterator<HashMap.Entry<String, CloudCamera>> it = acopyOfCameras.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, CloudCamera> entry = it.next();
            CloudCamera camera = entry.getValue();
            Channels tempChannels = settings.getServerChannels(camera.id);

            if (!isUserLogout) {
                if (!(camera instanceof CloudCameraPlaceholder)) {
                    camera = new CloudCameraPlaceholder(camera);
                    getEventSubscription().send(camera, Subscribe.Tags.Create);
                }

                // Keyed by connectionKey so that the later cameras.putAll restores each
                // placeholder under the same key its camera had.
                placeholders.put(camera.connectionKey(), (CloudCameraPlaceholder) camera);

                if (tempChannels != null) {
                    channels.addAll(tempChannels.values());
                }
            } else {
                SubscriptionWindow.getChannelSubscription()
                        .send(new CloudShutdownEvent(tempChannels), Subscribe.Tags.Delete);

                settings.removeServerChannels(camera);
            }
        }

        if (isUserLogout) {
            isUserLogout = false;
            shouldIgnoreInvalidLogin = false;
            if (FeatureToggleRegistry.isAlarmsEnabled()) {
                // Read before setPrimaryHome(null) and setSid("") further down, because
                // unregistering needs both the current primary home and the current sid.
                String primaryHome = this.primaryHome;
                if (primaryHome != null) {
                    pushRecipientRegistry.unregister(
                            primaryHome,
                            getCurrentSid());
                }
            }

            alarmsRepository.clearAll();
            cameraRepository.deleteCloudCameraChannels();
            cameraRepository.deleteCameraPlaceholders();
            settings.removeCloudTrassirChannels();
        } else {
            cameraRepository.saveCameraPlaceholders(placeholders.values());
            cameraRepository.saveCloudCameraChannels(channels);
        }

        areUpdatedDevices = false;

        // Clearing primaryHome makes updateCredentials emit an empty Optional, which
        // getCredentials filters out.
        setPrimaryHome(null);
        setSid("");
        guestKey = null;
        setOauthKey(null);
        supportMultiaccount = false;
        homeNodeSessions = new JSONObject();
        homeNodeConnections.clear();

        // After a user logout the placeholders map is empty, so the cameras map ends up empty;
        // otherwise it holds only placeholders.
        camerasGuard.lock();
        try {
            cameras.clear();
            cameras.putAll(placeholders);
        } finally {
            camerasGuard.unlock();
        }

        modelsGuard.lock();
        try {
            models.clear();
        } finally {
            modelsGuard.unlock();
        }

        attemptConnectionCount = 0;

        RequestGroup cloudHomeRequestGroup;
        RequestGroup findCloudRegionGroup;

        silentLogin = true;
        connection.cancelServerRequests(this);
        // The group references are read first and the fields set to null under
        // renew_session_guard, so a renewal that starts now sees null and builds a fresh group;
        // the captured groups are cancelled afterwards.
        cloudHomeRequestGroup = this.regionCloudHomeRequests;
        findCloudRegionGroup = this.findCloudRegionRequests;

        renew_session_guard.lock();
        if (renew_session_requests != null) {
            renew_session_requests.cancel();
            renew_session_requests = null;
        }

        findCloudRegionRequests = null;
        regionCloudHomeRequests = null;
        renew_session_guard.unlock();

        if (findCloudRegionGroup != null) {
            findCloudRegionGroup.cancel();
        }

        if (cloudHomeRequestGroup != null) {
            cloudHomeRequestGroup.cancel();
        }

        if (healthCloudHomeRequests != null) {
            healthCloudHomeRequests.cancel();
        }

        healthCloudHomeRequests = null;
        isOnline = false;

        renew_session_guard.lock();
        renew_session_requests = null;
        renew_session_guard.unlock();

        // Goes through the override below, which does nothing when the state is already
        // NOT_AVAILABLE.
        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
        getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Update);
        SubscriptionWindow.getChannelSubscription().send(new CloudShutdownEvent(), Subscribe.Tags.Finish);
        SubscriptionWindow.getCloudSubscription().send(new CloudShutdownEvent(), Subscribe.Tags.Finish);
    }

    @Override
    public void connect() {
        lastConnectionLog = null;

        if (!isActiveConnectingNow()) {
            clearInnerStates();
            renewSessionInternal(new EnableAndConnect());
        }

        saveToPreferences();
        cloudAddressFromSettings();

        if (FeatureToggleRegistry.isAlarmsEnabled() && !this.user.isEmpty()) {
            pushRecipientRegistry.register();
        }
    }

    private GoogleSignInClient googleSignInClient;

    /**
     * The saved host preference overrides the default host only when it is non-empty and different
     * from the default.
     */
    private void cloudAddressFromSettings() {
        this.address = context.getString(R.string.default_cloud_host);
        String preferenceAddres = applicationSettings.getString("preference_key_cloud_host", "");
        if (!preferenceAddres.contentEquals("") && !preferenceAddres.contentEquals(this.address)) {
            this.address = preferenceAddres;
        }
    }

    /**
     * Forgets session references without cancelling groups or touching cameras, unlike logout. It
     * is used by connect just before a new renewal.
     */
    private void clearInnerStates() {
        primaryRegion = null;
        setPrimaryHome(null);
        isOnline = false;
        homeNodeSessions = new JSONObject();
        homeNodeConnections.clear();
        healthCloudHomeRequests = null;
        last_error = null;
        redirect = null;
        setOauthKey(null);

        renew_session_guard.lock();
        renew_session_requests = null;
        renew_session = null;
        regionCloudHomeRequests = null;
        findCloudRegionRequests = null;
        renew_session_guard.unlock();
    }

    /**
     * Switches to GOOGLE and CONNECTING. The task may already be finished, in which case the
     * result is handled at once; otherwise handleGoogleSignIn runs as a completion listener.
     */
    private void performSilentGoogleSignIn() {
        if (isActiveConnectingNow()) {
            return;
        }

        setAuthenticationMethod(AuthenticationMethod.GOOGLE);
        setAvailabilty(Server.AvailabilityState.CONNECTING);

        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            handleGoogleSignIn(task);
        } else {
            task.addOnCompleteListener(this::handleGoogleSignIn);
        }
    }

    /**
     * On success the ID token is posted to /oauth, the user is set to the account email and true
     * is returned; OauthLoginHandler later overwrites the user with the login the server returns.
     * On ApiException the client signs out, the oauth key is cleared and the method becomes NONE,
     * which stops renewSessionInternal. Status code 12500 stores a localized message and sends
     * Failed; any other code sends Update. Both failure paths return false.
     */
    public boolean handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        last_error = null;
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String token = account.getIdToken();
            Timber.tag("GMS").e("GoogleSignIn: successful");
            JSONObject params = new JSONObject();
            try {
                params.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            makeCloudOauth(params);
            setUser(account.getEmail());
            return true;
        } catch (ApiException e) {
            Timber.tag("GMS").e("GoogleSignIn: failed with code %s", GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            int resultCode = e.getStatusCode();
            googleSignInClient.signOut();
            setOauthKey(null);
            setAuthenticationMethod(AuthenticationMethod.NONE);
            setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE);

            if (resultCode == 12500) {
                last_error = context.getString(R.string.google_auth_failed);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Failed);
            } else {
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Update);
            }
        }

        return false;
    }

    private void makeCloudOauth(JSONObject params) {
        // An enabled cloud is logged out first, so state from the previous session is dropped
        // before the oauth login.
        if (this.enable) {
            logout();
        }

        setAuthenticationMethod(AuthenticationMethod.GOOGLE);
        this.enable = true;
        try {
            params.put("type", "google_token");
            params.put("locale", context.getString(R.string.country_code));
        } catch (JSONException e) {
        }

        cloudOauthConnection(new OauthLoginHandler(), params.toString());
    }

    private boolean oauthIsEmpty() {
        return oauthKey == null || oauthKey.equals("");
    }

    /**
     * Streaming bookkeeping is cleared before logout; logout still keeps placeholders unless
     * isUserLogout is set.
     */
    public void shutdown() {
        streamingCameraChannels.clear();
        waitingStreamingCamera = null;
        logout();
    }

    /**
     * After the superclass disable, balance and currency are reset, Google signs out, the oauth
     * key is cleared and settings are saved. Then a Delete event goes out for every former model
     * and every former non-placeholder camera, followed by enumeration Complete and Finish events,
     * so listeners drop them.
     */
    public void disable() {
        unsubscribeFromEvents();
        // taken before super.disable() logs out, which empties both maps
        HashMap<String, CloudTrassirModel> oldModels = copyOfTrassirModels();
        HashMap<String, CloudCamera> oldCameras = copyOfCameras();
        super.disable();
        this.balance = 0;
        this.currency = "";
        googleSignInClient.signOut();
        setOauthKey(null);
        saveToPreferences();

        Iterator<Map.Entry<String, CloudTrassirModel>> modelsIterator = oldModels.entrySet().iterator();
        while (modelsIterator.hasNext())
            SubscriptionWindow.getCloudSubscription().send(modelsIterator.next().getValue(), Subscribe.Tags.Delete);

        Iterator<Map.Entry<String, CloudCamera>> camerasIterator = oldCameras.entrySet().iterator();
        while (camerasIterator.hasNext()) {
            CloudCamera camera = camerasIterator.next().getValue();
            if (!(camera instanceof CloudCameraPlaceholder))
                SubscriptionWindow.getCloudSubscription().send(camera, Subscribe.Tags.Delete);
        }

        SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Complete);
        SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
        updateCloudUserProperty();
    }

    public String getName() {
        return getPrimaryRegion();
    }

    /**
     * If a connection with the model's key is already in settings, its name and nodeKey are
     * updated. A model already stored under that key sends Update. A new model sends Create,
     * restarts that connection when it is enabled but offline, and is saved to serverRepository
     * under the current user.
     */
    synchronized public void addTrassirModel(CloudTrassirModel model) {
        Server prevConnection = MainActivity.settings.getServerConnection(model.getConnectionKey());
        if (prevConnection != null) {
            prevConnection.name = model.getName();
            prevConnection.nodeKey = model.getNodeKey();
        }

        boolean replaceModel = false;

        modelsGuard.lock();
        try {
            replaceModel = (models.put(model.getConnectionKey(), model) != null);
        } finally {
            modelsGuard.unlock();
        }

        if (replaceModel) {
            SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Update);
        } else {
            SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Create);

            if (prevConnection != null && prevConnection.enable && !prevConnection.isOnline()) {
                prevConnection.shutdown();
                prevConnection.enable();
            }

            serverRepository.saveServer(model, user);
        }
    }

    /**
     * Matches a stored key equal to the server's connection key. Failing that, it matches a model
     * whose guid equals server.id when a key built from guid and hub equals the server's key; the
     * server's key is then rewritten to the model's own key. Returns null when nothing matches.
     */
    synchronized public CloudTrassirModel findTrassirModel(Server server) {
        HashMap<String, CloudTrassirModel> aCopyOfTrassirModels = copyOfTrassirModels();
        Iterator<Map.Entry<String, CloudTrassirModel>> it = aCopyOfTrassirModels.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, CloudTrassirModel> enrty = it.next();
            CloudTrassirModel model = enrty.getValue();
            if (enrty.getKey().contentEquals(server.connectionKey())) {
                return model;
            } else if (model.getGuid().contentEquals(server.id)) {
                String connectionKey = Utils.createConnectionKey(model.getGuid(), model.getHub());

                if (server.connectionKey().contentEquals(connectionKey)) {
                    server.setConnectionKey(model.getConnectionKey());
                    return model;
                }
            }
        }

        return null;
    }

    synchronized public CloudTrassirModel getTrassirModel(String connectionKey) {
        modelsGuard.lock();
        try {
            return models.get(connectionKey);
        } finally {
            modelsGuard.unlock();
        }
    }

    /**
     * With addAsLost, old channels are passed with CHANNEL_LOST and current channels with CHANNEL;
     * otherwise the two types are swapped. The merge is then put into current, which the method
     * changes in place and stores in settings for the device.
     */
    public void addOrReplaceCameraWithChannels(CloudCamera server, Channels old, Channels current, boolean addAsLost) {
        Channels allChannels = new Channels();

        if (addAsLost) {
            allChannels.putAllByResourseType(old, CloudResponseParser.ChannelResourceType.CHANNEL_LOST);
            allChannels.putAllByResourseType(current, CloudResponseParser.ChannelResourceType.CHANNEL);
        } else {
            allChannels.putAllByResourseType(current, CloudResponseParser.ChannelResourceType.CHANNEL_LOST);
            allChannels.putAllByResourseType(old, CloudResponseParser.ChannelResourceType.CHANNEL);
        }

        current.putAll(allChannels);
        MainActivity.settings.setServerChannels(server.id, current);

        addCamera(server);

        // Looks the camera up by guid, so the event carries whatever object the map holds, which
        // is the existing entry when addCamera found the key already present.
        SubscriptionWindow.getCloudSubscription().send(getCameraByDeviceGuid(server.id), Subscribe.Tags.Update);

        // Each channel whose key already existed in old gets Update on both the camera and the
        // channel subscription; new keys get Create.
        for (HashMap.Entry<String, Channel> entry : current.entrySet()) {
            Channel channel = entry.getValue();
            if (old != null && old.containsKey(entry.getKey())) {
                server.getEventSubscription().send(channel, Subscribe.Tags.Update);
                SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Subscribe.Tags.Update);
            } else {
                server.getEventSubscription().send(channel, Subscribe.Tags.Create);
                SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Subscribe.Tags.Create);
            }
        }

        enableWaitingStreamingCamera(server);
    }

    synchronized public void replaceCamera(CloudCamera server) {
        camerasGuard.lock();
        try {
            // only a camera still held is replaced, so an update handled after sign-out adds none
            if (cameras.containsKey(server.connectionKey()))
                cameras.put(server.connectionKey(), server);
        } finally {
            camerasGuard.unlock();
        }
    }

    synchronized public void removeCameraByConnectionKey(String key) {
        camerasGuard.lock();
        try {
            cameras.remove(key);
        } finally {
            camerasGuard.unlock();
        }
    }

    /**
     * When the key is already present the new object is not stored: Update is sent for it and
     * false is returned. Otherwise it is put in the map, Create is sent and true is returned. An
     * exception is logged and also returns true.
     */
    synchronized public boolean addCamera(CloudCamera server) {
        try {
            Boolean replaceCamera = false;
            camerasGuard.lock();
            try {
                replaceCamera = !cameras.isEmpty() && cameras.containsKey(server.connectionKey());
            } finally {
                camerasGuard.unlock();
            }

            if (replaceCamera) {
                SubscriptionWindow.getCloudSubscription().send(server, Subscribe.Tags.Update);
                return false;
            }

            camerasGuard.lock();
            try {
                cameras.put(server.connectionKey(), server);
            } finally {
                camerasGuard.unlock();
            }

            SubscriptionWindow.getCloudSubscription().send(server, Subscribe.Tags.Create);
            return true;
        } catch (Exception e) {
            Timber.e("Failed to add camera %s", server);
            return true;
        }
    }

    synchronized void addCameraPlaceholder(CloudCameraPlaceholder placeholder) {
        // Nothing is added when any camera, real or placeholder, already has the same device guid.
        CloudCamera cloudCamera = getCameraByDeviceGuid(placeholder.id);
        if (cloudCamera != null) return;

        camerasGuard.lock();
        try {
            cameras.put(placeholder.connectionKey(), placeholder);
        } finally {
            camerasGuard.unlock();
        }

        SubscriptionWindow.getCloudSubscription().send(placeholder, Subscribe.Tags.Create);
    }

    /**
     * Runs from UpdateCloudHealth once every home node has finished a health update. Every entry
     * still a placeholder at that point is deleted with Delete events, its channels are removed
     * from settings and it is taken out of the map.
     */
    private void removeCameraPlaceholders() {
        Iterator<Map.Entry<String, CloudCamera>> it = copyOfCameras().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CloudCamera> entry = it.next();
            CloudCamera camera = entry.getValue();

            if (camera instanceof CloudCameraPlaceholder) {
                SubscriptionWindow.getCloudSubscription().send(camera, Subscribe.Tags.Delete);

                Channels channels = MainActivity.settings.getServerChannels(camera.id);
                SubscriptionWindow.getChannelSubscription()
                        .send(new CloudShutdownEvent(channels), Subscribe.Tags.Delete);

                MainActivity.settings.removeServerChannels(camera);
                removeCameraByConnectionKey(entry.getKey());
            }
        }
    }

    synchronized public CloudCamera getCameraByConnectionKey(String key) {
        camerasGuard.lock();
        try {
            return cameras.get(key);
        } finally {
            camerasGuard.unlock();
        }
    }

    /**
     * A linear scan over a copy by device id. When several entries share an id, which one is
     * returned depends on HashMap order. Returns null when none match.
     */
    public CloudCamera getCameraByDeviceGuid(String device_guid) {
        Iterator<Map.Entry<String, CloudCamera>> it = copyOfCameras().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CloudCamera> entry = it.next();
            CloudCamera camera = entry.getValue();

            if (camera.id.contentEquals(device_guid))
                return camera;
        }

        return null;
    }

    /**
     * A channel with a non-empty tariff is served through the camera's vtrassir connection when
     * the camera has one; every other case returns the camera itself.
     */
    synchronized public CloudCamera getCameraConnectionByChannelId(ChannelId cid) {
        CloudCamera camera = getCameraByDeviceGuid(cid.server);

        if (camera == null)
            return null;

        Channel channel = camera.getChannel(cid.channel);
        if (channel != null && channel.tariff != null && channel.tariff.length() > 0 && camera.vtrassir != null)
            return camera.vtrassir;
        else
            return camera;
    }

    /**
     * An unknown camera has its guid remembered in waitingStreamingCamera for
     * enableWaitingStreamingCamera. A known camera is enabled if it was disabled or
     * INACTIVE_CLOUD_CAMERA, and the channel id is added to the set under the camera's connection
     * key.
     */
    public void willBeStartStreamCameraChannel(ChannelId cid) {
        CloudCamera camera = getCameraConnectionByChannelId(cid);

        if (camera == null) {
            if (waitingStreamingCamera == null)
                waitingStreamingCamera = new HashSet<String>();

            waitingStreamingCamera.add(cid.server);
            return;
        }

        if (camera.enable == false || camera.getCurrentAvailability() == AvailabilityState.INACTIVE_CLOUD_CAMERA) {
            camera.setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            camera.enable();
        }

        final String connectionKey = camera.connectionKey();
        Set<String> channels = null;
        if (streamingCameraChannels.containsKey(connectionKey) == false) {
            channels = new HashSet<String>();
            streamingCameraChannels.put(connectionKey, channels);
        } else {
            channels = streamingCameraChannels.get(connectionKey);
        }

        channels.add(cid.getId());
    }

    /**
     * Removes the channel id. If the camera is enabled, a background task checks again after 8000
     * ms and disables the camera only if its set is still empty then. For example, a channel
     * stopped and another started on the same camera 3 s later leaves the set non-empty, so the
     * camera stays enabled.
     */
    public void didStopStreamCameraChannel(ChannelId cid) {
        CloudCamera camera = getCameraConnectionByChannelId(cid);

        if (camera == null)
            return;

        final String connectionKey = camera.connectionKey();

        // Returns early when the key is absent. In that case the delayed disable below is not
        // scheduled.
        if (streamingCameraChannels.containsKey(connectionKey) == false)
            return;

        streamingCameraChannels.get(connectionKey).remove(cid.getId());

        if (camera.enable) {
            MainActivity.runOnBackgroundThread(() -> {
                if (streamingCameraChannels.containsKey(connectionKey) == false)
                    return;

                Set<String> channels = streamingCameraChannels.get(connectionKey);
                if (channels == null || channels.isEmpty() == false) {
                    return;
                }

                CloudCamera camera2 = getCameraConnectionByChannelId(cid);
                if (camera2 == null)
                    return;

                camera2.disable();

                if (waitingStreamingCamera != null)
                    waitingStreamingCamera.remove(camera2.id);

                streamingCameraChannels.remove(connectionKey);
            }, 8000);
        }
    }

    /**
     * Marks the node as starting weblogin, which pauses updateHealths, and reports
     * WAIT_RECONNECTING_TIMEOUT with a Failed event. A node of the user's own account triggers a
     * full logout and a fresh renewal; any other account gets a node weblogin with an empty
     * session id.
     */
    public void renewSessionForNode(String homeSessionServerAddress) {
        Server connection = homeNodeConnections.get(homeSessionServerAddress);
        if (connection == null)
            return;

        JSONObject home = homeNodeSessions.optJSONObject(homeSessionServerAddress);
        if (home == null)
            return;

        try { home.put("startingWeblogin", true); } catch (JSONException e) { e.printStackTrace(); }

        setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);

        SubscriptionWindow.getCloudSubscription().send(
                new SessionAvailableEvent(this), Subscribe.Tags.Failed);

        HttpsRequest request = connection.makeRequest();
        request.ignoreOfflineServer(true);
        request.renewExpiredSesion(false);
        request.setServerSessionId("");

        String jaccount = home.optString("account");
        if (jaccount.contentEquals(user)) {
            logout();
            renewSessionInternal(new EnableAndConnect());
        } else
            webloginToCloudNode(request, new WebloginToCloud(homeSessionServerAddress), jaccount);

        request.execute();
    }

    public String getNodeSid(String nodeKey) {
        return getAttributeFromNode(nodeKey, "sid");
    }

    public String getNode(String nodeKey) {
        return getAttributeFromNode(nodeKey, "node");
    }

    /**
     * Returns null for an empty key, an unknown node or an attribute whose value is empty, never
     * an empty string.
     */
    private String getAttributeFromNode(String nodeKey, String attr) {
        if (!TextUtils.isEmpty(nodeKey)) {
            JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
            if (home != null) {
                String sid = home.optString(attr);
                if (!sid.isEmpty())
                    return sid;
            }
        }

        return null;
    }

    public boolean isHealthUpdating() {
        return (healthCloudHomeRequests != null && healthCloudHomeRequests.isExecuting());
    }

    /**
     * Checks run in order: disabled, then no sid yet (renew first and run again on reset if
     * online), then no homes while connecting, then a node still logging in, then a running group.
     * An existing idle group is executed again. Otherwise a new group gets one /health request for
     * each online node connection.
     */
    public void updateHealths() {
        if (this.isDisabledConnection()) return;

        if (getCurrentSid().length() == 0 && isReadyForRenewSession()) {
            renewSessionInternal(new JsonResponseHandler() {
                @Override
                public void reset(Response response) {
                    if (isOnline())
                        updateHealths();
                }
            });

            return;
        }

        if (homeNodeSessions.length() == 0 && this.isActiveConnectingNow())
            return;

        if (isAnySessionStartingWeblogin())
            return;

        if (healthCloudHomeRequests != null && healthCloudHomeRequests.isExecuting()) {
            return;
        }

        if (healthCloudHomeRequests != null && !healthCloudHomeRequests.isExecuting()) {
            healthCloudHomeRequests.execute();
            return;
        }

        RequestGroup group = Connection.makeRequestGroup("updateCloudHealths");
        // Delays passed to the group in milliseconds: 2000 before start and 30000 after.
        group.setStartDelay(2000L);
        group.setPostDelay(30000L);
        group.addHandler(new BaseResponseHandler() {
            public void running(Request request) {
                setAvailabilty(AvailabilityState.WAIT_CLOUD_DEVICES);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Requested);
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Running);
            }

            @Override
            public void complete(Response response) {
                // AVAILABLE and Complete are reported only if the cloud is online and no error was
                // recorded; EnumerateCloudTrassirModels Finish is sent in either case.
                if (isOnline() && last_error == null) {
                    setAvailabilty(AvailabilityState.AVAILABLE);
                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Complete);
                }

                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
            }
        });

        boolean added = false;
        Iterator<String> it = homeNodeSessions.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject jhome = homeNodeSessions.optJSONObject(key);
            if (jhome == null) continue;

            Server connection = homeNodeConnections.get(key);
            if (connection == null)
                continue;

            if (!connection.isOnline())
                continue;

            HttpsRequest request = connection.makeRequest();
            request.ignoreOfflineServer(true);
            request.renewExpiredSesion(false);
            updateHealthForNode(request, key);
            group.addRequest("UpdateHealthFor:" + jhome.optString("account"), request);
            added = true;
        }

        // With no online node the field becomes null, so the next call builds a new group.
        if (added) {
            healthCloudHomeRequests = group;
            if (!healthCloudHomeRequests.isExecuting())
                healthCloudHomeRequests.execute();
        } else
            healthCloudHomeRequests = null;
    }

    /**
     * Building UpdateCloudHealth resets the node's updatingHealth flag to false. Manual executing
     * leaves the run to the caller, either a group or an explicit execute.
     */
    public void updateHealthForNode(Request r, String key) {
        r.addHandler(new UpdateCloudHealth(key));
        r.setManualExecuting();
        r.get("/health");
    }

    public void requestBalanceRefresh() {
        // The key uses the "node|account" format that FindCloudHome stores, for example
        // "hostA|userA" when primaryHome is hostA and primaryAccount is userA.
        Server connection = homeNodeConnections.get(primaryHome + "|" + primaryAccount);
        if (connection == null) {
            Timber.d(TAG, "Could not request balance: no home node");
            return;
        }

        if (!connection.isOnline()) {
            Timber.d(TAG, "Could not request balance: home node is offline");
            return;
        }

        HttpsRequest request = connection.makeRequest();
        request.addHandler(new UpdateBalanceHandler());
        request.get("/balance");
    }

    public boolean userHasDefinedCurrency() {
        return currency != null && !currency.isEmpty();
    }

    public String getUserCurrency() {
        return currency;
    }

    public float getUserBalance() {
        return balance;
    }

    public float getUserMaxNegativeBalance() {
        return negativeBalance;
    }

    @Override
    public void updateHealth(Request r) {
        updateHealthForNode(r, r.server.nodeKey);
    }

    /**
     * The camera is forgotten, then health is refreshed from every node whether or not a camera
     * was passed.
     */
    public void deleteCloudCameraInformation(CloudCamera camera) {
        if (camera != null) {
            forgetCloudCamera(camera);
        }

        updateHealths();
    }

    /**
     * Only shared cameras whose owner equals the given user are forgotten; the user's own cameras
     * stay.
     */
    public void forgetCloudCamerasFromUser(String user) {
        HashMap<String, CloudCamera> aCopyOfCameras = copyOfCameras();

        Iterator<HashMap.Entry<String, CloudCamera>> it = aCopyOfCameras.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, CloudCamera> entry = it.next();
            CloudCamera camera = entry.getValue();

            if (camera != null && camera.isShared && camera.user.equals(user)) {
                forgetCloudCamera(camera);
            }
        }

        updateHealths();
    }

    /**
     * Sends Delete for the camera and its channels, drops its settings channels and streaming
     * bookkeeping and disables it. The cameras map itself is not changed here.
     */
    private void forgetCloudCamera(CloudCamera camera) {
        SubscriptionWindow.getCloudSubscription().send(camera, Subscribe.Tags.Delete);

        Channels channels = MainActivity.settings.getServerChannels(camera.id);
        SubscriptionWindow.getChannelSubscription()
                .send(new CloudShutdownEvent(channels), Subscribe.Tags.Delete);

        MainActivity.settings.removeServerChannels(camera);
        if (waitingStreamingCamera != null)
            waitingStreamingCamera.remove(camera.id);

        if (streamingCameraChannels != null)
            streamingCameraChannels.remove(camera.connectionKey());

        camera.disable();
    }

    /**
     * The request joins the find-region group when one exists, but it is executed in either case.
     */
    public void createFindCloudHomeRequestForAccount(String account) {
        Request r = findCloudHome(account, new FindSharedHome());
        r.renewExpiredSesion(false);
        if (findCloudRegionRequests != null)
            findCloudRegionRequests.addRequest("find-shared-cloud-home", r);

        r.execute();
    }

    /**
     * The body is built with JSONObject.quote, so a user such as a"b is sent escaped as "a\"b".
     * Manual executing lets the caller choose whether a group or execute runs it; requests go to
     * the "cloud" queue.
     */
    private Request findCloudHome(String user, ResponseHandler handler) {
        Request request = this.makeRequest();
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        request.addHandler(handler);
        request.json_encode_parameters = true;
        request.setManualExecuting();
        request.setQueueName("cloud");
        request.post("/home-find", "{\"user\" : " + JSONObject.quote(user) + "}");
        return request;
    }

    private void webloginToCloud(Request request, ResponseHandler handler, String body) {
        request.ignoreOfflineServer(false);
        request.addHandler(handler);
        request.setQueueName("cloud");
        request.setManualExecuting();
        request.post("/weblogin", body);
    }

    /**
     * Null keys become empty strings and the values are URL-encoded. For example, a null oauth
     * key, guest key "g 1" and account "x" give
     * recaptcha=&client=...&guest_key=g+1&oauth_key=&login=x.
     */
    private StringBuilder getCommonWebloginParams(String account) {
        StringBuilder b = new StringBuilder();

        String key = oauthKey;
        if (key == null)
            key = "";

        String gKey = guestKey;
        if (gKey == null)
            gKey = "";

        b.append("recaptcha=").append("&");
        b.append("client=Mobile Trassir Client for Android").append("&");
        b.append("guest_key=").append(formValue(gKey)).append("&");
        b.append("oauth_key=").append(formValue(key)).append("&");
        // String.valueOf turns a null account into the literal text "null".
        b.append("login=").append(formValue(String.valueOf(account)));

        return b;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the IllegalStateException path is
     * not expected to run.
     */
    private static String formValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extends the common fields with account_name, the version number, locale, the password (empty
     * when null) and username, all URL-encoded except the version.
     */
    private void webloginToPrimaryNode(Request request, ResponseHandler handler, String account) {
        StringBuilder b = getCommonWebloginParams(account).append("&");

        if (account == null)
            account = "";
        else
            account = "account_name=".concat(formValue(account));

        String password_str = "";
        if (password != null)
            password_str = password;

        b.append(account).append("&");
        b.append("version=").append(StringUtils.getVersionNameAsInt()).append("&");
        b.append("locale=").append(formValue(context.getString(R.string.country_code))).append("&");
        b.append("password=").append(formValue(password_str)).append("&");
        b.append("username=").append(formValue(String.valueOf(this.user)));

        webloginToCloud(request, handler, b.toString());
    }

    /**
     * Uses only the common fields plus an empty password, so the node login relies on the oauth or
     * guest key carried in those fields.
     */
    private void webloginToCloudNode(Request request, ResponseHandler handler, String account) {
        StringBuilder b = getCommonWebloginParams(account).append("&");
        b.append("password=");
        webloginToCloud(request, handler, b.toString());
    }

    public void searchDevice(ResponseHandler handler, String query) {
        Request request = this.makeRequest();
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        request.addHandler(handler);
        request.get("/device-search", query);
    }

    public void addDeviceToCloud(ResponseHandler handler, String query, String body) {
        Request request = this.makeRequest();
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        request.addHandler(handler);
        request.json_encode_parameters = true;
        request.post("/device-add?" + query, body);
    }

    public void cloudOauthConnection(ResponseHandler handler, String body) {
        // Built from the superclass request, so this class's primaryHome and redirect address
        // choice is skipped and a fixed server address is set instead.
        HttpsRequest request = super.makeRequest();
        request.renewExpiredSesion(false);
        request.setServerAddress("https://ru.cloud.example");
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        request.addHandler(handler);
        Log.e(TAG, "cloudOauthConnection: " + this.address);
        request.json_encode_parameters = true;
        request.post("/oauth", body);
    }

    @Override
    public boolean isActiveConnectingNow() {
        return super.isActiveConnectingNow() && !areUpdatedDevices;
    }

    @Override
    public void renewSession(JsonResponseHandler handler) {
        subscribeToEvents();

        if (!isDisabledConnection() && !isInactiveConnection() && !isActiveConnectingNow()) {
            if (isReadyForRenewSession()) {
                lastConnectionLog = null;
                attemptConnectionCount++;
            }

            renewSessionInternal(handler);
        }
    }

    @Override
    public Completable renewSession() {
        return Completable.create(emitter -> renewSessionInternal(new CompletableHandler(emitter)));
    }

    /**
     * The first caller creates renew_session_requests, reports CONNECTING, nests a find-region
     * group and queues the home-find request. A later caller while that group exists only adds its
     * handler, and may weblogin to every known node. For example, FindCloudHome calling back with
     * WebloginToAllHomes after filling homeNodeSessions takes the second path.
     */
    public void renewSessionInternal(JsonResponseHandler handler) {
        if (authenticationMethod == AuthenticationMethod.NONE)
            return;

        // An email user with an empty oauth key but method EMAIL goes on to weblogin with the
        // password; UNKNOWN always tries Google first.
        if (oauthIsEmpty() && (authenticationMethod == AuthenticationMethod.UNKNOWN
                || (authenticationMethod == AuthenticationMethod.GOOGLE && isSilentLogin()))) {
            performSilentGoogleSignIn();
            return;
        }

        boolean isNewRenewSession = false;
        RequestGroup group;

        // Under the guard, deciding whether this call creates the group and creating it happen
        // together, so concurrent callers never build two renewal groups.
        renew_session_guard.lock();
        group = renew_session_requests;
        if (group == null) {
            areUpdatedDevices = false;
            setAvailabilty(AvailabilityState.CONNECTING);
            redirect = null;
            primaryRegion = null;
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Running);
            group = renew_session_requests = Connection.makeRequestGroup("Cloud renew session");
            isNewRenewSession = true;
        }
        renew_session_guard.unlock();

        if (isNewRenewSession) {
            RequestGroup findRegionGroup = findCloudRegionRequests;
            boolean isNewFindRegionGroup = false;
            if (findRegionGroup == null) {
                findRegionGroup = Connection.makeRequestGroup("FindCloudRegion");
                renew_session_guard.lock();
                findCloudRegionRequests = findRegionGroup;
                renew_session_guard.unlock();
                // Nesting the find-region group in the renewal group makes the home-find step part
                // of the renewal's completion.
                group.addGroup("FindRegions", findRegionGroup);
                isNewFindRegionGroup = true;
            }

            // AntispamRenewSession is added before the caller's handler, so it can add a
            // post-delay after a failure and decide on restarts at reset.
            group.addHandler(new AntispamRenewSession());
            homeFindNow = true;

            if (isNewFindRegionGroup) {
                // FindCloudHome parses the homes, and FindRegionNodes clears homeFindNow and runs
                // any region group queued by a redirect.
                Request request = findCloudHome(user, new FindCloudHome());
                request.renewExpiredSesion(false);
                request.addHandler(new FindRegionNodes());
                findRegionGroup.putRequest("find-cloud-home-region", request);
            }

            group.addHandler(handler);
            group.execute();
        } else {
            group.addHandler(handler);

            // weblogin to every known home node only when no login is running yet
            if (renew_session != null || homeFindNow || areUpdatedDevices)
                return;

            // A local reference, because logout may replace the homeNodeSessions field while this
            // loop runs.
            JSONObject sessions = homeNodeSessions;
            if (sessions.length() == 0)
                return;

            Iterator<String> it = sessions.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject jhome = sessions.optJSONObject(key);
                if (jhome == null) continue;

                boolean isPrimary = isPrimaryHomeNode(jhome);
                Server connection = homeNodeConnections.get(key);
                if (connection == null)
                    continue;

                HttpsRequest request = connection.makeRequest();
                request.ignoreOfflineServer(true);
                request.renewExpiredSesion(false);
                request.setServerSessionId("");
                webloginToPrimaryNode(request, new WebloginToCloud(key), jhome.optString("account"));
                request.addHandler(handler);

                // The primary node's request is kept as renew_session, which blocks further
                // weblogin rounds until AntispamRenewSession.reset clears it.
                if (isPrimary) {
                    renew_session_guard.lock();
                    renew_session = request;
                    renew_session_guard.unlock();
                }

                // Requests are built even when the cloud is disabled, but only an enabled cloud
                // adds them to the group and executes them.
                if (enable) {
                    group.addRequest("weblogin-to-cloud: " + key, request);
                    request.execute();
                }
            }
        }
    }

    @Override
    public String generatePasswordFromCloudSid() {
        // The node password is the fixed prefix "CLOUDPLAINSID " followed by the current sid.
        return "CLOUDPLAINSID " + getCurrentSid();
    }

    @Override
    public HttpsRequest makeRequest() {
        HttpsRequest request = super.makeRequest();
        request.renewExpiredSesion(false);
        if (primaryHome != null)
            request.setServerAddress("https://" + primaryHome);
        else if (redirect != null)
            request.setServerAddress("https://" + redirect);

        return request;
    }

    /**
     * Reads the servers array of /client-exchange. For each server with both server_guid and
     * trails it stores the trails JSON text and the fingerprint (empty when absent) for the
     * current user. A JSONException stops the loop and skips the remaining servers.
     */
    private class ClientExchangeHandler extends JsonResponseHandler {
        private ServerRepository serverRepository;

        ClientExchangeHandler(ServerRepository serverRepository) {
            this.serverRepository = serverRepository;
        }

        public void process(Response response) {
            super.process(response);

            try {
                JSONObject obj = new JSONObject(response.received_string);
                JSONArray servers = obj.getJSONArray("servers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    String guid = server.optString("server_guid", null);
                    JSONArray trails = server.optJSONArray("trails");

                    if (guid == null || trails == null)
                        continue;

                    serverRepository.updateSerializedTrails(user, guid, trails.toString());
                    Timber.d("SERVER %s TRAIL %s", server.optString("server_name"), trails);
                    serverRepository.updateFingerprint(guid, server.optString("fingerprint"));
                }
            } catch (JSONException e) {
                Timber.i("Failed to client exchange (Reason: %s)", e.getMessage());
            }
        }
    }

    private class AvailableResourcesResponseHandler extends JsonResponseHandler {
        private String handlerNodeKey;

        public AvailableResourcesResponseHandler(String handlerNodeKey) {
            this.handlerNodeKey = handlerNodeKey;
        }

        /**
         * Every top-level value of the response object is collected into one array, whatever its
         * key, and parsed for this node with the last flag false, unlike the true that /health
         * parsing passes.
         */
        public void process(Response response) {
            super.process(response);

            try {
                JSONObject object = new JSONObject(response.received_string);
                Iterator<String> it = object.keys();
                JSONArray results = new JSONArray();

                while (it.hasNext()) {
                    String key = it.next();
                    Object value = object.get(key);
                    results.put(value);
                }

                // An absent node key makes getJSONObject throw JSONException, which the outer
                // catch handles.
                JSONObject home = homeNodeSessions.getJSONObject(handlerNodeKey);
                if (home == null) return;

                try {
                    CloudResponseParser.parseCloudDevicesList(home, results, handlerNodeKey, false);
                } catch (IllegalStateException e) {
                    Timber.d(TAG, "Equal device guids on different nodes. Currently we can not resolve that situation.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void failed(Response response) {
            super.failed(response);
        }
    }

    private class UpdateBalanceHandler extends JsonResponseHandler {
        /**
         * The /balance body is handed to the parser with the flag false; a malformed body is only
         * printed.
         */
        public void process(Response response) {
            super.process(response);

            try {
                JSONObject object = new JSONObject(response.received_string);
                CloudResponseParser.parseBalanceFromJson(object, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ServiceEdit extends JsonResponseHandler {
        /**
         * The response must have success equal to 1, otherwise the exception is stored as the
         * error result. On success a health request runs through this class's makeRequest, and
         * ServiceEditEvent Finish is sent when that request resets; failed sends Failed.
         */
        public void process(Response response) {
            try {
                JSONObject jsonObject = new JSONObject(response.received_string);
                if (jsonObject.getInt("success") != 1)
                    throw new Exception("success != 1");

                Request request = makeRequest();
                updateHealth(request);
                request.addHandler(new BaseResponseHandler() {
                    @Override
                    public void reset(Response response) {
                        SubscriptionWindow.getCloudSubscription().send(new ServiceEditEvent(), Subscribe.Tags.Finish);
                    }
                });

                request.execute();
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        public void failed(Response response) {
            SubscriptionWindow.getCloudSubscription().send(new ServiceEditEvent(), Subscribe.Tags.Failed);
        }
    }

    private class OauthLoginHandler extends JsonResponseHandler {
        /**
         * On a successful response the returned login and key become the credentials, silent login
         * is turned off and settings are saved before the renewal starts. A body Gson cannot
         * parse, or one whose success flag is false, is stored as the error result.
         */
        public void process(Response response) {
            try {
                Gson gson = new Gson();
                OauthResponse oauthResponse = gson.fromJson(response.received_string, OauthResponse.class);

                if (!oauthResponse.isSuccess()) {
                    response.error_result = new Exception("Oauth bad response");
                } else {
                    setOauthCredentials(oauthResponse.getLogin(), oauthResponse.getOauthKey().toString());
                    setSilentLogin(false);
                    saveToPreferences();
                    if (oauthResponse.isNewUser()) {
                        // newly registered users get a delayed session renewal
                        MainActivity.runOnMainThread(() -> renewSessionInternal(new EnableAndConnect()), 3000L);
                    } else {
                        renewSessionInternal(new EnableAndConnect());
                    }
                }
            } catch (JsonParseException e) {
                Log.e(TAG, "process: " + e.getMessage());
                response.error_result = e;
            }
        }

        public void failed(Response response) {
            // The stored error's message becomes last_error, the cloud turns NOT_AVAILABLE and a
            // Failed session event goes out before the base handler runs.
            last_error = response.error_result.getLocalizedMessage();
            setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
            super.failed(response);
        }
    }

    /**
     * Adds nothing to JsonResponseHandler. This and the three empty classes below are passed only
     * to tell renewals apart by type, so the base handler's defaults apply.
     */
    private class EnableAndConnect extends JsonResponseHandler {
    }

    private class Failed404 extends JsonResponseHandler {
    }

    private class RequestRegionRedirect extends JsonResponseHandler {
    }

    private class WebloginToAllHomes extends JsonResponseHandler {
    }

    /**
     * Attached to the region group built when home-find answers with a redirect. Once that group
     * completes with homes known and a connection still running, it starts weblogin to all homes.
     * Its reset is overridden to do nothing.
     */
    private class WebloginAfterHomeFinded extends JsonResponseHandler {
        public void reset(Response response) {
        }

        public void complete(Response response) {
            if (homeNodeSessions.length() == 0) {
                return;
            }

            if (isActiveConnectingNow()) {
                setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                renewSessionInternal(new WebloginToAllHomes());
            }
        }
    }

    /**
     * Lifecycle per node: construction clears updatingHealth, process parses the devices, and
     * complete sets the flag, fetches resources and trails and finishes the walk once every node
     * is flagged. reset renews nodes left without a sid, and failed sets the flag too and clears
     * the sid on authentication errors.
     */
    private class UpdateCloudHealth extends JsonResponseHandler {
        private String nodeKey = "";

        public UpdateCloudHealth(String homeKey) {
            nodeKey = homeKey;

            JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
            if (home != null)
                try {
                    home.put("updatingHealth", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        public void process(Response response) {
            // A null body returns before the try, so no balance refresh happens for it.
            if (response.received_string == null)
                return;

            long started = System.currentTimeMillis();
            try {
                final JSONObject object = new JSONObject(response.received_string);
                // A missing success field counts as success (default 1); only an explicit other
                // value skips parsing the devices.
                int success = object.optInt("success", 1);

                if (success == 1) {
                    JSONArray devices = object.optJSONArray("devices");
                    JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
                    if (home != null)
                        CloudResponseParser.parseCloudDevicesList(home, devices, nodeKey, true);
                }

            } catch (JSONException e) {
                Timber.e(e);
                response.error_result = e;
            } finally {
                // In the finally block, so the balance is requested after every body that reached
                // the try, even one that failed to parse.
                requestBalanceRefresh();
            }
        }

        public void complete(Response response) {
            JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
            if (home != null)
                try {
                    home.put("updatingHealth", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Complete);

            getAvailableResoursesForNode(nodeKey);
            getCloudServerTrailsForNode(nodeKey);

            // Only when every session is flagged: the model count goes to analytics, leftover
            // placeholders are removed and areUpdatedDevices is set.
            if (isAllSessionsUpdatingHealth()) {
                analytics.setUserProperty(
                        "registrators_count",
                        CloudRegistratorsCountProperty.getValueForCount(models.size())
                );
                removeCameraPlaceholders();

                areUpdatedDevices = true;
            }
        }

        public void reset(Response response) {
            // Acts only when every session has finished a health pass. The user's own node is
            // renewed on its own if its sid is empty; otherwise every foreign-account node with an
            // empty sid is renewed. Either way the health group is cancelled first, and a Finish
            // session event is sent and emitted to cloudEvents.
            boolean walkAllSessions = isAllSessionsUpdatingHealth();
            JSONObject house = null;

            if (walkAllSessions) {
                house = homeNodeSessions.optJSONObject(nodeKey);
                if (house != null && user.contentEquals(house.optString("account", ""))) {
                    // chek and reconnect goes when failed handler
                    String sid = house.optString("sid");
                    if (sid == null || sid.length() == 0) {
                        if (healthCloudHomeRequests != null) {
                            healthCloudHomeRequests.cancel();
                            healthCloudHomeRequests = null;
                        }

                        renewSessionForNode(nodeKey);
                    }
                } else {
                    Iterator<String> it = homeNodeSessions.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        house = homeNodeSessions.optJSONObject(key);
                        if (house == null) continue;
                        if (!user.contentEquals(house.optString("account", ""))) {
                            String sid = house.optString("sid");
                            if (sid == null || sid.length() == 0) {
                                if (healthCloudHomeRequests != null) {
                                    healthCloudHomeRequests.cancel();
                                    healthCloudHomeRequests = null;
                                }

                                renewSessionForNode(key);
                            }
                        }
                    }
                }

                SessionAvailableEvent sessionState = new SessionAvailableEvent(Cloud.this);
                SubscriptionWindow.getCloudSubscription().send(sessionState, Subscribe.Tags.Finish);
                cloudEvents.onNext(sessionState);
            }

            // Mirrors whether every node finished, so one unfinished node makes the cloud count as
            // connecting again.
            areUpdatedDevices = walkAllSessions;

            SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Finish);
        }

        /**
         * Sets updatingHealth so this node still counts as done. Errors other than status 401,
         * FileNotFoundException or "No authentication challenges found" only send a Failed camera
         * enumeration. Those authentication errors instead clear the node's sid, which makes the
         * next reset renew that node.
         */
        public void failed(Response response) {
            JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
            if (home != null)
                try {
                    home.put("updatingHealth", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            String error_text = "";
            String error_text2 = "";
            if (response.error_result != null) {
                error_text = response.error_result.toString();
                error_text2 = response.error_result.getLocalizedMessage();

                if (error_text2 == null)
                    error_text2 = "";
                if (error_text == null)
                    error_text = "";
            }

            Server.convertErrorToHumanReadable(response.server, error_text, error_text2);

            if (response.status_code != 401 && !error_text.contains("FileNotFoundException") &&
                    !error_text.contains("No authentication challenges found")) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Failed);
                return;
            }

            try {
                home.put("sid", "");
                homeNodeSessions.put(nodeKey, home);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One handler per node key. waitWebloginToSharedNodes comes from the weblogin parser; while it
     * is true, neither complete nor reset treats the overall login as finished.
     */
    private class WebloginToCloud extends JsonResponseHandler {
        private String nodeKey = "";
        private boolean waitWebloginToSharedNodes = false;

        public WebloginToCloud(String serverNodeKey) {
            nodeKey = serverNodeKey;
        }

        public void running(Request request) {
            super.running(request);

            // REQUESTING_LOGIN and the Running event go out only on the first node that enters
            // this state, not once per node.
            if (getCurrentAvailability() != AvailabilityState.REQUESTING_LOGIN) {
                setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(request.response.server), Subscribe.Tags.Running);
            }
        }

        public void process(Response response) {
            super.process(response);

            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(response.server), Subscribe.Tags.Processed);

            try {
                if (response.received_string == null)
                    return;

                Timber.d("WebloginToCloud response %s", response.received_string);
                JSONObject object = new JSONObject(response.received_string);

                // success equal to 1 stores the node session through the parser and then loads
                // timezones. Any other value turns error_code into the error result that failed
                // later reads.
                if (object.optInt("success") == 1) {
                    waitWebloginToSharedNodes = CloudResponseParser.parseWebloginToCloud(response, object, nodeKey);
                    getAvailableTimezonesFromCloud();
                } else
                    response.error_result = new Exception(object.optString("error_code"));

            } catch (Exception e) {
                Timber.e(e);
                response.error_result = e;
            }
        }

        /**
         * A missing error becomes "failed to conect to <address>". A "bad username or password"
         * error (any case) starts a new renewal when invalid logins are ignored, and otherwise
         * reports INACTIVE_CLOUD with a readable message. Every other error gives NOT_AVAILABLE.
         * The server's error is then made readable and a Failed event sent.
         */
        public void failed(Response response) {
            if (response.server == null)
                return;

            if (response.error_result == null)
                response.server.last_error = "failed to conect to " + response.server.address;
            else
                response.server.last_error = response.error_result.getMessage();

            if (response.server.last_error != null && response.server.last_error.compareToIgnoreCase("bad username or password") == 0) {
                if (shouldIgnoreInvalidLogin) {
                    response.server.last_error = null;
                    renewSession(null);
                    return;
                }
                response.server.last_error = "invalid username or password";
                last_error = Server.convertErrorToHumanReadable(Cloud.this, response.server.last_error, response.server.last_error);
                setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
            } else
                setAvailabilty(AvailabilityState.NOT_AVAILABLE);

            response.server.last_error = Server.convertErrorToHumanReadable(response.server, response.server.last_error, response.server.last_error);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(response.server), Subscribe.Tags.Failed);
        }

        public void complete(Response response) {
            response.server.last_error = null;

            // AVAILABLE is reported only once every session has finished weblogin and no
            // shared-node login is pending.
            if ((waitWebloginToSharedNodes == false) && isAllSessionsCompleteWeblogin()) {
                setAvailabilty(AvailabilityState.AVAILABLE);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Complete);
            }
        }

        public void reset(Response response) {
            try {
                JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
                // Marking this node as finished and no longer starting is what lets
                // isAllSessionsCompleteWeblogin and updateHealths go ahead.
                if (home != null) {
                    home.put("startingWeblogin", false);
                    home.put("finishWeblogin", true);
                    homeNodeSessions.put(nodeKey, home);
                }

                // needed run healtwork only when complete all finish/reset weblogins
                if ((waitWebloginToSharedNodes == false) && isAllSessionsCompleteWeblogin()) {
                    updateHealths();
                    availableSubject.onComplete();
                } else {
                    // While other nodes are still logging in, this node's health is fetched on its
                    // own if its connection is online, so its devices appear without waiting.
                    Server server = homeNodeConnections.get(nodeKey);
                    if (server == null)
                        return;

                    if (!server.isOnline())
                        return;

                    HttpsRequest request = server.makeRequest();
                    request.ignoreOfflineServer(true);
                    request.renewExpiredSesion(false);
                    updateHealthForNode(request, nodeKey);
                    request.execute();
                }
            } catch (Exception e) {
                // ignore reset
            }
        }
    }

    /**
     * Callbacks are optional. success runs after the tariffs are consumed, and error runs on a
     * JSONException or a failed request. A null body returns with neither callback.
     */
    private class UpdateCloudTariffs extends JsonResponseHandler {
        String requestDesc = "";
        Runnable onSuccessCallback = null;
        Runnable onErrorCallback = null;

        UpdateCloudTariffs(Runnable onSuccessCallback, Runnable onErrorCallback) {
            this.onSuccessCallback = onSuccessCallback;
            this.onErrorCallback = onErrorCallback;
        }

        @Override
        public void running(Request request) {
            requestDesc = request.getDescription();
        }

        public void process(Response response) {
            try {
                if (response.received_string == null)
                    return;

                Timber.d("UpdateCloudTariffs response %s", response.received_string);
                JSONObject object = new JSONObject(response.received_string);
                CloudTariffs.consumeTariffsJson(object);

                if (onSuccessCallback != null)
                    onSuccessCallback.run();
            } catch (JSONException e) {
                if (onErrorCallback != null)
                    onErrorCallback.run();

                e.printStackTrace();
            }
        }

        public void failed(Response response) {
            if (onErrorCallback != null) onErrorCallback.run();
        }
    }

    private class UpdateCloudCurrencies extends JsonResponseHandler {
        /**
         * A malformed /currencies body is only printed; the parsed currencies are passed to
         * CloudCurrencies.
         */
        public void process(Response response) {
            try {
                JSONObject object = new JSONObject(response.received_string);
                CloudCurrencies.consumeCurrenciesJson(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class FindRegionNodes extends BaseResponseHandler {
        @Override
        public void reset(Response response) {
            // Clears homeFindNow. A recorded error reports NOT_AVAILABLE with Failed unless
            // FindCloudHome already set INACTIVE_CLOUD for bad credentials, which is left in
            // place.
            homeFindNow = false;
            if (last_error != null && getCurrentAvailability() != AvailabilityState.INACTIVE_CLOUD) {
                setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
            }
        }

        @Override
        public void complete(Response response) {
            // Runs the region group that FindCloudHome queues when a home names only a region.
            if (regionCloudHomeRequests != null)
                regionCloudHomeRequests.execute();
        }
    }

    /**
     * Parses /home-find. An error field reports failure. Otherwise each home becomes a session
     * plus a Server connection, and the first home that is the user's own primary sets
     * primaryRegion, primaryHome and primaryAccount; weblogin to all homes then starts. A response
     * without a homes array queues another home-find while the renewal group lives.
     */
    private class FindCloudHome extends JsonResponseHandler {
        public void process(Response response) {
            try {
                if (response.received_string == null)
                    return;

                Timber.d("FindCloudHome response %s", response.received_string);
                JSONObject object = new JSONObject(response.received_string);
                String error = object.optString("error");
                if (error.length() > 0) {
                    response.server.last_error = last_error = Server.convertErrorToHumanReadable(response.server, error, error);

                    if (error.compareToIgnoreCase("bad username or password") == 0) {
                        setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
                    } else {
                        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                    }

                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
                    return;
                }

                String ruser = object.optString("user");
                // Takes the server's spelling of the user when it differs only in case; for
                // example, user "alice" and reply "Alice" stores "Alice".
                if (ruser.length() > 0 && user.compareToIgnoreCase(ruser) == 0) {
                    setUser(ruser);
                }

                JSONArray array = object.optJSONArray("homes");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jserver = array.getJSONObject(i);

                        String node = jserver.optString("node");
                        String account = jserver.optString("account");
                        String region = jserver.optString("region");

                        // A home with a region but no node sets redirect and queues another
                        // home-find in the region group; makeRequest then sends it to that region
                        // because primaryHome is still null. break skips the remaining homes.
                        if (node.length() == 0 && region.length() > 0) {
                            redirect = region;

                            RequestGroup group = regionCloudHomeRequests;
                            if (group == null) {
                                group = Connection.makeRequestGroup("FindCloudHomes");
                                group.addHandler(new WebloginAfterHomeFinded());

                                if (renew_session_requests != null) {
                                    renew_session_guard.lock();
                                    regionCloudHomeRequests = group;
                                    renew_session_requests.addGroup("FindRegionNodes", group);
                                    renew_session_guard.unlock();
                                }
                            }

                            if (group != null) {
                                Request request = findCloudHome(user, new FindCloudHome());
                                request.renewExpiredSesion(false);
                                group.putRequest("find-cloud-home-for-node", request);
                            }

                            break;
                        }

                        // Same "node|account" key used by homeNodeConnections,
                        // requestBalanceRefresh and every node lookup.
                        String node_key = node + "|" + account;
                        boolean isMine = isPrimaryHomeNode(jserver);

                        jserver.put("sid", "");
                        // startingWeblogin starts as true, so updateHealths holds off until
                        // WebloginToCloud.reset clears it for this node.
                        jserver.put("startingWeblogin", true);
                        jserver.put("is_mine", isMine);

                        homeNodeSessions.put(node_key, jserver);

                        Server connection = deviceFactory.createServer();
                        connection.address = node;
                        connection.setSdkPort(443);
                        connection.setUser(account);
                        // Own-account connections get the cloud password; shared homes in
                        // FindSharedHome get an empty one.
                        connection.password = password;
                        connection.enable = true;

                        homeNodeConnections.put(node_key, connection);

                        if (isMine && primaryRegion == null) {
                            primaryRegion = jserver.optString("region", null);
                            setPrimaryHome(node);
                            primaryAccount = account;
                        }
                    }

                    // Weblogin to all homes starts only when a primary region was found, guestKey
                    // is null and a connection attempt is still running; homeFindNow is cleared
                    // first so the joining path may proceed.
                    if (primaryRegion != null && guestKey == null && isActiveConnectingNow()) {
                        setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                        homeFindNow = false;
                        renewSessionInternal(new WebloginToAllHomes());
                    }
                } else {
                    // The guard keeps logout from nulling renew_session_requests between the check
                    // and the new request.
                    renew_session_guard.lock();
                    if (renew_session_requests != null) {
                        Request request = findCloudHome(user, new FindCloudHome());
                        request.renewExpiredSesion(false);
                        if (findCloudRegionRequests != null)
                            findCloudRegionRequests.addRequest("find-cloud-home-redirect", request);

                        request.execute();
                    }
                    renew_session_guard.unlock();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failed(Response response) {
            if (response.server == null)
                return;

            // Status 404 takes the cloud address itself as the primary home and renews with the
            // Failed404 marker; any other failure is left to the other handlers.
            if (response.status_code == 404) {
                setPrimaryHome(address);
                homeFindNow = false;
                renewSessionInternal(new Failed404());
            }
        }

        @Override
        public void reset(Response response) {
            homeFindNow = false;
        }
    }

    /**
     * Adds the homes of another account that shares cameras. Each is flagged neither mine nor
     * primary, gets an empty password and a node weblogin, and runs only when the cloud is enabled
     * and a renewal group exists.
     */
    private class FindSharedHome extends JsonResponseHandler {
        String requestDesc = "";

        @Override
        public void running(Request request) {
            requestDesc = request.getDescription();
        }

        public void process(Response response) {
            try {
                if (response.received_string == null)
                    return;

                Timber.d("FindSharedHome response %s", response.received_string);
                JSONObject object = new JSONObject(response.received_string);

                String error = object.optString("error");
                if (error.length() > 0) {
                    response.server.last_error = last_error = Server.convertErrorToHumanReadable(response.server, error, error);

                    if (error.compareToIgnoreCase("bad username or password") == 0) {
                        setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
                    } else {
                        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                    }

                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
                    return;
                }

                JSONArray array = object.optJSONArray("homes");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jserver = array.getJSONObject(i);
                        String node = jserver.optString("node");
                        String account = jserver.optString("account");
                        String node_key = node + "|" + account;

                        jserver.put("sid", "");
                        jserver.put("startingWeblogin", true);
                        jserver.put("is_mine", false);
                        jserver.put("is_primary", false);

                        homeNodeSessions.put(node_key, jserver);

                        Server connection = deviceFactory.createServer();
                        connection.address = node;
                        connection.setSdkPort(443);
                        connection.setUser(account);
                        connection.password = "";
                        connection.enable = true;

                        homeNodeConnections.put(node_key, connection);

                        HttpsRequest request = connection.makeRequest();
                        request.ignoreOfflineServer(true);
                        request.renewExpiredSesion(false);
                        request.setServerSessionId("");
                        webloginToCloudNode(request, new WebloginToCloud(node_key), account);

                        RequestGroup grp = renew_session_requests;
                        if (enable && grp != null) {
                            grp.addRequest("weblogin-to-shared-node: " + node_key, request);
                            request.execute();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Spaces out renewals after failure. failed marks the attempt, sets a post-delay of 10000 ms
     * minus response.receiving_time and reports NOT_AVAILABLE; for example, 3000 gives 7000 and
     * 12000 gives none. reset does nothing after cancelled and clears the renewal references. It
     * then renews again after a failure, or 4000 ms later restarts an enabled cloud that is
     * offline or waiting to reconnect.
     */
    private class AntispamRenewSession extends BaseResponseHandler {
        boolean iamCatchFailed = false;
        boolean iamCancelled = false;

        public void reset(Response response) {
            if (iamCancelled) return;

            // An offline reset with an error but no failed call is handled as a failure, so the
            // delay and Failed event still apply.
            if (!iamCatchFailed && !isOnline() && last_error != null) {
                failed(response);
                return;
            }

            renew_session_guard.lock();
            renew_session_requests = null;
            renew_session = null;
            renew_session_guard.unlock();

            if (iamCatchFailed) {
                renewSession(null);
                return;
            }

            MainActivity.runOnBackgroundThread(() -> {
                if (enable && (!isOnline() || getCurrentAvailability() == AvailabilityState.WAIT_RECONNECTING_TIMEOUT)) {
                    shutdown();

                    enable();
                }
            }, 4000);
        }

        public void cancelled(Response response) {
            iamCancelled = true;
        }

        public void failed(Response response) {
            iamCatchFailed = true;

            final long antispamTimeout = 10000;
            long receiving_time = response.receiving_time;
            long canSleepTime = antispamTimeout - receiving_time;

            renew_session_guard.lock();
            if (canSleepTime > 0 && renew_session_requests != null) {
                renew_session_requests.setPostDelay(canSleepTime);
            }
            renew_session_guard.unlock();

            setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
        }
    }

//---------------------------------------------------------------------------
// timezone handlers

    private class GetAvailableTimezones extends JsonResponseHandler {
        /**
         * The value is parsed as a double and truncated toward zero, and positive results get a
         * plus sign. For example, "3.0" gives "+3", "-5.5" gives "-5" and "0" gives "0". An empty
         * list, or any exception, leaves both lists null.
         */
        public void process(Response response) {
            try {
                JSONArray jarray = new JSONArray(response.received_string);
                List<String> tz_names = new LinkedList<>();
                List<String> tz_utcs = new LinkedList<>();

                for (int i = 0; i < jarray.length(); ++i) {
                    JSONObject jobject = jarray.getJSONObject(i);
                    tz_names.add(jobject.getString("name"));

                    int utc_number = Double.valueOf(jobject.getString("value")).intValue();
                    String utc_string = String.valueOf(utc_number);
                    if (utc_number > 0) {
                        utc_string = "+" + utc_string;
                    }
                    tz_utcs.add(utc_string);
                }

                Cloud.this.timezoneNames = tz_names;
                Cloud.this.timezoneUTCs = tz_utcs;

                if (timezoneNames.isEmpty()) {
                    timezoneNames = null;
                    timezoneUTCs = null;
                }
            } catch (Exception e) {
                response.error_result = e;
                Cloud.this.timezoneNames = null;
                Cloud.this.timezoneUTCs = null;
            }
        }
    }

    /**
     * Null until a weblogin has loaded non-empty timezones, and after any failed load.
     */
    public List<String> getTimezonesNames() {
        return timezoneNames;
    }

    public List<String> getTimezonesUTCs() {
        return timezoneUTCs;
    }

    /**
     * Called after each successful weblogin. The request goes to the primary home, or to redirect
     * when there is none.
     */
    public void getAvailableTimezonesFromCloud() {
        Request request = this.makeRequest();
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        request.addHandler(new GetAvailableTimezones());
        request.get("/get-timezones");
    }

    public void getTariffs() {
        getTariffs(null, null);
    }

    /**
     * The lang parameter is the country code string resource.
     */
    public void getTariffs(Runnable onSuccessCallback, Runnable onErrorCallback) {
        Request request = this.makeRequest();
        request.addHandler(new UpdateCloudTariffs(onSuccessCallback, onErrorCallback));
        request.get("/user-tariffs?lang=" + context.getString(R.string.country_code));
    }

    public void getCurrencies() {
        Request request = this.makeRequest();
        request.addHandler(new UpdateCloudCurrencies());
        request.get("/currencies");
    }

    public void getDeviceHealthHistory(ChannelId cid, JsonResponseHandler handler, CloudCamera camera) {
        // Defaults to the first 100 entries, offset 0.
        getDeviceHealthHistory(cid, 0, 100, handler, camera);
    }

    /**
     * Goes to the node's own connection; an unknown node key is only logged.
     */
    private void getAvailableResoursesForNode(String nodeKey) {
        Server connection = homeNodeConnections.get(nodeKey);
        if (connection == null) {
            Timber.i("Tried to retrieve available resources from node by key %s: empty connection", nodeKey);
            return;
        }

        sendGenericGetRequest(
                "/available-resources",
                "",
                new AvailableResourcesResponseHandler(nodeKey),
                connection
        );
    }

    /**
     * The handler stores trails and fingerprints under the current user; an unknown node key is
     * only logged.
     */
    private void getCloudServerTrailsForNode(String nodeKey) {
        Server connection = homeNodeConnections.get(nodeKey);
        if (connection == null) {
            Timber.i("Tried to retrieve trails from node by key %s: empty connection", nodeKey);
            return;
        }

        sendGenericGetRequest(
                "/client-exchange",
                "",
                new ClientExchangeHandler(serverRepository),
                connection
        );
    }

    /**
     * Every "-m" in the server id is removed before use; for example, "abc-m" becomes "abc". The
     * request goes through the camera's home node.
     */
    public void getDeviceHealthHistory(ChannelId cid, int offset, int count, JsonResponseHandler handler, CloudCamera camera) {
        sendGenericGetRequest(
                "/indicator-history",
                "device_guid=" + cid.getServerId().replace("-m", "") + "&offset=" + Integer.toString(offset) + "&limit=" + Integer.toString(count),
                handler,
                camera
        );
    }

    /**
     * Health is refreshed right away, without waiting for the erase response.
     */
    public void eraseDeviceFromCloud(ChannelId channelId, JsonResponseHandler handler) {
        sendGenericGetRequest(
                "/device-erase",
                "device_guid=" + channelId.getServerId(),
                handler
        );

        updateHealths();
    }

    /**
     * A failure to build the parameters returns without sending a request.
     */
    public void getSharedCameraUsers(ChannelId channelId, JsonResponseHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("device_guid", channelId.getServerId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        sendGenericPostRequest(
                "/granted-shares-for-device",
                params,
                handler
        );
    }

    private void sendGenericGetRequest(String route, String parameters, JsonResponseHandler handler) {
        sendGenericGetRequest(route, parameters, handler, null);
    }

    /**
     * No connection means the primary home. A CloudCamera is swapped for its home node connection
     * by nodeKey, and an unknown node is logged with nothing sent.
     */
    private void sendGenericGetRequest(String route, String parameters, JsonResponseHandler handler, Server connection) {
        Request request;
        if (connection == null) {
            request = this.makeRequest();
        } else {
            if (connection instanceof CloudCamera) {
                connection = this.homeNodeConnections.get(connection.nodeKey);
            }

            if (connection == null) {
                Timber.d(TAG, "Tried to send query to " + route + " to empty connection");
                return;
            }

            request = connection.makeRequest();
        }

        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);

        if (handler != null)
            request.addHandler(handler);

        request.get(route, parameters);
    }

    public void requestAvailableProducts(JsonResponseHandler handler) {
        sendGenericGetRequest(
                "/mobile-purchase-ids",
                "type=android",
                handler
        );
    }

    public void requestConfirmBalanceReplenish(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/confirm-google-play-purchase", params, handler);
    }

    /**
     * Completable.create runs the body for each subscriber, so every subscription sends the promo
     * request again.
     */
    public Completable requestActivatePromo(JSONObject params) {
        return Completable.create(emitter -> {
            sendGenericPostRequest("/activate-special-code", params, new CompletableHandler(emitter));
        });
    }

    public void blockUser(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/blacklist-add", params, handler);
        updateHealths();
    }

    public void publishChannel(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/tv-update", params, handler);
    }

    public void refreshPublishingDescription(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/tv-get", params, handler);
    }

    /**
     * The route comes from the caller; ServiceEdit refreshes health when the server answers
     * success.
     */
    public void serviceEdit(JSONArray params, String route, CloudCamera camera) {
        sendGenericPostRequest(route, params.toString(), new ServiceEdit());
    }

    public void requestShareCamera(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/share-create", params, handler);
    }

    public void requestCameraGuestUserRights(JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest("/role-edit", params, handler);
    }

    private void sendGenericPostRequest(String route, JSONObject params, JsonResponseHandler handler) {
        sendGenericPostRequest(route, params, handler, null);
    }

    private void sendGenericPostRequest(String route, String params, JsonResponseHandler handler) {
        sendGenericPostRequest(route, params, handler, null);
    }

    private void sendGenericPostRequest(String route, JSONObject params, JsonResponseHandler handler, CloudCamera connection) {
        sendGenericPostRequest(route, params.toString(), handler, connection);
    }

    /**
     * A camera is swapped for its home node connection by nodeKey. Parameters are sent as JSON,
     * and offline servers are not ignored.
     */
    private void sendGenericPostRequest(String route, String params, JsonResponseHandler handler, CloudCamera connection) {
        Request request;
        if (connection == null) {
            request = this.makeRequest();
        } else {
            request = this.homeNodeConnections.get(connection.nodeKey).makeRequest();
        }

        request.json_encode_parameters = true;
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);

        if (handler != null)
            request.addHandler(handler);

        request.post(route, params);
    }

    public String getCloudLink() {
        return getName();
    }

    /**
     * False when no camera with that device guid is known.
     */
    public boolean isSharedChannel(ChannelId id) {
        CloudCamera cloudCamera = getCameraByDeviceGuid(id.server);
        if (cloudCamera != null)
            return cloudCamera.isShared;

        return false;
    }

    @Produce
    public CloudTrassirModel enumerateCloudTrassirModels() {
        Request request = Connection.makeBackgroundRequest("enumerateCloudTrassirModels");
        request.addHandler(new BaseResponseHandler() {
            public void running(Request r) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Running);
            }

            @Override
            public void process(Response response) {
                Iterator<Map.Entry<String, CloudTrassirModel>> it = copyOfTrassirModels().entrySet().iterator();
                while (it.hasNext())
                    SubscriptionWindow.getCloudSubscription().send(it.next().getValue(), Subscribe.Tags.Produced);
            }

            @Override
            public void reset(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
            }
        });

        request.execute();
        return null;
    }

    @Produce
    public CloudCamera enumerateCloudCameras() {
        Request request = Connection.makeBackgroundRequest("enumerateCloudCameras");
        request.addHandler(new BaseResponseHandler() {
            public void running(Request r) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Running);
            }

            @Override
            public void process(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Processed);
                Iterator<Map.Entry<String, CloudCamera>> it = copyOfCameras().entrySet().iterator();
                while (it.hasNext())
                    SubscriptionWindow.getCloudSubscription().send(it.next().getValue(), Subscribe.Tags.Produced);
            }

            @Override
            public void reset(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Finish);
            }
        });

        request.execute();
        return null;
    }

    @Produce
    public Channel enumerateCloudCameraChannels(EventDispatcher visitor) {
        Iterator<Map.Entry<String, CloudCamera>> it = copyOfCameras().entrySet().iterator();
        while (it.hasNext()) {
            CloudCamera server = it.next().getValue();
            server.enumerateChannels(new Settings.Visitor() {
                @Override
                public void look(Channel item) {
                    visitor.dispatch(item);
                }
            });
        }

        return null;
    }

    public void enumerateChannels(Settings.Visitor visitor) {
        Iterator<Map.Entry<String, CloudCamera>> it = copyOfCameras().entrySet().iterator();
        while (it.hasNext()) {
            CloudCamera server = it.next().getValue();
            server.enumerateChannels(visitor);
        }
    }

    /**
     * Repeating the current state returns before reaching the superclass, so no change is reported
     * twice.
     */
    public void setAvailabilty(AvailabilityState availabilty) {
        if (availabilty == availability) {
            return;
        }

        super.setAvailabilty(availabilty);
    }

    /**
     * Sent through the camera's home node; the result goes to
     * CloudCamera.UpdateCameraDeviceParameters.
     */
    public void updateDevParametersForDevice(CloudCamera camera) {
        sendGenericGetRequest(
                "/device-parameters",
                "device_guid=" + camera.id,
                new CloudCamera.UpdateCameraDeviceParameters(camera),
                camera
        );
    }
}
