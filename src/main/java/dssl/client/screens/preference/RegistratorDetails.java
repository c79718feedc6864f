/*
 * Shows and edits one registrator (a server connection) as an Android preference screen with
 * connection fields, credentials, an enable switch, live health readings and a delete action. The
 * registrator in the public field is shared by every part. onResume fills the health category and
 * subscribes the health and connection-state preferences to its event subscription. onPause saves
 * the registrator through settings and unsubscribes both preferences. Edits pass through
 * DetailsChangeListener, which copies values between preferences and the registrator and checks
 * address and SDK port edits against other added local servers. Deletion first checks channel
 * usage off the main thread, then shows a confirmation dialog that may offer removing channels.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.db.entity.ServerEntity;
import dssl.client.dialogs.DebugConnectionLog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.StringUtils;
import dssl.client.widgets.ConsecutiveEditTextPreference;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.IndicationPreference;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * @noinspection ConstantConditions
 */
public class RegistratorDetails extends RegistratorManipulator {
    /**
     * Bundle key under which newInstance stores the name and onCreate reads it back.
     */
    private static final String ARG_REGISTRATOR_NAME = "arg_registrator_name";

    /**
     * When null, the registrator work in onResume and onPause is skipped. The delete handler sets
     * it back to null after removing the server.
     */
    public Registrator registrator;

    // null when the "remove channels" option is not offered in the remove dialog
    private Boolean isRemovingChannelsFromTemplates = null;

