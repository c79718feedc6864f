/*
 * Watches the health of connected servers and posts one notification per server when its health
 * state changes. Session events from the registrator subscription add or drop a server's
 * connection key in serverConnections, a ServerHealthHandler and a request in a repeating request
 * group, all three keyed by that same connection key. Each handler compares the Health stored in
 * settings with its last state and posts, replaces or cancels its notification. The group also
 * carries a ServerReanimation handler that renews sessions of servers ready for it whenever the
 * group runs. pause and resume rebuild the group from serverConnections, keeping handlers and
 * their state.
 */
package dssl.client.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Connection;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Сервис периодического опроса состояний сервера.
 * Периодически опрашивает сервер и выводит уведомление в NotificationCenter
 * Если есть технические неисправности.
 */
public class HealthScanner {

	private NotificationHelper notificationHelper;

	/**
	 * All health notifications share this tag, so on Android M and later the constructor cancels
	 * only them.
	 */
	private static final String NOTIFICATION_TAG = "Health";

	/**
	 * Replaced with a fresh group on each resume, so no caller should hold on to it.
	 */
	private RequestGroup updating_healths_requests;
	/**
	 * Keys of the servers currently polled; a synchronized set because resume walks it inside a
	 * synchronized block.
	 */
	private Set<String> serverConnections = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Keyed by connection key; entries outlive a disconnect so the notification id and last state
	 * survive a reconnect.
	 */
	private HashMap<String, ServerHealthHandler> server_health_handlers = new  HashMap<>();

	/**
	 * UNKNOWN is both the start state and the reset state; a change to UNKNOWN never posts a
	 * notification.
	 */
	private enum ServerHealthState {
		UNKNOWN,
		GOOD,
		BAD,
	}

