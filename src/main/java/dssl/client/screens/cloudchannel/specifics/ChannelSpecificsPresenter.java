/*
 * Connects the channel specifics view to the interactor. It fills the view's fields from the cloud
 * camera for the channel in the arguments; if that camera is not cached yet, it waits on the cloud
 * subscription. Edit requests are validated before they are forwarded. Job outcomes become toast
 * or label messages posted on the main thread. The class also provides a Filter that narrows the
 * timezone list by name or by UTC digits. A timezone chosen in another fragment is kept in static
 * fields so that the next table fill shows it once.
 */
package dssl.client.screens.cloudchannel.specifics;

import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEVICE_COORDINATES;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEVICE_NAME;
import static dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.KEY_DEV_LOGIN;

import android.location.Location;
import android.os.Bundle;
import android.widget.Filter;

import androidx.work.WorkManager;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.FilterableTimezones;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.IInteractor;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsContracts.IView;
import dssl.client.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ChannelSpecificsPresenter implements ChannelSpecificsContracts.IPresenter{
    private IInteractor interactor;
    /**
     * Held weakly; each use reads it again and drops the update when the view is gone.
     */
    private WeakReference<IView> weakView;
    private CloudDataLayerDoorway doorway;
    private Cloud cloud;
    private Bundle arguments;
    private Filter timezonesFilter = null;
    private ChannelId containedChannelId;
    /**
     * Static, so a pending pick outlives this presenter instance. Both fields are cleared at the
     * end of every fill.
     */
    private static String timezoneFromFragment;
    private static String utcFromFragment;

    public ChannelSpecificsPresenter(IView view,
                                     CloudDataLayerDoorway doorway,
                                     Cloud cloud,
                                     WorkManager workManager,
                                     Bundle arguments) {
        weakView = new WeakReference<>(view);
        this.doorway = doorway;
        this.cloud = cloud;
        this.arguments = arguments;
        loadArguments();
        // Created after loadArguments and given the same bundle, so both sides read the same
        // channel id.
        interactor = new ChannelSpecificsInteractor(this, doorway, this.cloud, workManager, arguments);
    }

    @Override
    public void requestRefillTable() {
        if(containedChannelId == null) {
            Timber.d(getClass().getSimpleName(), "Failed to update information: channelId is null");
            return;
        }
        // Only channels built from a cloud camera have the camera data this table shows.
        if(!containedChannelId.fromCloudCamera) {
            Timber.d(getClass().getSimpleName(), "Failed to update information: channel seems to be not from cloud");
            return;
        }

        CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        if(cloudCamera == null) {
            // The camera has not arrived yet; cameraAvailable fills the table once the cloud
            // publishes it.
            doorway.getCloudSubscription().subscribe(this);
        } else {
            doFillTable(cloudCamera);
        }
    }

    @Subscribe
    public void cameraAvailable(CloudCamera cloudCamera) {
        // Events for other cameras are ignored. containedChannelId is non-null here because the
        // subscription only happens after the null check.
        if(!cloudCamera.id.equals(containedChannelId.server)) {
            return;
        }
        doorway.logDebug(getClass().getSimpleName(), "Cloud camera (re)created, requesting health");

        // Unsubscribing first makes only the first matching camera fill the table. The fill is
        // posted to the main thread because it touches views.
        doorway.getCloudSubscription().unsubscribe(this);
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                doFillTable(cloudCamera);
            }
        });
    }

    private void doFillTable(CloudCamera cloudCamera) {
        IView view = weakView.get();
        if(view == null) {
            return;
        }

        view.setName(cloudCamera.name);
        view.setCoordinates(cloudCamera.coordinates);
        // dev_login and dev_ip_address must be non-null. When they are empty, the values cached in
        // the arguments are shown instead.
        if(!cloudCamera.dev_login.isEmpty()) {
            view.setLogin(cloudCamera.dev_login);
        } else {
            view.setLogin(interactor.getCachedDevLogin());
        }
        if(!cloudCamera.dev_ip_address.isEmpty()) {
            view.setIp(cloudCamera.dev_ip_address);
        } else {
            view.setIp(interactor.getCachedDevIp());
        }
        view.setVendor(cloudCamera.vendor);
        view.setModel(cloudCamera.model);
        // Priority: a pick from the timezone fragment, then the translated name with its UTC, then
        // the raw health value with no UTC.
        if(timezoneFromFragment != null && utcFromFragment != null) {
            view.setTimzone(timezoneFromFragment, utcFromFragment);
        } else if(areTimezonesAvailable()) {
            view.setTimzone(interactor.translateTimezone(cloudCamera.timezoneFromHealth), interactor.getUTCForTimezone(cloudCamera.timezoneFromHealth));
        } else {
            view.setTimzone(cloudCamera.timezoneFromHealth, "");
        }

        // Cleared so a fragment pick is shown only once and later refills show the camera's own
        // timezone.
        timezoneFromFragment = null;
        utcFromFragment = null;

        view.unlockAnimationIfNeeded();
    }

    @Override
    public Filter getTimezonesFilter(ChannelSpecificsContracts.FilterableTimezones filterable) {
        // Created lazily and bound to the first filterable; later calls reuse it even when given a
        // different filterable.
        if(timezonesFilter == null) {
            timezonesFilter = new TimezonesFilter(filterable);
        }
        return timezonesFilter;
    }

    @Override
    public String stripTimezone(String timezone) {
        // Cuts a display string at its " (UTC" suffix, so "Name (UTC+3)" becomes "Name". Text
        // without the suffix is returned unchanged. Null input throws.
        int utcPosition = timezone.indexOf(" (UTC");
        if(utcPosition == -1) {
            return timezone;
        }

        return timezone.substring(0, utcPosition);
    }

    @Override
    public void passTimezoneFromFragment(String timezone, String utc) {
        timezoneFromFragment = timezone;
        utcFromFragment = utc;
    }

    @Override
    public boolean isSharedChannel() {
        return interactor.isSharedChannel();
    }

    @Override
    public boolean areTimezonesAvailable() {
        return interactor.getTimezones() != null;
    }

    @Override
    public int getTimezoneIndex(String timezoneHuman) {
        // Tries raw names, then translations. An unknown name maps to index 0, which selects the
        // first entry. Requires areTimezonesAvailable() to be true.
        int timezoneIndex = interactor.getTimezones().indexOf(timezoneHuman);
        if(timezoneIndex == -1) {
            timezoneIndex = interactor.getTimezoneTranslations().indexOf(timezoneHuman);
        }
        if(timezoneIndex == -1) {
            timezoneIndex = 0;
        }
        return timezoneIndex;
    }

    @Override
    public void pushToastMessage(String message) {
        // The view is captured before posting, so a message sent after the view is gone is
        // dropped.
        final IView view = weakView.get();
        if (view == null) {
            return;
        }
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.pushToastMessage(message);
            }
        });
    }

    @Override
    public void pushLabelMessage(final String message, final boolean isError) {
        final IView view = weakView.get();
        if (view == null) {
            return;
        }

        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(isError) {
                    view.pushLabelMessage(message, IView.LabelMessageType.ERROR);
                }
                else {
                    view.pushLabelMessage(message, IView.LabelMessageType.SUCCESS);
                }
            }
        });
    }

    @Override
    public String requestChangePassword(String newPassword) {
        return interactor.requestChangePassword(newPassword);
    }

    @Override
    public boolean haveReceivedInformationAboutCamera() {
        return interactor.haveReceivedInformationAboutCamera();
    }

    @Override
    public List<String> getTranslatedTimezones() {
        return interactor.getTimezoneTranslations();
    }

    @Override
    public String unlocalizeTimezone(String timezone) {
        if(areTimezonesAvailable()) {
            // Maps a translated name back to the raw name at the same position. Unknown or
            // untranslated text is returned as given.
            int pos = interactor.getTimezoneTranslations().indexOf(timezone);
            if(pos != -1) {
                return interactor.getTimezones().get(pos);
            }
        }
        return timezone;
    }

    @Override
    public List<String> getTimezoneUTCs() {
        return interactor.getTimezonesUTCs();
    }

    @Override
    public String requestEditDevice(Map<String, String> dynamicAttributeValues) {
        // Local validation runs first, so invalid input never reaches the interactor or the
        // demo-account check.
        String validationMessage = validateCloudCameraDevParameters(dynamicAttributeValues);
        if(!validationMessage.isEmpty()) {
            return validationMessage;
        }
        return interactor.requestEditDevice(dynamicAttributeValues);
    }

    @Override
    public void insertCurrentLocationToCoordinates() {
        Location location = interactor.getLocation();
        if(location == null) {
            pushToastMessage(doorway.getContextString(R.string.could_not_recieve_coordinates));
        } else {
            String coordinatesLatitude = doorway.convert(location.getLatitude(), 0);
            String coordinatesLongitude = doorway.convert(location.getLongitude(), 0);
            //Use a dot as the decimal separator regardless of locale
            String compiledCoordinates = coordinatesLatitude.replace(",", ".") +
                                           ", " +
                                         coordinatesLongitude.replace(",", ".");
            weakView.get().setCoordinates(compiledCoordinates);
        }
    }

    private String validateCloudCameraDevParameters(Map<String, String> dynamicAttributeValues) {
        // removeAll leaves only the required keys the map lacks. For example, a map without
        // dev_login yields the missing-fields text followed by "[dev_login]". Timezone is not
        // required.
        HashSet<String> keys = new HashSet<>(Arrays.asList(KEY_DEVICE_NAME,
                                                           KEY_DEVICE_COORDINATES,
                                                           KEY_DEV_LOGIN));
        keys.removeAll(dynamicAttributeValues.keySet());
        if(!keys.isEmpty()) {
            Timber.d("Refuse to edit camera parameters: missing fields - " + keys.toString());
            return doorway.getContextString(R.string.missing_fields) + keys.toString();
        }
        // The name key is known to be present here. A present but empty name is refused.
        if(dynamicAttributeValues.get(KEY_DEVICE_NAME).isEmpty()) {
            Timber.d("Refuse to edit camera parameters: empty name");
            return doorway.getContextString(R.string.empty_device_name);
        }
        if(!Utils.validateCoordinates(dynamicAttributeValues.get(KEY_DEVICE_COORDINATES))) {
            Timber.d("Refuse to edit camera parameters: bad coordinates");
            return doorway.getContextString(R.string.illegal_coordinates);
        }
        return "";
    }

    public class TimezonesFilter extends Filter {
        FilterableTimezones filterable;

        TimezonesFilter(FilterableTimezones filterable) {
            this.filterable = filterable;
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null query or a missing name list gives an empty result rather than the full list.
            if(constraint == null || filterable.getTimezoneNames() == null) {
                filterResults.values = new ArrayList<>();
                filterResults.count = 0;
                return filterResults;
            }

            String sCurrentInputUpper = constraint.toString().trim().toUpperCase();
            // Input made only of digits with an optional sign, such as "3" or "-10", is treated as
            // an offset query. Any letter makes it a name query.
            boolean timezoneQueried = sCurrentInputUpper.matches("^[+-]?\\d+$");

            List<Integer> timezoneResults = new ArrayList<>();
            if(sCurrentInputUpper.isEmpty()) {
                //User has removed the input; no filtering needed
                filterResults.values = filterable.getFullRangeOfItems();
                filterResults.count = filterable.getFullRangeOfItems().size();
            }
            else {
                int sizeOfList = filterable.getTimezoneNames().size();
                if (timezoneQueried) {
                    //Numeric input: match against the UTC descriptions
                    for (int i = 0; i < sizeOfList; i++) {
                        // Descriptions are read with the names' size, so both lists must be at
                        // least that long. Matching is by substring, so "3" also matches "+13".
                        String timezoneUTC = filterable.getTimezoneDescriptions().get(i).toUpperCase();
                        if (timezoneUTC.contains(sCurrentInputUpper)) {
                            timezoneResults.add(i);
                        }
                    }
                } else {
                    //Names starting with the input come first, then other names containing it
                    List<Integer> containedResults = new ArrayList<>();
                    for (int i = 0; i < sizeOfList; i++) {
                        String timezoneName = filterable.getTimezoneNames().get(i).toUpperCase();
                        if (timezoneName.startsWith(sCurrentInputUpper)) {
                            timezoneResults.add(i);
                        } else if (timezoneName.contains(sCurrentInputUpper)) {
                            containedResults.add(i);
                        }
                    }
                    timezoneResults.addAll(containedResults);
                }
                filterResults.values = timezoneResults;
                filterResults.count = timezoneResults.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter receives index positions. A zero count invalidates the data set instead
            // of reporting a change.
            filterable.pushResults((ArrayList<Integer>) results.values);

            if (results.count > 0) {
                filterable.notifyDataSetChanged();
            } else {
                filterable.notifyDataSetInvalidated();
            }
        }
    }

    private void loadArguments() {
        // Only the channel id is needed here; the interactor reads the other bundle entries
        // itself.
        containedChannelId = arguments.getParcelable("channel_id");
    }
}
