// Stand-in for Material Banner (com.sergivonavi:materialbanner), which no registry serves here: a
// bar with an icon, a message and up to two text buttons, built in code. show() makes it visible;
// dismiss() hides it and tells the dismiss listener.
package com.sergivonavi.materialbanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Banner extends LinearLayout implements BannerInterface {

    private final ImageView icon;
    private final TextView message;
    private final Button leftButton;
    private final Button rightButton;
    private OnDismissListener onDismissListener;

    public Banner(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library banner, attrs reach only LinearLayout, so no XML message, icon or button
     * text is read, and show and dismiss never animate.
     */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding / 2);

        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        content.addView(icon);
        message = new TextView(context);
        message.setPadding(padding, 0, 0, 0);
        content.addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(content);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        leftButton = new Button(context);
        rightButton = new Button(context);
        buttons.addView(leftButton);
        buttons.addView(rightButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setVisibility(GONE);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setBannerVisibility(int visibility) {
        setVisibility(visibility);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    public void setLeftButton(String text, BannerInterface.OnClickListener listener) {
        setButton(leftButton, text, listener);
    }

    public void setRightButton(String text, BannerInterface.OnClickListener listener) {
        setButton(rightButton, text, listener);
    }

    private void setButton(Button button, String text, final BannerInterface.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(text != null ? VISIBLE : GONE);
        button.setOnClickListener(listener != null ? (View view) -> listener.onClick(this) : null);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
