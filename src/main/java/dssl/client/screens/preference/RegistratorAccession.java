/*
 * Form for adding a new registrator connection. The address, SDK port, user name and password
 * preferences are bound to a LocalTrassirModel, and the add button passes that model to
 * createLocalTrassir. The model is created on the first resume and kept afterwards, so typed
 * values survive pause and resume while the listener is rebuilt each time. In
 * RegistratorChangeListener, each one-argument method shows the model's value in its preference,
 * and each two-argument overload stores a new value into the model.
 */
package dssl.client.screens.preference;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.LocalTrassirModel;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.StringUtils;

public class RegistratorAccession extends RegistratorCreator {

    public LocalTrassirModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_add_registrator);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A model that is already set, from the first resume or assigned from outside, is kept, so
        // earlier input is not discarded.
        if (model == null) {
            model = new LocalTrassirModel();
        }

        setOnChangeListener(new RegistratorChangeListener());
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.preference_category_registrators_new_connection);
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    private class RegistratorChangeListener extends BasePreferenceScreen.InvokedChangeListener {

        public void registrator_host(Preference preference) {
            ((EditTextPreference)preference).setText(model.getAddress());
        }

        public void registrator_host(Preference preference, Object newValue) {
            model.setAddress((String)newValue);
        }

        public void registrator_sdk_port(Preference preference) {
            ((EditTextPreference)preference).setText(String.valueOf(model.getSdkPort()));
        }

        /**
         * The text is parsed with the configured default SDK port as fallback. The returned string
         * is the port the model holds after that, which can differ from what was typed.
         */
        public Object registrator_sdk_port(Preference preference, Object newValue) {
            model.setSdkPort(StringUtils.parsePort((String)newValue, MainActivity.settings.defaultSdkPort));
            return String.valueOf(model.getSdkPort());
        }

        public void registrator_username(Preference preference) {
            ((EditTextPreference)preference).setText(model.getUser());
        }

        public void registrator_username(Preference preference, Object newValue) {
            model.setUser((String)newValue);
        }

        public void registrator_password(Preference preference) {
            ((EditTextPreference)preference).setText(model.getPassword());
        }

        public void registrator_password(Preference preference, Object newValue) {
            model.setPassword((String)newValue);
        }

        public void add_registrator(Preference preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    createLocalTrassir(model);
                    return true;
                }
            });
        }
    }
}