    /**
     * A freshly constructed fragment has no arguments yet, so a new Bundle is created. If
     * arguments already exist, they are reused and their other entries kept.
     */
    public static RegistratorDetails newInstance(String registratorName) {
        RegistratorDetails fragment = new RegistratorDetails();

        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(ARG_REGISTRATOR_NAME, registratorName);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Read from the arguments in onCreate and returned as the screen title, so the title does not
     * depend on registrator being set.
     */
    private String registratorName;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both custom preferences are built on attach because they need the Activity as their
        // Context. They must exist before onResume adds them to the health category.
        connectionStatePreference = new ConnectionState(activity);
        healthPreference = new RegistratorHealth(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_registrator_details);

        // The category that onResume, the listener and ConnectionState refill. Its wait indicator
        // reflects whether the registrator is actively connecting.
        healthCategory = (ExpectancePreferenceCategory) findPreference("preference_key_category_registrator_health");

        registratorName = getArguments().getString(ARG_REGISTRATOR_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turns on the options menu so onCreateOptionsMenu can inflate the remove action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume and cleared in onPause, so preference changes are routed to
        // DetailsChangeListener only while the screen is resumed.
        setOnChangeListener(new DetailsChangeListener());

        if (registrator != null) {
            // Formats the title string with the registrator name. MainActivity's static context
            // supplies the string and is cast to MainActivity to reach the action bar.
            String title = String.format(MainActivity.context.getString(R.string.screen_title_connection_name), registrator.getName());
            ((MainActivity) MainActivity.context).getSupportActionBar().setTitle(title);

            // Cleared first so the category holds only what this resume adds.
            healthCategory.removeAll();
            // Subscribing is deferred to each preference's after-load task. The matching
            // unsubscribe calls are made in onPause and in the delete handler.
            connectionStatePreference.addAfterLoadTask(() -> registrator.getEventSubscription().subscribe(connectionStatePreference));

            healthCategory.addPreference(connectionStatePreference);

            //noinspection Convert2Lambda
            healthPreference.addAfterLoadTask(new Runnable() {
                @Override
                public void run() {
                    registrator.getEventSubscription().subscribe(healthPreference);
                }
            });

            // Health readings are added only while the registrator is online; the connection-state
            // row is always present.
            if (registrator.isOnline())
                healthCategory.addPreference(healthPreference);

            healthPreference.setKey(registrator.id);

            connectionStatePreference.indicateRegistratorConnectionTitle(registrator);

            // Shows the category's wait indicator while a connection attempt is in progress and
            // hides it otherwise.
            if (registrator.isActiveConnectingNow())
                healthCategory.setWaitIndicatorVisibility(View.VISIBLE);
            else
                healthCategory.setWaitIndicatorVisibility(View.GONE);

            // Records this registrator's local id as the last shown server and marks application
            // settings as not shown.
            MainActivity.screen_history.last_showing_server_id = registrator.localId;
            MainActivity.screen_history.show_application_settings = false;
        }
    }

    @Override
    public String getScreenTitle() {
        return registratorName;
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);

        if (registrator != null) {
            // Hands the edited registrator back to settings before the preferences stop listening,
            // so edits made on this screen are stored.
            MainActivity.settings.addServer(registrator);
            registrator.getEventSubscription().unsubscribe(healthPreference);
            registrator.getEventSubscription().unsubscribe(connectionStatePreference);
        }

        // After leaving this screen, the title of whatever screen is now current is refreshed.
        if (MainActivity.current_screen != null)
            MainActivity.current_screen.updateScreenTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before inflating so only this screen's items and whatever the superclass adds
        // are shown.
        menu.clear();
        inflater.inflate(R.menu.registrator_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the remove action is handled here; every other item goes to the superclass.
        if (item.getItemId() != R.id.action_registrator_remove) {
            return super.onOptionsItemSelected(item);
        }

        // Channel usage is queried on the IO scheduler and the dialog is built on the main thread
        // with the result. Errors are only logged, so no dialog appears in that case.
        Single.fromCallable(() -> MainActivity.settings.serverChannelsAreUsage(registrator.localId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(channelsAreUsed -> showRemoveDialog(channelsAreUsed), Timber::e);
        return true;
    }

    /**
     * Builds and shows the delete confirmation. The tri-state field
     * isRemovingChannelsFromTemplates is set below before show() and read when Delete is pressed.
     */
    private void showRemoveDialog(boolean channelsAreUsed) {
        // Captured when the dialog is built; the click handler uses it later to look up the server
        // for the toast text.
        int localId = registrator.localId;
        boolean phoneDevice = MainActivity.isPhoneDevice();
        Activity activity = getActivity();
        // The async result may arrive after the fragment is detached; without an Activity, no
        // dialog is shown.
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction)
                .setMessage(R.string.dialog_message_delete_server)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // Null means the checkbox was not offered, and then no toast is shown.
                    Boolean removeChannels = isRemovingChannelsFromTemplates;
                    if (removeChannels != null) {
                        int messageId;
                        // Ticked checkbox gives the channels-removed message. Unticked: 1 added
                        // server with that id while channels are used gives
                        // removed-without-channels, 2 or more gives the alternative-server
                        // message, and 0 or a missing server gives the plain message.
                        if (removeChannels) {
                            messageId = R.string.toast_removed_server_channels;
                        } else {
                            Server server = MainActivity.settings.getServer(localId);
                            boolean singleServer = false;
                            boolean alternativeServer = false;
                            if (server != null) {
                                int addedServersCount = MainActivity.settings.getAddedServersCount(server.id);
                                singleServer = addedServersCount == 1;
                                alternativeServer = addedServersCount > 1;
                            }

                            if (channelsAreUsed && singleServer)
                                messageId = R.string.toast_removed_server_without_channels;
                            else if (alternativeServer)
                                messageId = R.string.toast_removed_alternative_server;
                            else
                                messageId = R.string.toast_removed_server;
                        }
                        Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
                    }

                    // Unsubscribed before removal so neither preference keeps receiving events for
                    // the deleted server.
                    registrator.getEventSubscription().unsubscribe(healthPreference);
                    registrator.getEventSubscription().unsubscribe(connectionStatePreference);

                    // The second argument is true only when the option was offered and left
                    // unticked. For example, offered and unticked gives true, while ticked or not
                    // offered gives false.
                    MainActivity.settings.removeServer(registrator.localId,
                            isRemovingChannelsFromTemplates != null && !isRemovingChannelsFromTemplates);
                    registrator = null;

                    // Only phone devices navigate back after the deletion.
                    if (phoneDevice)
                        activity.onBackPressed();
                })
                .setNegativeButton(R.string.cancel, null);

        // The option is offered only when channels are used and at most one added server shares
        // this id. The field starts false to match the unchecked box, and the checkbox keeps it in
        // sync. Otherwise the field is null, so the handler skips the toast and passes false.
        if (channelsAreUsed && MainActivity.settings.getAddedServersCount(registrator.id) <= 1) {
            isRemovingChannelsFromTemplates = false;
            View view = getLayoutInflater().inflate(R.layout.layout_dialog_checkbox, null);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_dialog);
            checkBox.setText(R.string.dialog_option_remove_server_channels);
            checkBox.setOnCheckedChangeListener((button, isChecked) -> isRemovingChannelsFromTemplates = isChecked);
            builder.setView(view);
        } else {
            isRemovingChannelsFromTemplates = null;
        }

