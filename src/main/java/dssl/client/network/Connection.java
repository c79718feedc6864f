/*
 * Holds the request path constants used across the client, along with factory methods that build
 * HTTPS requests, request groups and background requests. Cancellation goes through one static
 * RequestExecutor shared by every Connection instance, so cancelling from any instance affects
 * requests queued through all of them. A failure can be passed to a ResponseHandler by wrapping
 * the exception in a Response bound to the server. One method replaces the process-wide default
 * socket factory and hostname verifier of HttpsURLConnection, which changes every such connection
 * opened after it runs.
 */
package dssl.client.network;

import dssl.client.network.handlers.ResponseHandler;
import dssl.client.network.request.BackgroundRequest;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.RequestExecutor;
import dssl.client.network.request.RequestGroup;
import dssl.client.restful.Server;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class Connection {

    //region fields

	public static final String HEALTH_URL = "/health";
	public final static String SERVER_ID_URL = "/settings/";
    public final static String SERVER_NAME_URL = "/settings/name";
	public final static String OBJECTS_TREE_URL = "/objects/";
    public static final String ARCHIVE_EVENTS_URL = "/archive_events";
	public final static String LOGIN_URL_PARAMETER = "/login";
	public final static String GET_VERSION = "/version";
    @SuppressWarnings("unused")
    public final static String GET_VIDEO_PORT = "/settings/webserver/videoserver_port";
    public final static String GET_VIDEO_URL = "/get_video";
	public final static String GET_SCREENSHOT = "/screenshot/";
	public final static String GPIO_URL = "/gpio";
	public final static String DEFAULT_USER_NAME = "SDK";
	public final static String EXPORT_ARCHIVE_URL = "/jit-export-download";
	public final static String CLOUD_LOGIN_URL = "/weblogin";
	public final static String CLOUD_OAUTH_URL = "/oauth";
	public static final String CLOUD_WANT_RELAY_URL = "/want-relay";
	public static final String CLOUD_WANT_TRASSIR_URL = "/want-trassir";
    public final static String CHANNELS_URL = "/channels";
    public static final String CLOUD_DEVICES_URL = "/devices-list";
    public static final String CLOUD_DEVICE_ADD_URL = "/device-add";
    public static final String CHANNEL_SETTINGS_URL = "/settings/channels/";
    public static final String CLOUD_SHARE_CHANNEL = "/share-create";
    public static final String CLOUD_EDIT_RIGHT_CHANNEL = "/role-edit";
    public static final String CLOUD_DEVICE_SEARCH_URL = "/device-search";
    public static final String CLOUD_SERVICE_REMOVE = "/service-remove";
    public static final String CLOUD_SERVICE_ADD = "/service-add";
    public static final String CLOUD_SERVICE_EDIT = "/service-edit";
    public static final String CLOUD_DEVICE_ERASE = "/device-erase";
    public static final String CLOUD_DEVICE_PARAMETERS = "/device-parameters";
    public static final String CLOUD_PUBLISH_CHANNEL = "/tv-update";
    public static final String CLOUD_GET_PUBLISH_DESC = "/tv-get";
    public final static String TARIFFS_URL = "/user-tariffs";
    public final static String CLOUD_HOME_FIND_URL =  "/home-find";
    public final static String CLOUD_CLIENT_EXCHANGE = "/client-exchange";
    public final static String CLOUD_GET_AVAILABLE_CURRENCIES = "/currencies";
    public final static String CLOUD_PICK_CURRENCY = "/set-currency";
    public final static String CLOUD_MOBILE_PURCHASE_IDS = "/mobile-purchase-ids";
	public final static String CLOUD_CONFIRM_BALANCE_REPLENISH = "/confirm-google-play-purchase";
	public final static String CLOUD_DEVICE_INDICATOR_HISTORY = "/indicator-history";
	public final static String CLOUD_AVAILABLE_RESOURSES = "/available-resources";
    public final static String CLOUD_SHARED_CAMERA_USERS = "/granted-shares-for-device";
	public final static String CLOUD_ACTIVATE_PROMO = "/activate-special-code";
	public final static String CLOUD_AVAILABLE_TIMEZONES = "/get-timezones";
	public static final String CLOUD_BLACKLIST_ADD = "/blacklist-add";
    public static final String CLOUD_THUMBNAIL_URL = "/thumbnail_get";
	public static final String BALANCE_URL = "/balance";

	public static final String ARCHIVE_COMMAND_URL = "/archive_command";
    public static final String ARCHIVE_STATUS_URL = "/archive_status";
    public static final String PTZ_URL = "/ptz";
    public static final String GET_THUMBNAIL = "/thumbnail";
    public static final String GET_CHANNEL_ASPECT_RATIO = "/aspect_ratio";
	public static final String GET_CHANNEL_ROTATE = "/rotate";
	public static final String GET_CHANNEL_FLIP = "/flip";

	//endregion

    //region requests

    public static HttpsRequest makeJsonHttpsRequest(Server server) {
		// Builds the request from the server alone; the other overload also passes a set of
		// response handlers to the constructor.
		return new HttpsRequest(server);
	}

    /**
     * Passes the handler set straight to the HttpsRequest constructor, so the caller decides which
     * handlers receive the outcome.
     */
    public static HttpsRequest makeJsonHttpsRequest(Server server, Set<ResponseHandler> handlers) {
		return new HttpsRequest(server, handlers);
	}

    /**
     * Creates a named group; cancelQueueRequests takes a group name to drop queued requests on the
     * shared executor.
     */
    public static RequestGroup makeRequestGroup(String name) {
		return new RequestGroup(name);
	}

    public static BackgroundRequest makeBackgroundRequest(String url_without_params, Server server) {
		// Fills the public fields after the no-argument constructor; url_without_params is stored
		// as given, with no query parameters added here.
		BackgroundRequest process = new BackgroundRequest();
		process.server = server;
		process.url_without_params = url_without_params;
		return process;
	}
	
	public static BackgroundRequest makeBackgroundRequest(String url_without_params) {
		// Leaves the server field as BackgroundRequest initialises it, so callers that need a
		// server must assign process.server themselves.
		BackgroundRequest process = new BackgroundRequest();
		process.url_without_params = url_without_params;
		return process;
	}
	
	/**
	 * Static and created once at class load, so every Connection instance and every cancel method
	 * below works on this same executor.
	 */
	private static RequestExecutor requestExecutor = RequestExecutor.defaultExecutor();
	
	public void cancelQueueRequests(String groupName) {
		// Delegates to the shared executor, passing the group name unchanged.
		requestExecutor.removeQueueRequests(groupName);
	}
	
	public void cancelServerRequests(Server server) {
		// Delegates to the shared executor with the server object as the key for removal.
		requestExecutor.removeServerRequests(server);
	}
	
	public void cancelAllRequests() {
		// Because the executor is static, this clears requests queued through any Connection
		// instance, not just this one.
		requestExecutor.removeAllRequests();
	}

	//endregion

	//region errors

	public void sendErrorMessageToHandler(Server server, Exception e, ResponseHandler handler) {
        // With no handler there is no one to notify, so the exception is dropped without building
        // a Response.
        if (handler == null) {
            return;
        }
		// Wrapping gives the handler the same Response type as a normal reply, with error_result
		// set and status_code left at -1.
		Response response = new Response(server, e);
		// Called directly on the current thread; nothing here switches to the main thread, which
		// Response.post can do if a handler needs it.
		handler.failed(response);
	}

    //endregion

	//region trusting certificate

    /**
	 * Connect to all trassir developed web. Trust ALL certificates, check only validity of certificate.
     */
    @SuppressWarnings("unused")
    public void trustAllTrassirHosts() {
		// The array holds a single manager, which sc.init below installs as the only source of
		// trust decisions.
		final TrustManager[] trustAllTrassirCerts = new TrustManager[]{
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						// Returns an empty array, so no accepted issuer is advertised.
						return new X509Certificate[0];
					}

					@Override
					public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
					}

					@Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
						// Only the first certificate of the chain is examined, and only for its
						// validity period; an empty chain makes certs[0] throw, which the catch
						// turns into the same CertificateException.
						try {
							certs[0].checkValidity();
						} catch (Exception e) {
							throw new CertificateException("Certificate not valid or trusted.");
						}
					}
				}
		};

		try {
			// A fresh TLS context; passing null key managers to init means no client certificate
			// is offered.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllTrassirCerts, new java.security.SecureRandom());
			// These setters change JVM-wide defaults, so only HttpsURLConnection objects created
			// after this call pick up the new factory and verifier.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			// The verifier accepts every host name, leaving the trust manager above as the only
			// check.
			HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
		} catch (Exception e) {
			// A failure in getInstance or init is only logged; the defaults then stay unchanged,
			// because the setters run after those calls.
			Timber.e(e);
		}
	}

    //endregion


}
