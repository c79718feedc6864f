/*
 * Shows a channel's health history as a pull-to-refresh list and drives the presenter, which in
 * turn drives the interactor. newInstance stores the channel id in the arguments, onCreateView
 * builds the presenter, adapter, header row and scroll listener, and onResume asks the presenter
 * to fill the table. The adapter takes its row count and contents from the presenter. Swiping down
 * discards the rows and reloads, while scrolling to the end loads the next page. The list-redraw
 * and refreshing-indicator callbacks post their work to the UI thread.
 */
package dssl.client.screens.cloudchannel.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.NestedScreen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.ResourceUtils;

import timber.log.Timber;

public class HealthHistoryTableView extends NestedScreen implements HealthHistoryContracts.IView {

    private HealthHistoryContracts.IPresenter presenter;
    private SwipeRefreshLayout swipeRefrashParentView = null;
    private ListView historyEntriesListView = null;
    private HealthHistoryAdapter healthHistoryAdapter = null;
    private ChannelId containedChannelId = null;
    private HistoryScrolledToEndListener historyScrollListener = null;

    public HealthHistoryTableView() {
        setSectionId(R.layout.cloud_channel_history_screen);
    }

    public static HealthHistoryTableView newInstance(ChannelId channelId) {

        final HealthHistoryTableView instance = new HealthHistoryTableView();

        // A new instance normally has no arguments yet, so a fresh bundle is made; the presenter
        // and interactor both read channel_id from it.
        Bundle args = instance.getArguments();
        if (args == null)
            args = new Bundle();

        args.putParcelable("channel_id", channelId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast relies on the section layout's root being a SwipeRefreshLayout.
        swipeRefrashParentView = (SwipeRefreshLayout) super.onCreateView(inflater, container, savedInstanceState);
        // A new presenter is built on each view creation, so loaded rows do not outlive the view.
        presenter = new HealthHistoryTablePresenter(this, new CloudDataLayerDoorway(), Cloud.getInstance(), getArguments());
        swipeRefrashParentView.setOnRefreshListener(new SwipeHealthRefresher());
        healthHistoryAdapter = new HealthHistoryAdapter(MainActivity.context, R.layout.cloud_channel_health_entry);

        final View headerView = inflater.inflate(R.layout.cloud_channel_health_header, null);
        historyEntriesListView = swipeRefrashParentView.findViewById(R.id.cloud_channel_history_list);
        // The header counts in totalItemCount, which the scroll listener compares against, while
        // the ListView passes positions without the header to the adapter's getView.
        historyEntriesListView.addHeaderView(headerView);
        historyEntriesListView.setAdapter(healthHistoryAdapter);
        historyScrollListener = new HistoryScrolledToEndListener();
        historyEntriesListView.setOnScrollListener(historyScrollListener);

        return swipeRefrashParentView;
    }

    @Override
    public void onStart() {
        Timber.i("HealthHistoryTableView.onStart");
        super.onStart();

        loadChannelIdFromBundle();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads on every resume; after onStop has asked for a full refresh, the first answer
        // replaces the old rows.
        presenter.fillTable();
        swipeRefrashParentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        swipeRefrashParentView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks a full refresh, so the next load starts at offset 0 and clears the rows held from
        // before.
        presenter.discardHistoryOnRefresh();
        SubscriptionWindow.getChannelSubscription(containedChannelId).unsubscribe(this);
        swipeRefrashParentView.setRefreshing(false);
        swipeRefrashParentView.destroyDrawingCache();
        swipeRefrashParentView.clearAnimation();
    }

    @Override
    public void resetState() {
        swipeRefrashParentView.setRefreshing(false);
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.health_history);
    }

    @Override
    public void resetNumberOfLastHistoryItem() {
        historyScrollListener.resetLastLastItem();
    }

