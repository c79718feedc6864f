/*
 * Builds the settings screen for one cloud channel: a thumbnail, device and user captions, tariff
 * and connection-state lines, and a column of action buttons whose set depends on whether the
 * account is a partner and whether the channel is lost, shared or merged. The channel id is read
 * once from the "channel_id" argument and then drives every lookup in the cloud model and the
 * settings store. Each button maps its position to a Callable that produces the next screen, which
 * goes to the nested navigation with the same channel id; erase and block open a confirmation
 * dialog and return null instead. When the channel or camera is not yet known, the screen
 * subscribes itself to the event bus and fills in the missing line when channelAvailable or
 * cameraAvailable fires. Replies to erase and block requests arrive in static handlers that hold
 * the screen only weakly.
 */
package dssl.client.screens.cloudchannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudTariffs;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudResponseParser;
import dssl.client.restful.DeviceHealth;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.history.HealthHistoryTableView;
import dssl.client.screens.cloudchannel.publish.PublishCameraView;
import dssl.client.screens.cloudchannel.share.ShareCameraView;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsView;
import dssl.client.ui.ThumbnailView2;
import dssl.client.util.ResourceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Lifecycle order matters here: onCreateView picks the button adapter, onStart fills the text
 * lines and onResume binds the thumbnail, and all three rely on containedChannelId having been
 * loaded from the arguments.
 */
public class ScreenChannelSettings extends NestedScreen {
    /**
     * Shared cloud model used for camera lookups by device GUID, partner and demo checks, and the
     * erase and block requests.
     */
    public Cloud cloud = TrassirApp.getInstance().appComponent.getCloud();
    /**
     * Set by setDefaultScreenType before the screen is shown; null lets getDefaultScreen choose by
     * whether the channel is merged.
     */
    private ScreenChannelSetup.ChannelSettingsScreens defaultScreen;
    /**
     * Reads containedChannelId when call() runs, not when the field is created, so it yields the
     * tariff-change screen for whatever channel has been loaded by then; getDefaultScreen and the
     * tariff buttons share it.
     */
    private final Callable<Screen> screenTariffChangeProducer = new Callable<Screen>() {
        @Override
        public Screen call() {
            return ScreenChannelTariffChange.newInstance(containedChannelId);
        }
    };
    /**
     * Root view returned by onCreateView; every text and thumbnail lookup goes through it, so
     * those methods need onCreateView to have run first.
     */
    private ViewGroup containedView = null;
    private ChannelId containedChannelId = null;

    /**
     * Written by doRefreshTariffInfo and read by getShareCameraScreen, so the share screen sees
     * the value from the last tariff refresh; it stays false until one happens.
     */
    private boolean isPaidChannel = false;

    public ScreenChannelSettings() {
        setSectionId(R.layout.cloud_channel_settings_screen);
    }

    public void setDefaultScreenType(ScreenChannelSetup.ChannelSettingsScreens screen) {
        defaultScreen = screen;
    }

    /**
     * Returns the first sub-screen to show. A HEALTH_HISTORY or TARIFF_CHANGE default wins; any
     * other value, or none, falls through to the merged check at the end.
     */
    Screen getDefaultScreen(ChannelId channelId, boolean fromSharedCamera) {
        if (defaultScreen != null) {
            switch (defaultScreen) {
                default:
                    break;
                case HEALTH_HISTORY:
                    return new HealthHistoryTableView();
                case TARIFF_CHANGE:
                    try {
                        return screenTariffChangeProducer.call();
                    } catch (Exception ex) {
                        return new HealthHistoryTableView();
                    }
            }
        }

        // Merged channels get no specifics page and open on the health history; other channels
        // open on the camera specifics.
        return channelId.isMerged ? new HealthHistoryTableView() : getChannelSpecificsScreen(channelId, fromSharedCamera);
    }

    /**
     * Adds the cached device IP and login only when the cloud model knows a camera for the
     * channel's server GUID; the shared flag is stored in every case. The bundle comes from the
     * new screen itself, and goToCloudChannelScreen later adds the channel id to it.
     */
    Screen getChannelSpecificsScreen(ChannelId channelId, boolean fromSharedCamera) {
        Screen screen = new ChannelSpecificsView();
        CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(channelId.server);
        Bundle bundle = screen.getArguments();
        if (cloudCamera != null) {
            bundle.putSerializable("cached_dev_ip", cloudCamera.dev_ip_address);
            bundle.putSerializable("cached_dev_login", cloudCamera.dev_login);
        }
        bundle.putSerializable("shared_channel", fromSharedCamera);
        screen.setArguments(bundle);
        return screen;
    }

