/*
 * EditText that tells a listener, with its current text, when the Back key is released before the
 * input method acts on it, and that can recolour its text cursor by reflection.
 * setCursorDrawableColor reads the cursor resource id and editor from private TextView fields,
 * builds two tinted drawables through an API-level switch, and writes them into the editor's
 * cursor field.
 */
package dssl.client.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import dssl.client.MainActivity;

import java.lang.reflect.Field;

import timber.log.Timber;

public class EditTextBackEvent extends EditText {

	private EditTextImeBackListener mOnImeBack;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener runs on Back release, then the event is still passed to dispatchKeyEvent so the
     * normal Back handling goes on.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
    		Timber.d(this.getClass().getSimpleName(), "onKeyPreIme back");
	    	if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
    	} else {
			Timber.d(this.getClass().getSimpleName(), "onKeyPreIme");
    	}
    	return super.dispatchKeyEvent(event);
    }
    
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    /**
     * Two copies are returned because the editor's cursor field is filled with a two-element
     * array.
     */
    private Drawable[] drawablesFromResourceIdCompatible(int resId) {
        return new Drawable[] {getContext().getResources().getDrawable(resId), getContext().getResources().getDrawable(resId)};
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable[] drawablesFromResourceIdLollipop(int resId) {
        return new Drawable[] {getContext().getDrawable(resId), getContext().getDrawable(resId)};
    }

    /**
     * MainActivity.currentAPI picks Context.getDrawable on Lollipop and later, and
     * Resources.getDrawable before it.
     */
    private Drawable[] drawablesFromResourceId(int resId){
        if (MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP) {
            return drawablesFromResourceIdLollipop(resId);
        }else {
            return drawablesFromResourceIdCompatible(resId);
        }
    }


    /**
     * Any failure, such as a missing private field or a null editor, is caught and ignored,
     * leaving the cursor as it was. SRC_IN replaces the drawable's colour with the given one while
     * keeping its alpha shape.
     */
    public void setCursorDrawableColor(int color) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int mCursorDrawableRes = f.getInt(this);

            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object editor = f.get(this);

            f = editor.getClass().getDeclaredField("mCursorDrawable");
            f.setAccessible(true);
            Drawable [] drawables = drawablesFromResourceId(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);

            f.set(editor, drawables);

        } catch (Throwable ignored) {
        }
    }

}
