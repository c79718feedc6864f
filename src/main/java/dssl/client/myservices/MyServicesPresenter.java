/*
 * Drives the services screen. When the view is ready it shows loading and subscribes to cloud
 * events; a session-available event then starts a fetch, loading tariffs first when they are not
 * yet available and services after. servicesFetched splits entities into three groups, sums their
 * prices, makes one header per non-empty group and hands the view a single flat list. The view is
 * held weakly and each callback skips it when it has been collected.
 */
package dssl.client.myservices;

import android.util.SparseArray;

import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.HeaderItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static dssl.client.myservices.MyServicesContracts.CLOUD_CHANNEL_SERVICE_TYPE;
import static dssl.client.myservices.MyServicesContracts.CLOUD_TRASSIR_SERVICE_TYPE;
import static dssl.client.myservices.MyServicesContracts.MERGE_CHANNEL_SERVICE_TYPE;

public class MyServicesPresenter implements MyServicesContracts.IPresenter, MyServicesContracts.IInteractorOutput {

    /**
     * Weak so the presenter does not keep a destroyed screen reachable.
     */
    private WeakReference<MyServicesContracts.IView> weakView;

    private MyServicesContracts.IInteractor interactor;

    private MyServicesContracts.IRouter router;

    private MyServicesDoorway doorway;

    public MyServicesPresenter(MyServicesContracts.IView view) {
        weakView = new WeakReference<>(view);
        interactor = new MyServicesInteractor(this);
        router = new MyServicesRouter();
        doorway = new MyServicesDoorway();
    }

    @Override
    public void onViewDestroy() {
        // Called from the view's onStop, pairing with the subscription made in onViewReady.
        unsubscribeFromCloudEvents();
    }

    @Override
    public void onViewReady() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showLoading();
        }
        // No fetch happens here; services load once cloudSessionAvailable reaches
        // onCloudAvailable.
        subscribeOnCloudEvents();
    }

    @Override
    public void updateServices() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showLoading();
        }
        // Used by the retry tap on the no-services icon.
        getServices();
    }

    @Override
    public void selectedServiceForChannel(ChannelId channelId) {
        router.openTariffControlForChannel(channelId);
    }

    @Override
    public void tariffsFetched() {
        // Services are requested only after tariffs have loaded.
        interactor.getCloudCameraServices();
    }

    @Override
    public void tariffsFailedToFetch() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showNoServicesLayout();
        }
    }

    @Override
    public void onCloudAvailable() {
        getServices();
    }

    @Override
    public void onCloudShutdown() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showNoServicesLayout();
        }
    }

    @Override
    public void servicesFetched(List<ServiceEntity> entities) {
        // Leaves a breadcrumb in the crash log before the table is filled.
        doorway.crashLog(getClass().getSimpleName() + ": filling table");
        MyServicesContracts.IView view = weakView.get();
        if (view == null) return;
        // With no entities the no-services layout is shown and no total price is set.
        if (entities.isEmpty()) {
            view.showNoServicesLayout();
        } else {
            double totalPrice = 0;
            List<ServiceEntity> cloudTrassirItems = new LinkedList<>();
            List<ServiceEntity> mergeItems = new LinkedList<>();
            List<ServiceEntity> cloudChannelItems = new LinkedList<>();
            String currencySymbol = interactor.getUserCurrencySymbol();
            // SparseArray keeps its keys in ascending order, so headers come out as cloud channels
            // (1102), cloud servers (1103), then merged channels (1104), with at most one header
            // per group.
            SparseArray<HeaderItem> headersMap = new SparseArray<>();
            for (ServiceEntity item : entities) {
                item.setCurrencySymbol(currencySymbol);
                ChannelId id = item.getChannelId();
                // The cloud-server flag is checked before the merged flag, so a channel carrying
                // both lands in the cloud-server group.
                if (id.fromCloudTrassir) {
                    if (headersMap.get(CLOUD_TRASSIR_SERVICE_TYPE) == null) {
                        headersMap.put(CLOUD_TRASSIR_SERVICE_TYPE, new HeaderItem(
                                doorway.getContextString(R.string.trassir_servers_myservices),
                                CLOUD_TRASSIR_SERVICE_TYPE));
                    }
                    item.setItemType(CLOUD_TRASSIR_SERVICE_TYPE);
                    cloudTrassirItems.add(item);
                } else if (id.isMerged) {
                    if (headersMap.get(MERGE_CHANNEL_SERVICE_TYPE) == null) {
                        headersMap.put(MERGE_CHANNEL_SERVICE_TYPE, new HeaderItem(
                                doorway.getContextString(R.string.merge_channels_myservices),
                                MERGE_CHANNEL_SERVICE_TYPE));
                    }
                    item.setItemType(MERGE_CHANNEL_SERVICE_TYPE);
                    mergeItems.add(item);
                } else {
                    if (headersMap.get(CLOUD_CHANNEL_SERVICE_TYPE) == null) {
                        headersMap.put(CLOUD_CHANNEL_SERVICE_TYPE, new HeaderItem(doorway
                                .getContextString(R.string.cloud_cameras_myservices),
                                CLOUD_CHANNEL_SERVICE_TYPE));
                    }
                    item.setItemType(CLOUD_CHANNEL_SERVICE_TYPE);
                    cloudChannelItems.add(item);
                }
                // Example: entities priced 3.5 and 1.25 give a total of 4.75, reported with the
                // user's currency symbol.
                totalPrice += item.getTotalPrice();
            }
            view.setTotalPrice(totalPrice, currencySymbol);

            // Headers first, then items by group; the adapter's SortedList then reorders them by
            // compareTo.
            List<AbstractListingItem> finalList = new ArrayList<>();
            for(int i = 0; i < headersMap.size(); i++) {
                finalList.add(headersMap.valueAt(i));
            }
            finalList.addAll(cloudTrassirItems);
            finalList.addAll(mergeItems);
            finalList.addAll(cloudChannelItems);
            view.addServiceList(finalList);
        }
    }

    /**
     * Tariffs must be available before services are read; otherwise tariffsFetched continues the
     * chain to getCloudCameraServices.
     */
    private void getServices() {
        if (!interactor.areTariffsAvailable()) {
            interactor.getTariffs();
        } else {
            interactor.getCloudCameraServices();
        }
    }

    private void subscribeOnCloudEvents() {
        interactor.subscribeOnCloudEvents();
    }

    private void unsubscribeFromCloudEvents() {
        interactor.unsubscribeFromCloudEvents();
    }
}
