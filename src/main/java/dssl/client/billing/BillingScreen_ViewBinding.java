/*
 * Connects BillingScreen's promoView and availablePurchases fields to views found by id and type
 * in the given source view, and clears them again on unbind.
 */
package dssl.client.billing;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class BillingScreen_ViewBinding implements Unbinder {
  private BillingScreen target;

  public BillingScreen_ViewBinding(BillingScreen target, View source) {
    this.target = target;

    target.promoView = Utils.findRequiredViewAsType(source, R.id.promo_code_view, "field 'promoView'", PromocodeView.class);
    target.availablePurchases = Utils.findRequiredViewAsType(source, R.id.available_purchases_list, "field 'availablePurchases'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BillingScreen target = this.target;
    // A second unbind throws because the target is nulled after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.promoView = null;
    target.availablePurchases = null;
  }
}
