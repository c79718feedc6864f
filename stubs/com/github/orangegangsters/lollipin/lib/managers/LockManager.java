// Stand-in for the lollipin PIN lock library (com.github.omadahealth:lollipin), which no registry
// serves here. It keeps the PIN (as a SHA-256 hash) in its own SharedPreferences and knows which
// lock screen to show. The lock applies while it is enabled and a PIN is set; it is passed when the
// PIN has been entered, until the app stays out of sight for the timeout kept in the default
// preferences under TIMEOUT_MILLIS_PREFERENCE_KEY (30 seconds when none is kept).
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LockManager {

    private static final String PREFERENCES = "app_lock";
    private static final String KEY_PIN = "pin_hash";
    private static final String KEY_TIMEOUT = "TIMEOUT_MILLIS_PREFERENCE_KEY";

    private static LockManager instance;

    private Class<? extends AppLockActivity> lockActivity;
    private boolean passed;
    private long hiddenAt = -1;

    private LockManager() {
    }

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /**
     * The context is ignored here, unlike lollipin, which builds its lock from it.
     */
    public synchronized void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        lockActivity = activityClass;
    }

    /** The lock screen to show now, or null when the app is not locked. */
    public synchronized Class<? extends AppLockActivity> lockScreenToShow(Context context) {
        if (hiddenAt >= 0 && SystemClock.elapsedRealtime() - hiddenAt >= PreferenceManager
                .getDefaultSharedPreferences(context).getLong(KEY_TIMEOUT, 30000L)) {
            passed = false;
        }
        hiddenAt = -1;
        return lockActivity != null && !passed && hasPin(context) ? lockActivity : null;
    }

    synchronized void setPassed(boolean passed) {
        this.passed = passed;
        hiddenAt = -1;
    }

    /** The app went out of sight: the PIN is asked again when it comes back after the timeout. */
    public synchronized void onAppHidden() {
        hiddenAt = SystemClock.elapsedRealtime();
    }

    static boolean hasPin(Context context) {
        return preferences(context).contains(KEY_PIN);
    }

    static boolean checkPin(Context context, String pin) {
        return hash(pin).equals(preferences(context).getString(KEY_PIN, null));
    }

    static void setPin(Context context, String pin) {
        preferences(context).edit().putString(KEY_PIN, hash(pin)).apply();
    }

    static void removePin(Context context) {
        preferences(context).edit().remove(KEY_PIN).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String hash(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
