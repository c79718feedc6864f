/*
 * Declares the billing screen's contracts. The view shows products, messages, promo code errors
 * and loading state, and the presenter receives the view's events. The interactor does the
 * purchase and promo code work and reports back through IBillingInteractorOutput. BillingView
 * joins the Screen base class with the view contract, so a concrete screen only has to implement
 * the view methods.
 */
package dssl.client.billing;

import com.android.billingclient.api.SkuDetails;

import dssl.client.BaseFragmentPresenter;
import dssl.client.screens.Screen;

import java.util.List;

public class BillingContracts {

    public final static String developerPayload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    public interface IBillingPresenter extends BaseFragmentPresenter<IBillingView> {
        void viewWillResume();
        void onSelectItem(SkuDetails skuDetails);
        void enteredPromocode(String promocode);
    }

    public interface IBillingView {

        void showPurchases(List<BillingPossiblePurchaseEntity> purchases);
        void onPossiblePurchasesLoadedWithError(String errorDescription);
        void pushMessage(String message);
        void clearPromoCode();
        void showPromocodeError(String message);
        void showLoading();
        void dismissLoading();
    }


    public abstract static class BillingView
        extends Screen
        implements IBillingView {
    }


    public interface IBillingInteractor {
        boolean isBillingApiAvailable();
        void requestAvailableProducts();
        void purchaseItem(SkuDetails skuDetails);
        void requestActivatePromoCode(String promocode);
    }

    /**
     * The interactor's result callbacks; BillingInteractor skips a result when its provider
     * returns no output at that moment.
     */
    public interface IBillingInteractorOutput {
        void purchasesLoaded(List<BillingPossiblePurchaseEntity> purchases);
        void purchasesLoadFailed(Throwable error);

        void promocodeApplied();
        void promocodeFailed();
    }

}
