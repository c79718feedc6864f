/*
 * Drives the navigation drawer: it decides menu item visibility, fills item counters and renders
 * the cloud login and balance labels from data pulled through the interactor, the doorway and the
 * Cloud singleton. The constructor builds its own interactor with itself as the output, so
 * interactor events come back here as calls that re-render parts of the view. viewReadyToUse
 * subscribes and draws the first state, and viewWillBeDestroyed must follow to unsubscribe. The
 * view is held weakly, and every rendering path stops when it is gone.
 */
package dssl.client.navigationbar;

import android.view.MenuItem;

import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;

import java.lang.ref.WeakReference;

public class TrassirNavigationPresenter implements
        TrassirNavigationContracts.TrassirNavigationInteractorOutput,
        TrassirNavigationContracts.TrassirNavigationPresenter {
    private WeakReference<TrassirNavigationContracts.TrassirNavigationViewContractor> weakView;
    protected NavigationRoot router;
    protected TrassirNavigationContracts.TrassirNavigationInteractor interactor;
    private TrassirNavigationDataLayerDoorway doorway;
    /**
     * Set when the balance label is shown, which first needs an AVAILABLE cloud; lets a later
     * WAIT_CLOUD_DEVICES state keep the balance visible, and is cleared by any render that hides
     * it.
     */
    private boolean seenCloudWorking = false;

    public TrassirNavigationPresenter(TrassirNavigationContracts.TrassirNavigationViewContractor viewContractor,
                                      NavigationRoot navigationRoot,
                                      TrassirNavigationDataLayerDoorway dataLayerDoorway,
                                      Cloud navDrawerCloud) {
        weakView = new WeakReference<>(viewContractor);
        doorway = dataLayerDoorway;
        interactor = new TrassirNavigationInteractor(this, navDrawerCloud);
        router = navigationRoot;
    }

    /**
     * Worked sequence: AVAILABLE shows the balance and sets seenCloudWorking; WAIT_CLOUD_DEVICES
     * then still shows it; NOT_AVAILABLE hides it and clears the flag; a following
     * WAIT_CLOUD_DEVICES stays hidden.
     */
    private void requestRenewCloudStateLabel() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        if (interactor.isCloudAvailable()) {
            Server.AvailabilityState availabilityState = interactor.getCloudAvailabilityState();
            // An offline cloud is drawn as NOT_AVAILABLE whatever state it reports.
            availabilityState = interactor.isCloudOnline() ? availabilityState : Server.AvailabilityState.NOT_AVAILABLE;

            String cloudUser = interactor.getCloudUser();
            boolean mainBalanceLabelShown = false;
            boolean repBalance = interactor.canUserReplenishBalance();
            boolean canShowLabel = isAvailableState(availabilityState);

            if (canShowLabel) {
                seenCloudWorking = true;
                float balance = interactor.getUserBalance();
                // Label variant in priority order: a user who can replenish, then a partner,
                // otherwise a legal entity.
                if (repBalance) {
                    view.switchToMainBalanceLabelForIndividual();
                } else if(Cloud.getInstance().isPartner()) {
                    view.switchToMainBalanceLabelForVarPartner();
                } else {
                    view.switchToMainBalanceLabelForLegalEntity();
                }

                constructAndSetBalance(balance);
                mainBalanceLabelShown = true;
            } else {
                seenCloudWorking = false;
                view.switchToBalanceLabelNoUser();
            }
            // The login label gets the user name in both branches; the flag tells the view whether
            // the balance label is showing.
            view.setCloudLoginLabel(cloudUser, mainBalanceLabelShown);
        } else {
            // Without a cloud the labels are blanked and the fact is logged.
            view.setCloudLoginLabel("", false);
            view.switchToBalanceLabelNoUser();
            doorway.logDebug(this.getClass().getSimpleName(),
                             "Cloud is unavailable, not drawing anything");
            doorway.crashLog(this.getClass().getSimpleName() +
                             ": Cloud is unavailable, not drawing anything");
        }
    }

    /**
     * Falls back to the ISO code when no symbol is found. For example, balance 12.5 with a
     * currency resolving to "$" gives "12.5 $"; with a max negative balance of -100, a balance of
     * -150 is not normal and -100 is.
     */
    private void constructAndSetBalance(final float balance) {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        float maxNegativeBalance = interactor.getUserMaxNegativeBalance();

        String balanceString = interactor.getUserCurrency();
        String currencySymbol = interactor.getCurrencySymbol(balanceString);
        if (currencySymbol != null) {
            balanceString = currencySymbol;
        }

        String postfixedBalance = Float.toString(balance) + " " + balanceString;
        boolean isNormalBalance = balance >= maxNegativeBalance;
        view.setMainBalanceLabelText(postfixedBalance, isNormalBalance);
    }

    /**
     * The cloud item follows the settings flag, alarms appear only once the stored alarm flag is
     * set, and services need an online cloud with a defined currency; every other item is visible.
     */
    public boolean selectVisibilityForMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_action_cloud: {
                return doorway.getCloudEnabledSetting();
            }

            case R.id.menu_action_alarms: {
                return doorway.hasReceivedAlarmAtOnce();
            }

            case R.id.menu_action_services: {
                return showServicesButton();
            }

            default: {
                return true;
            }
        }
    }

    public void updateCounterLabelForMenuItem(MenuItem menuItem) {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        // Only the wall, services and review items have counters; any other item returns before
        // the view is touched.
        String counterLabel = null;
        switch (menuItem.getItemId()) {
            case R.id.menu_action_wall: {
                counterLabel = valueOfOrEmpty(doorway.getOverallNumberOfChannels());
            }
            break;

            case R.id.menu_action_services: {
                counterLabel = valueOfOrEmpty(Cloud.getInstance().getCloudCameraServices().size());
            }
            break;

            case R.id.menu_action_review: {
                counterLabel = valueOfOrEmpty(doorway.getTemplateCount());
            }
            break;

            default:
                return;
        }

        view.setNavigationItemCounter(menuItem.getItemId(), counterLabel);
    }

    public void onNavigationDrawerItemSelected(int index) {
        router.navigateByMenuItem(index);
    }

    /**
     * Zero or negative counts give an empty label: 0 becomes "" and 7 becomes "7".
     */
    private String valueOfOrEmpty(int number) {
        return (number > 0) ? String.valueOf(number) : "";
    }

    private boolean isAvailableState(Server.AvailabilityState availabilityState) {
        return availabilityState == Server.AvailabilityState.AVAILABLE || seenCloudWorking && availabilityState == Server.AvailabilityState.WAIT_CLOUD_DEVICES;
    }

    /**
     * The && order checks for a cloud before isCloudOnline and userHasDefinedCurrency dereference
     * it.
     */
    private boolean showServicesButton() {
        return interactor.isCloudAvailable() && interactor.isCloudOnline() && interactor.userHasDefinedCurrency();
    }

    @Override
    public void templateCountChanged() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        view.setNavigationItemCounter(R.id.menu_action_review, valueOfOrEmpty(doorway.getTemplateCount()));
    }

    @Override
    public void cloudBalanceChanged(float newBalance) {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        constructAndSetBalance(newBalance);
    }

    @Override
    public void cloudAvailabilityChanged() {
        updateDrawerViewState();
    }

    public void renewCloudStateLabel() {
        requestRenewCloudStateLabel();
    }

    @Override
    public void cloudShutdowned() {
        updateDrawerViewState();
    }

    /**
     * Shared by availability changes and cloud shutdown: refreshes the menu, the online indicator
     * and the labels.
     */
    private void updateDrawerViewState() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        view.updateMenu();
        view.setCloudAvailabilityIndicator(interactor.isCloudOnline());
        requestRenewCloudStateLabel();
    }

    @Override
    public void channelCountChanged() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        view.setNavigationItemCounter(R.id.menu_action_wall, valueOfOrEmpty(doorway.getOverallNumberOfChannels()));
        // The services counter is updated only while the services item is meant to be visible.
        if (showServicesButton()) {
            view.setNavigationItemCounter(R.id.menu_action_services, valueOfOrEmpty(Cloud.getInstance().getCloudCameraServices().size()));
        }
    }

    @Override
    public void viewReadyToUse() {
        // Subscribes before the first draw, so changes that arrive after this render still reach
        // the view.
        interactor.subscribeOnCloudEvents();
        requestRenewCloudStateLabel();
    }

    @Override
    public void viewWillBeDestroyed() {
        // Removes the interactor from all three event sources; skipping this leaves it registered.
        interactor.unsubscribeFromCloudEvents();
    }
}
