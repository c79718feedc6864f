/*
 * Supplies the specifics presenter with data and runs its remote changes. It reads the channel id,
 * cached device IP and login, and the shared flag from the arguments bundle. It loads timezone
 * names from the cloud together with translations kept at matching positions. Camera edits and
 * password changes are queued as WorkManager jobs, and demo accounts get a refusal message
 * instead. Each job's LiveData is watched by an observer that reports the outcome to the presenter
 * through a weak reference. A successful edit also updates the cached cloud camera and the channel
 * name.
 */
package dssl.client.screens.cloudchannel.specifics;

import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEVICE_COORDINATES;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEVICE_NAME;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEVICE_TIMEZONE;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEV_IP_ADDRESS;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEV_LOGIN;

import android.location.Location;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.handlers.SimpleSuccessWorkInfoObserver;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.IPresenter;
import dssl.client.screens.setup.EditCameraWorker;
import dssl.client.services.LocationFetcher;
import dssl.client.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class ChannelSpecificsInteractor implements ChannelSpecificsContracts.IInteractor{
    /**
     * Weak, so pending job observers do not keep a closed presenter alive; every callback checks
     * it for null.
     */
    private WeakReference<IPresenter> weakPresenter;
    private Cloud cloud;
    private CloudDataLayerDoorway doorway;
    private Bundle arguments;
    private String cachedDevIp = "";
    private String cachedDevLogin = "";
    private ChannelId containedChannelId;
    private boolean isSharedChannel = false;
    /**
     * Lookups rely on index alignment: position i here, in translatedTimezoneNames and in
     * cloud.getTimezonesUTCs() describes the same zone.
     */
    private final List<String> timezoneNames;
    private final List<String> translatedTimezoneNames;
    private WorkManager workManager;

    private LocationFetcher locationFetcher;

    public ChannelSpecificsInteractor(IPresenter presenter,
                                      CloudDataLayerDoorway doorway,
                                      Cloud cloud,
                                      WorkManager workManager,
                                      Bundle arguments) {
        weakPresenter = new WeakReference<>(presenter);
        this.doorway = doorway;
        this.cloud = cloud;
        this.arguments = arguments;
        this.workManager = workManager;
        // The arguments field must be assigned before this call, because loadArguments reads it.
        loadArguments();
        timezoneNames = this.cloud.getTimezonesNames();
        // Translation uses the country code string resource, so the list follows the app's
        // localization.
        translatedTimezoneNames = StringUtils.getTimezoneTranslation(timezoneNames, doorway.getContextString(R.string.country_code));

        locationFetcher = new LocationFetcher();
    }

    @Override
    public Location getLocation() {
        locationFetcher.fetchLocation();
        // Returns whatever best location the fetcher holds after the fetch request; the presenter
        // treats null as no coordinates.
        return locationFetcher.getCurrentBestLocation();
    }

    @Override
    public List<String> getTimezonesUTCs() {
        return cloud.getTimezonesUTCs();
    }

    @Override
    public String getUTCForTimezone(String timezoneName) {
        // Blank input or missing lists yield an empty UTC rather than an exception.
        if(timezoneName == null || timezoneName.isEmpty() || translatedTimezoneNames == null || timezoneNames == null) {
            return "";
        }
        // Accepts either a translated or a raw name. For example, a name found at position 3 in
        // either list returns entry 3 of the UTC list.
        int position = translatedTimezoneNames.indexOf(timezoneName);
        if(position == -1) {
            position = timezoneNames.indexOf(timezoneName);
        }
        if(position == -1) {
            return "";
        } else {
            return cloud.getTimezonesUTCs().get(position);
        }
    }

    @Override
    public boolean isSharedChannel() {
        return isSharedChannel;
    }

    @Override
    public List<String> getTimezones() {
        return timezoneNames;
    }

    @Override
    public List<String> getTimezoneTranslations() {
        return translatedTimezoneNames;
    }

    @Override
    public String translateTimezone(String timezone) {
        return StringUtils.getTimezoneTranslation(timezone, doorway.getContextString(R.string.country_code));
    }

    @Override
    public String getCachedDevIp() {
        return cachedDevIp;
    }

    @Override
    public String getCachedDevLogin() {
        return cachedDevLogin;
    }

    @Override
    public boolean haveReceivedInformationAboutCamera() {
        // True only once the cloud holds a camera for this channel's server GUID.
        return cloud.getCameraByDeviceGuid(containedChannelId.server) != null;
    }

    @Override
    public String requestEditDevice(Map<String, String> dynamicAttributeValues) {
        // Demo accounts never enqueue work; the caller shows the returned text.
        if(cloud.isDemoAccount()) {
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        } else {
            // Only name, coordinates, timezone and login go to the worker, and null fills the last
            // slot. A key missing from the map arrives as null.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EditCameraWorker.class)
                    .setInputData(EditCameraWorker.createInputData(containedChannelId.getServerId(),
                                                                   dynamicAttributeValues.get(KEY_DEVICE_NAME),
                                                                   dynamicAttributeValues.get(KEY_DEVICE_COORDINATES),
                                                                   dynamicAttributeValues.get(KEY_DEVICE_TIMEZONE),
                                                                   dynamicAttributeValues.get(KEY_DEV_LOGIN),
                                                                   null))
                    .build();
            workManager.enqueue(request);
            LiveData<WorkInfo> workInfoLiveData = workManager.getWorkInfoByIdLiveData(request.getId());
            // The interactor has no lifecycle owner, so it observes forever and hands the LiveData
            // to the observer.
            workInfoLiveData.observeForever(new EditCameraParametersObserver(this, workInfoLiveData, dynamicAttributeValues, cloud));
            // An empty result tells the presenter the job was queued; the outcome arrives later as
            // a label message.
            return "";
        }
    }


    /**
     * The base class holds the interactor weakly and calls onSuccess or onFailure with it.
     */
    private class EditCameraParametersObserver extends SimpleSuccessWorkInfoObserver<ChannelSpecificsInteractor> {
        private Map<String, String> dynamicAttributeValues;
        private Cloud cloud;
        EditCameraParametersObserver(ChannelSpecificsInteractor interactor, LiveData<WorkInfo> liveData, Map<String, String> dynamicAttributeValues, Cloud cloud) {
            super(new WeakReference<>(interactor), liveData);
            this.dynamicAttributeValues = dynamicAttributeValues;
            this.cloud = cloud;
        }

        @Override
        public void onSuccess(ChannelSpecificsInteractor interactor) {
            IPresenter presenter = weakPresenter.get();
            if (presenter == null) {
                return;
            }
            // The local camera and channel are updated before the health refresh and the saved
            // message, so a redraw sees the new values.
            interactor.refreshInnerCloudCameraRepresentation(dynamicAttributeValues);
            cloud.updateHealths();
            presenter.pushLabelMessage(doorway.getContextString(R.string.edit_saved), false);
        }

        @Override
        public void onFailure(ChannelSpecificsInteractor interactor) {
            IPresenter presenter = weakPresenter.get();
            if (presenter == null) {
                return;
            }
            presenter.pushLabelMessage(doorway.getContextString(R.string.edit_not_accepted), true);
        }
    }

    private void refreshInnerCloudCameraRepresentation(Map<String, String> dynamicAttributeValues) {
        // Applies the submitted values to the in-memory camera without waiting for the server.
        // Nothing happens if the camera is not cached.
        CloudCamera camera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        if (camera == null) {
            return;
        }
        // Only keys actually present are copied, so an absent key leaves the field as it was.
        if (dynamicAttributeValues.containsKey(KEY_DEVICE_NAME)) {
            camera.name = dynamicAttributeValues.get(KEY_DEVICE_NAME);
            Channel channel = doorway.getChannel(containedChannelId);
            if (channel != null) {
                channel.name = dynamicAttributeValues.get(KEY_DEVICE_NAME);
                // The channel name is changed too and broadcast as an Update, so other channel
                // subscribers see the new name.
                SubscriptionWindow.getChannelSubscription().send(channel, Subscribe.Tags.Update);
            }
        }
        if (dynamicAttributeValues.containsKey(KEY_DEVICE_COORDINATES)) {
            camera.coordinates = dynamicAttributeValues.get(KEY_DEVICE_COORDINATES);
        }
        if (dynamicAttributeValues.containsKey(KEY_DEVICE_TIMEZONE)) {
            camera.timezoneFromHealth = dynamicAttributeValues.get(KEY_DEVICE_TIMEZONE);
        }
        if (dynamicAttributeValues.containsKey(KEY_DEV_IP_ADDRESS)) {
            camera.dev_ip_address = dynamicAttributeValues.get(KEY_DEV_IP_ADDRESS);
        }
        if (dynamicAttributeValues.containsKey(KEY_DEV_LOGIN)) {
            camera.dev_login = dynamicAttributeValues.get(KEY_DEV_LOGIN);
        }
    }

    @Override
    public String requestChangePassword(String newPassword) {
        if(cloud.isDemoAccount()) {
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        } else {
            // Uses the two-argument input form, which carries only the server id and the new
            // password.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EditCameraWorker.class)
                    .setInputData(EditCameraWorker.createInputData(containedChannelId.getServerId(),
                                                                   newPassword))
                    .build();
            workManager.enqueue(request);
            LiveData<WorkInfo> workInfoLiveData = workManager.getWorkInfoByIdLiveData(request.getId());
            // Password results are toasts, while edit results are labels.
            workInfoLiveData.observeForever(new PasswordChangeObserver(this, workInfoLiveData));
            return "";
        }
    }


    private class PasswordChangeObserver extends SimpleSuccessWorkInfoObserver<ChannelSpecificsInteractor> {
        PasswordChangeObserver(ChannelSpecificsInteractor interactor, LiveData<WorkInfo> liveData) {
            super(new WeakReference<>(interactor), liveData);
        }

        @Override
        public void onSuccess(ChannelSpecificsInteractor interactor) {
            IPresenter presenter = weakPresenter.get();
            if (presenter == null) {
                return;
            }
            presenter.pushToastMessage(doorway.getContextString(R.string.change_password_success));
        }

        @Override
        public void onFailure(ChannelSpecificsInteractor interactor) {
            IPresenter presenter = weakPresenter.get();
            if (presenter == null) {
                return;
            }
            presenter.pushToastMessage(doorway.getContextString(R.string.change_password_failure));
        }
    }

    private void loadArguments() {
        // Bundle keys must match those the screen's creator puts in.
        containedChannelId = arguments.getParcelable("channel_id");
        cachedDevIp = (String)arguments.getSerializable("cached_dev_ip");
        cachedDevLogin = (String)arguments.getSerializable("cached_dev_login");
        // Unboxing throws NullPointerException if "shared_channel" is absent, so the bundle must
        // carry it.
        isSharedChannel= (Boolean)arguments.getSerializable("shared_channel");
    }
}
