/*
 * Application settings screen. At creation it inflates the general preferences and removes the
 * cloud web page checkbox. On each resume it sets the hardware decoder default by SDK level and
 * installs an AppSettingsChangeListener, which is removed again on pause. updatePreference
 * overrides the summary handling for the frame rate, quality and hardware decoder items and passes
 * every other key to NestedPreferenceScreen.
 */
package dssl.client.screens.preference;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.NestedPreferenceScreen;

public class ScreenSetupApp extends NestedPreferenceScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_settings);
        setupEnableCloudPageCheckBox();
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.isPhoneDevice()) {
            ((MainActivity)MainActivity.context).getSupportActionBar().setTitle(R.string.application_settings);
        }

        Preference hardware = findPreference("preference_key_hardware_decoder");

        // The default is true from SDK 21 up and false below it.
        if (Build.VERSION.SDK_INT >= 21) {
            hardware.setDefaultValue(true);
        } else {
            hardware.setDefaultValue(false);
        }

        setOnChangeListener(new AppSettingsChangeListener(this) );
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.application_settings);
    }

    @Override
    public void updatePreference(Preference pref) {
        // At most one of the two recoding warnings shows at a time. Frame rate takes priority, so
        // the quality item gets the warning only when frame rate recoding is off. If the cast
        // throws, the error is printed and the base summary update runs instead.
        if(pref.getKey().compareTo("preference_key_custom_fps") == 0) {
            if(MainActivity.settings.app.isFramerateRecodingStream()) {
                try {
                    ListPreference listPreference = (ListPreference) pref;
                    listPreference.setSummary(listPreference.getEntry() +
                            MainActivity.context.getString(R.string.select_recoding_warning));
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(pref.getKey().compareTo("preference_key_custom_quality") == 0) {
            if(MainActivity.settings.app.isQualityRecodingStream() && !MainActivity.settings.app.isFramerateRecodingStream()) {
                try {
                    ListPreference listPreference = (ListPreference) pref;
                    listPreference.setSummary(listPreference.getEntry() +
                            MainActivity.context.getString(R.string.select_recoding_warning));
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (pref.getKey().compareTo("preference_key_hardware_decoder") == 0) {
            ((CheckBoxPreference)pref).setChecked(MainActivity.settings.app.hardwareAcceleratedVideo);
            // Returns before super so the checkbox mirrors hardwareAcceleratedVideo in the app
            // settings rather than getting the base handling.
            return;
        }
        super.updatePreference(pref);
    }

    /**
     * Called from onCreate, so the cloud web page checkbox is taken out of the screen options
     * category before the screen is shown.
     */
    private void setupEnableCloudPageCheckBox() {
        PreferenceCategory screenOptions = (PreferenceCategory) findPreference(
                "preference_key_category_screen_options"
        );
        Preference enableCloudCheckBox = findPreference("preference_key_web_page_cloud");
        screenOptions.removePreference((CheckBoxPreference)enableCloudCheckBox);
    }
}
