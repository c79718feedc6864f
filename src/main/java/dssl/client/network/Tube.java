/*
 * Manages a native connection layer that links the app to cloud-registered servers and cameras
 * over relay, local or trail routes. connectToDevice does one of three things with a device: it
 * queues it until the native loop is ready, parks it until a cloud session is available, or
 * allocates a session id, records the device in devices under that id and asks the native side to
 * connect. resume starts the loop as a background request whose running and process callbacks call
 * start and loop. The private on* callbacks map session ids back to devices and publish
 * availability events. Suspending disconnects non-preserved sessions and stops the loop when
 * nothing is queued or mapped.
 */
package dssl.client.network;

import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.iid.FirebaseInstanceId;

import dssl.client.data.Trail;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.Server;
import dssl.client.util.Utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@Singleton
public class Tube extends BaseResponseHandler {

	private static final String LOOPBACK = "127.0.0.1";
	public static final String HTTP_SCHEME = "http://";
	public static final int REQUIRED_ACCEPTOR_CONNECTIONS_COUNT = 2;
	static {
		// The native libraries are loaded at class initialisation, so the native methods declared
		// below resolve before any instance exists.
		System.loadLibrary("upnpc");
		System.loadLibrary("jansson");
		System.loadLibrary("axtls");
		System.loadLibrary("ifaddrs");
		System.loadLibrary("tube");
	}

	private Cloud cloud;
  private ConnectivityManager connectivityMgr;

	/**
	 * JSON configuration built by resume and handed to the native start when the background
	 * request begins running.
	 */
	private String tubeconfig = null;

	/**
	 * Time the loop last started, or was reset while stopping. ensureTubeStopAfterTimeout forces a
	 * finish once this is more than 4 seconds old; 0 disables the check.
	 */
	private long tubeStartDilapidationTime = 0L;
	private TubeState tubeAvailable = TubeState.TUBE_UNKNOWN;
	private Request tubeloop = null;

	/**
	 * Maps session id to device. It is null while the loop is stopped and replaced with an empty
	 * map on each resume.
	 */
	private SparseArray<Server> devices = null;
	/**
	 * Devices requested while the loop was not ready. onTubeAvailable connects them, and
	 * onTubeFinish restarts the loop for them.
	 */
	private final Set<Server> waitingTubeDevices = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Devices exempt from the bulk disconnects in suspendAll and onCloudShutdown.
	 */
	private final Set<Server> preservedDevices = Collections.synchronizedSet(new HashSet<>());

	/**
	 * At most one waiter exists; later devices are added to its map until the cloud session
	 * becomes available.
	 */
	private WaitCloudSessionAvailable waitCloudSession = null;

	/**
	 * Set when stopping unsubscribes this handler from cloud events, so that resume knows to
	 * resubscribe.
	 */
	private boolean cloudUnsubscribed = false;

	@Inject
	public Tube(Cloud cloud, ConnectivityManager connectivityMgr) {
    this.cloud = cloud;
    this.connectivityMgr = connectivityMgr;
		// Subscribing here lets onCloudShutdown receive cloud events tagged Finish.
		SubscriptionWindow.getCloudSubscription().subscribe(this);
	}

	@Subscribe(tagged = Subscribe.Tags.Finish)
	public void onCloudShutdown(CloudShutdownEvent event) {
		// With the cloud connection disabled, every non-preserved session is dropped and the loop
		// may stop. Otherwise trail connections also survive and the loop keeps running.
		if (cloud.isDisabledConnection())
			suspendAll();
		else
			suspendIfNotTrailed();
	}

	@Override
	public void running(Request tubeloop) {
		// The native side starts only once resume has stored a config; the connectivity manager is
		// passed along with it.
		if (tubeconfig != null) start(connectivityMgr, tubeconfig);
	}

	@Override
	public void process(Response response) {
		// Each response delivered to this handler calls into the native loop.
		loop();
	}

	@Override
	public void reset(Response response) {
		super.reset(response);
		// Restarts the 4-second clock while stopping, so a reset during shutdown still ends in a
		// forced STOPPED state.
		if (tubeAvailable == TubeState.TUBE_STOPPING)
			tubeStartDilapidationTime = System.currentTimeMillis();
	}

