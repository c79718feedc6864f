/*
 * Static helpers over Android resources: checking a favourites preferences file, loading a text
 * asset, and looking up strings by name. They also expand "@string/name" references in text,
 * convert between dp, sp and pixels, read a color by API level and hand out view ids from a shared
 * atomic counter. getStringByName builds on getStringResourceId, and replaceResourceStrings calls
 * getStringByName for each reference, recursing into the text it finds.
 */
package dssl.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import dssl.client.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ResourceUtils {

  public static boolean isFavouritesSectionEmpty(Context context){
    // True only when the "FavPrefs" file holds no keys at all, whatever their values.
    SharedPreferences userDetails = context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE);
    Map<String,?> keys = userDetails.getAll();
    return keys.isEmpty();
  }

  public static String loadAssetAsString(Context ctx, String path) {
    BufferedReader in = null;
    try {
      StringBuilder buf = new StringBuilder();
      InputStream is = ctx.getAssets().open(path);
      in = new BufferedReader(new InputStreamReader(is));

      String str;
      boolean isFirst = true;
      // readLine strips line terminators, so lines are rejoined with '\n' between them only. A
      // trailing newline is dropped, and an empty asset gives "".
      while ((str = in.readLine()) != null) {
        if (isFirst)
          isFirst = false;
        else
          buf.append('\n');
        buf.append(str);
      }
      return buf.toString();
    } catch (IOException e) {
      Timber.e(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Timber.e(e);
        }
      }
    }
    // Reached only after an IOException, so callers get null for a missing or unreadable asset.
    return null;
  }

  public static int getStringResourceId(Context context, String id) {
    final Resources res = context.getResources();
    // getIdentifier returns 0 when no string resource has that name; getStringByName maps that 0
    // to null.
    return res.getIdentifier(id, "string", context.getPackageName());
  }

  public static String getStringByName(Context context, String name) {
    int id = getStringResourceId(context, name);
    return id != 0 ? context.getString(id) : null;
  }

  public static String replaceResourceStrings(Context context, String text) {
    Matcher m = Pattern.compile("@string/([A-Za-z0-9-_]*)").matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String str = getStringByName(context, m.group(1));
      if (str == null) {
        Log.w("Utils", "No String resource found for ID \"" + m.group(1) + "\" while inserting resources");
        str = m.group(1);
      }
      // quoteReplacement keeps any '$' or '\' in the resource text literal instead of being read
      // as group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(replaceResourceStrings(context, str)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public static float dp2px(Resources resources, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
  }

  public static float sp2px(Resources resources, float sp) {
    // Multiplies by scaledDensity, e.g. a scale of 2.0 turns 14 sp into 28 px.
    final float scale = resources.getDisplayMetrics().scaledDensity;
    return sp * scale;
  }
  public static int px2dp(Resources resources, int px){
    float xDpi = resources.getDisplayMetrics().densityDpi;
    float dpi = resources.getDisplayMetrics().DENSITY_DEFAULT;
    // Uses the logical density dpi, matching dp2px, e.g. a 320 density turns 100 px into 50.
    return Math.round(px / (xDpi / dpi));
    
  }

  @SuppressWarnings("deprecation")
  @SuppressLint({"NewApi", "AppCompatCustomView"})
  public static int safeGetColor(int id) {
    // Context.getColor exists from API 23, so older devices use the deprecated Resources.getColor;
    // both read the static MainActivity.context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return MainActivity.context.getColor(id);
      } else {
        return MainActivity.context.getResources().getColor(id);
      }
  }

  /**
   * Shared counter for generateViewId, starting at 1, so the first id handed out is 1.
   */
  private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

  /**
   * Returns the current counter and advances it with compareAndSet, retrying when another thread
   * changed it first, so concurrent callers never receive the same value from one step.
   */
  public static int generateViewId() {
    for (;;) {
      final int result = sNextGeneratedId.get();
      int newValue = result + 1;
      // Wrapping past 0x00FFFFFF back to 1 keeps every id in 1..0x00FFFFFF, with a zero top byte;
      // at 0x00FFFFFF that value is returned and the counter becomes 1.
      if (newValue > 0x00FFFFFF) newValue = 1;
      if (sNextGeneratedId.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }
}
