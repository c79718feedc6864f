/*
 * Holds the loaded health history rows and mediates between the list screen and the interactor.
 * fillTable starts a load, or waits for a cloud session event while the camera is not yet known.
 * requestDeviceHealthHistory asks for a page of 100 starting after the rows already held, or from
 * 0 when a full refresh is pending. pushHistory appends the page and asks the view to redraw, and
 * fillEntry turns one stored row into text, colour and an SD card picture. historyLock guards the
 * row list for appends, clears, replacement and the adapter's count.
 */
package dssl.client.screens.cloudchannel.history;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class HealthHistoryTablePresenter implements HealthHistoryContracts.IPresenter {

    protected HealthHistoryContracts.IInteractor interactor;
    /**
     * True until the next response is applied; while set, requests start at offset 0 and the next
     * pushHistory clears the held rows first.
     */
    private boolean needFullRefresh = true;
    private WeakReference<HealthHistoryContracts.IView> weakView;
    private List<HistoryEntryEntity> history;
    private final Object historyLock = new Object();
    private Bundle arguments;
    private ChannelId containedChannelId;
    /**
     * Stays false until the first pushHistory, so the view's scroll listener does not page before
     * anything has loaded.
     */
    private boolean gotResponse = false;
    private CloudDataLayerDoorway doorway;

    public HealthHistoryTablePresenter(HealthHistoryContracts.IView weakView, CloudDataLayerDoorway doorway, Cloud cloud, Bundle args) {
        history = new LinkedList<>();
        this.weakView = new WeakReference<>(weakView);
        arguments = args;
        this.doorway = doorway;
        loadArguments();
        interactor = new HealthHistoryTableInteractor(this, doorway, cloud, arguments);
    }

    public void fillTable() {
        final HealthHistoryContracts.IView view = weakView.get();

        if (view == null)
            return;

        final CloudCamera camera = Cloud.getInstance().getCameraByDeviceGuid(containedChannelId.server);
        view.setRefreshing(true);

        // Camera not known yet: subscribe and let sessionAvailable send the request once a session
        // is available, marked as a full refresh.
        if (camera == null) {
            needFullRefresh = true;
            doorway.getCloudSubscription().subscribe(this);
        } else {
            requestDeviceHealthHistory();
        }
    }

    @Subscribe
    public void sessionAvailable(SessionAvailableEvent sessionAvailableEvent) {
        // Events for any other availability state keep the subscription, so the presenter goes on
        // waiting.
        if (sessionAvailableEvent.serverAvailabilityState != Server.AvailabilityState.AVAILABLE) return;
        doorway.logDebug(this.getClass().getSimpleName(), "Cloud connection (re)created, requesting health");
        // Unsubscribing first makes this a one-shot wait; the request itself is moved to the main
        // thread.
        doorway.getCloudSubscription().unsubscribe(this);
        doorway.runOnMainThread(() -> requestDeviceHealthHistory());
    }

    public void requestDeviceHealthHistory() {
        // Example: with 100 rows held and no refresh pending, the next page starts at offset 100.
        final int offset = needFullRefresh ? 0 : history.size();

        interactor.requestDeviceHealthHistory(offset, 100);
    }

    public void discardHistoryOnRefresh() {
        needFullRefresh = true;
    }

    public void pushHistory(List<HistoryEntryEntity> newlyArrivedHistorySection) {
        final HealthHistoryContracts.IView view = weakView.get();

        if (view == null)
            return;

        gotResponse = true;

        view.setRefreshing(false);

        // Clearing when the answer arrives, rather than when the refresh is asked for, keeps the
        // old rows on screen during the reload; the view's scroll counter is reset at the same
        // time.
        if (needFullRefresh) {
            resetHistoryAndOffset(view);
            needFullRefresh = false;
        }

        if (newlyArrivedHistorySection != null) {
            synchronized (historyLock) {
                history.addAll(newlyArrivedHistorySection);
            }
        } else {
            // A null page replaces the table with an empty list instead of keeping earlier rows.
            synchronized (historyLock) {
                history = new LinkedList<>();
            }
        }

        view.invaldateHistoryList();
    }

    public int getHistoryEntryCount() {
        synchronized (historyLock) {
            return history.size();
        }
    }

    public boolean hasResponse() {
        return gotResponse;
    }

    public void fillEntry(HealthHistoryContracts.HealthEntryViewInterface entry, int position) {

        try {
            final HistoryEntryEntity entryObject = history.get(position);

            // isRed 0 is the only OK case; otherwise the stored text decides between an
            // authorization failure, when it contains either substring checked below, and a plain
            // error.
            if (entryObject.isRed == 0)
                entry.setHealthCondition(doorway.getContextString(R.string.ok), HealthHistoryContracts.HealthEntryViewInterface.HealthCondition.GOOD);
            else
            if (entryObject.healthCondition.contains("username") || entryObject.healthCondition.contains("имя пользователя"))
                entry.setHealthCondition(doorway.getContextString(R.string.authorization_failure), HealthHistoryContracts.HealthEntryViewInterface.HealthCondition.BAD);
            else
                entry.setHealthCondition(doorway.getContextString(R.string.error), HealthHistoryContracts.HealthEntryViewInterface.HealthCondition.BAD);

            // Values other than installed or absent, including the empty string of rows before any
            // SD card entry, show as not available.
            switch (entryObject.sdCardCondition) {
                default:
                    entry.setSdCardPicture(HealthHistoryContracts.HealthEntryViewInterface.SdCardCondition.NOT_AVAILABLE);
                    break;

                case "installed":
                    entry.setSdCardPicture(HealthHistoryContracts.HealthEntryViewInterface.SdCardCondition.AVAILABLE);
                    break;

                case "absent":
                    entry.setSdCardPicture(HealthHistoryContracts.HealthEntryViewInterface.SdCardCondition.ABSENT);
                    break;

            }

            // Timestamps were divided by 1000 when parsed, from microseconds to the milliseconds Date expects.
            final java.util.Date dateTime = new java.util.Date(entryObject.timestamp);
            // Only a country_code of ru or ua gets the fixed day, month, year pattern; others use
            // the platform's default date-time format.
            String localCode = doorway.getContextString(R.string.country_code);

            if(localCode.equals("ru") || localCode.equals("ua"))
                entry.setTimeText(new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(dateTime));
            else
                entry.setTimeText(SimpleDateFormat.getDateTimeInstance().format(dateTime));

        } catch (Exception e) {
            // Any exception, such as a position past the end or a null SD state reaching the
            // switch, leaves the row blank with UNKNOWN styling instead of breaking the list.
            entry.setHealthCondition("", HealthHistoryContracts.HealthEntryViewInterface.HealthCondition.UNKNOWN);
            entry.setTimeText("");
            entry.setSdCardPicture(HealthHistoryContracts.HealthEntryViewInterface.SdCardCondition.NOT_AVAILABLE);
        }
    }

    private void resetHistoryAndOffset(HealthHistoryContracts.IView view) {
        synchronized (historyLock) {
            history.clear();
        }
        view.resetNumberOfLastHistoryItem();
    }

    private void loadArguments() {
        containedChannelId = arguments.getParcelable("channel_id");
    }

}
