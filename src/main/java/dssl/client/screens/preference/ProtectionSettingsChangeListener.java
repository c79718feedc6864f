/*
 * Fills the protection screen's PIN, fingerprint and timeout preferences, and persists fingerprint
 * and timeout changes under its own keys in the default SharedPreferences, logging each persisted
 * change. The fill methods each take one Preference and show the current state. onPreferenceChange
 * handles the writes after the base class accepts the change.
 */
package dssl.client.screens.preference;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import dssl.client.MainActivity;
import dssl.client.firebase.settings.SettingsEvent;
import dssl.client.restful.Settings;
import dssl.client.screens.BasePreferenceScreen;

/**
 * This is OnChanged listener for the protection preference screen.
 */
public class ProtectionSettingsChangeListener extends BasePreferenceScreen.InvokedChangeListener {

    public static final String PREFERENCE_TIMEOUT_MILLIS = "TIMEOUT_MILLIS_PREFERENCE_KEY";
    public static final String PREFERENCE_FINGERPRINT_AUTH_ENABLED = "FINGERPRINT_AUTH_ENABLED_PREFERENCE_KEY";
    /**
     * Created when the class is first loaded, so MainActivity.context must already be set by then.
     */
    private static final SharedPreferences shared_preferences =
            PreferenceManager.getDefaultSharedPreferences(MainActivity.context);

    public void enable_pin(Preference preference) {
        ((CheckBoxPreference) preference).setChecked(MainActivity.settings.app.enable_pin);
    }

    public void enable_fingerprint(Preference preference){
        ((CheckBoxPreference) preference).setChecked(shared_preferences.getBoolean(PREFERENCE_FINGERPRINT_AUTH_ENABLED, true));
    }

    /**
     * The timeout is stored as a long number of milliseconds, with a default of 30000 (30 s), but
     * the list holds string values, hence the conversion.
     */
    public void pin_timeout(Preference preference) {
        ((ListPreference)preference).setValue(Long.toString(shared_preferences.getLong(PREFERENCE_TIMEOUT_MILLIS, 30000L)));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only changes the base class accepts are handled; any other key returns false even then.
        if (super.onPreferenceChange(preference, newValue)) {
            if (preference.getKey().equals("preference_key_enable_fingerprint")) {
                SharedPreferences.Editor edit = shared_preferences.edit();
                edit.putBoolean(PREFERENCE_FINGERPRINT_AUTH_ENABLED,(Boolean) newValue);
                edit.apply();

                SettingsEvent.log(Settings.Application.PreferenceKey.EnableFingerprint.toString(preference.getContext()), (boolean) newValue);
                return true;
            } else if (preference.getKey().equals("preference_key_pin_timeout")) {
                SharedPreferences.Editor edit = shared_preferences.edit();
                edit.putLong(PREFERENCE_TIMEOUT_MILLIS,Long.parseLong((String) newValue));
                edit.apply();

                SettingsEvent.log(Settings.Application.PreferenceKey.PinTimeout.toString(preference.getContext()), (String) newValue);

                ListPreference pref = (ListPreference)preference;
                String value = (String) newValue;
                // The new value must be one of the list's entry values, otherwise findIndexOfValue
                // gives -1 and indexing the entries fails.
                pref.setSummary(pref.getEntries()[pref.findIndexOfValue(value)]);
                return true;
            }
        }

        return false;
    }
}
