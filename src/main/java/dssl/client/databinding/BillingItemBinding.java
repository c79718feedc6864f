/*
 * Declares the binding for the billing_item layout: the three text views, the separator and a
 * bindable product that a subclass must push into the views through setProduct. Every static
 * inflate or bind overload ends in ViewDataBinding's inflateInternal or bind with
 * R.layout.billing_item, using the default binding component when the caller passes none.
 */
package dssl.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dssl.client.R;
import dssl.client.billing.PaymentItem;

public abstract class BillingItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView billingItemPrice;

  @NonNull
  public final TextView billingItemSubtitle;

  @NonNull
  public final TextView billingItemTitle;

  @NonNull
  public final View separator;

  /**
   * Only written by a subclass's setProduct; until then getProduct returns null.
   */
  @Bindable
  protected PaymentItem mProduct;

  /**
   * The view references are stored as passed, so a subclass must hand them over in this parameter
   * order: price, subtitle, title, separator.
   */
  protected BillingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView billingItemPrice, TextView billingItemSubtitle, TextView billingItemTitle,
      View separator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.billingItemPrice = billingItemPrice;
    this.billingItemSubtitle = billingItemSubtitle;
    this.billingItemTitle = billingItemTitle;
    this.separator = separator;
  }

  public abstract void setProduct(@Nullable PaymentItem product);

  @Nullable
  public PaymentItem getProduct() {
    return mProduct;
  }

  @NonNull
  public static BillingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default binding component, so the non-deprecated overload behaves like the
    // deprecated one with that component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static BillingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The view is inflated with root as its parent for layout parameters and is added to root only
    // when attachToRoot is true.
    return ViewDataBinding.<BillingItemBinding>inflateInternal(inflater, R.layout.billing_item, root, attachToRoot, component);
  }

  public static BillingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static BillingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and attachToRoot false, the inflated view has no parent and is returned
    // unattached.
    return ViewDataBinding.<BillingItemBinding>inflateInternal(inflater, R.layout.billing_item, null, false, component);
  }

  public static BillingItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static BillingItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind checks the view against R.layout.billing_item, and the result is cast to this
    // type.
    return (BillingItemBinding)bind(component, view, R.layout.billing_item);
  }
}
