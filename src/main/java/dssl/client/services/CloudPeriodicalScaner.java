/*
 * Keeps cloud device health refreshed through a background request that repeats every minute while
 * a cloud session is usable. The scanner subscribes to the cloud subscription window and reacts to
 * tagged SessionAvailableEvent messages by creating, restarting or dropping that request. start,
 * pause, resume and stop follow the owner's lifecycle; pause keeps the request so resume can
 * restart it, while stop and the Disable event discard it.
 */
package dssl.client.services;

import dssl.client.TrassirApp;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Connection;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Cloud;

import timber.log.Timber;

public class CloudPeriodicalScaner
{
    private boolean subscribedToCloudEvents = false;
    private Request updating_devices_request = null;
    /**
     * 1000 * 60 = 60000 ms, the repeat delay of the update request.
     */
    private long update_devices_timeout = 1000 * 60;  // 1 min
    private Cloud cloud;

    public CloudPeriodicalScaner(Cloud cloud)
    {
        this.cloud = cloud;
    }

    public void start()
    {
        Timber.d(getClass().getSimpleName(), "start");

        // The flag keeps repeated start or resume calls from subscribing the same object twice.
        if(!subscribedToCloudEvents)
        {
            subscribedToCloudEvents = true;
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        }
        // With the cloud disabled the subscription still stays in place, so session events are
        // still received.
        if(!cloud.enable) return;
        cloud.renewSession(null);
    }

    @Subscribe(tagged = Subscribe.Tags.Produced)
    public void restartDeviceUpdatingIfOnline(SessionAvailableEvent event)
    {
        // Reads the cloud singleton rather than the instance passed to the constructor.
        Cloud cloud = Cloud.getInstance();
        if(cloud.isOnline())
        {
            Timber.d("restartDeviceUpdatingIfOnline");
            restartDeviceUpdating(event);
        }
        else if(cloud.enable && !cloud.isActiveConnectingNow())
        {
            Timber.d("restartDeviceUpdating Offline " + (cloud.enable ? "cloud enable" : "cloud disabled"));

            // Offline but enabled: a session renewal is requested only when no connection attempt
            // is already running.
            cloud.renewSession(null);
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void restartDeviceUpdating(SessionAvailableEvent event)
    {
        // Built lazily on the first Complete event and reused afterwards; the Disable event and
        // stop() reset it to null, so the next Complete builds a new one.
        if(updating_devices_request == null) {
            Timber.d(getClass().getSimpleName(), "restartDeviceUpdating create");

            updating_devices_request = Connection.makeBackgroundRequest("CloudService");
            updating_devices_request.addHandler(new UpdateCloudDevices());
            updating_devices_request.repeatWithDelay(update_devices_timeout);
        }
        Timber.d(getClass().getSimpleName(), "restartDeviceUpdating restart");

        // Also restarts an existing request, for example one that pause() cancelled.
        updating_devices_request.restart();
    }

    @Subscribe(tagged = Subscribe.Tags.Enable)
    public void cloudSwitchingToEnable(SessionAvailableEvent event)
    {
        Timber.d(getClass().getSimpleName(), "cloudSwitchingToEnable");
    }

    @Subscribe(tagged = Subscribe.Tags.Disable)
    public void cloudSwitchingToDisable(SessionAvailableEvent event)
    {
        Timber.d(getClass().getSimpleName(), "cloudSwitchingToDisable");
        // Unlike pause(), this drops the reference, so resume() has nothing to restart until a new
        // Complete event arrives.
        if(updating_devices_request != null)
        {
            updating_devices_request.cancel();
            updating_devices_request = null;
        }
    }

    public void stop()
    {
        Timber.d(getClass().getSimpleName(), "stop");
        if(cloud != null)
        {
            Timber.d(getClass().getSimpleName(), "logout");
            cloud.shutdown();
        }
        if(subscribedToCloudEvents)
        {
            subscribedToCloudEvents = false;
            SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        }

        if(updating_devices_request != null)
        {
            updating_devices_request.cancel();
            updating_devices_request = null;
        }
    }

    public void pause()
    {
        Timber.d(getClass().getSimpleName(), "pause");

        // Cancels without dropping the reference, so resume() can restart the same request.
        if(updating_devices_request != null) updating_devices_request.cancel();
    }

    public void resume()
    {
        Timber.d(getClass().getSimpleName(), "resume");

        if(updating_devices_request != null)
        {
            Timber.d(getClass().getSimpleName(), "resume restart");
            updating_devices_request.restart();
        }
        if(!subscribedToCloudEvents)
        {
            Timber.d(getClass().getSimpleName(), "resume subscribe");
            subscribedToCloudEvents = true;
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        }
    }

    private class UpdateCloudDevices extends BaseResponseHandler
    {
        @Override
        public void process(Response response)
        {
            super.process(response);

            // Each tick runs the base handler first, then refreshes health only when the cloud
            // field is set and the network is available.
            if(cloud != null && NetworkAvailability.isAvailable(TrassirApp.Companion.getInstance().getAppComponent().getContext()))
            {
                Timber.d(getClass().getSimpleName(), "update cloud healths process");
                cloud.updateHealths();
            }
        }
    }
}