	private void ensureTubeStopAfterTimeout() {
		if ((tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING)
				&& tubeStartDilapidationTime > 0) {
			// Example: started at 10000 ms and checked at 14500 ms gives 4500 > 4000, so the state
			// is forced to STOPPED. Checked at 13000 ms, nothing changes.
			if (System.currentTimeMillis() - tubeStartDilapidationTime > 4 * 1000) {
				tubeStartDilapidationTime = 0L;
				onTubeFinish();
			}
		}
	}

	public void resume() {
		// The timeout check never applies in READY, so resume returns from that state without
		// restarting.
		if (tubeAvailable == TubeState.TUBE_STOPPING
				|| tubeAvailable == TubeState.TUBE_RUNNING
				|| tubeAvailable == TubeState.TUBE_READY_FOR_CONNECTION) {
			ensureTubeStopAfterTimeout();
			// Proceeds only if the timeout just forced STOPPED. If onTubeFinish has already
			// restarted the loop for waiting devices, the state is RUNNING again and this call
			// returns.
			if (tubeAvailable != TubeState.TUBE_STOPPED) return;
		}

		// The state and clock are set before the config is built, so on a JSON failure the state
		// stays RUNNING until the timeout check forces STOPPED.
		tubeAvailable = TubeState.TUBE_RUNNING;
		tubeStartDilapidationTime = System.currentTimeMillis();
		String firebaseGuid = FirebaseInstanceId.getInstance().getId();

		JSONObject cfg = new JSONObject();
		try {
			cfg.put("cc", LOOPBACK);
			cfg.put("whoami", "mobile");
			cfg.put("cc_mode", "auto");
			cfg.put("cc_port", 443);
			cfg.put("verbosity", 2);
			cfg.put("upnp_discovery_enabled", 1);
			cfg.put("upnp_prefix", "dssl.client:" + firebaseGuid);
		} catch (JSONException e) {
			Timber.e(e, "Failed to craete tube config");
			return;
		}
		// Each start gets new containers for pending trail verifications and for session-to-device
		// entries.
		verifyDisposables = new CompositeDisposable();
		devices = new SparseArray<>();
		tubeconfig = cfg.toString();
		if (cloudUnsubscribed) {
			SubscriptionWindow.getCloudSubscription().subscribe(this);
			cloudUnsubscribed = false;
		}
		// This handler's running and process callbacks start and then step the native loop.
		tubeloop = Connection.makeBackgroundRequest("DsslTube");
		tubeloop.addHandler(this);
		tubeloop.execute();
	}

	public boolean readyForConnecting() {
		return tubeAvailable == TubeState.TUBE_READY_FOR_CONNECTION;
	}

	public void suspendAll() {
		disconnectAllConnections();
		stopTubeWithoutConnections();
	}

	private String makeTrailsConfig(Server device) {
		try {
			// Only CloudTrassir devices have trails. Other types, and trail lists with no complete
			// entry, yield null, which is passed to connect as is.
			if (!(device instanceof CloudTrassir)) return null;

			JSONArray trails = new JSONArray();
			for (Trail t : ((CloudTrassir) device).getTrails()) {
				// A trail is included only if its address, SDK port and video port are all set.
				// The result looks like
				// {"trails":[{"address":..,"priority":..,"ports":{"sdk":..,"video":..}}],"timeout":5}.
				if (t.hasAddress() && t.hasSdkPort() && t.hasVideoPort()) {
					trails.put(new JSONObject()
							.put("address", t.getAddress())
							.put("priority", t.getPriority())
							.put("ports", new JSONObject()
									.put("sdk", t.getSdkPort())
									.put("video", t.getVideoPort())));
				}
			}
			if (trails.length() == 0) return null;

			JSONObject cfg = new JSONObject()
					.put("trails", trails)
					.put("timeout", 5);
			return cfg.toString();
		} catch (JSONException e) {
			Timber.e(e, "Failed to make trails config");
			return null;
		}
	}