	public HealthScanner(Context context, long repeatDelay) {
		notificationHelper = new NotificationHelper(context);
		// On older SDKs every notification the helper posted is cancelled, not only the health
		// ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			notificationHelper.cancelAllByTag(NOTIFICATION_TAG);
		}
		else {
			notificationHelper.cancelAll();
		}
		updating_healths_requests = Connection.makeRequestGroup("HealthScanner");
		start(repeatDelay);
	}

	@SuppressWarnings("unused")
	@Subscribe(tagged = Subscribe.Tags.Failed)
	public void onDisconnected(SessionAvailableEvent event) {
		Server server = event.server;
		Timber.d(getClass().getSimpleName(), "onDisconnected " + server.getName());

		serverConnections.remove(server.connectionKey());

		ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
		if (handler != null)
			handler.removeNotification();

		updating_healths_requests.removeRequest(server.connectionKey());
	}

	@SuppressWarnings("unused")
	@Subscribe(tagged = Subscribe.Tags.Complete)
	public void onConnected(SessionAvailableEvent event) {
		Server server = event.server;
		Timber.d(getClass().getSimpleName(), "onConnected " + server.getName());

		if (server instanceof CloudCamera)
			return;

		// The Cloud account connection itself, matched by localId, is not polled.
		if(server.localId == Cloud.getInstance().localId)
			return;

		// Облачные серверы опрашиваются при каждом подключении, даже если уже отслеживаются
		boolean addToHealth = serverConnections.add(server.connectionKey()) ||
				server instanceof CloudTrassir;
		// add returns false for a key already tracked, so a plain server that reconnects gets no
		// second request, while a CloudTrassir server is queried again on every connect.
		if (addToHealth) {
			ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
			if (handler == null) {
				handler = new ServerHealthHandler(server);
				server_health_handlers.put(server.connectionKey(), handler);
			}

			Request request = server.makeRequest();
			// The handler is attached before the request goes to updateHealth, so the health
			// response reaches complete.
			request.addHandler(handler);
			updating_healths_requests.addRequest(server.connectionKey(), request);

			request.connectToStrongServer(false);
			server.updateHealth(request);
		}
	}

	@SuppressWarnings("unused")
	@Subscribe(tagged = { Subscribe.Tags.Disable, Subscribe.Tags.Update })
	public void onDisable(SessionAvailableEvent event) {
		final Server server = event.server;

		if (!server.isDisabledConnection() &&
			!server.isInactiveConnection())
			return;

		Timber.d(getClass().getSimpleName(), "onDisable " + server.getName());

		serverConnections.remove(server.connectionKey());

		ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
		if (handler != null)
			handler.removeNotification();

		updating_healths_requests.removeRequest(server.connectionKey());
	}

	@SuppressWarnings("unused")
	@Subscribe(tagged = Subscribe.Tags.Produced)
	public void onLoad(Server server) {
		if (server.isReadyForRenewSession() &&
			NetworkAvailability.isAvailable(TrassirApp.Companion.getInstance().getAppComponent().getContext()) &&
			server.enable)
			server.enable();
	}

	@SuppressWarnings("unused")
	@Subscribe(tagged = Subscribe.Tags.Delete)
	public void onRemoved(Server server) {
		serverConnections.remove(server.connectionKey());
		server_health_handlers.remove(server.connectionKey());
		updating_healths_requests.removeRequest(server.connectionKey());
	}

	@SuppressWarnings("unused")
	@Subscribe()
	public void onChangeId(ChangeServerGuidEvent event) {
		if (event.oldServerConnectionKey == null)
			return;
		serverConnections.remove(event.oldServerConnectionKey);
		ServerHealthHandler handler = server_health_handlers.get(event.oldServerConnectionKey);
		if (handler != null)
			handler.removeNotification();
		server_health_handlers.remove(event.oldServerConnectionKey);
		updating_healths_requests.removeRequest(event.oldServerConnectionKey);
	}

	/**
	 * Subscribes to events, attaches the reanimation handler, sets the repeat delay and starts the
	 * group.
	 */
	public void start(long repeatDelay) {
		SubscriptionWindow.getRegistratorSubscription().subscribe(this);
		updating_healths_requests.addHandler(new ServerReanimation());
		updating_healths_requests.repeatWithDelay(repeatDelay);
		updating_healths_requests.execute();
	}

	/**
	 * Unlike pause, also cancels every notification and forgets all handlers.
	 */
	public void stop() {
		SubscriptionWindow.getRegistratorSubscription().unsubscribe(this);
		updating_healths_requests.cancel();
		clearNotifications();
	}

	public void setTimeout(long repeatDelay) {
		updating_healths_requests.repeatWithDelay(repeatDelay);
	}

	/**
	 * Keeps serverConnections and the handlers so resume can rebuild the requests.
	 */
	public void pause() {
		SubscriptionWindow.getRegistratorSubscription().unsubscribe(this);
		updating_healths_requests.cancel();
	}

	public void resume() {
		// The delay is read from the old group before it is cancelled and replaced.
		long repeatDelay = updating_healths_requests.repeatDelay;
		updating_healths_requests.cancel();
		updating_healths_requests = Connection.makeRequestGroup("HealthScanner");
		updating_healths_requests.addHandler(new ServerReanimation());
		updating_healths_requests.repeatWithDelay(repeatDelay);

		// Iterating a synchronized set requires holding its lock for the whole loop.
		synchronized (serverConnections) {
			for (String key : serverConnections) {
				Server server = MainActivity.settings.getServerConnection(key);
				// Keys whose server is gone from settings are skipped but stay in the set.
				if(server == null)
					continue;
				if (server instanceof CloudCamera)
					continue;

				ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
				if (handler == null) {
					handler = new ServerHealthHandler(server);
					server_health_handlers.put(server.connectionKey(), handler);
				}

				// An offline CloudTrassir server gets an enable attempt through onLoad instead of
				// a health request.
				if (server instanceof CloudTrassir && !server.isOnline())
					onLoad(server); //retry
				else {
					Request request = server.makeRequest();
					request.addHandler(handler);
					updating_healths_requests.addRequest(server.connectionKey(), request);

					request.connectToStrongServer(false);
					server.updateHealth(request);
				}
			}
		}

		// Subscribing again only after the requests exist keeps event handlers from racing the
		// rebuild.
		SubscriptionWindow.getRegistratorSubscription().subscribe(this);
		updating_healths_requests.execute();
	}

	/**
	 * Handlers are reset to UNKNOWN between pause and resume, so the next response counts as a
	 * change and re-posts the current state; with level other than only_bad, a GOOD server gets
	 * its OK notification again.
	 */
	public void resetNotifications() {
		pause();

		for (Map.Entry<String, ServerHealthHandler> entry : server_health_handlers.entrySet()) {
			entry.getValue().resetServerHealthState();
		}

		resume();
	}

	public void clearNotifications() {
		for (Map.Entry<String, ServerHealthHandler> entry : server_health_handlers.entrySet()) {
			entry.getValue().removeNotification();
		}
		server_health_handlers.clear();
	}

	private class ServerHealthHandler extends JsonResponseHandler {
		private ServerHealthState server_health = ServerHealthState.UNKNOWN;
		private Intent intent = null;
		/**
		 * Taken from a shared counter at creation and used both as notification id and
		 * PendingIntent request code, keeping each server's notification and intent apart.
		 */
		private int id = MainActivity.current_notify_id++;

		ServerHealthHandler(Server server) {
			intent = new Intent(notificationHelper.getBaseContext(), MainActivity.class);
			intent.setAction("com.trassir.SERVER_VIEW");
			intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_COMMAND, "show_server");
			// Cloud servers are identified by connection key, others by id; the extra flag tells
			// MainActivity which one it got.
			boolean is_cloud = (server instanceof CloudTrassir);
			if (is_cloud)
				intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, server.connectionKey());
			else
				intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, server.id);

			intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD, is_cloud);
		}

		@Override
		public void complete(Response response) {
			String health_level = MainActivity.settings.app.health_notification_level;
			if (health_level.equals("off"))
				return;

			Server server = response.server;
			if (!(server instanceof Registrator))
				return;

			boolean is_cloud = (server instanceof CloudTrassir);
			if (is_cloud && !MainActivity.settings.isCloudTrassirAdded(server.id))
				return;

			// The new state is stored before the level checks, so a cancelled or skipped
			// notification still records the state.
			ServerHealthState old_health = server_health;
			server_health = getServerHealthState(server);
			if (server_health.equals(old_health))
				return;

			boolean is_bad = server_health.equals(ServerHealthState.BAD);
			// With only_bad, any change away from BAD cancels the notification; BAD to GOOD
			// removes it rather than posting an OK message.
			if (!is_bad && health_level.equals("only_bad")) {
				removeNotification();
				return;
			}
			// In other levels a change to UNKNOWN leaves the existing notification as it is.
			if (server_health.equals(ServerHealthState.UNKNOWN))
				return;

			Context context = notificationHelper.getBaseContext();
			// FLAG_UPDATE_CURRENT with the per-handler id refreshes the extras of an earlier
			// intent for this server.
			PendingIntent operation = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			int resource_string_id = is_bad ? R.string.notify_server_health_bad : R.string.notify_server_health_ok;
			String message = context.getResources().getString(resource_string_id);
			Notification notification = notificationHelper.newHealthNotification(server.getName(), message, operation, is_cloud, is_bad);
			notificationHelper.notify(NOTIFICATION_TAG, id, notification);
		}

		private ServerHealthState getServerHealthState(Server server) {
			if (server == null)
				return ServerHealthState.UNKNOWN;

			Health health = MainActivity.settings.getServerHealth(server.connectionKey());
			if (health == null)
				return ServerHealthState.UNKNOWN;

			// All six checks must hold: cpu of 95 or less, nonzero disks, database, network and
			// scripts, and every enabled camera online; cpu 96, or 7 of 8 cameras online, gives
			// BAD.
			boolean all_ok =
				!(health.cpu > 95.0) &
				(health.disks != 0) &
				(health.database != 0) &
				(health.cameras_online == health.cameras_enabled) &
				(health.network != 0) &
				(health.scripts != 0);

			return all_ok ? ServerHealthState.GOOD : ServerHealthState.BAD;
		}

		public void removeNotification() {
			notificationHelper.cancel(NOTIFICATION_TAG, id);
		}

		public void resetServerHealthState() {
			server_health = ServerHealthState.UNKNOWN;
		}
	}

	/**
	 * Runs as the group starts each round and walks every configured server, not only the polled
	 * ones.
	 */
	private class ServerReanimation extends BaseResponseHandler {
		private Context context = TrassirApp.Companion.getInstance().getAppComponent().getContext();

		@Override
		public void running(Request request) {
			HashSet<String> server_keys = MainActivity.settings.getServerConnectionKeys();
			if (server_keys == null)
				return;

			for (String key : server_keys) {
				Server server = MainActivity.settings.getServerConnection(key);
				if (server == null)
					continue;
				if (!server.isReadyForRenewSession())
					continue;

				if (server instanceof CloudTrassir) {
					Cloud cloud = Cloud.getInstance();
					// Absence from the device list is trusted only while the cloud is online and
					// its device list is updated.
					if (cloud.isOnline() && cloud.areUpdatedDevices) {
						if(cloud.getTrassirModel(server.connectionKey()) == null) {
							server.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
							server.getEventSubscription().send(new SessionAvailableEvent(server), Subscribe.Tags.Update);
							continue;
						}
					}
				}

				// Sessions are renewed only while the network is available.
				if (NetworkAvailability.isAvailable(context))
					server.renewSession(null);
			}
		}
	}
}
