/*
 * Instance wrappers over static MainActivity helpers, Timber logging and Build.VERSION, so callers
 * reach the main thread, the UI thread, string resources and the SDK level through one object.
 */
package dssl.client.util;

import android.app.Activity;
import android.os.Build;

import dssl.client.MainActivity;

import timber.log.Timber;

public class BasicDoorway {

  public void runOnMainThread(Runnable runnable) {
    MainActivity.runOnMainThread(runnable);
  }

  public void runOnUIThread(Runnable runnable) {
    // Throws ClassCastException unless MainActivity.context holds an Activity, because posting
    // goes through Activity.runOnUiThread.
    Activity activity = (Activity) MainActivity.context;
    activity.runOnUiThread(runnable);
  }

  public void logDebug(String tag, String message) {
    Timber.d(tag, message);
  }

  public void crashLog(String message) {
    Timber.i(message);
  }

  public String getContextString(int resourceId) {
    return MainActivity.context.getString(resourceId);
  }

  public int getBuildVersion() {
    return Build.VERSION.SDK_INT;
  }
}
