package dssl.client.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.widgets.ConsecutiveEditTextPreference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

// Base implementation for preference screen:
//  - dispatches changes by Reflection to found pairs (preference_key X preference_method_handler)
//    from the shared preference / preference change callbacks of the change listener
public class BasePreferenceScreen extends PreferenceFragment implements IScreen
{
    /**
     * Every handler lookup strips this prefix, and onSharedPreferenceChanged dispatches only keys
     * that contain it.
     */
    private static String PREFERENCE_KEY_PREFIX = "preference_key_"; // prefix stripped from preference key to get method handler name

    private NavigationRoot navRoot; // bind to navigation root
    private InvokedChangeListener preferences_change_listener = null; // change listener engine

    // IScreen
    @Override
    public String getScreenTitle() {
        return getClass().getSimpleName();
    }

    // connect events from original preference to given listener and sync preference state
    // if there is connected listener, it will unregister from old preferences
    // and commitChanges will be invoked if there were any changes
    public void setOnChangeListener(InvokedChangeListener listener)
    {
        // disconnect and commit old
        if (preferences_change_listener != null)
        {
            // The old listener commits before unregistering, so pending changes reach
            // commitChanges while it is still bound to this screen.
            if (preferences_change_listener.was_changed)
                preferences_change_listener.commitChanges();
            preferences_change_listener.unregister();
            // Cleared after unregister so a late callback on the detached listener finds no screen
            // in updatePreferenceOnScreen(Preference).
            preferences_change_listener.screen = null;
        }

        preferences_change_listener = listener;

        // connect
        if (preferences_change_listener != null)
        {
            // The screen must be set before register, since register calls
            // screen.updateAllPreferences and would throw on null.
            preferences_change_listener.screen = this;
            preferences_change_listener.register();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView list = getListView();
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.preference_content_divider_height));
        ensureVisibleLastPositionFor(list);
    }

    @Override
    public void onAttach(Context context)
    {
        // Checked before super.onAttach so a wrong host fails fast with a clear message instead of
        // a ClassCastException later.
        if (!(context instanceof NavigationRoot))
            throw new IllegalArgumentException("Screen context should implement NavigationRoot interface");

        super.onAttach(context);
        navRoot = (NavigationRoot) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity parent = (AppCompatActivity)getActivity();
        // The pan mode is set only on API 22 and above; onPause restores resize with hidden
        // keyboard under the same condition.
        if (parent != null && MainActivity.currentAPI >= 22)
            parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        // Restored before super.onPause so the activity window leaves this screen with resize
        // behaviour again.
        if (MainActivity.currentAPI >= 22)
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        Context context = getContext();
        // Without a context the keyboard cannot be hidden, and super.onDestroyView is then skipped
        // as well.
        if (context == null) return;
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        super.onDestroyView();
    }

    public void ensureVisibleLastPositionFor(ListView list)
    {

    }

    public void switchEnableForAllPreferences(boolean enable, String id_prefence_except)
    {
        // set enable state for all preferences except id_prefence_except
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
        {
            Preference pref = getPreferenceScreen().getPreference(i);
            // Only one level of nesting is walked; group headers themselves are never enabled or
            // disabled, only their direct children.
            if (pref instanceof PreferenceGroup)
            {
                for (int j = 0; j < ((PreferenceGroup)pref).getPreferenceCount(); j++)
                {
                    Preference cpref = ((PreferenceGroup)pref).getPreference(j);
                    // Preferences without a key are always left untouched, and a null
                    // id_prefence_except makes compareTo throw on the first keyed preference.
                    if (cpref.getKey() != null && cpref.getKey().compareTo(id_prefence_except) != 0)
                        cpref.setEnabled(enable);
                }
            }
            else if (pref.getKey() != null && pref.getKey().compareTo(id_prefence_except) != 0)
                pref.setEnabled(enable);
        }
    }

    // callbacks for enumerating preferences on screen
    public static class PreferencesEnumerator
    {
        public void preferenceGroup(PreferenceGroup group) {}
        public void preferenceItem(Preference preference) {}
    }

    // enumerate all preferences on screen
    public void enumerateAllPreferences(PreferencesEnumerator callback)
    {
        PreferenceScreen prefscr = getPreferenceScreen();
        if (prefscr == null)
            return;
        for (int i = 0; i < prefscr.getPreferenceCount(); i++)
        {
            Preference item = getPreferenceScreen().getPreference(i);
            if (item instanceof PreferenceGroup)
            {
                PreferenceGroup group = ((PreferenceGroup)item);
                callback.preferenceGroup(group);
                // Groups nested deeper than one level are reported as items, not recursed into, so
                // their children are not visited.
                for (int j = 0; j < group.getPreferenceCount(); j++)
                    callback.preferenceItem(group.getPreference(j));
            }
            else
                callback.preferenceItem(item);
        }
    }

    // update all preferences on screen
    protected void updateAllPreferences()
    {
        enumerateAllPreferences(new PreferencesEnumerator() {
            @Override
            public void preferenceGroup(PreferenceGroup group) {

                // attach handler is invoked only for non-persistent groups
                if (!group.isPersistent() && preferences_change_listener != null)
                    preferences_change_listener.invokeAttachPreference(group);
            }

            @Override
            public void preferenceItem(Preference preference) {
                updatePreference(preference);
            }
        });
    }

    // update single preference summary text on screen
    public void updatePreference(Preference updatePreference)
    {
        // Non-persistent preferences do not raise shared preference events, so they get the
        // listener directly; an existing change listener is left in place and no attach handler
        // runs for it.
        if (!updatePreference.isPersistent() // some of Preferences setPersistent(false) and no provided onChanged listener
                && updatePreference.getOnPreferenceChangeListener() == null && preferences_change_listener != null)
        {
            // force to attach change listeners
            updatePreference.setOnPreferenceChangeListener(preferences_change_listener);
            // custom method for manual process attach listeners for preference
            preferences_change_listener.invokeAttachPreference(updatePreference);
        }

        if (updatePreference instanceof ListPreference)
            updatePreference.setSummary(((ListPreference)updatePreference).getEntry());
        if (updatePreference instanceof ConsecutiveEditTextPreference)
        {
            ConsecutiveEditTextPreference prefEditText = (ConsecutiveEditTextPreference)updatePreference;
            EditText text = prefEditText.getEditText();
            String textval = prefEditText.getText();
            // TYPE_TEXT_VARIATION_PASSWORD is tested as a bit mask, so any input type sharing that
            // bit shows a placeholder instead of the stored text.
            if ((text.getInputType() & EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) != 0)
            {
                // hide password, if any entered password
                if (textval != null && textval.length() > 0)
                    updatePreference.setSummary(getString(R.string.preference_hint_password_hidden));
                else
                    // if password empty, put summary about attention it
                    updatePreference.setSummary(getString(R.string.preference_hint_password_empty));
            }
            else
                updatePreference.setSummary(textval);
        }
    }

    public static class InvokedChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
    {
        private SharedPreferences shared_preferences = null; // current shared preferences (see onSharedPreferenceChanged)
        private BasePreferenceScreen screen = null; // current preference screen (see onPreferenceChange)

        // parameter types of the handler methods looked up by Reflection
        private Class[] invokeSharedPreferenceParameterTypes = null; // shared preference handler parameter types
        private Class[] invokeAttachPreferenceParameterTypes = null; // attach handler parameter types
        private Class[] invokeUpdatePreferenceParameterTypes = null; // update handler parameter types

        private boolean was_changed; // can be used for correct commit data

        public InvokedChangeListener()
        {
            invokeSharedPreferenceParameterTypes = new Class[2];
            invokeSharedPreferenceParameterTypes[0] = SharedPreferences.class;
            invokeSharedPreferenceParameterTypes[1] = String.class;
            invokeUpdatePreferenceParameterTypes = new Class[2];
            invokeUpdatePreferenceParameterTypes[0] = Preference.class;
            invokeUpdatePreferenceParameterTypes[1] = Object.class;
            invokeAttachPreferenceParameterTypes = new Class[1];
            invokeAttachPreferenceParameterTypes[0] = Preference.class;

            // Bound to the app default shared preferences at construction, so register and
            // unregister always target that same store.
            shared_preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        }

        // this method can be used as slot when changes were commit and must be applied to effect
        public void commitChanges()
        {

        }

        // subscribe to preference change event
        public void register() {
            // Reset on every register so was_changed only reflects changes made during this
            // binding.
            was_changed = false;
            shared_preferences.registerOnSharedPreferenceChangeListener(this);
            screen.updateAllPreferences(); // update all on init
        }

        public void unregister() {
            shared_preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // update preferences item
        protected void updatePreferenceOnScreen(Preference preference)
        {
            if (preference != null && screen != null)
                screen.updatePreference(preference);
        }

        // update preferences item found by key
        protected void updatePreferenceOnScreen(String key)
        {
            // Unlike the Preference overload this dereferences screen without a null check, so it
            // relies on being called only while attached.
            Preference preference = screen.findPreference(key);
            updatePreferenceOnScreen(preference);
        }

        // OnSharedPreferenceChangeListener implementation

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            // Set even for keys that are skipped below, so commitChanges can fire after any shared
            // preference write while registered.
            was_changed = true;
            // cloud keys are skipped here
            if (key != null && key.contains(PREFERENCE_KEY_PREFIX) && !key.contains("preference_key_cloud"))
            {
                invokeSharedPreference(key);
                updatePreferenceOnScreen(key);
            }
        }

        // OnPreferenceChangeListener implementation

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            was_changed = true;
            // The handler result is applied before the summary refresh, so the summary shows the
            // corrected text rather than the raw input.
            setCorrectiveValue(preference, invokeUpdatePreference(preference, newValue));

            updatePreferenceOnScreen(preference);

            // Always accepting the change lets the framework persist newValue; for
            // ConsecutiveEditTextPreference and non-persistent ListPreference the corrected value
            // is also set directly.
            return true;
        }

        // utils

        // custom corrective value set for preference
        private void setCorrectiveValue(Preference preference, Object value)
        {
            if (preference instanceof ConsecutiveEditTextPreference)
                ((ConsecutiveEditTextPreference)preference).setText((String)value);
            else if (preference instanceof ListPreference && !preference.isPersistent())
                ((ListPreference)preference).setValue((String)value);
        }

        // call shared preference handler matched key with reflection
        private void invokeSharedPreference(String key)
        {
            if (key == null) return;
            Method object_method;
            try {
                // The handler name is the key with every occurrence of the prefix removed, so
                // "preference_key_port" looks up a public method port(SharedPreferences, String);
                // getMethod finds only public methods, including inherited ones, on the runtime
                // subclass.
                object_method = this.getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeSharedPreferenceParameterTypes);
            } catch (NoSuchMethodException e) {
                Timber.d("Not found shared preference method for key " + key);
                return;
            }
            if (object_method != null)
            {
                object_method.setAccessible(true); // handlers may sit in private listener classes
                Object[] parameterValues = {shared_preferences, key};
                try {
                    object_method.invoke(this, parameterValues);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // call attach handler matched key with reflection
        private void invokeAttachPreference(Preference preference)
        {
            String key = preference.getKey();
            if (key == null) return;
            Method object_method;
            try {
                object_method = this.getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeAttachPreferenceParameterTypes);
            } catch (NoSuchMethodException e) {
                Timber.d("Not found attach preference method for key " + key);
                return;
            }
            if (object_method != null)
            {
                object_method.setAccessible(true);
                Object[] parameterValues = {preference};
                try {
                    object_method.invoke(this, parameterValues);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // call update restriction handler matched key with reflection
        private Object invokeUpdatePreference(Preference preference, Object newValue)
        {
            String key = preference.getKey();
            if (key == null) return newValue;

            Method object_method;
            try {
                // The same stripped name is reused for all three handler kinds; overloads are told
                // apart only by parameter types (Preference, Object) here versus (Preference) for
                // attach and (SharedPreferences, String) for shared changes.
                object_method = this.getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeUpdatePreferenceParameterTypes);
            } catch (NoSuchMethodException e) {
                Timber.d("Not found update preference method for key " + key);
                return newValue;
            }
            if (object_method != null)
            {
                object_method.setAccessible(true);
                Object[] parameterValues = {preference, newValue};
                try {
                    Object res = object_method.invoke(this, parameterValues);
                    // A handler returning null keeps the value the user entered; any other result
                    // replaces it and is written back by setCorrectiveValue.
                    if (res == null) return newValue;
                    else return res;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return newValue;
        }
    }
}