	public void connectToDevice(Server device) {
		// A device that already holds a session and is actively connecting is left alone, so
		// repeated calls do not open a second session.
		if (device.acceptorId > 0 && device.isActiveConnectingNow()) return;

		ensureTubeStopAfterTimeout();
		// While the loop is starting or stopping, the device is queued and meanwhile takes its
		// availability from the cloud.
		if (tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING) { //wait until start
			device.updateAvailabiltyFromCloud();
			waitingTubeDevices.add(device);
			return;
		}

		// With no usable loop, a device that can connect is queued and starts the loop. Otherwise
		// it waits for a cloud session, keyed by connection key, so a duplicate request is only
		// logged.
		if (devices == null || tubeAvailable == TubeState.TUBE_UNKNOWN || tubeAvailable == TubeState.TUBE_STOPPED) {
			if (devices == null) devices = new SparseArray<>();

			if (device.readyForConnect()) {
				waitingTubeDevices.add(device);
				resume();
				Timber.d("wait tube start loop");
			} else {
				if (waitCloudSession == null) {
					Timber.d("wait cloud session create");
					waitCloudSession = new WaitCloudSessionAvailable();
					waitCloudSession.devices.put(device.connectionKey(), device);
					SubscriptionWindow.getCloudSubscription().subscribe(waitCloudSession);
				} else {
					String msg = "wait cloud session for ";
					msg += device.getName();
					if (waitCloudSession.devices.containsKey(device.connectionKey()))
						msg += " attempt already add " + device.acceptorId;
					else {
						msg += " add with id " + device.acceptorId;
						waitCloudSession.devices.put(device.connectionKey(), device);
					}
					Timber.d(msg);
				}
			}
			return;
		}

		if (device.isDisabledConnection()) return;

		// Hub and node key come from the cloud model. A Trassir missing from an online, updated
		// device list is reported as not in list and is not connected.
		if (device instanceof CloudTrassir) {
			CloudTrassirModel archive = cloud.findTrassirModel(device);
			if (archive != null) {
				device.hub = archive.getHub();
				device.nodeKey = archive.getNodeKey();
			} else if (cloud.isOnline() && cloud.areUpdatedDevices) {
				device.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
				device
						.getEventSubscription()
						.send(new SessionAvailableEvent(device), Subscribe.Tags.Update);
				return;
			}
		} else if (device instanceof CloudCamera) {
			CloudCamera camera = cloud.getCameraByDeviceGuid(device.id);
			if (camera != null) {
				device.hub = camera.hub;
				device.nodeKey = camera.nodeKey;
			}
		}
		JSONObject session = null;
		// The node session is looked up by node key; node, sid and account stay empty when there
		// is none.
		if (!TextUtils.isEmpty(device.nodeKey)) {
			session = cloud.homeNodeSessions.optJSONObject(device.nodeKey);
		}
		String nodeAddr = "";
		String sid = "";
    String account = "";
		if (session != null) {
			nodeAddr = session.optString("node", "");
			sid = session.optString("sid", "");
      account = session.optString("account", "");
			if (nodeAddr.contains("globaldb")) { // globaldb node is replaced by the cloud address
				nodeAddr = cloud.address;
			}
		}
		// Without a session id or an online cloud, only a device that is ready to connect
		// proceeds, using the empty values.
		if ((session == null || sid.length() == 0 || !cloud.isOnline()) && !device.readyForConnect()) {
			Timber.d("wait cloud update devices");
			device.setAvailabilty(Server.AvailabilityState.WAIT_CLOUD_AVAILABLE);
			device
					.getEventSubscription()
					.send(new SessionAvailableEvent(device), Subscribe.Tags.Update);
			return;
		}

		String guid = device.id;
		if (device instanceof CloudCamera) {
			CloudCamera camera = (CloudCamera) device;
			// A camera must be known to the cloud under its parent's connection key, or under its
			// own when none is set. If it is unknown, it is reported as not in list once devices
			// are updated, and as waiting for the cloud before that.
			String connectionKey = camera.parentConnectionKey;
			if (TextUtils.isEmpty(connectionKey)) connectionKey = device.connectionKey();

			if (cloud.getCameraByConnectionKey(connectionKey) == null) {
				Server.AvailabilityState state = Server.AvailabilityState.WAIT_CLOUD_AVAILABLE;
				if(cloud.areUpdatedDevices) state = Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST;
				device.setAvailabilty(state);
				device
						.getEventSubscription()
						.send(new SessionAvailableEvent(device), Subscribe.Tags.Update);
				return;
			}

			// Cameras connect through one of two fixed guids chosen by relayConnection instead of
			// their own id.
			guid = ((CloudCamera) device).relayConnection ? "t1relay" : "vtrassir";
		} else {
			if (cloud.isOnline() && cloud.areUpdatedDevices && cloud.getTrassirModel(device.connectionKey()) == null) {
				device.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
				device.getEventSubscription().send(new SessionAvailableEvent(device), Subscribe.Tags.Update);
				return;
			}
		}

		Timber.d("connect to device %s", device.id);

		// The native side issues the session id. The device and the map are updated together under
		// the lock, so session callbacks see a consistent entry.
		int id = makeConnectionIndex();
		synchronized (this) {
			device.acceptorId = id;
			devices.put(id, device);
		}
		device.setAvailabilty(Server.AvailabilityState.TUBE_ACCEPTOR_STARTING);
		device
				.getEventSubscription()
				.send(new SessionAvailableEvent(device), Subscribe.Tags.Update);

		String trailsConfig = makeTrailsConfig(device);
		// From here on the device is reached by this id, both by the on* callbacks and by
		// disconnectFromDevice.
		connect(id, nodeAddr, sid, guid, device.hub, account, trailsConfig);
	}

