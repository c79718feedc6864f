/*
 * Represents a camera reached through the cloud, using the cloud user and a password derived from
 * the cloud session id. When no acceptor is known (acceptorId below 0), connect and renewSession
 * subscribe a WaitTubeConnection listener to session events and run connectWithTube on a
 * background thread. Requests built while the address is still empty are marked for manual
 * execution and parked in the waitTubeConnectionAvailable group, which runs them when the session
 * event completes; a failed event only unsubscribes the listener. setConnection must run before
 * such a request is made, since it creates that group.
 */
package dssl.client.restful;

import dssl.client.MainActivity;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.RequestGroup;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import timber.log.Timber;

public class CloudCamera extends Server {
    public String vendor, model, type;

    public DeviceHealth health = null;

    public boolean relayConnection = true;

    public CloudCamera vtrassir = null;

    public String parentConnectionKey = null;
    public String coordinates = "";
    public String deviceId = "";

    public String timezoneFromHealth = "";
    public String dev_login = "";
    public String dev_ip_address = "";
    public boolean isShared = false;

    public JSONObject json_device = null;

    private String connectionKey;
    private RequestGroup waitTubeConnectionAvailable = null;

    public CloudCamera(String connectionKey) {
        super();
        resetConnectionPorts();
        requestingStreamCounter = 0;
        this.connectionKey = connectionKey;
    }

    @Override
    public String getUser() {
        return Cloud.getInstance().getUser();
    }

    /**
     * Holds the camera weakly so a pending response does not keep it alive. If the camera has
     * already been collected, the response is ignored.
     */
    public static class UpdateCameraDeviceParameters extends JsonResponseHandler {
        WeakReference<CloudCamera> weakReceptor;

        UpdateCameraDeviceParameters(CloudCamera camera) {
            weakReceptor = new WeakReference<>(camera);
        }

        @Override
        public void process(Response response) {
            final CloudCamera receptor = weakReceptor.get();
            if (receptor == null)
                return;
            try {
                // Missing keys default to empty strings, and malformed JSON is stored in
                // response.error_result instead of being thrown.
                JSONObject jsonCamera = new JSONObject(response.received_string);

                receptor.dev_ip_address = jsonCamera.optString("dev_ip_address", "");
                receptor.dev_login = jsonCamera.optString("dev_login", "");
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    private class WaitTubeConnection {
        @Subscribe(tagged = Subscribe.Tags.Running)
        public void cloudSessionRun(SessionAvailableEvent event) {
            Timber.d("CloudCamera-Tube", "renewSession SessionRun");
        }

        @Subscribe(tagged = Subscribe.Tags.Failed)
        public void cloudSessionNotAvailable(SessionAvailableEvent event) {
            getEventSubscription().unsubscribe(CloudCamera.this.waitTubeConnection);
        }

        @Subscribe(tagged = Subscribe.Tags.Complete)
        public void cloudSessionAvailable(SessionAvailableEvent event) {
            // Runs every parked request at once. The null check covers a session that completes
            // before setConnection has created the group.
            if (waitTubeConnectionAvailable != null)
                waitTubeConnectionAvailable.execute();
            getEventSubscription().unsubscribe(CloudCamera.this.waitTubeConnection);
        }
    }

    private WaitTubeConnection waitTubeConnection = null;

    @Override
    public void connect() {
        if (waitTubeConnection == null)
            waitTubeConnection = new WaitTubeConnection();
        // Only a camera without an acceptor id takes the tube path. The listener is created lazily
        // and reused across attempts.
        if (acceptorId < 0) {
            updateAvailabiltyFromCloud();
            this.getEventSubscription().subscribe(waitTubeConnection);
            MainActivity.runOnBackgroundThread(this::connectWithTube, "Tube");
        }
    }

    @Override
    public void onConnected(String address, int port, int acceptorId) {
        this.scheme = "http://";
        super.onConnected(address, port, acceptorId);
    }

    @Override
    public void setConnection(Connection connection) {
        super.setConnection(connection);
        waitTubeConnectionAvailable = Connection.makeRequestGroup("WaitingCloudCameraTubeConnection");
    }

    @Override
    public void disable() {
        super.disable();
        tube.get().disconnectFromDevice(this);
    }

    public int requestingStreamCounter;

    @Override
    public HttpsRequest makeRequest() {
        final HttpsRequest request = super.makeRequest();
        // Every parked request goes under the same connectionKey(), so a later one replaces an
        // earlier one in the group. As putRequest shows, the replacement is neither counted nor
        // given the counter handler.
        if (address == null || address.length() == 0) {
            updateAvailabiltyFromCloud();
            request.setManualExecuting();
            waitTubeConnectionAvailable.addRequest(connectionKey(), request);
        }
        return request;
    }

    @Override
    public void renewSession(JsonResponseHandler responseHandler) {
        this.password = generatePasswordFromCloudSid();
        // When no password can be derived from the session id, no attempt is made at all.
        if (this.password == null)
            return;
        Timber.d("CloudCamera-Tube password generated");
        // An acceptorId of exactly 0 takes neither branch, and an acceptorId below 0 while a
        // connection attempt is already under way does nothing.
        if (address != null && address.length() > 0 && acceptorId > 0)
            super.renewSession(responseHandler);
        else if (acceptorId < 0 && !this.isActiveConnectingNow()) {
            Timber.d("CloudCamera-Tube", "renewSession without acceptorId");
            // Clears the previous error and log and counts one more attempt before the new tube
            // connection starts.
            last_error = null;
            lastConnectionLog = null;
            ++attemptConnectionCount;
            this.getEventSubscription().subscribe(waitTubeConnection);
            MainActivity.runOnBackgroundThread(this::connectWithTube, "Tube");
        }
    }

    @Override
    public String connectionKey() {
        return connectionKey;
    }

    @Override
    public boolean isReadyForRenewSession() {
        // Renewal also requires the cloud to be online, which readyForConnect checks.
        return super.isReadyForRenewSession() && readyForConnect();
    }

    @Override
    public boolean readyForConnect() {
        return Cloud.getInstance().isOnline();
    }

    @Produce
    public Channel enumerateCloudCameraChannels(EventDispatcher dispatcher) {
        // Each channel is pushed to the dispatcher, and the method itself returns null rather than
        // a single produced channel.
        enumerateChannels(new Settings.Visitor() {
            @Override
            public void look(Channel channel) {
                dispatcher.dispatch(channel);
            }
        });
        return null;
    }
}
