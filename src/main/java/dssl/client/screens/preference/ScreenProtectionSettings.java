/*
 * Settings screen for the PIN lock. It loads the protection preferences and keeps the timeout,
 * change-PIN and fingerprint items enabled only while the PIN is on. PIN toggling and changing go
 * through AppLockActivity. Toggling takes two steps: a click starts AppLockActivity for a result,
 * and only a RESULT_OK in onActivityResult flips the checkbox, the shared MainActivity.settings
 * flag and the stored preference, then recomputes the enabled states. The change listener is
 * attached only between onResume and onPause.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.NestedPreferenceScreen;

public class ScreenProtectionSettings extends NestedPreferenceScreen {

    /**
     * Request code checked in onActivityResult. Both the enabling click and the disabling click
     * use it, so the result handler only has to invert the current state.
     */
    private static final int REQUEST_CODE_ENABLE_PIN = 11;

    private ListPreference pin_timeout;
    private Preference change_pin;
    private CheckBoxPreference enable_fingerprint;

    /**
     * Enabled state comes from MainActivity.settings.app.enable_pin, not from the checkbox, so
     * this must run after that flag is updated. The fingerprint item needs both the PIN on and
     * fingerprint availability.
     */
    private void setEnabled() {
        boolean enable_pin = MainActivity.settings.app.enable_pin;
        pin_timeout.setEnabled(enable_pin);
        change_pin.setEnabled(enable_pin);

        // Without usable fingerprint hardware the option stays disabled; below SDK 23 the summary explains why
        if(!isFingerprintProtectionAvailable()) {
            // The local is reused to carry the fingerprint decision; the two PIN items above were
            // already set from the real flag.
            enable_pin = false;
            if(Build.VERSION.SDK_INT<23) {
                enable_fingerprint.setSummary(getResources().getString(R.string.fingerprint_unavailable_summary));
                enable_fingerprint.setSummaryOn(getResources().getString(R.string.fingerprint_unavailable_summary));
                enable_fingerprint.setSummaryOff(getResources().getString(R.string.fingerprint_unavailable_summary));
            }
        }

        enable_fingerprint.setEnabled(enable_pin);
    }

    /**
     * True only when the device reports fingerprint hardware and at least one enrolled
     * fingerprint.
     */
    private boolean isFingerprintProtectionAvailable() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getContext());
        return fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.protection_settings);

        pin_timeout         = (ListPreference) findPreference("preference_key_pin_timeout");
        enable_fingerprint  = (CheckBoxPreference) findPreference("preference_key_enable_fingerprint");
        change_pin          = findPreference("preference_key_change_pin");

        // All three fields must be looked up before this call, since setEnabled dereferences each
        // of them.
        setEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without a listener, this screen stops reacting to preference changes until onResume
        // installs a fresh one.
        setOnChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.isPhoneDevice()) {
            ((MainActivity)MainActivity.context).getSupportActionBar().setTitle(R.string.protection_settings);
        }
        setOnChangeListener(new ProtectionSettingsChangeListener());
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.protection_settings);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.getKey().equals("preference_key_enable_pin")) {
            // The checked state is compared as text against "true", so an unchecked box sends type
            // 0 and a checked box sends type 1.
            if (!("" + ((CheckBoxPreference) preference).isChecked()).equals("true")) {
                Intent intent = new Intent(getActivity(), AppLockActivity.class);
                intent.putExtra("type", 0);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_PIN);

            } else {
                Intent intent = new Intent(getActivity(), AppLockActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_PIN);

            }
        } else if (preference.getKey().equals("preference_key_change_pin")) {
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("type", 2);
            // Started without a request code, so changing the PIN never reaches onActivityResult
            // and changes no state on this screen.
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed lock screen leaves the checkbox, the settings and the stored value
        // unchanged.
        if (requestCode == REQUEST_CODE_ENABLE_PIN && resultCode == Activity.RESULT_OK) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("preference_key_enable_pin");
            // Each write below uses the inverse of the current checkbox, so all of them must read
            // it before setChecked flips it. For example, a checked box stores false in the
            // settings object and in the preference, and is then unchecked.
            MainActivity.settings.app.enable_pin = !preference.isChecked();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
            editor.putBoolean("preference_key_previous_enable_pin", !preference.isChecked());
            editor.apply();
            preference.setChecked(!preference.isChecked());
            setEnabled();
        }
    }
}