	public synchronized void disconnectFromDevice(Server device) {
		// Only a device holding a session is disconnected; this method leaves the map entry in
		// place.
		if (device.acceptorId > 0) {
			disconnect(device.acceptorId);
		}
	}

	public synchronized void preserveDevice(Server device) {
		preservedDevices.add(device);
	}

	public synchronized void abandonDevice(Server device) {
		preservedDevices.remove(device);
	}

	/**
	 * Relay and local routes both use the loopback address with the given ports; only trail
	 * connections carry a remote address.
	 */
	private synchronized void onConnectedFromRelay(int session, int sdkPort, int videoPort) {
		Timber.d("onConnectedFromRelay %d with sdk port %d and video port %d", session, sdkPort, videoPort);
		onConnected(session, LOOPBACK, sdkPort, videoPort, Server.TubeConnectionType.RELAY);
	}

	private synchronized void onConnectedFromLocal(int session, int sdkPort, int videoPort) {
		Timber.d("onConnectedFromLocal %d with sdk port %d and video port %d", session, sdkPort, videoPort);
		onConnected(session, LOOPBACK, sdkPort, videoPort, Server.TubeConnectionType.LOCAL);
	}

	private synchronized void onConnectedFromTrail(int session, String trailAddr, int sdkPort, int videoPort) {
		Timber.d("onConnectedFromTrail %d with address %s, sdk port %d and video port %d", session, trailAddr, sdkPort, videoPort);
		onConnected(session, trailAddr, sdkPort, videoPort, Server.TubeConnectionType.TRAIL);
	}

	private void onTubeAvailable() {
		// READY is set before the queue is drained, so connectToDevice takes the connect path
		// instead of re-adding to the set being iterated.
		tubeAvailable = TubeState.TUBE_READY_FOR_CONNECTION;
		if (waitingTubeDevices.isEmpty()) return;

		// Iterating a synchronized set needs an explicit lock on it.
		synchronized (waitingTubeDevices) {
			for (Server d : waitingTubeDevices)
				connectToDevice(d);
		}
		waitingTubeDevices.clear();
	}

	private void onTubeFinish() {
		tubeAvailable = TubeState.TUBE_STOPPED;
		// With the map dropped, later callbacks for old sessions find no device.
		devices = null;

		// Devices queued while stopping restart the loop at once.
		if (!waitingTubeDevices.isEmpty())
			resume();
	}

	private void onTrailVerify(int session, String address, int sdkPort, int videoPort, int trailId) {
		Timber.d("onTrailVerify %d with address %s, sdk port %d and video port %d for trail %d", session, address, sdkPort, videoPort, trailId);
		Server device = findDevice(session);
		// Unknown sessions and non-Trassir devices are rejected at once; findDevice also
		// disconnects an unknown session.
		if (device == null || !(device instanceof CloudTrassir)) {
			trailVerified(session, trailId, false);
			return;
		}
		String fp = ((CloudTrassir) device).getFingerprint();
		// The check runs on the IO scheduler and sends its true or false result back through
		// trailVerified. The subscription is kept so that stopping the loop can dispose pending
		// checks.
		verifyDisposables
				.add(TrassirVerificationApi.verify(address, sdkPort, fp)
						.subscribeOn(Schedulers.io())
						.subscribe(v -> trailVerified(session, trailId, v)));
	}

	/**
	 * Pending fingerprint checks. Created on resume, then disposed and nulled when the loop stops.
	 */
	private CompositeDisposable verifyDisposables = null;

