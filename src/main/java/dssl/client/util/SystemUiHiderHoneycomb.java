/*
 * Switches an activity between a shown state and a hidden, fullscreen state by setting system UI
 * flags on an anchor view and showing or hiding the support action bar. The constructor picks
 * show, hide and test flag sets by API level. hide() and show() apply those sets and record the
 * requested mode in needShowingNavigationBar and mVisible. setup() registers a listener that uses
 * the test flags to decide whether each reported change hides or reveals the UI, and reasserts the
 * requested mode. On tablets setup() returns early, and no listener is registered.
 */
package dssl.client.util;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import dssl.client.MainActivity;

import timber.log.Timber;

/**
* An API 11+ implementation of {@link SystemUiHiderBase}. Uses APIs available in
* Honeycomb and later (specifically {@link View#setSystemUiVisibility(int)}.)
*/
public class SystemUiHiderHoneycomb extends SystemUiHiderBase
{
  /**
   * Set true by show() and false by hide(); the listener reads it to choose between restoring the
   * show set and reapplying the hide set.
   */
  private boolean needShowingNavigationBar = false;
  /**
   * Stays false until the first setup() call ends, so showOnlyToolBar runs only from the second
   * setup() onward.
   */
  private boolean needShowOnlyToolBar = false;

  /**
* Flags for {@link View#setSystemUiVisibility(int)} to use when showing the
* system UI.
*/
private int mShowFlags = 0;

/**
* Flags for {@link View#setSystemUiVisibility(int)} to use when hiding the
* system UI.
*/
private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

/**
* Flags to test against the first parameter in
* {@link android.view.View.OnSystemUiVisibilityChangeListener#onSystemUiVisibilityChange(int)}
* to determine whether the system UI has been hidden.
*/
private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

protected SystemUiHiderHoneycomb(AppCompatActivity activity, View anchorView, int flags)
{
  super(activity, anchorView, flags);

  if ((mFlags & FLAG_FULLSCREEN) != 0)
  {
    // If the client requested fullscreen, add flags relevant to hiding
    // the status bar. Note that some of these constants are new as of
    // API 16 (Jelly Bean). It is safe to use them, as they are inlined
    // at compile-time and do nothing on pre-Jelly Bean devices.
    mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; //0x00000400
    mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN; //0x00000404
  }

  if ((mFlags & FLAG_HIDE_NAVIGATION) != 0)
  {
    // If the client requested hiding navigation, add relevant flags.
    mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; //0x00000200
    mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //0x00000202
    mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //0x00000002
  }

  // From Jelly Bean on, these assignments replace what the client flags produced above, so
  // FLAG_FULLSCREEN and FLAG_HIDE_NAVIGATION only shape the sets below API 16.
  if (MainActivity.currentAPI >= Build.VERSION_CODES.JELLY_BEAN)
  {
    mShowFlags = 0;
    mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE; //0x00000001
    mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; //0x00000405
  }

  // Uses ==, so only API 19 takes this branch; there the test and hide sets both become
  // IMMERSIVE_STICKY (0x1000).
  if (MainActivity.currentAPI == Build.VERSION_CODES.KITKAT)      //KitKat 4.4
  {
    mShowFlags = 0;
    mTestFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; //0x00001000
    mHideFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; //0x00001000
  }

  // On API 21+ mTestFlags keeps LOW_PROFILE from the Jelly Bean block, and the hide set becomes
  // 1|2|4|512|1024|4096 = 5639.
  if (MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP)
  {
    mShowFlags = 0;
    mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE /*1*/ | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /*2*/
            | View.SYSTEM_UI_FLAG_FULLSCREEN /*4*/ | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION /*512*/
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN /*1024*/ | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY /*4096*/;
  }
}

/**
* {@inheritDoc}
*/
@Override
public void setup()
{
  if(MainActivity.isTablet())
    return;

  mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);

  // needShowOnlyToolBar is set only after this check, so the first setup() skips showOnlyToolBar
  // even on API 21+.
  if (MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP && needShowOnlyToolBar)
  {
    showOnlyToolBar();
  }
  needShowOnlyToolBar = true;
}

/**
* {@inheritDoc}
*/
@Override
public boolean isVisible()
{
  return mVisible;
}

/**
 * Replaces the window flags with a fixed set; the FLAG_LAYOUT_NO_LIMITS added last is cleared
 * again by show() and by the listener's shown path.
 */
public void showOnlyToolBar()
{
  Window window = mActivity.getWindow();
  // Reset all window flags before setting the ones needed here.
  window.clearFlags(-1);
  window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
          WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
  window.setFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
          WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
  window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
          WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
  window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
  window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
}

/**
* {@inheritDoc}
*/
@Override
public void hide()
{
  // Applies the API-specific hide set, then hides the action bar. Setting needShowingNavigationBar
  // false makes the listener reassert the hidden state on later hidden reports.
  mAnchorView.setSystemUiVisibility(mHideFlags);

  mActivity.getSupportActionBar().hide();

  needShowingNavigationBar = false;
  mVisible = false;
}

