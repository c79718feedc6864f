/*
 * Mediates the billing screen: product taps and promo codes go to the interactor, product lists
 * and promo results come back from it, and purchase outcomes arrive through the purchase-listener
 * methods. The view is held weakly after takeView, and view calls go through getView, which yields
 * null once the fragment is no longer added, so late callbacks are dropped. Demo accounts are
 * stopped before any purchase or promo request leaves the presenter. The sorted product list is
 * cached in mPurchases, which stops a reload on resume and skips redrawing an unchanged list.
 */
package dssl.client.billing;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;

import dssl.client.R;
import dssl.client.billing.BillingContracts.IBillingInteractor;
import dssl.client.billing.BillingContracts.IBillingInteractorOutput;
import dssl.client.billing.BillingContracts.IBillingView;
import dssl.client.di.scopes.FragmentScope;
import dssl.client.restful.Cloud;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

@FragmentScope
public class BillingPresenter implements BillingContracts.IBillingPresenter, IBillingInteractorOutput, BillingApi.PurchaseListener {

    private final IBillingInteractor interactor;
    private final BillingDoorway doorway;
    /**
     * Weak so the presenter does not keep the screen reachable after it goes away.
     */
    private WeakReference<IBillingView> weakView;
    private Cloud cloud;

    /**
     * Sorted copy of the last product list; null until the first successful load, and checked by
     * viewWillResume to skip reloading.
     */
    private List<BillingPossiblePurchaseEntity> mPurchases;

    @Inject
    public BillingPresenter(IBillingInteractor interactor, Cloud cloud, BillingDoorway doorway) {
        this.cloud = cloud;
        this.doorway = doorway;
        this.interactor = interactor;
    }

    // contracts.IBillingPresenter

    @Override
    public void takeView(IBillingView view)
    {
        weakView = new WeakReference<>(view);
    }

    @Override
    public void dropView()
    {
        weakView.clear();
    }

    @Override
    public void onSelectItem(SkuDetails skuDetails)
    {
        // Demo accounts get a rejection message and no purchase flow is started.
        if (cloud.isDemoAccount()) {
            pushMessage(doorway.getContextString(R.string.demo_account_changes_rejected));
            return;
        }
        interactor.purchaseItem(skuDetails);
    }

    @Override
    public void enteredPromocode(String promocode) {
        IBillingView view = getView();
        if(view == null) {
            return;
        }

        if (cloud.isDemoAccount()) {
            view.showPromocodeError(doorway.getContextString(R.string.demo_account_changes_rejected));
            return;
        }

        // The format check runs locally first, so only well-formed codes reach the interactor.
        if (isValidPromo(promocode)) {
            interactor.requestActivatePromoCode(promocode);
        } else {
            view.showPromocodeError(doorway.getContextString(R.string.invalid_promo));
        }
    }

    @Override
    public void viewWillResume() {
        IBillingView view = getView();
        if(view == null) {
            return;
        }

        // A non-empty cache means the products are already shown; an empty list still triggers a
        // fresh request.
        if (mPurchases != null && !mPurchases.isEmpty()) {
            // data already loaded
            return;
        }

        // Without the billing API no request is made and no loading indicator is shown.
        if (!interactor.isBillingApiAvailable()) {
            return;
        }

        view.showLoading();
        interactor.requestAvailableProducts();
    }

    // contracts.IBillingInteractorOutput

    @Override
    public void purchasesLoaded(List<BillingPossiblePurchaseEntity> purchases)
    {
        // The two-way containsAll compares membership only, so the same products in another order
        // or with different repeat counts count as unchanged and the view is left as is.
        if (mPurchases != null && mPurchases.containsAll(purchases) && purchases.containsAll(mPurchases)) {
            // prevent from refreshing same service list
            return;
        }
        mPurchases = new ArrayList<>(purchases);
        // Sorting uses the entities' natural ordering, so the display order does not depend on the
        // order the interactor delivered them.
        Collections.sort(mPurchases);

        IBillingView view = getView();
        if (view != null) {
            view.dismissLoading();
            view.showPurchases(mPurchases);
        }
    }

    @Override
    public void purchasesLoadFailed(Throwable t) {
        String hint = t.getMessage();
        Timber.w("Failed to load purchases: %s", hint != null ? hint : "unknown reason");

        IBillingView view = getView();
        if(view == null) {
            return;
        }

        view.onPossiblePurchasesLoadedWithError(doorway.getContextString(R.string.billing_loading_failure));
    }

    @Override
    public void promocodeApplied()
    {
        IBillingView view = getView();
        // The success message is pushed before the null check because pushMessage does its own
        // view check.
        pushMessage(doorway.getContextString(R.string.promo_code_success));

        if(view == null) {
            return;
        }

        view.clearPromoCode();
    }

    @Override
    public void promocodeFailed()
    {
        pushMessage(doorway.getContextString(R.string.promo_code_unsuccess));
    }

    // BillingApi.PurchaseListener

    @Override
    public void purchaseCanceledByUser() {
        // action was cancelled by user - just do nothing here
    }

    @Override
    public void onPurchaseSuccess(String productId)
    {
        IBillingView view = getView();
        if (view != null) {
            pushMessage(doorway.getContextString(R.string.billing_success));
        }
        // refresh balance after a successful purchase
        cloud.requestBalanceRefresh();
    }

    @Override
    public void onPurchaseError(final BillingManager.BillingErrorStatusCode errorStatusCode)
    {
        // Each failure stage maps to its own user message; a code with no case gets a fixed
        // English text.
        String message;
        switch (errorStatusCode) {
            case BuyPurchaseIntentFailed:
                message = doorway.getContextString(R.string.billing_purchase_request_failure_hint);
                break;
            case CloudConfirmationFailed:
                message = doorway.getContextString(R.string.billing_cloud_confirm_failure);
                break;
            case GoogleConfirmationFailed:
                message = doorway.getContextString(R.string.billing_consume_request_failure_hint);
                break;
            case ConsumeFailed:
                message = doorway.getContextString(R.string.billing_consume_request_failure_hint);
                break;
            default:
                message = "Unknown error";
        }
        pushMessage(message);
    }

    private IBillingView getView() {
        IBillingView view = weakView.get();
        // Returns the view only while the fragment is added to its activity; a cleared reference
        // passes through as null, and a detached fragment also yields null.
        if (view == null || ((Fragment)view).isAdded()){
            return view;
        }
        return null;
    }

    private void pushMessage(String msg) {
        IBillingView view = getView();
        if (view == null) {
            return;
        }
        view.pushMessage(msg);
    }

    private boolean isValidPromo(String promocode) {
        // matches needs the whole string to fit: 8 to 24 uppercase letters or digits, so ABCD1234
        // passes while abcd1234, ABC-1234 or a 7-character code fail.
        return promocode.matches("[A-Z0-9]{8,24}");
    }
}
