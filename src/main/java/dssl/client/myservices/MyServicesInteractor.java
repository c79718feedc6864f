/*
 * Pulls service and tariff data from the Cloud singleton and forwards results, plus cloud session
 * events, to an output it holds weakly. Each callback first reads the weak reference and drops the
 * result if the output has been collected. subscribeOnCloudEvents registers this object so its
 * @Subscribe methods receive cloud events, and unsubscribeFromCloudEvents must be called to remove
 * that registration.
 */
package dssl.client.myservices;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudCurrencies;
import dssl.client.models.CloudTariffs;
import dssl.client.restful.Cloud;

import java.lang.ref.WeakReference;

public class MyServicesInteractor implements MyServicesContracts.IInteractor {

    /**
     * Held weakly because the presenter owns this interactor, so the interactor does not keep the
     * presenter reachable.
     */
    private WeakReference<MyServicesContracts.IInteractorOutput> weakOutput;

    private Cloud cloud;

    MyServicesInteractor(MyServicesContracts.IInteractorOutput output) {
        weakOutput = new WeakReference<>(output);
        cloud = Cloud.getInstance();
    }

    @Override
    public void getCloudCameraServices() {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output == null) return;
        // Results go straight from the cloud call to the output on the caller's thread.
        output.servicesFetched(cloud.getCloudCameraServices());
    }

    @Override
    public String getUserCurrencySymbol() {
        String currency = cloud.getUserCurrency();
        String symbol = CloudCurrencies.getCurrencySymbol(currency);
        // Falls back to the raw currency code when no symbol is known for it.
        return symbol == null ? currency : symbol;
    }

    @Override
    public boolean areTariffsAvailable() {
        return CloudTariffs.areTariffsAvailable();
    }

    @Override
    public void getTariffs() {
        // The first runnable reports tariffsFetched and the second tariffsFailedToFetch; each
        // checks the weak output again because it may run after the presenter is gone.
        cloud.getTariffs(
            new Runnable() {
                @Override
                public void run() {
                    MyServicesContracts.IInteractorOutput output = weakOutput.get();
                    if (output == null) return;
                    output.tariffsFetched();
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    MyServicesContracts.IInteractorOutput output = weakOutput.get();
                    if (output == null) return;
                    output.tariffsFailedToFetch();
                }
            }
        );
    }

    @Override
    public void subscribeOnCloudEvents() {
        // These params leave out channels from disabled and offline servers when the channel
        // subscription enumerates.
        EnumerateChannels.Params params = new EnumerateChannels.Params();
        params.allowFromDisabledServers = false;
        params.allowFromOfflineServers = false;
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        SubscriptionWindow.getChannelSubscription().enumerateWithParams(params).subscribe(this);
    }

    @Override
    public void unsubscribeFromCloudEvents() {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        SubscriptionWindow.getChannelSubscription().unsubscribe(this);
    }

    @Subscribe
    public void cloudSessionAvailable(SessionAvailableEvent event) {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output == null) return;
        output.onCloudAvailable();
    }

    /**
     * Tagged Finish; on cloud shutdown the output switches the screen to its no-services state.
     */
    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onCloudShutdown(CloudShutdownEvent event) {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output == null) return;
        output.onCloudShutdown();
    }
}