/**
 * Log-only description of a flag value, with names appended in a fixed order and a trailing space,
 * e.g. 5 gives "SYSTEM_UI_FLAG_LOW_PROFILE SYSTEM_UI_FLAG_FULLSCREEN ".
 */
private String uiVisibilityFlagToText(int current)
{
  String result = "";
  // SYSTEM_UI_FLAG_VISIBLE is 0, so this matches only a value with no bits set.
  if (current == View.SYSTEM_UI_FLAG_VISIBLE)
  {
    result += "SYSTEM_UI_FLAG_VISIBLE";
  }
  if ((current & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0)
  {
    result += "SYSTEM_UI_FLAG_LAYOUT_STABLE ";
  }
  if ((current & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
  {
    result += "SYSTEM_UI_FLAG_LOW_PROFILE ";
  }
  if ((current & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
  {
    result += "SYSTEM_UI_FLAG_FULLSCREEN ";
  }
  if ((current & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
  {
    result += "SYSTEM_UI_FLAG_HIDE_NAVIGATION ";
  }
  if ((current & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0)
  {
    result += "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ";
  }
  if ((current & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0)
  {
    result += "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ";
  }
  if ((current & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0)
  {
    result += "SYSTEM_UI_FLAG_IMMERSIVE ";
  }
  if ((current & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0)
  {
    result += "SYSTEM_UI_FLAG_IMMERSIVE_STICKY ";
  }

  return result;
}

/**
* {@inheritDoc}
*/
@Override
public void show()
{
  Timber.d(getClass().getSimpleName(), "show:" + uiVisibilityFlagToText(mShowFlags) + " current:" + uiVisibilityFlagToText(mAnchorView.getSystemUiVisibility()));
  // The mode is recorded before the flags change, so visibility callbacks that follow take the
  // shown path instead of re-hiding the UI.
  needShowingNavigationBar = true;
  mVisible = true;
  mAnchorView.setSystemUiVisibility(mShowFlags);
  mActivity.getSupportActionBar().show();
  mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
}

/**
* A listener whose callback is invoked when the system UI visibility of the
* anchor view changes.
*/
private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener()
{
  @Override
  public void onSystemUiVisibilityChange(final int uiVisibilityFlags)
  {
    final SystemUiHiderHoneycomb hider = SystemUiHiderHoneycomb.this;
    Timber.d("systemui", "current:" + hider.uiVisibilityFlagToText(mAnchorView.getSystemUiVisibility()));
    // Any bit shared with mTestFlags counts as hidden. On API 21+, a report of 5639 contains
    // LOW_PROFILE (1) and lands here, while a report of 0 takes the else branch.
    if ((uiVisibilityFlags & mTestFlags) != 0)
    {
      String changeText = hider.uiVisibilityFlagToText(uiVisibilityFlags);
      Timber.d("systemui", "change:" + changeText + ", test:" + hider.uiVisibilityFlagToText(mTestFlags) + " visible:" + mVisible + " nav:" + mActivity.getSupportActionBar().isShowing() + " needsn: " + needShowingNavigationBar);

      // The last request was show(), so the hidden report is overridden with the show set.
      // mVisible stays false, so the next reveal report reapplies it.
      if(needShowingNavigationBar)
      {
        hider.mVisible = false;
        mAnchorView.setSystemUiVisibility(mShowFlags);
      }
      else
      {
        // No show() is pending, so the hidden state is reasserted with the hide set and the action
        // bar is hidden again.
        mAnchorView.setSystemUiVisibility(mHideFlags);
        mActivity.getSupportActionBar().hide();
        Timber.d("Fullscreen system visibility changed hide");

        // Below API 16 the window's FLAG_FULLSCREEN is set too; the reveal branch clears it again.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
        {
          Timber.d("systemui", "Pre-Jelly Bean, we must manually show the action bar");
          mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mVisible = false;
      }
    } else
    {
      String changeText = hider.uiVisibilityFlagToText(uiVisibilityFlags);
      Timber.d("systemui", "change:" + changeText + ", show:" + hider.uiVisibilityFlagToText(mShowFlags) + " visible:" + mVisible + " nav:" + mActivity.getSupportActionBar().isShowing() + " needsn: " + needShowingNavigationBar);

      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
      {
        Timber.d("systemui", "Pre-Jelly Bean, we must manually show the action bar");
        mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      // In hidden mode, the show set is reapplied only up to API 18 and only while mVisible is
      // false.
      if (!needShowingNavigationBar)
      {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
          if (!mVisible)
          {
            mAnchorView.setSystemUiVisibility(mShowFlags);
          }
        }
      } else
      {
        // In shown mode, the show set is reapplied if the hider has the UI as hidden, then the
        // action bar and window flags are restored as show() does.
        if (!mVisible)         
          mAnchorView.setSystemUiVisibility(mShowFlags);
        mActivity.getSupportActionBar().show();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      }
      mAnchorView.requestLayout();

      // Every reveal ends with mVisible true and a call to delayedAutoHide to schedule the next
      // hide.
      hider.mVisible = true;
      hider.delayedAutoHide();
    }
  }

};
}