    /**
     * Passes the paid flag from the latest tariff refresh into the share screen's arguments.
     */
    Screen getShareCameraScreen() {
        Screen screen = new ShareCameraView();
        Bundle bundle = screen.getArguments();
        bundle.putSerializable("paid_channel", isPaidChannel);
        screen.setArguments(bundle);
        return screen;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter choice below, which reads containedChannelId.
        loadChannelIdFromBundle();

        containedView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        boolean isShared = cloud.isSharedChannel(containedChannelId);

        final CommonChannelOptionsAdapter adapter;

        final Channel channel = MainActivity.settings.getChannel(containedChannelId);
        // Adapter choice: a partner account gets the single health-history button; a lost channel
        // gets the minimal shared set if shared, the lost set if not merged, else the single
        // button; a live shared channel gets the minimal shared set if merged, else the shared
        // set; a live own channel gets the merged set or the full main set. For example, a lost,
        // unshared, unmerged channel shows share, publish, specifics and health history.
        if (cloud.isPartner()) {
            adapter = new MinimalAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
        } else if (channel != null && channel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST) {
            if (isShared) {
                adapter = new MinimalSharedAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
            }else
                if (!containedChannelId.isMerged) {
                    adapter = new LostChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
                } else
                    adapter = new MinimalAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
        } else if (isShared) {
            if (containedChannelId.isMerged) {
                adapter = new MinimalSharedAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
            } else adapter = new SharedChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
        } else {
            if (containedChannelId.isMerged) {
                adapter = new MergedChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
            } else
                adapter = new MainChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
        }

        LinearLayout buttonsContainer = (LinearLayout) containedView.findViewById(R.id.cloud_channel_buttons_list);
        // Rows are added straight into the LinearLayout rather than through a list view, so each
        // getView call inflates a fresh row. Position i is bound to buttonFunctions entry i, so
        // each adapter's text, image and function tables must stay in the same order.
        int c = adapter.getCount();
        for (int i = 0; i < c; i++) {
            View row = adapter.getView(i, null, null);
            row.setOnClickListener(new MainMenuClickListener(adapter.buttonFunctions.get(i)));
            buttonsContainer.addView(row);
        }


        return containedView;
    }

