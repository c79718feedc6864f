/*
 * Shows the details of one cloud camera: its name, vendor, model, type and a flowing grid of
 * previews for its channels. The camera object is assigned from outside to the public camera
 * field. When it is there on resume, initCameraPreview builds the channel preview, subscribes it
 * to the camera's events and installs DetailsVisualisation to fill the preferences. When it is
 * not, only the connection key kept in saved state remains, and the camera is looked up from Cloud
 * once a cloud camera enumeration finishes. CloudUpdatingIndicator follows that enumeration
 * between onResume and onPause to show or hide the category's wait spinner.
 */
package dssl.client.screens.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.screens.NestedPreferenceScreen;
import dssl.client.util.Utils;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.FlowChannelPreview;
import dssl.client.widgets.FlowLayout;

import timber.log.Timber;

/**
 * Детали конкретно камеры, количество подключенных каналов.
 *
 * Формируется по данным CloudCamera
 */
public class CloudCameraDetails extends NestedPreferenceScreen {

    private static final String ARG_CAMERA_NAME = "camera_name";

    /**
     * The camera name goes into the arguments so it survives fragment recreation; onCreate reads
     * it back as the screen title.
     */
    public static CloudCameraDetails newInstance(String cameraName) {
        CloudCameraDetails nested = new CloudCameraDetails();
        Bundle args = nested.getArguments();
        if (args == null){
            args = new Bundle();
        }
        args.putString(ARG_CAMERA_NAME, cameraName);

        nested.setArguments(args);
        return nested;
    }

    //PreferenceCategory для каналов камеры, чтоб удалить круг ожидания когда все подгрузится
    private ExpectancePreferenceCategory cameraChannels = null;

    // Камера, которая показывает на главной вкладке все ее подключенные каналы
    private CameraChannelsPreview cameraChannelsPreview = null;

    // Флаг работы клауд поиска, подсвечиваем если работает
    private CloudUpdatingIndicator updatingIndicator = new CloudUpdatingIndicator();

    // Облачная камера, детали которой показываются
    public CloudCamera camera;
    private static String CAMERA_KEY = "camera_key";
    /**
     * Only filled from saved state. It is used to find the camera after a recreation, when the
     * camera field of the new instance is empty.
     */
    private String connectionKey;

    private String cameraName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        addPreferencesFromResource(R.xml.preference_camera_details);

