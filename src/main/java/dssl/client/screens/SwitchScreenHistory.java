/*
 * Plain holder of UI state that is kept as screens switch: the last server, settings and search
 * choices, wall and archive positions, and the review template. Fields are public and read or
 * written by callers directly.
 */
package dssl.client.screens;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import dssl.client.TrassirApp;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.screens.wall.WallAdapter;

import java.util.HashMap;

public class SwitchScreenHistory {
    public int last_showing_server_id = -1;
    public boolean show_application_settings = false;
    /**
     * Archive states keyed by int, with initial capacity 2; clearWallState removes only key 0.
     */
    public final SparseArray<ScreenArchive.State> archiveStates = new SparseArray<>(2);

    public int reviewFullscreenIndex = -1;
    public ScreenVideoPager.State wallVideoPagerState = null;

    public int setupHeadersPosition = 0;
    public int filter_action = 0;
    public int wall_position = -1;
    public WallAdapter.Group displayedGroup = null;
    public String search_query = null;
    public HashMap<String, Long> archServerTime = new HashMap<>();

    /**
     * Read from default shared preferences when the object is built, so the app component must
     * exist by then; -1 when no template id is stored.
     */
    public int reviewTemplateId = PreferenceManager.getDefaultSharedPreferences(TrassirApp.Companion.getInstance().getAppComponent().getContext()).getInt("preference_key_current_template_id", -1);

    public boolean searchQueryIsEmpty() {
        return TextUtils.isEmpty(search_query);
    }

    /**
     * Puts the wall fields back to their initial values; other archive states and the remaining
     * fields are kept.
     */
    public void clearWallState() {
        wallVideoPagerState = null;
        wall_position = -1;
        displayedGroup = null;
        archiveStates.delete(0);
    }
}