    @Override
    public void onStart() {
        Timber.i("ScreenChannelSettings.onStart");
        super.onStart();

        // Starts a tariff fetch only when the tariff list is not yet available.
        if (!CloudTariffs.areTariffsAvailable())
            cloud.getTariffs();
        // Repeats the load in case the id is still unset here; once the id is known the call
        // changes nothing.
        loadChannelIdFromBundle();
        fillChannelInfoToTable();

        containedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so it runs after the view has been laid out; the view and the thumbnail are
        // checked inside the runnable because it runs later.
        containedView.post(() -> {
            if (containedView == null) {
                return;
            }
            final ThumbnailView2 thumbnailView = (ThumbnailView2) containedView.findViewById(R.id.cloud_channel_settings_thumbnail);
            if (thumbnailView == null) {
                return;
            }
            thumbnailView.setChannelId(containedChannelId);
        });
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.title_section_setup);
    }

    /**
     * Null screens are ignored, which is how the dialog-only buttons avoid navigation. Otherwise
     * the channel id is added to the screen's arguments, creating a bundle if it has none, and the
     * screen replaces the root of this nested navigation.
     */
    public void goToCloudChannelScreen(Screen screen) {
        if (screen != null) {
            Bundle args = screen.getArguments();

            if (args == null) {
                args = new Bundle();
            }

            args.putParcelable("channel_id", containedChannelId);
            screen.setArguments(args);

            getNavigation().setRootFragment(screen);
        }
    }

    private void fillChannelInfoToTable() {
        Timber.i("ScreenChannelSettings.fillChannelInfoToTable");
        // Text lines are filled only for channels that came from a cloud camera; without an id, or
        // for other channels, nothing is shown or subscribed.
        if (containedChannelId == null) {
            Timber.d(getClass().getSimpleName(), "Failed to update information: channelId is null");
            return;
        }

        if (!containedChannelId.fromCloudCamera) {
            Timber.d(getClass().getSimpleName(), "Failed to update information: channel seems to be not from cloud");
            return;
        }


        // The device and user captions are fetched on the computation scheduler and applied on the
        // main thread; the isAdded check skips the update if the fragment was detached meanwhile,
        // and errors are only logged.
        Channel.getChannelInfoSubscription(containedChannelId)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((pair) -> {
                    TextView tView_desc = (TextView) containedView.findViewById(R.id.cloud_channel_device_text);
                    TextView tView_subdesc = (TextView) containedView.findViewById(R.id.cloud_channel_username_text);

                    if (isAdded()) {
                        tView_desc.setText(pair.first);
                        tView_subdesc.setText(pair.second);
                    }
                }, Timber::w);

        // These run right away, without waiting for the captions above.
        refreshTariffInfo();
        refreshConnectionStateInfo();
    }

    private void refreshTariffInfo() {
        TextView tView_serviceType = (TextView) containedView.findViewById(R.id.cloud_channel_tariff_text);
        final Channel channel = MainActivity.settings.getChannel(containedChannelId);
        // With no channel in the settings yet, a placeholder is shown and the screen subscribes to
        // that channel's events; channelAvailable later fills in the real value.
        if (channel == null) {
            tView_serviceType.setText(MainActivity.context.getString(R.string.service_is_unknown));
            tView_serviceType.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
            SubscriptionWindow.getChannelSubscription(containedChannelId).subscribe(this);
        } else {
            doRefreshTariffInfo(channel);
        }
    }

    private void refreshConnectionStateInfo() {
        TextView connectionStateText = containedView.findViewById(R.id.cloud_channel_connection_text);
        final CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        // Same pattern for the camera: show unknown and wait for cameraAvailable on the cloud
        // subscription.
        if (cloudCamera == null) {
            connectionStateText.setText(MainActivity.context.getString(R.string.unknown));
            connectionStateText.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        } else {
            doRefreshConnectionStateInfo(cloudCamera);
        }
    }

    @Subscribe
    public void cameraAvailable(final CloudCamera cameraToRequest) {
        Timber.d(getClass().getSimpleName(), "Cloud camera (re)created, requesting health");
        final CloudCamera ownCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        if (ownCamera == null) {
            return;
        }
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        MainActivity.runOnMainThread(() -> doRefreshConnectionStateInfo(ownCamera));
    }

    private void doRefreshConnectionStateInfo(CloudCamera cloudCamera) {
        final TextView connectionStateText = containedView.findViewById(R.id.cloud_channel_connection_text);
        // Device parameters are updated before the channel and health state are read.
        cloud.updateDevParametersForDevice(cloudCamera);
        final Channel channel = MainActivity.settings.getChannel(containedChannelId);
        // Order of checks: a lost channel shows lost whatever the health says; otherwise CONNECTED
        // shows connected in the success color, DISCONNECTED shows not connected in the error
        // color, and a missing health or any other state shows unknown.
        if (channel != null && channel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST) {
            connectionStateText.setText(MainActivity.context.getString(R.string.lost_channel));
            connectionStateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
        } else if (cloudCamera.health != null && cloudCamera.health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED) {
            connectionStateText.setText(MainActivity.context.getString(R.string.availability_state_connected));
            connectionStateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorSuccess));
        } else if (cloudCamera.health != null && cloudCamera.health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED) {
            connectionStateText.setText(MainActivity.context.getString(R.string.availability_state_not_connected));
            connectionStateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
        } else {
            connectionStateText.setText(MainActivity.context.getString(R.string.unknown));
            connectionStateText.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
        }
    }

    @Subscribe
    public void channelAvailable(final Channel channelToRequest) {
        Timber.d(getClass().getSimpleName(), "Cloud channel (re)created, requesting health");
        SubscriptionWindow.getChannelSubscription(containedChannelId).unsubscribe(this);
        MainActivity.runOnMainThread(() -> doRefreshTariffInfo(channelToRequest));
    }

    private void doRefreshTariffInfo(Channel channel) {
        // isPaidChannel is false only when the tariff is an empty string and the service type is
        // FREE; any other combination counts as paid.
        isPaidChannel = !(channel.tariff != null && channel.tariff.isEmpty() && channel.service_type == Channel.ServiceType.FREE);
        // The label is the tariff name when one is set; with no name it falls back to service off
        // for FREE and service on for any other type. For example, an empty tariff with type FREE
        // gives the service-off text, while tariff "Basic" shows "Basic".
        String serviceType = (channel.tariff == null || channel.tariff.isEmpty()) ?
                (channel.service_type == Channel.ServiceType.FREE ? MainActivity.context.getString(R.string.service_is_off) : MainActivity.context.getString(R.string.service_is_on)) : channel.tariff;

        // The label is drawn in the error color when the service status text contains
        // "Insufficient funds", otherwise in the success color.
        int servicePaidColor = channel.serviceStatus.contains("Insufficient funds") ?
                ResourceUtils.safeGetColor(R.color.colorError) : ResourceUtils.safeGetColor(R.color.colorSuccess);

        TextView tView_serviceType = (TextView) containedView.findViewById(R.id.cloud_channel_tariff_text);
        tView_serviceType.setText(serviceType);
        tView_serviceType.setTextColor(servicePaidColor);
    }

    /**
     * Base for the button sets. Subclasses fill text_res, images_res and buttonFunctions in their
     * constructors, all indexed by button position; the ArrayAdapter itself holds no items.
     */
    private static class CommonChannelOptionsAdapter extends ArrayAdapter<String> {
        protected int[] images_res = null;
        protected int[] text_res = null;
        Map<Integer, Callable<Screen>> buttonFunctions = new HashMap<>();
        private LayoutInflater inflater = null;

        CommonChannelOptionsAdapter(Context context, int resource) {
            super(context, resource);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The button count is the number of text resources, so images_res must have at least
            // as many entries.
            return text_res.length;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Holder pattern: a new row is inflated and its views cached in the tag, or a recycled
            // row's cached views are reused.
            if (view == null) {
                view = inflater.inflate(R.layout.cloud_channel_settings_button, null);
                holder = new ViewHolder();

                holder.image = (ImageView) view.findViewById(R.id.cloud_enter_settings_icon);
                holder.title = (TextView) view.findViewById(R.id.cloud_enter_settings_text);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.image.setImageResource(images_res[position]);

            holder.title.setText(MainActivity.context.getString(text_res[position]));
            return view;
        }


        static class ViewHolder {
            ImageView image;
            TextView title;
        }
    }

    /**
     * The button sets are inner, not static, classes so their callables can reach the outer
     * screen's cloud model, channel id and dialogs.
     */
    private class MinimalAdapter extends CommonChannelOptionsAdapter {
        MinimalAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_health_pic
            };
            text_res = new int[]{
                    R.string.health_history
            };
            buttonFunctions.put(0, HealthHistoryTableView::new);
        }
    }

    private class MinimalSharedAdapter extends CommonChannelOptionsAdapter {
        MinimalSharedAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_health_pic,
                    R.drawable.cloud_settings_block_user_pic
            };
            text_res = new int[]{
                    R.string.health_history,
                    R.string.block_user
            };
            buttonFunctions.put(0, HealthHistoryTableView::new);
            // Returns null in every case, so the click opens the block dialog or, for a demo
            // account, shows a rejection toast, and never navigates.
            buttonFunctions.put(1, new Callable<Screen>() {
                @Override
                public Screen call() throws Exception {
                    if (cloud.isDemoAccount()) {
                        ((Activity)MainActivity.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        blockUser();
                    }
                    return null;
                }
            });

        }
    }

    private class MainChannelOptionsAdapter extends CommonChannelOptionsAdapter {
        MainChannelOptionsAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_tarif_pic,
                    R.drawable.cloud_settings_share_pic,
                    R.drawable.cloud_settings_publish_pic,
                    R.drawable.cloud_settings_config_pic,
                    R.drawable.cloud_settings_health_pic,
                    R.drawable.cloud_settings_erase_pic
            };
            text_res = new int[]{
                    R.string.change_tarrif,
                    R.string.share_with_another_user,
                    R.string.publish,
                    R.string.camera_specifics,
                    R.string.health_history,
                    R.string.delete_device
            };

            // Positions 0 to 5 match the six text and image entries above.
            buttonFunctions.put(0, screenTariffChangeProducer);
            buttonFunctions.put(1, () -> getShareCameraScreen());
            buttonFunctions.put(2, PublishCameraView::new);
            buttonFunctions.put(3, () -> getChannelSpecificsScreen(containedChannelId, false));
            buttonFunctions.put(4, HealthHistoryTableView::new);
            // Erase, like block, returns null; demo accounts get only a toast, others get the
            // confirmation dialog.
            buttonFunctions.put(5, () -> {
                if (cloud.isDemoAccount()) {
                    ((Activity)MainActivity.context).runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected, Toast.LENGTH_LONG).show());
                } else {
                    eraseDevice();
                }
                return null;
            });
        }
    }

    private class MergedChannelOptionsAdapter extends CommonChannelOptionsAdapter {
        MergedChannelOptionsAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_tarif_pic,
                    R.drawable.cloud_settings_health_pic,
            };
            text_res = new int[]{
                    R.string.change_tarrif,
                    R.string.health_history,
            };

            // Merged channels offer only tariff change and health history.
            buttonFunctions.put(0, screenTariffChangeProducer);
            buttonFunctions.put(1, () -> new HealthHistoryTableView());
        }
    }

    private class LostChannelOptionsAdapter extends CommonChannelOptionsAdapter {
        LostChannelOptionsAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_share_pic,
                    R.drawable.cloud_settings_publish_pic,
                    R.drawable.cloud_settings_config_pic,
                    R.drawable.cloud_settings_health_pic,
            };
            text_res = new int[]{
                    R.string.share_with_another_user,
                    R.string.publish,
                    R.string.camera_specifics,
                    R.string.health_history,
            };

            // A lost channel keeps its share, publish, specifics and history screens but has no
            // tariff or delete buttons.
            buttonFunctions.put(0, ScreenChannelSettings.this::getShareCameraScreen);
            buttonFunctions.put(1, PublishCameraView::new);
            buttonFunctions.put(2, () -> getChannelSpecificsScreen(containedChannelId, false));
            buttonFunctions.put(3, HealthHistoryTableView::new);
        }
    }

    private class SharedChannelOptionsAdapter extends CommonChannelOptionsAdapter {
        SharedChannelOptionsAdapter(Context context, int resource) {
            super(context, resource);
            images_res = new int[]{
                    R.drawable.cloud_settings_config_pic,
                    R.drawable.cloud_settings_health_pic,
                    R.drawable.cloud_settings_block_user_pic
            };
            text_res = new int[]{
                    R.string.camera_specifics,
                    R.string.health_history,
                    R.string.block_user
            };

            // The true flag marks the specifics screen as opened for a shared channel.
            buttonFunctions.put(0, () -> getChannelSpecificsScreen(containedChannelId, true));
            buttonFunctions.put(1, HealthHistoryTableView::new);
            buttonFunctions.put(2, () -> {
                if (cloud.isDemoAccount()) {
                    ((Activity)MainActivity.context).runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected, Toast.LENGTH_LONG).show());
                } else {
                    blockUser();
                }
                return null;
            });

        }
    }

    private void eraseDevice() {
        // The erase request is sent only from the positive button; cancelling or dismissing the
        // dialog does nothing.
        new AlertDialog.Builder(MainActivity.context, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction)
                .setCancelable(true)
                .setTitle(MainActivity.context.getString(R.string.delete_device))
                .setMessage(MainActivity.context.getString(R.string.erase_device_confirmation_text))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    // The handler holds this screen weakly, so a slow reply does not keep it
                    // alive.
                    cloud.eraseDeviceFromCloud(containedChannelId,
                            new EraseDeviceHandler(ScreenChannelSettings.this));
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
                .show();
    }

    /**
     * Receives the block-user reply. A body whose "success" field is 1 counts as success; an
     * unparsable body, a missing field and a failed request all count as failure.
     */
    private static class BlockUserHandler extends JsonResponseHandler {
        WeakReference<ScreenChannelSettings> weakReceptor = null;

        BlockUserHandler(ScreenChannelSettings receptor) {
            weakReceptor = new WeakReference<ScreenChannelSettings>(receptor);
        }

        @Override
        public void process(Response response) {
            int success = 0;
            try {
                final JSONObject json = new JSONObject(response.received_string);
                success = json.optInt("success", 0);
            } catch (Exception ignore) {}
            doBlockUser(success);
        }

        @Override
        public void failed(Response response) {
            doBlockUser(0);
        }

        private void doBlockUser(int success) {
            // If the screen has been collected, the result is dropped without a toast.
            final ScreenChannelSettings receptor = weakReceptor.get();
            if (receptor == null) {
                return;
            }

            if (success == 1) {
                // On success every cloud camera of the blocked user's email is forgotten locally
                // before leaving the screen; navigation and toasts go through runOnUiThread so
                // they work whichever thread delivers the reply.
                final CloudCamera cloudCamera = Cloud.getInstance().getCameraByDeviceGuid(receptor.containedChannelId.server);
                if (cloudCamera != null) {
                    final String email = cloudCamera.user;
                    Cloud.getInstance().forgetCloudCamerasFromUser(email);
                }
                ((Activity) MainActivity.context).runOnUiThread(() -> {
                    receptor.onBackPressed();
                    receptor.onBackPressed();
                    Toast.makeText(MainActivity.context, R.string.block_user_success, Toast.LENGTH_LONG).show();
                });
            } else {
                ((Activity) MainActivity.context).runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.block_user_failure, Toast.LENGTH_LONG).show());
            }
        }
    }

    private void blockUser() {
        new AlertDialog.Builder(MainActivity.context, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction)
                .setCancelable(true)
                .setTitle(MainActivity.context.getString(R.string.block_user))
                .setMessage(MainActivity.context.getString(R.string.block_user_confirmation_text))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    // Nothing is sent when the cloud model has no camera for this channel, since
                    // the user's email comes from that camera.
                    final CloudCamera cloudCamera = cloud
                            .getCameraByDeviceGuid(containedChannelId.server);
                    if (cloudCamera != null) {
                        final String email = cloudCamera.user;
                        final JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("caption", email);
                            // case-insensitive exact match of the user's address
                            jsonBody.put("blocked_user_email", "^(?i)" + email.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0") + "(?-i)$");
                        } catch (JSONException ignore) {
                            // If the body cannot be built, no request is sent.
                            return;
                        }

                        cloud.blockUser(jsonBody, new BlockUserHandler(ScreenChannelSettings.this));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
                .show();
    }

    /**
     * Receives the erase reply with the same success rule as BlockUserHandler, but it also needs
     * the screen to still be attached to an activity; otherwise the result is dropped.
     */
    private static class EraseDeviceHandler extends JsonResponseHandler {
        WeakReference<ScreenChannelSettings> weakReceptor = null;

        EraseDeviceHandler(ScreenChannelSettings receptor) {
            weakReceptor = new WeakReference<ScreenChannelSettings>(receptor);
        }

        @Override
        public void process(Response response) {
            try {
                final JSONObject json = new JSONObject(response.received_string);
                doProcess(json.optInt("success", 0));
            } catch (Exception ignore) {
                doProcess(0);
            }
        }

        @Override
        public void failed(Response response) {
            doProcess(0);
        }

        private void doProcess(int success) {
            final ScreenChannelSettings receptor = weakReceptor.get();
            final Activity activity;
            if (receptor != null) {
                activity = receptor.getActivity();
            }
            else {
                activity = null;
            }
            if (activity == null) {
                return;
            }

            if (success == 1) {
                final Cloud cloud = Cloud.getInstance();
                final CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(receptor.containedChannelId.server);
                // On success the camera's cached information and its connection-key entry are
                // removed before the app returns to the wall screen.
                cloud.deleteCloudCameraInformation(cloudCamera);
                cloud.removeCameraByConnectionKey(cloudCamera.connectionKey());

                activity.runOnUiThread(() -> {
                    ((MainActivity)MainActivity.context).showWallScreen();
                    Toast.makeText(MainActivity.context, R.string.erase_device_success, Toast.LENGTH_LONG).show();
                });
            } else {
                activity.runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.erase_device_failure, Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Binds one button to its screen producer.
     */
    private class MainMenuClickListener implements View.OnClickListener {
        Callable<Screen> fn;

        MainMenuClickListener(Callable<Screen> function) {
            fn = function;
        }

        @Override
        public void onClick(View v) {
            try {
                // Any exception from the producer or from navigation is caught and logged, so a
                // failing button leaves the screen as it is.
                Screen currScreen = fn.call();
                goToCloudChannelScreen(currScreen);
            } catch (Exception ignore) {
                Timber.d(getClass().getSimpleName(), "Failed to navigate cloud camera menu");
            }
        }
    }

    /**
     * Loads the id only once; later calls keep the stored value. With no id in the arguments, the
     * screen leaves itself through onBackPressed.
     */
    private void loadChannelIdFromBundle() {
        if (containedChannelId == null) {
            containedChannelId = getArguments().getParcelable("channel_id");
            if (containedChannelId == null) {
                Timber.d(getClass().getSimpleName(), "No channel ID");

                onBackPressed();
            }
        }
    }
}
