package dssl.client.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the concrete hiders; SystemUiHider.getInstance builds them.
 */
public abstract class SystemUiHiderBase extends SystemUiHider {

    /**
     * Only subclasses construct it; the arguments pass to SystemUiHider unchanged.
     */
    protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }
}
