package dssl.client.util;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

public abstract class SystemUiHider {

/**
 * Bit 0x1; FLAG_HIDE_NAVIGATION (0x6) also contains the FLAG_FULLSCREEN bit 0x2.
 */
public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;

/**
* When this flag is set, the hider adds the flags for laying out and
* showing the content in fullscreen.
*/
public static final int FLAG_FULLSCREEN = 0x2;

/**
* When this flag is set, the hider adds the flags for hiding the
* navigation bar.
*/
public static final int FLAG_HIDE_NAVIGATION = 0x6;

/**
* The activity associated with this UI hider object.
*/
protected AppCompatActivity mActivity;
/**
* The view on which {@link View#setSystemUiVisibility(int)} will be called.
*/
protected View mAnchorView;
/**
 * Set once at construction; later changes are not reapplied to the show/hide flag sets.
 */
protected int mFlags;
protected boolean mVisible = true;
public boolean auto_hide = false;
public boolean currentFullscreenMode = false;

/**
* Creates and returns a {@link SystemUiHiderHoneycomb} instance.
*
* @param activity
* The activity whose window's system UI should be
* controlled by this class.
* @param anchorView
* The view on which {@link View#setSystemUiVisibility(int)}
* will be called.
* @param flags
* Either 0 or any combination of {@link #FLAG_FULLSCREEN},
* {@link #FLAG_HIDE_NAVIGATION}, and
* {@link #FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES}.
*/

public static SystemUiHider getInstance(AppCompatActivity activity, View anchorView, int flags) {
  // Always returns the Honeycomb implementation regardless of API level.
  return new SystemUiHiderHoneycomb(activity, anchorView, flags);
}

/**
* Delay after which the system UI is hidden again while auto hide is on.
*/
private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

/**
 * Created on the constructing thread's looper, so instances must be built on a thread that has
 * one, normally the main thread.
 */
Handler mHideHandler = new Handler();
Runnable mHideRunnable = new Runnable()
{
  @Override
  public void run()
  {
    // Checked again at run time so a hide posted before auto hide was turned off does nothing.
    if(!auto_hide)
      return;
    Timber.d(getClass().getSimpleName(), "Fullscreen delayedHide run");
    hide();
  }
};

/**
* Constructor not intended to be called by clients. Use
* {@link #getInstance} to obtain an instance.
*/
protected SystemUiHider(AppCompatActivity activity, View anchorView, int flags)
{
  mActivity = activity;
  mAnchorView = anchorView;
  mFlags = flags;
}

/**
* Sets up the system UI hider.
*/
public abstract void setup();

/**
* Returns whether or not the system UI is visible.
*/
public abstract boolean isVisible();

/**
* Hide the system UI.
*/
public abstract void hide();

/**
* Show the system UI.
*/
abstract public void show();

public void stopAutoHide()
{
  mHideHandler.removeCallbacks(mHideRunnable);
}

public void delayedHide(int delayMillis) {
  Timber.d(getClass().getSimpleName(), "Fullscreen delayedHide after: " + delayMillis);
  // Any pending hide is cancelled first, so only the latest delay applies.
  stopAutoHide();
  mHideHandler.postDelayed(mHideRunnable, delayMillis);
}

public void delayedAutoHide() {
  // Cancels before the auto_hide check, so turning auto hide off also drops a pending hide.
  stopAutoHide();
  if (!auto_hide)
    return;
  delayedHide(AUTO_HIDE_DELAY_MILLIS);
}

public void setFullscreenMode(boolean isFullscreenModeActive) {
  currentFullscreenMode = isFullscreenModeActive;
  // Auto hide follows fullscreen mode: on in fullscreen, off otherwise.
  auto_hide = currentFullscreenMode;
  stopAutoHide();

  Timber.d(getClass().getSimpleName(), "Fullscreen set mode: " + isFullscreenModeActive + " current visible:" + mVisible);

  if (isFullscreenModeActive)
    hide();
  else
  {
    stopAutoHide();
    show();
  }
}
}
