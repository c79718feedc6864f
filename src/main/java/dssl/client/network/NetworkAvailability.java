/*
 * Checks whether the device has a connected network and turns connectivity broadcasts into session
 * actions for all configured servers. isAvailable is a one-shot query, while Receiver keeps static
 * state shared by every instance: the resumed flag, the last network type, the Wi-Fi flag and the
 * mask of listened types. Each onReceive collects NetworkInfo for the listened types, picks the
 * first connected-or-connecting one and hands it to resumeOrSuspend. That method sends a Create,
 * Update or Finish ConnectivityEvent, then either renews sessions of ready servers or shuts every
 * server down and marks it not available. setType changes the mask and re-runs onReceive at once,
 * so the new filter takes effect without waiting for a broadcast.
 */
package dssl.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ConnectivityEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Class which delegate its behavior to activity (application) depending on activation state of the network
 */
@Deprecated
public class NetworkAvailability {

    //check connection state
    @SuppressWarnings("RedundantIfStatement")
	public static boolean isAvailable(Context context) {
		// Returns false instead of failing when the connectivity service is absent. Otherwise it
		// returns true only when an active network exists and reports itself connected, so a
		// network that is still connecting counts as unavailable here, unlike in onReceive.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
            return false;
        }
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


	/**
     * Specific class to process network changes broadcasts to manipulate with
     * sessions of different Servers.<br>
     * Sessions will be resumed in case of {@link ConnectivityManager#CONNECTIVITY_ACTION}
     */
    public static class Receiver extends BroadcastReceiver {

        /**
         * Bit flags combined into networkTypeToListen, so ALL is 1|2|4 = 7. They differ from the
         * ConnectivityManager.TYPE_* values that lastAvailableNetworkType stores.
         */
        public static final int WIFI = 1;
        public static final int MOBILE = 2;
        public static final int ETHERNET = 4;
        public static final int ALL = WIFI | MOBILE | ETHERNET;
        /**
         * ConnectivityManager type of the network that last produced a Create or Update event. -1
         * means none is recorded, and the Update branch of resumeOrSuspend is skipped while it is
         * -1.
         */
        private static int lastAvailableNetworkType = -1;
        /**
         * Per-instance guard, so repeated disconnects call shutdownAllRegistrators only once until
         * wakeupAllRegistrators clears it again.
         */
        private boolean registratorShutdowned = false;


        /**
         * Static, so shared by all receivers: true from a Create event until a Finish event. It
         * decides whether a connection is reported as new (Create) or as a change of network
         * (Update).
         */
        private static boolean resumed = false;
        private static int networkTypeToListen = ALL;
        /**
         * Set when a Create or Update event is for Wi-Fi. Cleared on a disconnect while Wi-Fi is
         * listened to, or when setType drops the WIFI bit.
         */
        private static boolean wiFiConnected = false;

        public static boolean isWiFiConnected() {
            return wiFiConnected;
        }

        /**
         * Flipping resumed before calling onReceive forces a fresh event for the new mask. For
         * example, if resumed is true and a listened network is up, resumed becomes false, so the
         * connection is treated as new: Create is sent and servers are woken. If resumed is false
         * and nothing listened is up, it becomes true, so Finish is sent and servers shut down.
         * Passing the current mask changes nothing.
         */
        public void setType(int type) {
            if ((type & WIFI) == 0) {
                wiFiConnected = false;
            }
            if (networkTypeToListen != type) {
                networkTypeToListen = type;
                resumed = !resumed;
                // onReceive never reads its intent, so null is passed; MainActivity.context
                // supplies the ConnectivityManager.
                this.onReceive(MainActivity.context, null);
            }
        }

