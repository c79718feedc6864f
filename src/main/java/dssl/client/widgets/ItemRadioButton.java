/*
 * Radio button that keeps its text clear of the button drawable. Up to JELLY_BEAN it widens the
 * left padding by the drawable's minimum height; on later versions it sets the drawable's bounds
 * instead.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import dssl.client.MainActivity;

public class ItemRadioButton extends RadioButton {

    private int original_padding_left = 0;

    public ItemRadioButton(Context context)
    {
        super(context);
    }

    public ItemRadioButton(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public ItemRadioButton(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        // Padding from the style is captured once, so each drawable change adds to it rather than
        // to padding that is already widened. The one-argument constructor leaves it at 0.
        original_padding_left = this.getPaddingLeft();
    }

    @Override
    public void setButtonDrawable(Drawable d)
    {
        if (d != null) {
            if (MainActivity.currentAPI <= Build.VERSION_CODES.JELLY_BEAN)
            {
                // Example: left padding 8 and a drawable with minimum height 32 give a left
                // padding of 40, however often this runs.
                this.setPadding(d.getMinimumHeight() + original_padding_left
                        , this.getPaddingTop()
                        , this.getPaddingRight()
                        , this.getPaddingBottom());
            }
            else
            {
                d.setBounds(0, d.getMinimumHeight(), d.getMinimumWidth() + this.getPaddingLeft(), d.getMinimumHeight());
            }
        }
        super.setButtonDrawable(d);
    }
}
