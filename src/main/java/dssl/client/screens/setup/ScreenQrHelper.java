/*
 * Shows a hint screen before QR scanning and counts the presses of its proceed button, persisting
 * the count in default shared preferences under QR_HELPER_SCREEN_CURRENT_HITS. The constructor
 * loads the stored count. Each press increments it, commits it, and opens ScreenQrScanner.
 */
package dssl.client.screens.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.NestedScreen;

public class ScreenQrHelper extends NestedScreen {

    private int totalHits;
    public static final int MAX_HITS = 2;
    public static final String QR_HELPER_SCREEN_CURRENT_HITS = "qr_helper_screen_hits";

    public ScreenQrHelper() {
        super();

        setSectionId(R.layout.screen_qr_helper);
        // Reads through MainActivity.context, so this works before the fragment is attached; it
        // yields 0 when no count was stored yet.
        this.totalHits = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).getInt(QR_HELPER_SCREEN_CURRENT_HITS, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        result.findViewById(R.id.button_proceed).setOnClickListener(v -> {
            ++this.totalHits;
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
            ed.putInt(QR_HELPER_SCREEN_CURRENT_HITS, this.totalHits);
            // commit writes synchronously, so the new count is saved before navigation starts.
            ed.commit();

            getNavigation().navigateTo(new ScreenQrScanner());
        });

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.setScreenTitle(getString(R.string.airlink_qr_hint_title));
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.airlink_qr_hint_title);
    }
}
