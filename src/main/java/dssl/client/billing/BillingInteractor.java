/*
 * Carries out the billing presenter's requests. Product listing and purchases go to
 * BillingManager, promo code activation goes to the cloud, and asynchronous results come back
 * through IBillingInteractorOutput. The output is fetched from its Provider only when a result
 * arrives, and a null output means the result is dropped without error.
 */
package dssl.client.billing;

import com.android.billingclient.api.SkuDetails;

import dssl.client.di.scopes.FragmentScope;
import dssl.client.restful.Cloud;

import javax.inject.Inject;
import javax.inject.Provider;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@FragmentScope
public class BillingInteractor
        implements BillingContracts.IBillingInteractor
{
    private BillingManager billingApi;
    private Provider<BillingContracts.IBillingInteractorOutput> output;
    private Cloud cloud;

    @Inject
    public BillingInteractor(Cloud cloud, BillingManager billingApi, Provider<BillingContracts.IBillingInteractorOutput> output) {
        this.cloud = cloud;
        this.billingApi = billingApi;
        this.output = output;
    }

    @Override
    public boolean isBillingApiAvailable() {
        // Blocks while the billing client is still connecting, because
        // BillingManager.isBillingSupported waits for setup to finish.
        return billingApi.isBillingSupported();
    }

    @Override
    public void requestAvailableProducts() {
        // toList gathers the whole inventory, so the output receives one list or one error; the
        // two-argument subscribe gets exactly one of v and e.
        billingApi.getInventory().toList().subscribe((v,e) -> {
            BillingContracts.IBillingInteractorOutput output = this.output.get();
            if (output == null)
                return;
            if (e == null)
                output.purchasesLoaded(v);
            else
                output.purchasesLoadFailed(e);
        });
    }

    @Override
    public void purchaseItem(SkuDetails skuDetails) {
        billingApi.purchaseItem(skuDetails);
    }

    @Override
    public void requestActivatePromoCode(String promocode) {
        try {
            JSONObject d = new JSONObject();
            // The request body is a JSON object with the single key special_code holding the code
            // as entered.
            d.put("special_code", promocode);
            cloud.requestActivatePromo(d)
                    .subscribe(() -> {
                        BillingContracts.IBillingInteractorOutput output = this.output.get();
                        if (output == null)
                            return;
                        output.promocodeApplied();
                        // The balance refresh follows success only when an output is present,
                        // because the null check returns first.
                        cloud.requestBalanceRefresh();
                    }, e -> {
                        Timber.e("Promocode request failed (reason: %s)", e.getMessage());
                        BillingContracts.IBillingInteractorOutput output = this.output.get();
                        if (output == null)
                            return;
                        output.promocodeFailed();
                    });
        }
        catch (JSONException e) {
            // A failure to build the request body is reported like a failed request, through
            // promocodeFailed, so the view sees a single failure path.
            Timber.e("Failed to create promocode request (reason: %s)", e.getMessage());
            BillingContracts.IBillingInteractorOutput output = this.output.get();
            if (output == null)
                return;
            output.promocodeFailed();
        }
    }

}