        builder.show();
    }

    /**
     * Validates an SDK port edit against the current address. parsePort receives the default SDK
     * port as its fallback argument.
     */
    private class SdkPortValidator implements ConsecutiveEditTextPreference.Validator {
        @Override
        public Completable validate(String value) {
            int port = StringUtils.parsePort(value, MainActivity.settings.defaultSdkPort);
            return validateLocalTrassir(registrator.address, port);
        }
    }

    /**
     * Validates a host edit against the registrator's current SDK port.
     */
    private class AddressValidator implements ConsecutiveEditTextPreference.Validator {
        @Override
        public Completable validate(String value) {
            return validateLocalTrassir(value, registrator.getSdkPort());
        }
    }

    /**
     * Completes when the local server found for this address and port is this registrator (same
     * local id) or is not added. Fails with the already-added hint otherwise, for example when the
     * host is changed to that of another added server on the same port.
     */
    private Completable validateLocalTrassir(String address, int sdkPort) {
        return getServerRepository()
                .getLocalServer(address, sdkPort)
                .flatMapCompletable(
                        (ServerEntity entity) -> Completable
                                .create(subscriber -> {
                                    if (entity.getId() != registrator.localId && entity.isAdded()) {
                                        subscriber.onError(
                                                new IllegalStateException(
                                                        getString(R.string.hint_server_already_added)));
                                    } else {
                                        subscriber.onComplete();
                                    }
                                })
                );
    }

    /**
     * Handlers are named after the preference keys without the preference_key_ prefix. The
     * one-argument form fills a preference from the registrator; the two-argument form writes a
     * changed value back.
     */
    private class DetailsChangeListener extends BasePreferenceScreen.InvokedChangeListener {

        /**
         * The Preference must be a PreferenceCategory. A null category or a key that is not found
         * leaves everything unchanged.
         */
        private void removePreferenceByKey(Preference preferenceCategory, String key) {
            PreferenceCategory category = (PreferenceCategory) preferenceCategory;
            if (category == null) return;

            Preference preference = category.findPreference(key);
            if (preference != null) {
                category.removePreference(preference);
            }
        }

        @SuppressWarnings("unused")
        public void category_registrator_health(Preference preference) {
            // Rebuilds the category with health first (only when online), then connection state.
            PreferenceCategory category = (PreferenceCategory) preference;

            category.removeAll();

            if (registrator.isOnline()) {
                category.addPreference(healthPreference);
            }

            category.addPreference(connectionStatePreference);
        }

        @SuppressWarnings("unused")
        public void category_registrator_details(Preference preference) {

            // The cloud subtype drops the host and both port fields; any other registrator instead
            // drops the cloud-connect option.
            if (registrator instanceof CloudTrassir) {
                removePreferenceByKey(preference, "preference_key_registrator_host");
                removePreferenceByKey(preference, "preference_key_registrator_sdk_port");
                removePreferenceByKey(preference, "preference_key_registrator_video_port");
            } else {
                removePreferenceByKey(preference, "preference_key_use_cloud_connect");
            }
        }

        @SuppressWarnings("unused")
        public void category_registrator_settings(Preference preference) {
        }

        @SuppressWarnings("unused")
        public void registrator_alternative_name(Preference preference) {
            // The alternative name stays editable whether or not the registrator is enabled.
            EditTextPreference pref = (EditTextPreference) preference;
            pref.setText(registrator.getConnectionName());
            pref.setEnabled(true);
        }

        @SuppressWarnings("unused")
        public void registrator_alternative_name(Preference preference, Object newValue) {
            registrator.setConnectionName((String) newValue);
        }

        @SuppressWarnings("unused")
        public void show_network_channels(Preference preference) {
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            pref.setChecked(registrator.showNetworkChannels);
            pref.setEnabled(true);
        }

        @SuppressWarnings("unused")
        public void show_network_channels(Preference preference, Object newValue) {
            // An unchanged value returns without touching the registrator.
            if (registrator.showNetworkChannels == (Boolean) newValue) return;

            registrator.showNetworkChannels = (Boolean) newValue;
        }


        @SuppressWarnings("unused")
        public void registrator_host(Preference preference) {
            ConsecutiveEditTextPreference pref = (ConsecutiveEditTextPreference) preference;
            pref.setText(registrator.address);
            // Host and ports are editable only while the registrator is disabled, matching what
            // registrator_enable applies to the rest of the screen.
            pref.setEnabled(!registrator.enable);
            // A new validator is attached on each fill. It reads registrator fields when
            // validation runs, not when it is attached.
            pref.setValidator(new AddressValidator());
        }

        @SuppressWarnings("unused")
        public void registrator_host(Preference preference, Object newValue) {
            registrator.address = (String) newValue;
        }

        @SuppressWarnings("unused")
        public void registrator_sdk_port(Preference preference) {
            ConsecutiveEditTextPreference pref = (ConsecutiveEditTextPreference) preference;
            pref.setText(registrator.getSdkPort() + "");
            pref.setEnabled(!registrator.enable);
            pref.setValidator(new SdkPortValidator());
        }

        /**
         * Returns the stored port as text, built from what setSdkPort kept after parsing with the
         * default SDK port as fallback, rather than from the raw input.
         */
        @SuppressWarnings("unused")
        public Object registrator_sdk_port(Preference preference, Object newValue) {
            registrator.setSdkPort(StringUtils.parsePort((String) newValue, MainActivity.settings.defaultSdkPort));
            return registrator.getSdkPort() + "";
        }

        @SuppressWarnings("unused")
        public void registrator_video_port(Preference preference) {
            EditTextPreference pref = (EditTextPreference) preference;
            pref.setText(registrator.getVideoPort() + "");
            pref.setEnabled(!registrator.enable);
        }

        /**
         * Same as the SDK port handler, using the default video port as fallback and no validator.
         */
        @SuppressWarnings("unused")
        public Object registrator_video_port(Preference preference, Object newValue) {
            registrator.setVideoPort(StringUtils.parsePort((String) newValue, MainActivity.settings.defaultVideoPort));
            return registrator.getVideoPort() + "";
        }

        @SuppressWarnings("unused")
        public void use_cloud_connect(Preference preference) {
            Timber.d("AttachPreference " + preference.getKey());
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            pref.setChecked(registrator.useCloudLogin);
            pref.setEnabled(!registrator.enable);
        }

        @SuppressWarnings("unused")
        public void use_cloud_connect(Preference preference, Object newValue) {
            Timber.d("UpdatePreference " + preference.getKey() + " us cc " + newValue);
            // A repeated value returns early, so credentials are not reset when the checkbox
            // reports its current state.
            if (registrator.useCloudLogin == (Boolean) newValue) return;

            registrator.useCloudLogin = (Boolean) newValue;

            // The username and password fields are locked while cloud login is in use.
            EditTextPreference registratorUsername = (EditTextPreference) findPreference("preference_key_registrator_username");
            registratorUsername.setEnabled(!registrator.useCloudLogin);

            EditTextPreference registratorPassword = (EditTextPreference) findPreference("preference_key_registrator_password");
            registratorPassword.setEnabled(!registrator.useCloudLogin);

            // With cloud login on, the Cloud singleton's user and password are copied into the
            // registrator and fields. The password also goes through onPreferenceChange, so its
            // change path runs as for a user edit. With cloud login off, both credentials are
            // cleared.
            if (registrator.useCloudLogin) {
                Cloud cloud = Cloud.getInstance();
                registrator.setUser(cloud.user);
                registratorUsername.setText(cloud.user);
                registrator.password = cloud.password;
                onPreferenceChange(registratorPassword, registrator.password);
                registratorPassword.setText(registrator.password);
            } else {
                registrator.setUser("");
                registratorUsername.setText("");
                registrator.password = "";
                registratorPassword.setText("");
            }

            // Pushes the new field values to the visible rows, then refreshes every preference
            // from the registrator.
            updatePreferenceOnScreen(registratorUsername);
            updatePreferenceOnScreen(registratorPassword);

            updateAllPreferences();

            // The cloud credentials are applied by enabling only when the registrator is online or
            // ready to renew its session; otherwise its enabled state is left alone.
            if (registrator.useCloudLogin) {
                if (registrator.isOnline() || registrator.isReadyForRenewSession()) {
                    registrator.enable();
                }
            }

            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }

        @SuppressWarnings("unused")
        public void registrator_username(Preference preference) {
            EditTextPreference pref = (EditTextPreference) preference;
            // Shows the cloud user instead of the stored one when cloud login is on. The field is
            // editable only while disabled and not using cloud login.
            pref.setText(registrator.useCloudLogin ? Cloud.getInstance().user : registrator.user);
            pref.setEnabled(!registrator.enable && !registrator.useCloudLogin);
        }

        @SuppressWarnings("unused")
        public void registrator_username(Preference preference, Object newValue) {
            registrator.setUser((String) newValue);
        }

        @SuppressWarnings("unused")
        public void registrator_password(Preference preference) {
            EditTextPreference pref = (EditTextPreference) preference;
            // Same rule as the username, applied to the password.
            pref.setText(registrator.useCloudLogin ? Cloud.getInstance().password : registrator.password);
            pref.setEnabled(!registrator.enable && !registrator.useCloudLogin);
        }

        @SuppressWarnings("unused")
        public void registrator_password(Preference preference, Object newValue) {
            registrator.password = (String) newValue;
        }

        @SuppressWarnings("unused")
        public void registrator_enable(Preference preference) {
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            pref.setChecked(registrator.enable);
        }

        @SuppressWarnings("unused")
        public void registrator_enable(Preference preference, Object newValue) {
            // True means the switch was turned on, i.e. enable the registrator.
            Boolean value = (Boolean) newValue;

            String skipPreferenceKey = preference.getKey();

            // Locks every other preference while enabled and unlocks them when disabled. The
            // switch itself is skipped so it stays usable.
            switchEnableForAllPreferences(!value, skipPreferenceKey);

            if (value)
                registrator.enable();
            else {
                registrator.disable();
                // Disabling also removes the server's channels through settings.
                MainActivity.settings.removeServerChannels(registrator);
            }

            // Reapplies per-field rules after the bulk switch: credentials are editable only when
            // disabled and not using cloud login. The alternative name and network-channels option
            // are always editable, overriding the bulk change.
            Preference registratorUsername = findPreference("preference_key_registrator_username");
            registratorUsername.setEnabled(!value && !registrator.useCloudLogin);

            Preference registratorPassword = findPreference("preference_key_registrator_password");
            registratorPassword.setEnabled(!value && !registrator.useCloudLogin);

            Preference registratorAlternativeName = findPreference("preference_key_registrator_alternative_name");
            registratorAlternativeName.setEnabled(true);

            Preference showNetworkChannels = findPreference("preference_key_show_network_channels");
            showNetworkChannels.setEnabled(true);

            // Refreshes all values, then the adapter notification redraws the list with the new
            // enabled states.
            updateAllPreferences();

            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }
    }

    private RegistratorHealth healthPreference;

    private class RegistratorHealth extends CustomPreference {

        private TextView cpu_value;
        private TextView disks_value;
        private TextView database_value;
        private TextView cameras_value;
        private TextView network_value;
        private TextView archive_days_value;
        private TextView scripts_value;
        private TextView uptime_value;
        private TextView version_value;
        private TextView sp_value;
        private TextView gp_value;

        /**
         * Resolved once in the constructor: the disabled text colour for unknown or no access, the
         * error colour, and the success colour.
         */
        private final int unknown_text_color;
        private final int error_text_color;
        private final int normal_text_color;

        public RegistratorHealth(Context context) {
            super(context, null);
            //noinspection deprecation
            unknown_text_color = context.getResources().getColor(R.color.textColorPrimaryDisabled);
            //noinspection deprecation
            error_text_color = context.getResources().getColor(R.color.colorError);
            //noinspection deprecation
            normal_text_color = context.getResources().getColor(R.color.colorSuccess);

            setLayoutResource(R.layout.server_health);
        }

        @Override
        protected View onCreateView(ViewGroup parent) {
            // View references are looked up on each view creation. Both refresh methods write to
            // them, so they rely on this having run.
            View view = super.onCreateView(parent);

            cpu_value = (TextView) view.findViewById(R.id.CPUValue);
            disks_value = (TextView) view.findViewById(R.id.disksValue);
            database_value = (TextView) view.findViewById(R.id.databaseValue);
            cameras_value = (TextView) view.findViewById(R.id.camerasValue);
            network_value = (TextView) view.findViewById(R.id.networkValue);
            archive_days_value = (TextView) view.findViewById(R.id.ArchiveDaysValue);
            scripts_value = (TextView) view.findViewById(R.id.ScriptsValue);
            uptime_value = (TextView) view.findViewById(R.id.UptimeValue);
            version_value = (TextView) view.findViewById(R.id.VersionValue);
            sp_value = (TextView) view.findViewById(R.id.SPLevelValue);
            gp_value = (TextView) view.findViewById(R.id.GPLevelValue);

            // Starts from the health cached in settings under the registrator's connection key, or
            // from all-unknown when there is no registrator.
            refreshRegistratorHealth(registrator != null ? MainActivity.settings.getServerHealth(registrator.connectionKey()) : null);
            refreshVersion();

            return view;
        }

        @Subscribe
        @UiThread
        public void updateRegistratorHealthIcon(Health health) {
            refreshRegistratorHealth(health);
            refreshVersion();
            notifyChanged();
        }

        @Subscribe(tagged = {Subscribe.Tags.Disable, Subscribe.Tags.Failed})
        @UiThread
        public void onDisableRegistratorEvent(SessionAvailableEvent event) {
            refreshRegistratorHealth(null);
            refreshVersion();
            notifyChanged();
        }

        /**
         * Offline or missing registrator shows unknown in error colour for version, SP and GP.
         * When online, each empty string shows unknown in error colour, and each non-empty value
         * shows in success colour.
         */
        private void refreshVersion() {
            String unknown = MainActivity.context.getString(R.string.unknown);
            if (registrator == null || !registrator.isOnline()) {
                version_value.setText(unknown);
                version_value.setTextColor(error_text_color);
                sp_value.setText(unknown);
                sp_value.setTextColor(error_text_color);
                gp_value.setText(unknown);
                gp_value.setTextColor(error_text_color);
            } else {
                if (registrator.version.length() == 0) {
                    version_value.setText(unknown);
                    version_value.setTextColor(error_text_color);
                } else {
                    version_value.setText(registrator.version);
                    version_value.setTextColor(normal_text_color);
                }

                if (registrator.sp_level.length() == 0) {
                    sp_value.setText(unknown);
                    sp_value.setTextColor(error_text_color);
                } else {
                    sp_value.setText(registrator.sp_level);
                    sp_value.setTextColor(normal_text_color);
                }

                if (registrator.gp_level.length() == 0) {
                    gp_value.setText(unknown);
                    gp_value.setTextColor(error_text_color);
                } else {
                    gp_value.setText(registrator.gp_level);
                    gp_value.setTextColor(normal_text_color);
                }

            }
        }

        /**
         * Maps a reading to caption and colour: -1 gives unknown in the disabled colour, 0 gives
         * error, and 2 gives ok in the success colour.
         */
        private class HealthCaption {
            public String caption = MainActivity.context.getString(R.string.error);
            public int color = error_text_color;

            public HealthCaption(int value) {
                if (value < 0) {
                    caption = MainActivity.context.getString(R.string.unknown);
                    color = unknown_text_color;
                } else if (value == 0) {
                    caption = MainActivity.context.getString(R.string.error);
                    color = error_text_color;
                } else {
                    caption = MainActivity.context.getString(R.string.ok);
                    color = normal_text_color;
                }
            }
        }

        /**
         * Fills the eight health rows; the version rows are handled separately by refreshVersion.
         */
        private void refreshRegistratorHealth(Health health) {
            String unknown = MainActivity.context.getString(R.string.unknown);
            if (health == null) {
                cpu_value.setText(unknown);
                cpu_value.setTextColor(unknown_text_color);

                uptime_value.setText(unknown);
                uptime_value.setTextColor(unknown_text_color);

                disks_value.setText(unknown);
                disks_value.setTextColor(unknown_text_color);

                database_value.setText(unknown);
                database_value.setTextColor(unknown_text_color);

                cameras_value.setText(unknown);
                cameras_value.setTextColor(unknown_text_color);

                network_value.setText(unknown);
                network_value.setTextColor(unknown_text_color);

                archive_days_value.setText(unknown);
                archive_days_value.setTextColor(unknown_text_color);

                scripts_value.setText(unknown);
                scripts_value.setTextColor(unknown_text_color);
            } else {
                // With access denied, all eight rows show no access in the disabled colour and the
                // method returns early.
                if (health.access_denied) {
                    String no_access = MainActivity.context.getString(R.string.no_access);
                    cpu_value.setText(no_access);
                    cpu_value.setTextColor(unknown_text_color);

                    uptime_value.setText(no_access);
                    uptime_value.setTextColor(unknown_text_color);

                    disks_value.setText(no_access);
                    disks_value.setTextColor(unknown_text_color);

                    database_value.setText(no_access);
                    database_value.setTextColor(unknown_text_color);

                    cameras_value.setText(no_access);
                    cameras_value.setTextColor(unknown_text_color);

                    network_value.setText(no_access);
                    network_value.setTextColor(unknown_text_color);

                    archive_days_value.setText(no_access);
                    archive_days_value.setTextColor(unknown_text_color);

                    scripts_value.setText(no_access);
                    scripts_value.setTextColor(unknown_text_color);

                    return;
                }

                // Negative CPU is unknown. Otherwise, 94 shows as "94 %" in success colour and 95
                // or more in error colour.
                if (health.cpu < 0) {
                    cpu_value.setText(unknown);
                    cpu_value.setTextColor(unknown_text_color);
                } else {
                    cpu_value.setText(health.cpu + " %");
                    cpu_value.setTextColor(health.cpu < 95 ? normal_text_color : error_text_color);
                }

                // Uptime is in seconds and is split into 365-day years, 30-day months, days, hours
                // and minutes. For example, 100000 s gives 1 day, 3 hours and 46 minutes.
                if (health.uptime >= 0) {
                    String[] uptime_descriptor = MainActivity.context.getResources().getStringArray(R.array.uptime);
                    Long[] uptime = new Long[]{0L, 0L, 0L, 0L, 0L};
                    long difference = health.uptime;

                    // years, months, days, hours, minutes
                    uptime[0] = difference / (365 * 24 * 3600);
                    difference %= 365 * 24 * 3600;

                    uptime[1] = difference / (30 * 24 * 3600);
                    difference %= 30 * 24 * 3600;

                    uptime[2] = difference / (24 * 3600);
                    difference %= 24 * 3600;

                    uptime[3] = difference / (3600);
                    difference %= 3600;

                    uptime[4] = difference / 60;

                    // Finds the most significant non-zero unit, or -1 when everything is zero.
                    int first_index = -1;
                    for (int index = 0; index < uptime.length; ++index)
                        if (0 != uptime[index]) {
                            first_index = index;
                            break;
                        }

                    String uptime_text;

                    // Under a minute, all units are zero and descriptor index 5 is used, so the
                    // array needs six entries. Otherwise at most two adjacent units are shown:
                    // 90061 s gives "1 day 1 hour" (the minute is dropped), and 3 days 0 hours 5
                    // minutes gives only "3 days".
                    if (first_index == -1)
                        uptime_text = uptime_descriptor[5];
                    else if (first_index == uptime.length - 1 || 0 == uptime[first_index + 1])
                        uptime_text = uptime[first_index] + " " + uptime_descriptor[first_index];
                    else
                        uptime_text = uptime[first_index] + " " + uptime_descriptor[first_index] + " " + uptime[first_index + 1] + " " + uptime_descriptor[first_index + 1];

                    uptime_value.setText(uptime_text);
                    uptime_value.setTextColor(normal_text_color);
                } else {
                    uptime_value.setText(unknown);
                    uptime_value.setTextColor(unknown_text_color);
                }

                // Disks, database, network and scripts each go through HealthCaption.
                HealthCaption disk_caption = new HealthCaption(health.disks);
                disks_value.setText(disk_caption.caption);
                disks_value.setTextColor(disk_caption.color);

                HealthCaption db_caption = new HealthCaption(health.database);
                database_value.setText(db_caption.caption);
                database_value.setTextColor(db_caption.color);

                // Shown as online / enabled. For example, 7 / 8 is in error colour; the success
                // colour is used only when the two counts are equal.
                if (health.cameras_online < 0) {
                    cameras_value.setText(unknown);
                    cameras_value.setTextColor(unknown_text_color);
                } else {
                    cameras_value.setText(health.cameras_online + " / " + health.cameras_enabled);
                    cameras_value.setTextColor(health.cameras_online == health.cameras_enabled ? normal_text_color : error_text_color);
                }

                HealthCaption network_caption = new HealthCaption(health.network);
                network_value.setText(network_caption.caption);
                network_value.setTextColor(network_caption.color);

                // The main archive days are always shown once non-negative. The second and third
                // counts are appended only when positive, so main 30, second 0, third 7 gives "30
                // / 7". Each count is cast to int before printing.
                if (health.disks_stat_main_days < 0) {
                    archive_days_value.setText(unknown);
                    archive_days_value.setTextColor(unknown_text_color);
                } else {
                    String value = "" + ((int) health.disks_stat_main_days);

                    if (health.disks_stat_priv_days > 0)
                        value += " / " + ((int) health.disks_stat_priv_days);

                    if (health.disks_stat_subs_days > 0)
                        value += " / " + ((int) health.disks_stat_subs_days);

                    archive_days_value.setText(value);
                    archive_days_value.setTextColor(normal_text_color);
                }

                HealthCaption scripts_caption = new HealthCaption(health.scripts);
                scripts_value.setText(scripts_caption.caption);
                scripts_value.setTextColor(scripts_caption.color);
            }
        }
    }

    /**
     * Built in onAttach and added to healthCategory in onResume and on availability events.
     */
    private ConnectionState connectionStatePreference;
    private ExpectancePreferenceCategory healthCategory;

    /**
     * Shows the registrator's connection title and listens for its own clicks.
     */
    private class ConnectionState extends IndicationPreference implements Preference.OnPreferenceClickListener {

        public ConnectionState(final Context context) {
            super(context, null);
            setOnPreferenceClickListener(this);
        }

        @Subscribe
        @UiThread
        public void onAvailabilityChangedEvent(SessionAvailableEvent event) {

            Timber.d("SessionAvailableEvent %s", event.serverAvailabilityState.toString());
            indicateRegistratorConnectionTitle(registrator);

            if (registrator.isActiveConnectingNow())
                healthCategory.setWaitIndicatorVisibility(View.VISIBLE);
            else
                healthCategory.setWaitIndicatorVisibility(View.GONE);

            if (event.serverAvailabilityState == Server.AvailabilityState.AVAILABLE) {
                healthCategory.removeAll();
                if (registrator.isOnline())
                    healthCategory.addPreference(healthPreference);
                healthCategory.addPreference(connectionStatePreference);
            }

            // Marks the view for invalidation, then notifies so the list redraws it.
            willBeInvalidate();
            notifyChanged();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The connection log dialog opens only when the counter exceeds 4, i.e. 5 or more. The
            // click is reported as handled either way.
            if (MainActivity.touchSecretCounter > 4) {
                DebugConnectionLog dialog = new DebugConnectionLog(this.getContext(), registrator);
                dialog.show();
            }

            return true;
        }
    }
}
