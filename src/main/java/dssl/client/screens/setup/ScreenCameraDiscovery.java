/*
 * Lists cameras found by network discovery that match one vendor tag, and lets the user add one
 * through the manual-add screen or through Airlink setup after a location permission check.
 * onStart subscribes to the discovery event window and onDestroyView unsubscribes. onResume starts
 * MainActivity.discovery_cameras and re-adds whatever the cameras map holds, while onStop shuts
 * discovery down and clears both the map and the listed rows. Each discovered camera arrives in
 * onDiscoveredRegistrator, is filtered by vendor and MAC, stored in the map keyed by MAC, and
 * shown under the discovering category. Running and Finish events show and hide that category's
 * wait indicator.
 */
package dssl.client.screens.setup;

import android.Manifest;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.Dexter;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.camera.setup.AirlinkManager;
import dssl.client.common.listeners.SettingsSnackbarPermissionListener;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.DiscoveryCamerasEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Camera;
import dssl.client.restful.Cloud;
import dssl.client.screens.NestedPreferenceScreen;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.IconPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScreenCameraDiscovery extends NestedPreferenceScreen {

    @Override
    public void onDestroyView() {
        // Unsubscribes before the superclass tears down the view, so discovery handlers that touch
        // the preference views stop being called.
        SubscriptionWindow.getDiscoverySubscription().unsubscribe(this);
        super.onDestroyView();
    }

    private static final String PREFERENCE_KEY_ADD_CAMERA_MANUALLY = "preference_key_add_camera_manually";
    private static final String PREFERENCE_KEY_ADD_CAMERA_AIRLINK = "preference_key_add_camera_airlink";

    /**
     * Set to true by the Running event handler and back to false by the Finish handler.
     */
    private boolean starting_discovery_cameras = false;

    /**
     * Resolved from the "tag" argument through mapCameraTagVendor on the first vendor check, then
     * cached for later checks.
     */
    private String selectedVendor;
    private String tag;
    /**
     * Cameras found during this visit, keyed by MAC address; onResume creates the map, onStop
     * clears it, and onPreferenceTreeClick looks up a clicked row's camera here by the row's key.
     */
    private HashMap<String, Camera> cameras;
    private ExpectancePreferenceCategory discovered = null;
    private AirlinkManager localManager = null;

    // Supported cameras:
    private static final String VENDOR_ACTIVE_CAM = "ActiveCam";
    private static final String VENDOR_TRASSIR = "TRASSIR";
    /**
     * Maps the "tag" argument to the vendor string compared with Camera.getVendor() ignoring case;
     * a tag missing from this map gives a null vendor, and equalsIgnoreCase(null) is false, so
     * checkVendor then rejects every camera.
     */
    private static Map<String, String> mapCameraTagVendor = new HashMap<String, String>() {{
            put("activcam", VENDOR_ACTIVE_CAM);
            put("trassircam", VENDOR_TRASSIR);
        }
    };

    /**
     * Marker type that lets onStop remove only discovered-camera rows by instanceof, leaving the
     * preferences loaded from XML in place.
     */
    private class DiscoveredCameraItem extends CustomPreference{
        public DiscoveredCameraItem(FragmentActivity activity) {
            super(activity);
        }
    }

    private class LocationPermissionListener extends SettingsSnackbarPermissionListener {

        public LocationPermissionListener(ViewGroup sceneContainer) {
            super(sceneContainer, Manifest.permission_group.LOCATION);
        }

        /**
         * Runs only once the location permission is granted, then opens Airlink setup with this
         * screen's manager.
         */
        @Override public void onPermissionGranted(String permission) {
            ScreenCameraDiscovery.this.navigation.navigateTo(ScreenAirLink.createInstance(ScreenCameraDiscovery.this.localManager));
        }
    }

    /**
     * Stores the vendor tag under "tag" in the arguments; onCreate throws when arguments are
     * absent, so the screen has to be built through this method. For example, "trassircam" later
     * resolves to the TRASSIR vendor.
     */
    public static ScreenCameraDiscovery createInstance(String vendor) {
        final ScreenCameraDiscovery screen = new ScreenCameraDiscovery();
        Bundle bundle = screen.getArguments();
        if(bundle == null)
            bundle = new Bundle();
        bundle.putString("tag", vendor);
        screen.setArguments(bundle);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_ac_add);
        if (getArguments()==null)
            throw new IllegalArgumentException(" must be added arguments!");

        tag = getArguments().getString("tag");
        MainActivity.tabletRestoreBundle = getArguments();
        discovered = (ExpectancePreferenceCategory) findPreference("preference_key_category_discovering");
        // Lets the category sort discovered rows by title instead of by the order they arrive in.
        discovered.setOrderingAsAdded(false);
        makeAirlinkManager();
        // Disables the Airlink entry, with an explanatory summary, when the manager failed to load
        // or reports that the device is unsupported.
        if (localManager == null || !localManager.isSupported()) {
            IconPreference addCameraPref = (IconPreference) findPreference(PREFERENCE_KEY_ADD_CAMERA_AIRLINK);
            addCameraPref.setSummary(getString(R.string.preference_this_feature_not_supported_yet));
            addCameraPref.setEnabled(false);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        SubscriptionWindow.getDiscoverySubscription().subscribe(this);

        Cloud cloud = Cloud.getInstance();
        if (cloud!=null) {
            cloud.updateHealths();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.discovery_cameras != null)
            MainActivity.discovery_cameras.start();

        // The map is created on the first resume; on later resumes its entries are shown again as
        // rows.
        if (cameras==null)
            cameras = new HashMap<>();
        else
            for (Map.Entry<String, Camera> entry : cameras.entrySet())
                addCameraToScreen(entry.getValue());
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.preference_ac_add);
    }

    /**
     * Builds one row keyed by the camera's MAC address. If the cloud already holds a device whose
     * GUID is that MAC with colons removed and upper-cased, the row is disabled and marked as
     * added. For example, "aa:bb:cc:dd:ee:ff" is shown in lower case and looked up as
     * "AABBCCDDEEFF".
     */
    private void addCameraToScreen(@NonNull Camera camera) {
        final String mac = camera.getMacAddress();
        final DiscoveredCameraItem item = new DiscoveredCameraItem(getActivity());
        item.setTitle(camera.getName());
        item.setSummary(mac.toLowerCase());
        item.setEnabled(true);
        if (Cloud.getInstance() != null && Cloud.getInstance().getCameraByDeviceGuid(getProperIdFromMac(mac)) != null) {
            String summary = item.getSummary() + " " + getString(R.string.preference_summary_added);
            item.setSummary(summary);
            item.setEnabled(false);
        }
        // Uses the same key as the cameras map so that onPreferenceTreeClick can resolve the row
        // with cameras.get(key).
        item.setKey(camera.getMacAddress());
        discovered.addPreference(item);
    }

    @Override
    public void onStop() {
        // Empties the map so that the next visit rebuilds it from fresh discovery results.
        cameras.clear();
        if (MainActivity.discovery_cameras != null)
            MainActivity.discovery_cameras.shutdown();

        // Collects the rows first and removes them afterwards, because removing inside the index
        // loop would shift later rows down and skip some of them.
        ArrayList<Preference> toRemove = new ArrayList<>();
        for (int i = 0; i < discovered.getPreferenceCount(); i++) {
            Preference preference = discovered.getPreference(i);
            if (preference instanceof DiscoveredCameraItem)
                toRemove.add(preference);
        }

        for (Preference rem : toRemove)
            discovered.removePreference(rem);

        super.onStop();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The Airlink key starts the permission check and consumes the click. The manual key opens
        // the manual screen with a null MAC. Any other non-null key is looked up in cameras, and
        // that camera's MAC is passed on.
        final String key = preference.getKey();
        if (key!=null) {
            if (PREFERENCE_KEY_ADD_CAMERA_AIRLINK.equals(key)) {
                Dexter.withActivity(getActivity())
                        .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(new LocationPermissionListener((ViewGroup) getView()))
                        .check();

                return true;
            } else {
                String macAddress = PREFERENCE_KEY_ADD_CAMERA_MANUALLY.equals(key)
                        ? null
                        : cameras.get(key).getMacAddress();

                // After navigating, control falls through to the superclass handler.
                navigation.navigateTo(ScreenAddManually.createInstance(tag, macAddress));
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Catches the errors raised when AirlinkManager's class or native library cannot be loaded;
     * onCreate then sees a null manager and disables the Airlink entry.
     */
    private void makeAirlinkManager() {
        try{
            localManager = new AirlinkManager();
        } catch(ExceptionInInitializerError | UnsatisfiedLinkError | NoClassDefFoundError notLoaded) {
            // Airlink is unavailable on this device; localManager stays null
        }
    }

    /**
     * Accepts a camera only when its vendor equals, ignoring case, the vendor mapped from this
     * screen's tag; it returns false when the arguments or the camera's vendor are null.
     */
    private boolean checkVendor(Camera camera) {
        if (getArguments() != null && camera.getVendor()!=null) {
            if (selectedVendor == null) {
                String vendor = getArguments().getString("tag");
                selectedVendor = mapCameraTagVendor.get(vendor);
            }
            return camera.getVendor().equalsIgnoreCase(selectedVendor);
        }
        return false;
    }

    @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create, Subscribe.Tags.Update})
    @UiThread
    public void onDiscoveredRegistrator(Camera camera) {
        if (getActivity() == null) return;
        if(!cameras.containsKey(camera.getMacAddress()) && checkVendor(camera)) {
            cameras.put(camera.getMacAddress(), camera);
            addCameraToScreen(camera);
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void runningDiscoveryRegistrators(DiscoveryCamerasEvent databaseEvent) {
        starting_discovery_cameras = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void finishedReceiveCloudDevices(DiscoveryCamerasEvent databaseEvent) {
        // Refreshes the root adapter so rows added while discovery ran are redrawn, then hides the
        // wait indicator.
        starting_discovery_cameras = false;
        ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    private String getProperIdFromMac(String mac) {
        // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", the form compared with cloud
        // device GUIDs.
        return mac.replace(":", "").toUpperCase();
    }
}
