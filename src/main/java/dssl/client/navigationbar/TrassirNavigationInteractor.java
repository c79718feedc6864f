/*
 * Bridges cloud, channel and template events to the navigation presenter. It answers the
 * presenter's queries about the cloud account from the Cloud passed in. After
 * subscribeOnCloudEvents has registered it with the cloud and channel subscriptions and the
 * settings template listeners, it turns each relevant event into a notification on its output. The
 * output is held weakly, so every handler first fetches it and does nothing once it has been
 * collected. Subscribe and unsubscribe must be paired, since all three registrations hold this
 * object.
 */
package dssl.client.navigationbar;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudBalanceChanged;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.ScanningChannelsEvent;
import dssl.client.events.ServerShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateChannelsEvent;
import dssl.client.models.CloudCurrencies;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;

import java.lang.ref.WeakReference;

public class TrassirNavigationInteractor implements
        TrassirNavigationContracts.TrassirNavigationInteractor,
        Settings.TemplatesListener {
    /**
     * Weak so that this interactor, which stays registered with the event subscriptions, does not
     * keep the presenter and its view alive.
     */
    private WeakReference<TrassirNavigationContracts.TrassirNavigationInteractorOutput> weakOutput;
    /**
     * May be null; isCloudAvailable reports that, and the other cloud getters here dereference it
     * directly, so callers test availability first.
     */
    private Cloud cloud;

    public TrassirNavigationInteractor(TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput,
                                       Cloud navDrawerCloud) {
        weakOutput = new WeakReference<>(interactorOutput);
        cloud = navDrawerCloud;
    }

    @Override
    public boolean isCloudAvailable() {
        return cloud != null;
    }

    @Override
    public boolean isCloudOnline() {
        return cloud.isOnline();
    }

    @Override
    public Server.AvailabilityState getCloudAvailabilityState() {
        return cloud.getAvailability();
    }

    @Override
    public String getCloudUser() {
        return cloud.user;
    }

    @Override
    public String getUserCurrency() {
        return cloud.getUserCurrency();
    }

    @Override
    public float getUserBalance() {
        return cloud.getUserBalance();
    }

    @Override
    public float getUserMaxNegativeBalance() {
        return cloud.getUserMaxNegativeBalance();
    }

    @Override
    public boolean userHasDefinedCurrency() {
        return cloud.userHasDefinedCurrency();
    }

    @Override
    public String getCurrencySymbol(String currencyIso) {
        return CloudCurrencies.getCurrencySymbol(currencyIso);
    }

    /**
     * Only a user who is neither a legal entity nor a partner, with the payment system enabled,
     * may top up.
     */
    @Override
    public boolean canUserReplenishBalance() {
        return !cloud.isUserLegalEntity() &&
                !cloud.isPartner() &&
                cloud.isPaySystemEnable();
    }

    @Override
    public void subscribeOnCloudEvents() {
        // The channel subscription is asked to enumerate without channels from disabled or offline
        // servers before this object is registered with it.
        EnumerateChannels.Params params = new EnumerateChannels.Params();
        params.allowFromDisabledServers = false;
        params.allowFromOfflineServers = false;
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        SubscriptionWindow.getChannelSubscription().enumerateWithParams(params).subscribe(this);
        // Requires MainActivity.settings to be loaded; unlike the doorway, this path has no null
        // guard.
        MainActivity.settings.template_listeners.add(this);
    }

    @Override
    public void unsubscribeFromCloudEvents() {
        // Undoes all three registrations from subscribeOnCloudEvents; without it the subscriptions
        // keep calling this object after the view is gone.
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        SubscriptionWindow.getChannelSubscription().unsubscribe(this);
        MainActivity.settings.template_listeners.remove(this);
    }

    @Override
    public void onAdded(Template template) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.templateCountChanged();
        }
    }

    @Override
    public void onUpdate(Template template) {

    }

    @Override
    public void onRemoved(Template template) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.templateCountChanged();
        }
    }

    @Subscribe
    public void cloudBalanceChanged(CloudBalanceChanged balanceChanged) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.cloudBalanceChanged(getUserBalance());
        }
    }

    /**
     * Notifies in two cases: the state is AVAILABLE, or the server is not online and the state is
     * NOT_AVAILABLE or DISABLED_CONNECTION. For example, NOT_AVAILABLE with an offline server
     * notifies, NOT_AVAILABLE while isOnline() is true does not, and any other state is ignored.
     */
    @Subscribe
    public void cloudSessionAvailable(SessionAvailableEvent sessionAvailable) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        Server.AvailabilityState currentServerState = sessionAvailable.serverAvailabilityState;
        boolean isOffline =
                !sessionAvailable.server.isOnline() &&
                        (currentServerState == Server.AvailabilityState.NOT_AVAILABLE ||
                                currentServerState == Server.AvailabilityState.DISABLED_CONNECTION);
        boolean isAvailable = currentServerState == Server.AvailabilityState.AVAILABLE || isOffline;

        if (interactorOutput != null && isAvailable) {
            interactorOutput.cloudAvailabilityChanged();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onCloudShutdown(CloudShutdownEvent shutdown) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.cloudShutdowned();
        }
    }

    /**
     * Camera enumeration, channel enumeration and server shutdown all end in channelCountChanged;
     * the presenter recounts instead of taking a number from the event.
     */
    @Subscribe(tagged = {Subscribe.Tags.Finish,
          Subscribe.Tags.Complete
    })
    public void onFinishEnumerateCloudCameras(final EnumerateCloudCameras event) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.channelCountChanged();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onFinishEnumerateChannels(final EnumerateChannels event) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.channelCountChanged();
        }
    }

    @Subscribe
    public void onServerShutdownEvent(ServerShutdownEvent shutdown) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput interactorOutput = weakOutput.get();
        if (interactorOutput != null) {
            interactorOutput.channelCountChanged();
        }
    }

    @Subscribe(tagged = { Subscribe.Tags.Restarting,
                          Subscribe.Tags.Finish })
    public void onFinishUpdateChannels(ScanningChannelsEvent scan) {

    }

    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void onFinishUpdateRegistratorChannels(final UpdateChannelsEvent event) {

    }
}
