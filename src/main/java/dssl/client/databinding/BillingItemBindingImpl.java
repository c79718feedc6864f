/*
 * Concrete binding for the billing item: the constructor collects the layout's five views into an
 * array, hands four of them to the base class and marks the binding dirty. setProduct or
 * setVariable stores the product, sets a dirty bit and asks for a rebind. executeBindings later
 * takes and clears those bits, then copies the product's title, price and subtitle into the text
 * views. mDirtyFlags is the state shared between these paths, and every read or write of it is
 * guarded by synchronized(this).
 */
package dssl.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import dssl.client.R;

public class BillingItemBindingImpl extends BillingItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The separator is located by its id and stored at slot 4; the other views fill slots 0 to
        // 3.
        sViewsWithIds.put(R.id.separator, 4);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public BillingItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five is the size of the bindings array, covering indexes 0 (root layout) to 4
        // (separator).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private BillingItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable fields are watched, which is also why
        // onFieldChange always returns false. Slots 2, 3 and 1 go to price, subtitle and title to
        // match the base constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.view.View) bindings[4]
            );
        // Tags are cleared on every bound view, including the root layout below, once the views
        // have been collected into the array.
        this.billingItemPrice.setTag(null);
        this.billingItemSubtitle.setTag(null);
        this.billingItemTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so the first binding pass writes the texts even if setProduct is
        // never called; with no product all three get null text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the bit that the flag mapping below names null, replacing any earlier bits;
                // the 0x3 mask in executeBindings still catches it.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the product variable, the same id sent to notifyPropertyChanged; any other id is
        // not handled and returns false.
        if (1 == variableId) {
            setProduct((dssl.client.billing.PaymentItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProduct(@Nullable dssl.client.billing.PaymentItem Product) {
        // The field is written before the dirty bit is set, so a binding pass triggered by the
        // flag reads the new product.
        this.mProduct = Product;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Bits are copied and cleared under the lock, so a setProduct arriving during this pass
        // sets a fresh bit and asks for another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String productPrice = null;
        java.lang.String productSubtitle = null;
        dssl.client.billing.PaymentItem product = mProduct;
        java.lang.String productTitle = null;

        // The 0x3 mask covers both flags: after setProduct the flags are 0x1, and 0x1 & 0x3 = 1,
        // so the texts are refreshed; after invalidateAll they are 0x2, and the same happens.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null product the three strings stay null, so the text views receive null
                // text.
                if (product != null) {
                    // read product.title
                    productTitle = product.title;
                    // read product.price
                    productPrice = product.price;
                    // read product.subtitle
                    productSubtitle = product.subtitle;
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemPrice, productPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemSubtitle, productSubtitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemTitle, productTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): product
        flag 1 (0x2L): null
    flag mapping end*/
}
