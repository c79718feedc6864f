/*
 * Preference screen built from the template preference XML. It installs the externally assigned
 * change listener while resumed and detaches it on pause.
 */
package dssl.client.screens.editor;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.screens.BasePreferenceScreen;

import timber.log.Timber;

public class TemplatePreferences extends BasePreferenceScreen {

    /**
     * Set by the owner before the screen resumes. onResume reads it each time, so a later
     * assignment takes effect on the next resume.
     */
    public InvokedChangeListener changeListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_template);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        setOnChangeListener(changeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        setOnChangeListener(null);
    }
}
