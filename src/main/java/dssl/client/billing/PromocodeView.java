/*
 * Card holding the promo code text field and apply button; it inflates its own layout into itself
 * and exposes only the entered text, a clear operation and the button's click listener.
 */
package dssl.client.billing;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;

import dssl.client.R;

public class PromocodeView extends CardView {
    private EditText promoEdit;
    private ImageButton promoButton;

    public PromocodeView(Context context) {
        this(context, null);
    }

    public PromocodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PromocodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In layout-editor preview nothing is inflated, so both child fields stay null there.
        if(!isInEditMode()) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            PromocodeView view = (PromocodeView) li.inflate(R.layout.promocode_view, this);
            promoEdit = view.findViewById(R.id.promo_code_edit);
            // AllCaps upper-cases typed letters, matching the presenter's uppercase-only code
            // pattern.
            promoEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            promoButton = view.findViewById(R.id.promo_code_button);
        }
    }

    public void setOnApplyClickListener(View.OnClickListener listener) {
        promoButton.setOnClickListener(listener);
    }

    public String getPromoCode() {
        // Returns the text as typed, with no trimming.
        return promoEdit.getText().toString();
    }

    public void clearPromoCode() {
        promoEdit.getText().clear();
    }
}
