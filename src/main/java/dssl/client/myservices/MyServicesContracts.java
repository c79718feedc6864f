/*
 * Holds the item type codes and the interfaces that connect the services screen: view, presenter,
 * interactor, the interactor's result callback, router and row click listener. The interactor
 * reports through IInteractorOutput instead of returning data, and the presenter implements that
 * output.
 */
package dssl.client.myservices;

import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;

import java.util.List;

public class MyServicesContracts {

    /**
     * These codes serve both as adapter view types and as the item type the presenter stamps on
     * each entity, so they must stay distinct; 1101 marks header rows and 1102 to 1104 the three
     * service groups.
     */
    public static final int HEADER_SERVICE_TYPE = 1101;
    public static final int CLOUD_CHANNEL_SERVICE_TYPE = 1102;
    public static final int CLOUD_TRASSIR_SERVICE_TYPE = 1103;
    public static final int MERGE_CHANNEL_SERVICE_TYPE = 1104;

    public interface IView {
        void addServiceItem(AbstractListingItem item);
        void addServiceList(List<AbstractListingItem> list);
        void showNoServicesLayout();
        void showLoading();
        void setTotalPrice(double total, String currencySymbol);
    }

    public interface IPresenter {
        void onViewReady();
        void onViewDestroy();
        void updateServices();
        void selectedServiceForChannel(ChannelId channelId);
    }

    /**
     * getCloudCameraServices and getTariffs return nothing; their results arrive through
     * IInteractorOutput.
     */
    public interface IInteractor {
        void getCloudCameraServices();
        String getUserCurrencySymbol();
        boolean areTariffsAvailable();
        void getTariffs();
        void subscribeOnCloudEvents();
        void unsubscribeFromCloudEvents();
    }

    public interface IInteractorOutput {
        void servicesFetched(List<ServiceEntity> entities);
        void onCloudShutdown();
        void onCloudAvailable();
        void tariffsFetched();
        void tariffsFailedToFetch();
    }

    public interface ServiceItemClickListener {
        void onChannelServiceSelected(ChannelId channelId);
    }

    public interface IRouter {
        void openTariffControlForChannel(ChannelId channelId);
    }
}