    @Override
    public void invaldateHistoryList() {
        // Posting to the list runs the adapter refresh on the UI thread whichever thread the
        // presenter calls from; the lambda captures local copies of both fields.
        final HealthHistoryAdapter copy = healthHistoryAdapter;
        final ListView copy2 = historyEntriesListView;
        historyEntriesListView.post(() -> {
            copy.notifyDataSetChanged();
            copy2.invalidateViews();
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        ((Activity) MainActivity.context).runOnUiThread(() -> swipeRefrashParentView.setRefreshing(refreshing));
    }

    private void loadChannelIdFromBundle() {
        if (containedChannelId == null) {
            containedChannelId = getArguments().getParcelable("channel_id");
            if (containedChannelId == null) {
                Timber.d(getClass().getSimpleName(), "No channel ID");
                // Without a channel id the screen leaves at once.
                onBackPressed();
            }
        }
    }

    /**
     * The ArrayAdapter's own item array stays empty; the count and every row come from the
     * presenter.
     */
    public class HealthHistoryAdapter extends ArrayAdapter<String> {

        @SuppressWarnings("ConstantConditions")
        private LayoutInflater inflater = null;

        HealthHistoryAdapter(Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater.from(context));
        }


        @Override
        public int getCount() {
            return presenter.getHistoryEntryCount();
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public View getView(final int position,  View convertView, ViewGroup parent) {

            // A recycled row already carries its holder as its tag, so the widgets are looked up
            // only when a row is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cloud_channel_health_entry, null);

                final HealthEntryViewHolder holder = new HealthEntryViewHolder();

                holder.healthCondition = convertView.findViewById(R.id.cloud_channel_health_condition);
                holder.sdcardCondition = convertView.findViewById(R.id.cloud_channel_sdcard_condition);
                holder.time = convertView.findViewById(R.id.cloud_channel_health_time);

                convertView.setTag(holder);

            }

            final HealthEntryViewHolder holder = (HealthEntryViewHolder) convertView.getTag();
            presenter.fillEntry(holder, position);


            return convertView;
        }

        public class HealthEntryViewHolder implements HealthHistoryContracts.HealthEntryViewInterface {
            TextView healthCondition;
            TextView time;
            ImageView sdcardCondition;

            @Override
            public void setTimeText(String time) {
                this.time.setText(time);
            }

            @Override
            public void setSdCardPicture(SdCardCondition condition) {
                // Each condition picks a drawable; NOT_AVAILABLE shares the default branch.
                switch (condition) {
                    case AVAILABLE:
                        sdcardCondition.setImageResource (R.drawable.sdcard_available);
                        break;
                    case ABSENT:
                        sdcardCondition.setImageResource(R.drawable.sdcard_absent);
                        break;
                    case NOT_AVAILABLE:
                    default:
                        sdcardCondition.setImageResource(R.drawable.sdcard_not_available);
                        break;
                }
            }

            @Override
            public void setHealthCondition(String condition, HealthCondition healthCondition) {

                this.healthCondition.setText(condition);
                // UNKNOWN marks rows that could not be filled and uses the primary text colour.
                switch (healthCondition) {
                    case GOOD:
                        this.healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.colorSuccess));
                        break;
                    case BAD:
                        this.healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
                        break;
                    case UNKNOWN:
                        this.healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
                        break;
                }
            }
        }
    }

    private class SwipeHealthRefresher implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Discarding first makes fillTable's request start at offset 0 and lets the answer
            // replace the whole table.
            presenter.discardHistoryOnRefresh();
            presenter.fillTable();
        }
    }

    private class HistoryScrolledToEndListener implements AbsListView.OnScrollListener {

        private int lastLastItem = 0;

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Only the history list triggers paging, and nothing happens until the presenter has
            // had a response.
            if (absListView.getId() == R.id.cloud_channel_history_list) {

                if (presenter.hasResponse() == false)
                    return;


                // Pull-to-refresh is enabled only while the first item, the header, is at the top,
                // so dragging down mid-list scrolls instead.
                swipeRefrashParentView.setEnabled(firstVisibleItem == 0);

                // Load the next page once the end of the list is reached for the first time
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {

                    // Example: a header plus 100 rows gives totalItemCount 101, and reaching it
                    // requests offset 100. Once 100 more rows arrive, reaching 201 requests again.
                    // An empty page leaves the total at 101, so no further request is sent.
                    if (lastItem > lastLastItem) {
                        lastLastItem = lastItem;
                        swipeRefrashParentView.setRefreshing(true);
                        presenter.requestDeviceHealthHistory();
                    }
                }
            }
        }

        /**
         * Called through the presenter when a full refresh clears the rows, so the end of the new,
         * shorter list can trigger paging again.
         */
        void resetLastLastItem() {
            lastLastItem = 0;
        }

        @Override
        public void  onScrollStateChanged(AbsListView view, int scrollState) {}
    }
}
