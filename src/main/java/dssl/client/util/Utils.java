package dssl.client.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.SparseArray;
import android.view.MotionEvent;

import dssl.client.MainActivity;
import dssl.client.models.CloudCurrencies;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {

    /**
     * Starts at 0 and is incremented before use, so the first id handed out is 1.
     */
    private static final AtomicInteger lastLocalId = new AtomicInteger(0);

    /**
     * "latitude, longitude" in decimal degrees with a dot, e.g. "55.75, 37.61".
     */
    private static final Pattern COORDINATES = Pattern.compile("\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");

    public static int pixelSizeFromDp(float dp) {
        // Uses the system display density, not a context's; e.g. 10 dp at density 2.625 gives
        // 26.25, rounded to 26 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The key joins id and address with "-"; the part after the first "-" is read back as the
     * address (account).
     */
    public static String createConnectionKey(Object id, String address) {
        // The id's text must hold no "-", or reading back after the first "-" would return part of
        // the id.
        return id + "-" + address;
    }

    /**
     * Unique for the life of the process.
     */
    public static int generateLocalId() {
        return lastLocalId.incrementAndGet();
    }

    /**
     * Also takes the numbers and strings ("1", "true") that servers send for booleans.
     */
    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = json.opt(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        // Truncates first, so 0.5 reads as false and 2 as true.
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1"))
                return true;
            if (text.equalsIgnoreCase("false") || text.equals("0"))
                return false;
        }
        // Null, a missing key, JSON null and other strings such as "yes" all fall to the default.
        return defaultValue;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }

    /**
     * The spread of the first count pointers around (centerX, centerY): the root mean square of
     * their distances, in pixels.
     */
    public static float variance(MotionEvent event, int count, float centerX, float centerY) {
        float sum = 0f;
        for (int i = 0; i < count; i++) {
            float dx = event.getX(i) - centerX;
            float dy = event.getY(i) - centerY;
            sum += dx * dx + dy * dy;
        }
        // With no pointers this returns 0 instead of NaN from 0/0. E.g. two pointers at distances
        // 3 and 4 give sqrt((9 + 16) / 2), about 3.54.
        return count > 0 ? (float) Math.sqrt(sum / count) : 0f;
    }

    /**
     * Empty coordinates are allowed (none set); otherwise a latitude within ±90 and a longitude
     * within ±180.
     */
    public static boolean validateCoordinates(String coordinates) {
        if (coordinates == null || coordinates.trim().isEmpty())
            return true;

        Matcher matcher = COORDINATES.matcher(coordinates);
        // The whole string must match, with dots only, so "55,75, 37,61" fails; "91, 0" matches
        // and is rejected by the range check below.
        if (!matcher.matches())
            return false;

        double latitude = Double.parseDouble(matcher.group(1));
        double longitude = Double.parseDouble(matcher.group(2));
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /** The device layout chosen in the app settings; by the screen size when it is automatic. */
    public static boolean isTabletDevice(Context context) {
        // Before the settings are loaded, the screen size decides.
        DeviceBehavior behavior = MainActivity.settings == null ? DeviceBehavior.AUTO : MainActivity.settings.app.device_behavior;
        if (behavior != DeviceBehavior.AUTO)
            return behavior == DeviceBehavior.TABLET;
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screens count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPhoneDevice(Context context) {
        return !isTabletDevice(context);
    }

    public static boolean isEmpty(SparseArray<?> array) {
        return array == null || array.size() == 0;
    }

    public static float coerceIn(float value, float minimum, float maximum) {
        // If minimum exceeds maximum, the result is always minimum.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A folder named after the app in the shared pictures folder.
     */
    public static String getScreenshotsFolderPath(Context context) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        // The path is only built; the folder is not created here.
        return new File(pictures, label.toString()).getPath();
    }

    public static String getCurrencySymbol(String currencyCode) {
        return CloudCurrencies.getCurrencySymbol(currencyCode);
    }
}
