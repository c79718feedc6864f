/*
 * A ListPreference that draws its own icon on platform versions below Honeycomb. The two-argument
 * constructor reads the icon from the IconPreference styleable attribute. onBindView then puts it
 * in an ImageView at the front of the row. setIcon swaps the drawable once that view exists;
 * otherwise it hands the resource id to the framework's own icon support.
 */
package dssl.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.util.Utils;

public class IconListPreference extends ListPreference
{
    /**
     * Drawable shown in the hand-made icon view, taken from the XML attribute or from setIcon.
     */
    private Drawable mIcon;
    private ImageView mIconImage;

    public IconListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IconListPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public IconListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Only this constructor reads the attribute; the other constructors leave mIcon null.
        if(MainActivity.currentAPI < Build.VERSION_CODES.HONEYCOMB)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, 0, 0);
            mIcon = a.getDrawable(R.styleable.IconPreference_preferenceIcon);
        }
    }

    public IconListPreference(Context context)
    {
        super(context);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // Preferences before Honeycomb have no icon support, so the icon view is added by hand
        if(MainActivity.currentAPI < Build.VERSION_CODES.HONEYCOMB)
        {
            // A new ImageView is made on each bind and added at index 0, so it sits before the
            // title.
            mIconImage = new ImageView(MainActivity.context);

            if(mIcon != null)
                mIconImage.setImageDrawable(mIcon);

            ViewGroup.MarginLayoutParams lp =
                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fifteen dp converted to pixels keeps the same left gap on any screen density.
            mIconImage.setPadding(Utils.pixelSizeFromDp(15), 0, 0, 0);

            ((ViewGroup)(view)).addView(mIconImage,0,lp);
        }
    }

    public void setHoneycombIcon(int drawable)
    {
        super.setIcon(drawable);
    }

    @Override
    public void setIcon(int drawable)
    {
        // mIconImage stays null until the first pre-Honeycomb bind, so newer versions take the
        // framework path.
        if(mIconImage == null) {
            setHoneycombIcon(drawable);
        } else {
            mIcon = getContext().getResources().getDrawable(drawable);
            mIconImage.setImageDrawable(mIcon);
            // Tells the list the preference changed so the row is bound again.
            this.notifyChanged();
        }
    }
}
