/*
 * Screen listing the user's paid services with their total monthly price. After binding views in
 * onCreateView it creates the presenter and adapter, and onStart/onStop make the presenter
 * subscribe to and unsubscribe from cloud events. It switches among loading, list and no-services
 * states by changing the visibility of four views, posting UI work through the activity's
 * runOnUiThread and dropping it with a warning once detached. Tapping the no-services icon asks
 * the presenter to fetch again.
 */
package dssl.client.myservices;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.restful.ChannelId;
import dssl.client.screens.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import timber.log.Timber;

import static dssl.client.myservices.MyServicesContracts.HEADER_SERVICE_TYPE;

public class MyServicesView extends Screen implements MyServicesContracts.IView, MyServicesContracts.ServiceItemClickListener {

    /**
     * Views are filled in by ButterKnife.bind in onCreateView and are null before that.
     */
    @BindView(R.id.services_content)
    RecyclerView recyclerView;

    @BindView(R.id.top_bar)
    View topBarLayout;

    @BindView(R.id.total_price)
    TextView totalPrice;

    @BindView(R.id.progress_indicator)
    ProgressBar progressBar;

    @BindView(R.id.info_layout)
    ConstraintLayout infoLayout;

    @BindView(R.id.myservices_plaque_icon)
    ImageView noServicesImageView;

    private MyServicesAdapter serviceAdapter;
    private MyServicesContracts.IPresenter presenter;

    /**
     * Tells the Screen base which layout to inflate.
     */
    public MyServicesView() {
        // Required empty public constructor
        setSectionId(R.layout.myservices_view);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Timber.i("MyServices.onCreateView");
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Binding has to come before the presenter and adapter are created, since their callbacks
        // touch these views.
        ButterKnife.bind(this, view);
        presenter = new MyServicesPresenter(this);
        initRecyclerManager();
        // Retry: the icon in the no-services layout starts a new fetch.
        noServicesImageView.setOnClickListener(v -> updateServices());
        return view;
    }

    private void initRecyclerManager() {
        serviceAdapter = new MyServicesAdapter(this);
        recyclerView.setAdapter(serviceAdapter);
        // On tablets rows use a two-column grid; otherwise no layout manager is set in this code.
        if (MainActivity.isTablet()) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Headers span both columns and service rows one each: a header at position 0
                    // fills its row, then positions 1 and 2 sit side by side.
                    return serviceAdapter.getItemViewType(position) == HEADER_SERVICE_TYPE ? 2 : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onStart() {
        Timber.i("MyServices.onStart");
        super.onStart();
        // Runs on each start, so each start subscribes again and each onStop unsubscribes.
        presenter.onViewReady();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Setting the same adapter again makes RecyclerView drop its current child views, so
            // rows are rebound after the configuration change.
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        Timber.i("MyServices.onStop");
        super.onStop();
        presenter.onViewDestroy();
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.my_services);
    }

    @Override
    public void addServiceItem(AbstractListingItem item) {
        // Switches to the list state even when the adapter is not yet created.
        dismissProgress();
        if (serviceAdapter == null) return;
        // Unlike addServiceList, this adds on the calling thread.
        serviceAdapter.add(item);
    }

    @Override
    public void addServiceList(List<AbstractListingItem> items) {
        dismissProgress();
        if (serviceAdapter == null) return;
        // The adapter change is posted to the UI thread because the SortedList notifies the
        // adapter as it changes.
        runOnUiThread(() -> serviceAdapter.addAll(items));
    }

    @Override
    public void showNoServicesLayout() {
        runOnUiThread(() -> {
            topBarLayout.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            topBarLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void setTotalPrice(double total, String currencySymbol) {
        runOnUiThread(() -> {
            // Always two decimals with banker's rounding: 2.125 formats as "2.12" and 0 as "0.00".
            DecimalFormat df = new DecimalFormat("0.00");
            df.setRoundingMode(RoundingMode.HALF_EVEN);
            String result = getResources().getString(R.string.price_per_month, df.format(total), currencySymbol);
            totalPrice.setText(result);
        });
    }

    @Override
    public void onChannelServiceSelected(ChannelId channelId) {
        presenter.selectedServiceForChannel(channelId);
    }

    /**
     * Shows the top bar and list and hides the progress bar and info layout.
     */
    private void dismissProgress() {
        runOnUiThread(() -> {
            topBarLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Drops the task with a warning when the fragment has no activity, so late callbacks after
     * detaching do nothing.
     */
    private void runOnUiThread(Runnable r) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            Timber.w("Can't run task without activity");
        }
    }

    private void updateServices() {
        presenter.updateServices();
    }
}
