/*
 * Collects the navigation screen's contracts: the view interface the drawer fragment implements,
 * presenter and interactor interfaces, the interactor's event output, and the header label modes.
 */
package dssl.client.navigationbar;

import dssl.client.restful.Server;

public class TrassirNavigationContracts {

    /**
     * Calls the presenter makes on the drawer view, on top of the inherited ActionBarOwner
     * members.
     */
    interface TrassirNavigationViewContractor extends ActionBarOwner {

        void setCloudLoginLabel(String userName, boolean isCloudAuthorized);

        void setCloudAvailabilityIndicator(boolean isCloudAvailable);

        void setNavigationItemCounter(int menuItemId, String label);

        void closeDrawer();

        void updateMenu();

        void setMainBalanceLabelText(String text, boolean isUserCredit);

        void switchToBalanceLabelNoUser();

        void switchToMainBalanceLabelForIndividual();

        void switchToMainBalanceLabelForLegalEntity();

        void switchToMainBalanceLabelForVarPartner();
    }


    interface TrassirNavigationPresenter {

        void viewReadyToUse();

        void viewWillBeDestroyed();
    }


    /**
     * Data-side queries for cloud state, user balance and currency, plus calls that start and stop
     * cloud event subscription.
     */
    interface TrassirNavigationInteractor {

        boolean isCloudAvailable();

        boolean isCloudOnline();

        String getCloudUser();

        Server.AvailabilityState getCloudAvailabilityState();

        float getUserBalance();

        boolean userHasDefinedCurrency();

        boolean canUserReplenishBalance();

        String getUserCurrency();

        String getCurrencySymbol(String userCurrency);

        float getUserMaxNegativeBalance();

        void subscribeOnCloudEvents();

        void unsubscribeFromCloudEvents();
    }

    /**
     * Callbacks for cloud, channel, template and balance changes; cloudBalanceChanged carries the
     * new balance as a float.
     */
    interface TrassirNavigationInteractorOutput {

        void cloudShutdowned();

        void channelCountChanged();

        void templateCountChanged();

        void cloudAvailabilityChanged();

        void cloudBalanceChanged(float newBalance);
    }

    /**
     * Header label modes; TrassirNavigationBar itself only switches among the first four.
     */
    public enum BalanceLabelType {
        NO_USER,
        MAIN_INDIVIDUAL,
        MAIN_LEGAL_ENTITY,
        MAIN_VAR_PARTNER,
        PICK_CURRENCY_INDIVIDUAL,
        PICK_CURRENCY_LEGAL_ENTITY
    }
}
