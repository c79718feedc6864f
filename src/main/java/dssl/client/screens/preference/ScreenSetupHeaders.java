/*
 * Builds the settings header screen from an XML resource and opens the screen class mapped to a
 * header's key when it is clicked. It also keeps two live categories, one of registrators and one
 * of cloud cameras, filled from event-bus subscriptions. onStart looks up both categories,
 * subscribes RegistratorListener and CloudEventListener, clears stale camera rows and restores the
 * saved scroll position. onStop saves the position, unsubscribes both listeners and removes every
 * registrator row after unsubscribing it from its registrator. The ListView must be supplied
 * through ensureVisibleLastPositionFor before onStart's delayed runnable and onStop use it.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.EventFilter;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.ChangeServerNameEvent;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.RegistratorItemEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Channel;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudCameraPlaceholder;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.NestedPreferenceScreen;
import dssl.client.screens.ScreenCloud;
import dssl.client.widgets.GifIconPreference;
import dssl.client.widgets.IconPreference;
import dssl.client.widgets.IndicationPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class ScreenSetupHeaders extends NestedPreferenceScreen {
    /**
     * Written by the cloudAvailableStateWasChanged filter and read by cloudSessionAvailable. It is
     * true only when the cloud is present, enabled and has a non-empty session id.
     */
    private boolean mLastAvailableCloudService = false;
    /**
     * Looked up in onStart and may stay null if the resource has no such category; every
     * registrator path checks for that except removeRegistrator.
     */
    private PreferenceCategory registrators = null;
    private PreferenceCategory cameras = null;
    private RegistratorListener registratorListener = null;
    private CloudEventListener cloudEventListener = null;

    /**
     * Supplied by the host; onStart restores its selection from MainActivity.screen_history and
     * onStop writes its first visible position back.
     */
    private ListView mListOfAllPreferences = null;

    /**
     * Walks backwards so that removing an entry does not shift the indices still to be visited.
     * With 4 entries it removes indices 3, 2 and 1 and stops before 0.
     */
    private void removeCameraPreferences()
    {
        // the first entry of the category is kept
        for (int i = cameras.getPreferenceCount() - 1; i > 0; --i){
            Preference camera = cameras.getPreference(i);
            cameras.removePreference(camera);
        }
    }

    @Override
    public void ensureVisibleLastPositionFor(ListView listView)
    {
        // Only stores the list; the actual setSelection runs later, in the runnable that onStart
        // posts.
        mListOfAllPreferences = listView;
    }


    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preference_headers);
        // Built after the resource is loaded; onPreferenceTreeClick reads actionMap, so onCreate
        // must run before any click.
        actionMap = populateActionMap();
    }

    private Map<String, Class> actionMap = null;

    /**
     * Each class is created reflectively through its no-argument constructor and cast to Fragment,
     * so each one must be a Fragment with an accessible default constructor. Two keys lead to
     * ScreenSetupDiscovery.
     */
    private Map<String, Class> populateActionMap() {
        Map<String, Class> result = new HashMap<>();
        result.put("preference_key_app_settings", ScreenSetupApp.class);
        result.put("preference_key_protection_settings", ScreenProtectionSettings.class);
        result.put("preference_key_discovery_registrators", ScreenSetupDiscovery.class);
        result.put("preference_key_info", ScreenAbout.class);
        result.put("preference_key_cloud", ScreenCloud.class);
        result.put("preference_key_setup_camera", ScreenSetupCamera.class);
        result.put("preference_key_add_registrator", ScreenSetupDiscovery.class);
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        registrators = (PreferenceCategory)findPreference("preference_key_category_registrators");
        if(registrators != null) {
            // With ordering-as-added off, children without an explicit order are sorted
            // alphabetically by title instead of by insertion.
            registrators.setOrderingAsAdded(false);
            registratorListener = new RegistratorListener();
            SubscriptionWindow.getRegistratorSubscription().subscribe(registratorListener);
        }

        cameras = (PreferenceCategory) findPreference("preference_key_category_cameras");
        cameras.setOrderingAsAdded(false);
        // Drops camera rows left from the previous start before the cloud listener adds them
        // again.
        removeCameraPreferences();

        Cloud cloud = Cloud.getInstance();
        cloudEventListener = new CloudEventListener(cloud);
        SubscriptionWindow.getCloudSubscription().subscribe(cloudEventListener);

        BaseAdapter atrs = (BaseAdapter)(getPreferenceScreen().getRootAdapter());
        // Refreshes the list so that the cleared camera rows disappear at once.
        atrs.notifyDataSetChanged();

        //  selected position should be used
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Timber.d(getClass().getSimpleName(),"Smootch to Position " +MainActivity.screen_history.setupHeadersPosition);
                mListOfAllPreferences.setSelection(MainActivity.screen_history.setupHeadersPosition);
            }
        }, 200);

        IconPreference protectionPreference = (IconPreference)findPreference("preference_key_protection_settings");
        if (protectionPreference != null){
            // The icon and summary follow the enable_pin setting each time the screen starts.
            protectionPreference.setIcon(MainActivity.settings.app.enable_pin ? R.drawable.ic_lock : R.drawable.ic_lock_open);
            protectionPreference.setSummary(MainActivity.settings.app.enable_pin
                    ? R.string.protection_on_summary
                    : R.string.protection_off_summary);
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.settings);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved before the teardown below so that the next onStart can scroll back to the same
        // row.
        MainActivity.screen_history.setupHeadersPosition = mListOfAllPreferences.getFirstVisiblePosition();
        Timber.d(getClass().getSimpleName(),"FirstVisiblePosition " + MainActivity.screen_history.setupHeadersPosition);

        SubscriptionWindow.getRegistratorSubscription().unsubscribe(registratorListener);
        SubscriptionWindow.getCloudSubscription().unsubscribe(cloudEventListener);
        if (registrators != null){
            // Rows are collected first and removed afterwards, because removing inside the index
            // loop would shift the indices and skip entries. Each HealthRegistratorPreference is
            // unsubscribed from its registrator, which undoes the subscribe made in onBindView.
            ArrayList<Preference> clearUpRegistrators = new ArrayList<>();
            for (int i = 0; i < registrators.getPreferenceCount(); ++i){
                Preference registrator = registrators.getPreference(i);
                if (registrator instanceof HealthRegistratorPreference) {
                    clearUpRegistrators.add(registrator);
                    ((HealthRegistratorPreference)registrator).registrator.getEventSubscription().unsubscribe(
                        registrator
                    );
                }
            }
            for (Preference registrator : clearUpRegistrators){
                registrators.removePreference(registrator);
            }
        }
    }

    /**
     * Replaces the root fragment with the details screen. Camera details, in contrast, are pushed
     * with navigateTo.
     */
    public void showRegistratorDetails(Registrator registrator)
    {
        RegistratorDetails newDetailsFragment = RegistratorDetails.newInstance(registrator.name);
        newDetailsFragment.registrator = registrator;
        navigation.setRootFragment(newDetailsFragment);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        String key = preference.getKey();
        // Keys without a mapping are only logged; super is called in both cases.
        if (actionMap.containsKey(key)) {
            try {
                // If construction fails, the exception is logged and navigation stays unchanged.
                Fragment instance = (Fragment)actionMap.get(key).newInstance();
                navigation.setRootFragment(instance);
            } catch (java.lang.InstantiationException e) {
                Timber.e("Cannot instantiate class name = " + actionMap.get(key).getCanonicalName());
            } catch (IllegalAccessException e) {
                Timber.e("No default constructor for class name = " + actionMap.get(key).getCanonicalName());
            }

        } else{
            Timber.d("unknown for key: " + preference.getKey());
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private class CloudEventListener {
        Cloud cloud;

        public CloudEventListener(Cloud cloud)
        {
            this.cloud = cloud;
        }

        /**
         * Recomputes the shared availability flag and always returns true, so it never stops an
         * event from reaching the subscriber that names it as its filter.
         */
        @EventFilter
        public boolean cloudAvailableStateWasChanged(SessionAvailableEvent sessionAvailableEvent)
        {
            // For example, an enabled cloud with an empty session id gives false, and the camera
            // setup row is then disabled.
            mLastAvailableCloudService = cloud != null && cloud.enable && cloud.getCurrentSid().length() > 0;
            return true;
        }

        @Subscribe(filter="cloudAvailableStateWasChanged")
        @UiThread
        public void cloudSessionAvailable(SessionAvailableEvent sessionAvailableEvent)
        {
            Timber.d("cloudSessionAvailable " + (mLastAvailableCloudService ? "true" : "false"));

            IndicationPreference cloudSetup = (IndicationPreference)findPreference("preference_key_cloud");
            // Gives the preference the list adapter so that its own indicate calls can refresh the
            // list.
            cloudSetup.setRootAdapter((BaseAdapter)(getPreferenceScreen().getRootAdapter()));
            int icon = mLastAvailableCloudService ? R.drawable.ic_cloud : R.drawable.ic_cloud_outlined;
            cloudSetup.setIcon(icon);

            // A stored cloud error takes priority over the connection summary.
            if (cloud.last_error != null){
                cloudSetup.setSummary(cloud.last_error);
            } else {
                cloudSetup.indicateRegistratorConnectionSummary(cloud);
            }
            cloudSetup.indicateRegistratorConnectionState(cloud);
            IconPreference cloudSetupCamera = (IconPreference)findPreference("preference_key_setup_camera");
            cloudSetupCamera.setEnabled(mLastAvailableCloudService);
            cloudSetupCamera.willBeInvalidate();

            BaseAdapter atrs = (BaseAdapter)(getPreferenceScreen().getRootAdapter());
            atrs.notifyDataSetChanged();
        }

        @Subscribe(tagged = Subscribe.Tags.Update)
        @UiThread
        public void updateCloudCamera(CloudCamera camera)
        {
            // Rows are looked up by camera id. Updates for cameras without a row are ignored,
            // because only addCloudCamera creates rows.
            CloudCameraPreference pref = (CloudCameraPreference)cameras.getPreferenceManager().findPreference(camera.id);
            if (pref == null){
                return;
            }

            Server.Channels channels = MainActivity.settings.getServerChannels(camera.id);
            updateCameraPreference(pref, camera, channels);
            // The cloud's copy is replaced only when health is known and at least one channel is
            // configured.
            if (camera.health != null && (channels != null && channels.size() != 0)){
                cloud.replaceCamera(camera);
            }
        }

        @Subscribe(tagged = {Subscribe.Tags.Create, Subscribe.Tags.Produced})
        @UiThread
        public void addCloudCamera(CloudCamera camera)
        {
            CloudCameraPreference pref = (CloudCameraPreference)cameras.getPreferenceManager().findPreference(camera.id);
            // Creates a row on the first Create or Produced event and reuses it afterwards, so a
            // repeated event does not add a duplicate.
            if (pref == null) {
                // Falls back to the application-wide context when the fragment is not attached to
                // an activity.
                FragmentActivity context = getActivity() != null ? getActivity() : (FragmentActivity)MainActivity.context;
                pref = new CloudCameraPreference(context);
                pref.setKey(camera.id);
                cameras.addPreference(pref);
                Timber.d("add camera: " + camera.getName());
            }

            pref.camera = camera;
            Server.Channels channels = MainActivity.settings.getServerChannels(camera.id);
            updateCameraPreference(pref, camera, channels);
        }

        private void updateCameraPreference(CloudCameraPreference pref, CloudCamera camera, Server.Channels channels)
        {
            DeviceHealth health = camera.health;

            // The icon follows from three flags. With health CONNECTED and two channels, one of
            // them merged, the row is enabled, active and merged, and shows morzh_green. With
            // channels null or empty, or health null or UNKNOWN, it shows cloud_camera_unknown and
            // is disabled.
            boolean is_active = (health != null && health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED);
            boolean is_correspondent_disabled = (channels == null || channels.size() == 0 || health == null || health.health_connection_state == DeviceHealth.HealthConnectionState.UNKNOWN);
            boolean is_merged = false;
            if (channels != null) {
                for (Channel channel : channels.values()) {
                    // Stops at the first merged channel, so is_merged is true if any channel is
                    // merged.
                    is_merged = channel.id.isMerged;
                    if (is_merged) {
                        break;
                    }
                }
            }
            int icon_id = is_correspondent_disabled ? R.drawable.cloud_camera_unknown : (is_active ? (is_merged ? R.drawable.morzh_green : R.drawable.cloud_camera_online) : (is_merged ? R.drawable.morzh_red : R.drawable.cloud_camera_offline));

            pref.setIcon(icon_id);
            pref.setTitle(camera.getName());
            if (is_correspondent_disabled){
                if (!(camera instanceof CloudCameraPlaceholder)) {
                    // The summary is set after a 100 ms delay; placeholder cameras keep their
                    // current summary.
                    MainActivity.runOnMainThread(() -> pref.setSummary(R.string.cloud_camera_processing), 100);
                }
                pref.setEnabled(false);
            } else{
                pref.setEnabled(true);
                // Channels cannot be null here, because is_correspondent_disabled was false. Three
                // channels give the formatted channel-count summary; one channel gives an empty
                // summary.
                if (channels.size() > 1){
                    pref.setSummary(String.format(getString(R.string.cloud_camera_channels), channels.size()));
                } else {
                    pref.setSummary("");

                }
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Delete)
        @UiThread
        public void removeCloudCamera(CloudCamera camera)
        {
            Preference ourCamera = cameras.getPreferenceManager().findPreference(camera.id);
            // Removes by the camera id key.
            cameras.removePreference(ourCamera);
        }

        @Subscribe(tagged = Subscribe.Tags.Running)
        @UiThread
        public void startedReceiveCloudCameras(EnumerateCloudCameras enumerateCloudCameras)
        {
            // When camera enumeration starts, all camera rows except the first are cleared, and
            // the following Create or Produced events repopulate them.
            removeCameraPreferences();
        }


        @Subscribe(tagged = Subscribe.Tags.Finish)
        @UiThread
        public void finishedReceiveCloudCameras(EnumerateCloudCameras enumerateCloudCameras)
        {
            ((BaseAdapter)(getPreferenceScreen().getRootAdapter())).notifyDataSetChanged();
        }
    }

    /**
     * A row keyed by camera id. addCloudCamera assigns camera right after creating the row; the
     * click opens the details screen for it.
     */
    private class CloudCameraPreference extends IconPreference implements Preference.OnPreferenceClickListener {
        private CloudCamera camera;

        public CloudCameraPreference(FragmentActivity context)
        {
            super(context, null);
            setOnPreferenceClickListener(this);
            disableTint();
        }


        public boolean onPreferenceClick(Preference preference)
        {
            // Pushes the details fragment onto the navigation stack.
            CloudCameraDetails newDetailsFragment = CloudCameraDetails.newInstance(camera.name);
            newDetailsFragment.camera = camera;
            navigation.navigateTo(newDetailsFragment);
            return true;
        }
    }

    /**
     * A row for one registrator. RegistratorListener assigns registrator right after construction.
     * The subscribed flag limits the event subscription to the first bind.
     */
    private class HealthRegistratorPreference extends GifIconPreference implements Preference.OnPreferenceClickListener {
        private Registrator registrator;
        private boolean subscribed = false;

        public HealthRegistratorPreference(FragmentActivity ctx)
        {
            super(ctx, null);
            setOnPreferenceClickListener(this);

            // Uses the outer screen's root adapter so that icon and GIF changes can refresh the
            // list.
            setRootAdapter((BaseAdapter)(getPreferenceScreen().getRootAdapter()));
        }


        @Override
        protected void onBindView(View view)
        {
            super.onBindView(view);
            // Views are bound again on every scroll, and this guard makes the row seed its state
            // and subscribe only once. It seeds title, summary, state and health icon from current
            // settings through a locally built RegistratorItemEvent.
            if (!subscribed){
                subscribed = true;
                indicateRegistratorConnectionSummary(this.registrator);
                indicateRegistratorConnectionState(this.registrator);

                RegistratorItemEvent registratorItemEvent = new RegistratorItemEvent();
                registratorItemEvent.title = this.registrator.getName();
                registratorItemEvent.health = MainActivity.settings.getServerHealth(registrator.connectionKey());
                this.currentRegistrator(registratorItemEvent);

                this.registrator.getEventSubscription().subscribe(this);
            }
        }


        public boolean onPreferenceClick(Preference preference)
        {
            showRegistratorDetails(registrator);
            return true;
        }

        @Subscribe
        @UiThread
        public void currentRegistrator(RegistratorItemEvent registratorItem)
        {
            Timber.d(getClass().getSimpleName(), "RegistratorItemEvent " + registratorItem.title + " health " + ((registratorItem.health == null) ?  " is null" : ""));
            this.setTitle(registratorItem.title);
            // Passing null refreshes the summary and state but skips recomputing the connection
            // icon.
            this.updateRegistratorAvailabilityEvent(null);
            this.updateRegistratorHealthIcon(registratorItem.health);
        }


        /**
         * The icon is chosen in order of precedence. A disabled or inactive connection gives the
         * off icon; a connection in progress gives the animated GIF; unknown health gives the
         * unknown icon. Otherwise the current icon is left as it is.
         */
        private void updateRegistratorConnectionIcon() {
            Registrator item = this.registrator;
            boolean isCloud = this.registrator instanceof CloudTrassir;

            if (item.isDisabledConnection() || item.isInactiveConnection()) {
                this.setIcon((isCloud ? R.drawable.cloud_server_health_off : R.drawable.server_health_off));
                return;
            }

            if (this.registrator.isActiveConnectingNow()) {
                this.setGif((isCloud ? R.drawable.registrator_from_cloud : R.drawable.registrator_from_network));
                return;
            }

            Health health = MainActivity.settings.getServerHealth(this.registrator.connectionKey());
            if (health == null) {
                this.setIcon((isCloud ? R.drawable.cloud_server_health_unknown : R.drawable.server_health_unknown));
            }
        }

        @Subscribe
        public void updateRegistratorHealthIcon(final Health health)
        {
            // A detached fragment has no activity, so the event is dropped.
            Activity activity = ScreenSetupHeaders.this.getActivity();
            if (activity == null) {
                return;
            }

            // This handler has no UiThread annotation, so the icon work is posted to the UI thread
            // here.
            activity.runOnUiThread(() -> {
                boolean isCloud = (HealthRegistratorPreference.this.registrator instanceof CloudTrassir);

                Timber.e("health is " + ((health == null) ? "null" : "some"));
                if (health == null) {
                    updateRegistratorConnectionIcon();
                    return;
                }

                // An offline registrator shows its connection icon instead of its health icon.
                if (HealthRegistratorPreference.this.registrator != null && !HealthRegistratorPreference.this.registrator.isOnline()) {
                    updateRegistratorConnectionIcon();
                    return;
                }

                // The conditions are combined with non-short-circuit ORs, so any one of them marks
                // the server as bad. For example, cpu 96.0 is bad, and so is 5 cameras online out
                // of 6 enabled.
                boolean isBad = ((((health.cpu > 95.0) | false) | (health.disks == 0)) | (health.database == 0)) | (health.cameras_online != health.cameras_enabled) | (health.network == 0);
                isBad = isBad | (health.scripts == 0);

                // Denied access takes priority over isBad and shows the unknown icon.
                if (health.access_denied) {
                    HealthRegistratorPreference.this.setIcon((isCloud ? R.drawable.cloud_server_health_unknown : R.drawable.server_health_unknown));
                } else if (isCloud) {
                    HealthRegistratorPreference.this.setIcon((isBad ? R.drawable.cloud_server_health_bad : R.drawable.cloud_server_health_ok));
                } else {
                    Timber.e("health is " + Boolean.toString(isBad));
                    HealthRegistratorPreference.this.setIcon((isBad ? R.drawable.server_health_bad : R.drawable.server_health_ok));
                }
                notifyDataSetChanged();
            });
        }

        @Subscribe
        @UiThread
        public void onChangeRegistratorName(ChangeServerNameEvent changeServerNameEvent)
        {
            this.setTitle(this.registrator.getName());
        }

        @Subscribe
        public void onChangeRegistratorGuid(ChangeServerGuidEvent event)
        {
            // The row's key follows the new server guid.
            this.setKey(event.newServerGuid);
        }


        @Subscribe
        @UiThread
        public void updateRegistratorAvailabilityEvent(SessionAvailableEvent sessionAvailableEvent)
        {
            // The connection icon is recomputed only for real availability events, not for the
            // null call made from currentRegistrator.
            if (sessionAvailableEvent != null) {
                this.updateRegistratorConnectionIcon();
            }

            this.indicateRegistratorConnectionSummary(this.registrator);
            this.indicateRegistratorConnectionState(this.registrator);
            notifyDataSetChanged();
        }
    }


    private class RegistratorListener  {
        @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create})
        public void enumerateRegistrators(Registrator registrator)
        {
            // Registrator events are ignored when the category is missing.
            if (registrators == null) {
                return;
            }
            // Rows are matched by connectionKey. An existing row only has its registrator
            // reference replaced, so a repeated Produced or Create event does not add a second
            // row.
            Preference pref = registrators.findPreference(registrator.connectionKey());
            if (pref != null) {
                HealthRegistratorPreference healthPref = (HealthRegistratorPreference) pref;
                healthPref.registrator = registrator;
                Timber.d("subscribe to registrator(" + registrator.connectionKey() + ": " + registrator.getName() + " enable " + registrator.enable + " id: " + registrator.id);
            }
            else {
                FragmentActivity context = getActivity() != null ? getActivity() : (FragmentActivity)MainActivity.context;
                // A new row gets its title and summary now; its icon and event subscription come
                // from its first onBindView.
                HealthRegistratorPreference healthPref = new HealthRegistratorPreference(context);
                healthPref.setKey(registrator.connectionKey());
                healthPref.registrator = registrator;
                healthPref.setTitle(registrator.getName());
                healthPref.setSummary(registrator.convertAvailabilityToHumanReadable());

                registrators.addPreference(healthPref);
                Timber.d("add registrator(" + registrator.connectionKey() + "): " + registrator.getName() + " enable " + registrator.enable);
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Delete)
        public void removeRegistrator(Registrator registrator){
            Timber.d("remove registrator: " + registrator.getName());
            Preference pref = registrators.findPreference(registrator.connectionKey());
            if (pref != null){
                // Unsubscribes before removing the row, the same order that onStop uses.
                registrator.getEventSubscription().unsubscribe(pref);
                registrators.removePreference(pref);
            }

            // On tablets the root fragment is reset to the discovery screen, posted to the main
            // thread.
            if (MainActivity.isTablet()){
                MainActivity.runOnMainThread(() -> navigation.setRootFragment(new ScreenSetupDiscovery()));
            }
        }
   }
}