        /**
         * Builds the candidate list from the mask and records in index which entry is handed on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // we have to use this block because sometimes we can get exception during receiving connectivity web
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Boolean success = false;
                int index = -1;
                List<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>();
                // The list order is Wi-Fi, then mobile, then Ethernet, and the first
                // connected-or-connecting entry wins, so Wi-Fi is preferred when both Wi-Fi and
                // mobile are up.
                if ((networkTypeToListen & WIFI) != 0) {
                    networkInfoList.add(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
                }
                if ((networkTypeToListen & MOBILE) != 0) {
                    networkInfoList.add(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
                }
                if ((networkTypeToListen & ETHERNET) != 0) {
                    networkInfoList.add(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET));
                }
                for (NetworkInfo networkInfo : networkInfoList) {
                    // index stops at the winning entry. When none is connected, the loop runs to
                    // the end, so the last listed type is passed with success false; with ALL,
                    // that is the Ethernet info.
                    index++;
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        success = true;
                        break;
                    }
                }
                // The active network is only logged; the decision rests on the filtered list
                // above.
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    Log.i("NETWORK", "All networks disconnected"); //simply disconnected from internet
                } else {
                    Log.i("NETWORK", "onReceive: " + activeNetwork.getTypeName() + " " + activeNetwork.getState());
                }
                resumeOrSuspend(success, networkInfoList.get(index));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Connected while resumed on a different known type sends Update and records the new type.
         * Connected while not resumed sends Create, sets resumed and wakes servers. Lost while
         * resumed sends Finish, shuts servers down and forgets the type. The other cases do
         * nothing. Example: resumed on TYPE_WIFI, then only mobile is up, so Update is sent and
         * wiFiConnected becomes false.
         */
        private void resumeOrSuspend(Boolean success, NetworkInfo info) {
            ConnectivityEvent connectivityEvent = new ConnectivityEvent(info);
            if (resumed && success) {
                if (info.getType() != lastAvailableNetworkType && lastAvailableNetworkType != -1) {
                    SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Update);//network changed from wifi to mobile or vise versa
                    lastAvailableNetworkType = info.getType();
                    wiFiConnected = info.getType() == ConnectivityManager.TYPE_WIFI;
                    return;
                }
            }
            if (success) {
                if (!resumed) {
                    Timber.e("Network connected");
                    lastAvailableNetworkType = info.getType();
                    SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Create);
                    resumed = true;
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        wiFiConnected = true;
                    }
                    makeWakeUp();
                }
            } else if (resumed) {
                Timber.e("Network disconnected");
                //make suspend before anything
                resumed = false;
                // Cleared here only when Wi-Fi is in the mask; when it is not, setType already
                // cleared it.
                if ((networkTypeToListen & WIFI) != 0) {
                    wiFiConnected = false;
                }
                SubscriptionWindow.getConnectivitySubscription().send(connectivityEvent, Subscribe.Tags.Finish);
                makeShutdown();
                lastAvailableNetworkType = -1;
            }
        }

        private void makeWakeUp() {
            wakeupAllRegistrators();
            // TODO: Тут возможно стоит оживлять клиент
        }

        private void makeShutdown() {
            if (!registratorShutdowned) {
                shutdownAllRegistrators();
            }
            // TODO: Тут возможно стоит убивать клиент
        }

        // enumerate both valid and invalid sessions and disconnect all available sessions
        private void shutdownAllRegistrators() {
            registratorShutdowned = true;
            // Each server is shut down, marked NOT_AVAILABLE and then sent an Update
            // SessionAvailableEvent on its own subscription, so its listeners see the new state.
            class ServerShutdown extends Settings.Visitor {
                @Override
                public void look(Server server) {
                    server.shutdown();
                    server.setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE);
                    SessionAvailableEvent sessionAvailableEvent = new SessionAvailableEvent(server);
                    server.getEventSubscription().send(sessionAvailableEvent, Subscribe.Tags.Update);
                }
            }

            ServerShutdown visitor = new ServerShutdown();
            MainActivity.settings.enumerateServers(visitor, true);
        }

        // resume all sessions which are ready for resuming (valid sessions)
        private void wakeupAllRegistrators() {
            registratorShutdowned = false;
            class ServerWakeUp extends Settings.Visitor {
                @Override
                public void look(Server server) {
                    // Only servers reporting that they are ready for renewal are renewed; the rest
                    // stay as they are until a later wake-up.
                    if (server.isReadyForRenewSession())
                        server.renewSession(null);
                }
            }
            ServerWakeUp visitor = new ServerWakeUp();
            Settings availableRegistrars = MainActivity.settings;
            // When MainActivity.settings is null, no server is renewed, although
            // registratorShutdowned has already been cleared.
            if (availableRegistrars != null) {
                availableRegistrars.enumerateServers(visitor, false);
            }
        }
    }
}