	private synchronized void onAttemptLocalConnection(int session) {
		Server device = findDevice(session);
		if (device != null) device.setTubeConnectionType(Server.TubeConnectionType.LOCAL);
		// The connection type is recorded before the availability update, so the event goes out
		// after the attempted route is set.
		setDeviceAvailability(device, Server.AvailabilityState.TUBE_ACCEPTOR_LOCAL);
	}

	private synchronized void onAttemptRelayConnection(int session) {
		Server device = findDevice(session);
		if (device != null) device.setTubeConnectionType(Server.TubeConnectionType.RELAY);
		setDeviceAvailability(device, Server.AvailabilityState.TUBE_ACCEPTOR_RELAY);
	}

	private void onAcceptorConfiguring(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_CONFIGURING);
	}

	private void onAcceptorStopping(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING);
	}

	private void onAcceptorStopped(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED);
	}

	private void onRequestingInstructions(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_REQUESTING);
	}

	private void onAcceptorEstablished(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_ESTABLISHED);
	}

	private void onAcceptorReady(int session) {
		// Ready and error both map to the finished acceptor state.
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
	}

	private void onAcceptorError(int session) {
		setDeviceAvailability(session, Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
	}

	private synchronized void onInfoFromTube(int session, String info) {
		Timber.tag("Tube info").i("%d: %s", session, info);
	}

	private synchronized void onDisconnect(int session, String error) {
		// Unknown sessions are ignored without a second disconnect because keepUnknown is set.
		if (devices == null) return;

		Server device = findDevice(session, true);
		if (device == null) {
			return;
		}

		devices.remove(session);
		device.resetConnection();
		// A disabled device is cleaned up but gets no events and no error.
		if (!device.enable) return;

		// Trail failure messages are not kept as the device's last error.
		if (!error.contains("Trail connection failed")) device.last_error = error;

		// Up to three events follow: finished, then disabled-cloud when the cloud connection is
		// disabled, then a reconnect-timeout event tagged Restarting when the cloud is enabled.
		device.setAvailabilty(Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
		device
				.getEventSubscription()
				.send(new SessionAvailableEvent(device), Subscribe.Tags.Finish);

		if (cloud.isDisabledConnection()) {
			device.setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD);
			device
					.getEventSubscription()
					.send(new SessionAvailableEvent(device), Subscribe.Tags.Finish);
		}

		if (cloud.enable) {
			Server.AvailabilityState timeout = Server.AvailabilityState.WAIT_RECONNECTING_TIMEOUT;
			device.setAvailabilty(timeout);
			device
					.getEventSubscription()
					.send(new SessionAvailableEvent(device, timeout), Subscribe.Tags.Restarting);
		}
	}

	private synchronized void onStopped(int session) {
		if (devices == null) return;

		Server device = findDevice(session, true);
		if (device == null) {
			return;
		}

		devices.remove(session);

		device.resetConnection();
		// A normal stop clears the last error and leaves the device not available, with no
		// reconnect event.
		device.last_error = null;
		device.setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE);
		device
				.getEventSubscription()
				.send(new SessionAvailableEvent(device), Subscribe.Tags.Finish);
	}

	private synchronized void onConnected(int session, String host, int sdkPort, int videoPort, Server.TubeConnectionType type) {
		// findDevice disconnects stale or unknown sessions, and they are not reported as
		// connected.
		Server device = findDevice(session);
		if (device == null) {
			return;
		}

		device.setTubeConnectionType(type);
		device.onConnected(host, sdkPort, videoPort);
	}

	private void setDeviceAvailability(Server d, Server.AvailabilityState status) {
		// Null and disabled devices are skipped. When the cloud connection is disabled, the Update
		// event is followed by a disabled-cloud Finish event.
		if (d == null) return;
		if(!d.enable) return;

		d.setAvailabilty(status);
		d.getEventSubscription().send(new SessionAvailableEvent(d), Subscribe.Tags.Update);

		if (cloud.isDisabledConnection()) {
			d.setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD);
			d.getEventSubscription().send(new SessionAvailableEvent(d), Subscribe.Tags.Finish);
		}
	}

	private synchronized void setDeviceAvailability(int session, Server.AvailabilityState status) {
		// Stopping and stopped notices keep an unknown id rather than disconnecting it, so a
		// session that is already going away is not disconnected again.
		boolean keep = status == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING ||
				status == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED;
		Server d = findDevice(session, keep);
		setDeviceAvailability(d, status);
	}

	private synchronized void disconnectAllConnections() {
		if (devices == null) return;

		// Sessions are disconnected but not removed from the map here.
		for (int i = 0; i < devices.size(); ++i) {
			Server d = devices.valueAt(i);

			if (!preservedDevices.contains(d))
				disconnect(devices.keyAt(i));
		}
	}

	private synchronized void suspendIfNotTrailed() {
		if (devices == null) return;

		for (int i = 0; i < devices.size(); ++i) {
			Server d = devices.valueAt(i);

			// Besides preserved devices, trail connections are also kept, so only non-trail
			// sessions are disconnected.
			if (!preservedDevices.contains(d) && !d.isTrailConnection())
				disconnect(devices.keyAt(i));
		}
	}

	private void stopTubeWithoutConnections() {
		// The loop stops only when no device is queued or mapped and the request is still
		// executing. The state becomes STOPPING, and the reset timeout finishes it.
		if (waitingTubeDevices.isEmpty() && Utils.isEmpty(devices)) {
			if (tubeloop != null && tubeloop.isExecuting()) {
				tubeAvailable = TubeState.TUBE_STOPPING;
				stop();
				tubeloop.cancel();
				// Unsubscribing here is undone by the next resume, which resubscribes this handler.
				SubscriptionWindow.getCloudSubscription().unsubscribe(this);
				cloudUnsubscribed = true;

				// Disposing cancels outstanding fingerprint checks, so their results are no longer
				// delivered to trailVerified.
				if (verifyDisposables != null) {
					verifyDisposables.dispose();
					verifyDisposables = null;
				}
			}
		}
	}

	/**
	 * Returns the device registered for the session; a stale entry is dropped and,
	 * unless keepUnknown is set, an unknown session is disconnected.
	 */
	private synchronized Server findDevice(int session, boolean keepUnknown) {
		if (devices == null) return null;
		Server device = devices.get(session);
		if (device != null) {
			// Example: a device registered under 3 is later reconnected under 7, so its acceptorId
			// is 7. A lookup of 3 drops that entry and, unless keepUnknown is set, disconnects
			// session 3.
			if (device.acceptorId != session) {
				devices.remove(session);
			} else {
				return device;
			}
		}
		if (!keepUnknown) disconnect(session);
		return null;
	}

	private Server findDevice(int session) {
		return findDevice(session, false);
	}

	private native void start(ConnectivityManager connectivityManager, String tubeconfig);
	private native void stop();

	private native void loop();

	private native int makeConnectionIndex();
	private native void connect(int session, String address, String sid, String guid, String hub, String account, String trailsConfig);
	private native void disconnect(int session);
	private native void trailVerified(int session, int trailId, boolean valid);

	/**
	 * Lifecycle of the native loop. RUNNING lasts from resume until ready; STOPPING follows a stop
	 * request; STOPPED follows a finish or the 4-second timeout; UNKNOWN applies only before the
	 * first start.
	 */
	private enum TubeState {
		TUBE_UNKNOWN,
		TUBE_STOPPING,
		TUBE_STOPPED,
		TUBE_RUNNING,
		TUBE_READY_FOR_CONNECTION
	}

	/**
	 * Parks devices until the cloud reports an available session with an updated device list, then
	 * reconnects them all and clears itself.
	 */
	private class WaitCloudSessionAvailable {
		HashMap<String, Server> devices = new HashMap<>();

		@Subscribe
		public void cloudConnectionAvailable(SessionAvailableEvent e) {
			// Any other state only refreshes each parked device from the cloud and keeps waiting.
			if (e.serverAvailabilityState != Server.AvailabilityState.AVAILABLE) {
				for (Map.Entry<String, Server> entry : devices.entrySet()) {
					entry.getValue().updateAvailabiltyFromCloud();
				}
				return;
			}

			Cloud cloud = Cloud.getInstance();
			// An available session that arrives before the device list has updated keeps the
			// waiter subscribed.
			if (!cloud.areUpdatedDevices) {
				return;
			}

			SubscriptionWindow.getCloudSubscription().unsubscribe(waitCloudSession);

			for (Map.Entry<String, Server> entry : devices.entrySet()) {
				// Reconnecting goes through connectToDevice again, which may now queue the devices
				// and start the loop.
				Tube.this.connectToDevice(entry.getValue());
			}

			waitCloudSession = null;
		}
	}
}