        SubscriptionWindow.getCloudCameraSubscription().subscribe(this);

        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)){
            connectionKey = savedInstanceState.getString(CAMERA_KEY);
        }

        // Requires creation through newInstance, since without arguments getArguments() returns
        // null here.
        cameraName = getArguments().getString(ARG_CAMERA_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");

        SubscriptionWindow.getCloudSubscription().subscribe(updatingIndicator);

        // camera is a plain field and is not saved, so when it is missing the preview is built in
        // finishedReceiveCloudDevices instead.
        if (camera != null) {
            initCameraPreview();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        setOnChangeListener(null);
        // Each resume builds and subscribes a new preview, so the current one is unsubscribed here
        // to keep a single subscriber per resumed period.
        if (camera != null) {
            camera.getEventSubscription().unsubscribe(cameraChannelsPreview);
        }
        SubscriptionWindow.getCloudSubscription().unsubscribe(updatingIndicator);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to the restored key, so it is kept even if the screen is recreated again
        // before the camera was found.
        outState.putString(CAMERA_KEY, camera != null ? camera.connectionKey() : connectionKey);
    }

    @Override
    public String getScreenTitle() {
        return cameraName;
    }

    /**
     * Preference whose view is a FlowLayout of channel tiles, inflated once in the constructor;
     * each matching channel the camera reports adds one tile.
     */
    private class CameraChannelsPreview extends CustomPreference {

        private FlowLayout channelsFlowView = null;

        public CameraChannelsPreview(Context context) {
            super(context, null);

            channelsFlowView = (FlowLayout) LayoutInflater.from(context).inflate(R.layout.preference_flow, null);
        }

        @Override
        protected View onCreateView(ViewGroup parent) {
            // cameraChannels is assigned in category_camera_channels before this preview is added
            // to that category, so it is set by the time the view is created; showing the tiles
            // hides the spinner.
            cameraChannels.setWaitIndicatorVisibility(View.GONE);
            return channelsFlowView;
        }

        @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create})
        @UiThread
        public void enumerateChannels(Channel channel){
            // Channels of other servers are ignored, and a channel already shown is skipped, since
            // it may arrive under both the Produced and the Create tags.
            if (channel.id.server.equals(camera.id) && !isChannelAdded(channel.id)) {
                Timber.d("add channel: " + channel.name);
                FlowChannelPreview channelPresenter = new FlowChannelPreview(getContext(), channel.id);

                // Fixed tile width of 220 dp converted to pixels; the height follows the tile
                // content.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(Utils.pixelSizeFromDp(220.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                channelsFlowView.addView(channelPresenter, lp);
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Delete)
        public void removeChannel(Channel channel){
            Timber.d("remove channel: " + channel.name);
        }

        private boolean isChannelAdded(ChannelId id){

            for (int i = 0; i < channelsFlowView.getChildCount(); i++){
                View v = channelsFlowView.getChildAt(i);
                if (v instanceof FlowChannelPreview){
                    if (id.equals(((FlowChannelPreview)v).channel_id)){
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * This role describe on main preference page the camera, channels binded to
     */
    private class DetailsVisualisation extends BasePreferenceScreen.InvokedChangeListener {

        /**
         * These methods run only through the listener set in initCameraPreview, which is called
         * after camera is assigned, so camera is non-null here.
         */
        public void category_camera(Preference category) {
            Timber.d("AttachPreference" + category.getKey());
            category.setTitle(camera.name.toUpperCase());
        }

        public void camera_vendor(Preference preference){
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.vendor);
        }

        public void camera_model(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.model);
        }

        public void camera_type(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.type);
        }

        /**
         * Attach the channels preview to the camera channels category
         */
        public void category_camera_channels(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());

            cameraChannels = (ExpectancePreferenceCategory) preference;
            PreferenceCategory category = (PreferenceCategory) preference;

            // The preview is keyed by camera.id, so an older preview is replaced by the current one.
            Preference oldPreview = category.findPreference(camera.id);
            // On a later resume initCameraPreview makes a new preview with the same key, so
            // findPreference returns the old one, which is removed before the new one is added.
            // When the stored one is already current, nothing changes and no duplicate is added.
            if (oldPreview != cameraChannelsPreview){
                if (oldPreview != null) {
                    category.removePreference(oldPreview);
                }
                category.addPreference(cameraChannelsPreview);
            }
        }
    }

    /**
     * Handler of signals from Cloud
     */
    private class CloudUpdatingIndicator {

        /**
         * While the cloud is enumerating cameras, the category shows a wait spinner once
         * category_camera_channels has stored cameraChannels.
         */
        @Subscribe(tagged = Subscribe.Tags.Running)
        @UiThread
        public void runningDiscoveryRegistrators(EnumerateCloudCameras process){
            // Null until category_camera_channels has run, so the spinner is skipped if
            // enumeration starts first.
            if (cameraChannels != null) {
                cameraChannels.setWaitIndicatorVisibility(View.VISIBLE);
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Finish)
        @UiThread
        public void finishedReceiveCloudDevices(EnumerateCloudCameras process){
            ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            if (cameraChannels != null) {
                cameraChannels.setWaitIndicatorVisibility(View.GONE);
            }

            // Done only while camera is unknown; once it is found, later enumerations leave it and
            // its preview as they are.
            if (camera == null) {
                camera = Cloud.getInstance().getCameraByConnectionKey(connectionKey);
                initCameraPreview();
            }
        }
    }

    private void initCameraPreview(){
        cameraChannelsPreview = new CameraChannelsPreview(getActivity());
        // Keying by camera.id lets category_camera_channels find and replace a preview made by an
        // earlier call.
        cameraChannelsPreview.setKey(camera.id);
        setOnChangeListener(new DetailsVisualisation());

        camera.getEventSubscription().subscribe(cameraChannelsPreview);
    }
}
