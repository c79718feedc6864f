/*
 * Discovery screen that lists trassir registrators from two sources, local network discovery and
 * the cloud, in one ExpectancePreferenceCategory and lets the user add one. onStart subscribes to
 * the event bus windows, starts local discovery, and either refreshes cloud health or loads
 * trailed servers from the repository; onStop removes the subscriptions and disposes of the
 * pending load. Each source reports through a start, an add and a finish handler. The start and
 * finish handlers set and clear one flag per source, and the wait indicator is hidden only once
 * both flags are clear. Items are keyed by connection key, and the models map turns a clicked key
 * back into its model.
 */
package dssl.client.screens.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.DiscoveryLocalTrassirModels;
import dssl.client.events.EnumerateCloudTrassirModels;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.LocalTrassir;
import dssl.client.restful.LocalTrassirModel;
import dssl.client.restful.Server;
import dssl.client.restful.TrassirModel;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import timber.log.Timber;

public class ScreenSetupDiscovery extends RegistratorCreator {
    public static final String PREFERENCE_KEY_ADD_REGISTRATOR = "preference_key_add_registrator";

    /**
     * True while the cloud source is delivering models; the local finish handler reads it to
     * decide whether to keep the wait indicator visible.
     */
    private boolean starting_discovery_cloud_devices = false;
    private boolean starting_discovery_registrators = false;
    /**
     * Category holding the discovered items. Ordering-as-added is turned off in onCreate, so items
     * are sorted by title rather than by arrival.
     */
    private ExpectancePreferenceCategory discovered = null;
    /**
     * Maps connection key to model. Both add handlers check it to ignore repeats, so each key
     * yields one item for the life of this fragment.
     */
    private HashMap<String, TrassirModel> models = new HashMap<>();

    /**
     * Pending trailed-server load, disposed in onStop so results stop arriving once the screen is
     * no longer started.
     */
    private Disposable trailedServersDisposable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_discovery);
        discovered = (ExpectancePreferenceCategory) findPreference("preference_key_category_discovering");
        discovered.setOrderingAsAdded(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // see onStartReceivingLocalTrassirModels and onFinishReceivingLocalTrassirModels
        // see onStartReceivingCloudTrassirModels and onFinishReceivingCloudTrassirModels
        discovered.setWaitIndicatorVisibility(View.VISIBLE);

        // Subscribing here and unsubscribing in onStop limits bus events to the started state.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        SubscriptionWindow.getDiscoverySubscription().subscribe(this);

        // start discovery
        if (MainActivity.discovery != null) {
            MainActivity.discovery.start();
            // trigger discovering app active state
            onStartReceivingLocalTrassirModels(null);
        }

        // cloud discovery
        Cloud cloud = Cloud.getInstance();
        // When online, only device health is refreshed. When offline and the connection is not
        // disabled, trailed servers are loaded and each one is passed to addCloudTrassirModel. The
        // start and finish handlers are wired to subscription and termination so the cloud flag
        // tracks the load. Errors are only logged, and doAfterTerminate still clears the flag.
        if (cloud.isOnline()) {
            cloud.updateHealths();
        } else if (!cloud.isDisabledConnection()) {
            trailedServersDisposable = TrassirApp.Companion.getInstance().getAppComponent().getServerRepository()
                    .getAllTrailedServersForUser(cloud.getUser())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> onStartReceivingCloudTrassirModels(null))
                    .doAfterTerminate(() -> onFinishReceivingCloudTrassirModels(null))
                    .subscribe(this::addCloudTrassirModel, Timber::e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (trailedServersDisposable != null) {
            trailedServersDisposable.dispose();
            trailedServersDisposable = null;
        }

        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        SubscriptionWindow.getDiscoverySubscription().unsubscribe(this);
        // see onStartReceivingLocalTrassirModels and onFinishReceivingLocalTrassirModels
        // see onStartReceivingCloudTrassirModels and onFinishReceivingCloudTrassirModels
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.preference_category_discovery);
    }

    @Override
    public void onDestroyView() {
        // stop discovery
        if (MainActivity.discovery != null) {
            // Shutdown is tied to the view, whereas start runs on every onStart.
            MainActivity.discovery.shutdown();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String item_key = preference.getKey();
        if (item_key != null) {
            // Add trassir
            if (item_key.contentEquals(PREFERENCE_KEY_ADD_REGISTRATOR)) {
                navigation.navigateTo(new RegistratorAccession());
                return true;
            }

            // Select discovered trassir registrator
            TrassirModel model = models.get(item_key);
            if (model instanceof CloudTrassirModel) {
                // createCloudTrassir comes from RegistratorCreator; a local model instead opens
                // RegistratorAccession prefilled with that model.
                createCloudTrassir((CloudTrassirModel)model);
            } else if (model instanceof LocalTrassirModel) {
                RegistratorAccession accession = new RegistratorAccession();
                accession.model = (LocalTrassirModel)model;
                navigation.navigateTo(accession);
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void onStartReceivingCloudTrassirModels(EnumerateCloudTrassirModels profile) {
        starting_discovery_cloud_devices = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = { Subscribe.Tags.Produced, Subscribe.Tags.Create })
    @UiThread
    public void addCloudTrassirModel(CloudTrassirModel model) {
        // Skipped when the fragment is detached, since the new item needs the activity as its
        // context.
        if (getActivity() == null)
            return;

        // A model whose connection key was already seen, from either source, adds no second item.
        if (models.containsKey(model.getConnectionKey())) {
            return;
        }

        models.put(model.getConnectionKey(), model);

        // Create preference registrator item
        DiscoveredRegistratorItem item = new DiscoveredRegistratorItem(getActivity());
        item.setTitle(String.format("%s [%s]", model.getName(), model.getAccount()));
        item.setKey(model.getConnectionKey());
        // Locked if already added
        Server server = MainActivity.settings.getServerConnection(model.getConnectionKey());
        // Only a CloudTrassir stored under the same connection key locks the item; a server of
        // another type under that key leaves it enabled.
        if (server instanceof CloudTrassir) {
            item.setEnabled(false);
            item.setSummary(getString(R.string.preference_summary_added));
        }
        discovered.addPreference(item);

        Timber.d("add cloud trassir model: " + model.getName() + " key: " + model.getConnectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void onFinishReceivingCloudTrassirModels(EnumerateCloudTrassirModels action) {
        // Re-evaluates every discovered item after a cloud pass. Keys unknown to Cloud are
        // skipped. Already-added servers stay locked. Other items are enabled and shown as online
        // in the success colour or offline in the error colour. A null health, or any other
        // connection state, leaves the summary as it was.
        for (int index = 0; index < discovered.getPreferenceCount(); index++) {
            Preference pref = discovered.getPreference(index);
            if (pref instanceof DiscoveredRegistratorItem) {
                DiscoveredRegistratorItem discoveredItem = (DiscoveredRegistratorItem)pref;
                CloudTrassirModel model = Cloud.getInstance().getTrassirModel(pref.getKey());
                if (model != null) {
                    DeviceHealth health = model.getHealth();

                    // Locked if already added
                    Server server = MainActivity.settings.getServerConnection(model.getConnectionKey());
                    if (server instanceof CloudTrassir) {
                        discoveredItem.setEnabled(false);
                        discoveredItem.setSummary(getString(R.string.preference_summary_added));
                    } else {
                        if (health != null) {
                            discoveredItem.setEnabled(true);
                            if (health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED) {
                                discoveredItem.setSummary(getString(R.string.preference_summary_online));
                                discoveredItem.setSummaryTextColor(getResources().getColor(R.color.colorSuccess));
                            }
                            if (health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED) {
                                discoveredItem.setSummary(getString(R.string.preference_summary_offline));
                                discoveredItem.setSummaryTextColor(getResources().getColor(R.color.colorError));
                            }
                        }
                    }

                    discoveredItem.willBeInvalidate();
                }
            }
        }

        // Clears its own flag first, then hides the indicator only if local discovery has also
        // finished. For example, if the cloud finishes while local discovery still runs, the
        // indicator stays visible.
        starting_discovery_cloud_devices = false;
        if (starting_discovery_registrators) {
            return;
        }
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void onStartReceivingLocalTrassirModels(DiscoveryLocalTrassirModels action) {
        starting_discovery_registrators = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = { Subscribe.Tags.Produced, Subscribe.Tags.Create })
    @UiThread
    public void addLocalTrassirModel(LocalTrassirModel model) {
        if (getActivity() == null)
            return;

        if (models.containsKey(model.getConnectionKey())) {
            return;
        }
        models.put(model.getConnectionKey(), model);

        // Create preference registrator item
        DiscoveredRegistratorItem item = new DiscoveredRegistratorItem(getActivity());
        item.setTitle(String.format("%s [%s]", model.getName(), model.getAddress()));
        item.setKey(model.getConnectionKey());
        // Lock if already added
        for (Server server : MainActivity.settings.getAddedServersById(model.getGuid())) {
            if (server instanceof LocalTrassir) {
                item.setEnabled(false);
                item.setSummary(getString(R.string.preference_summary_added));
                break;
            }
        }
        discovered.addPreference(item);

        Timber.d("add local trassir model: %s key: %s", model.getName(), model.getConnectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void onFinishReceivingLocalTrassirModels(DiscoveryLocalTrassirModels action) {
        // Mirrors the cloud finish handler: the indicator stays visible while the cloud flag is
        // still set.
        starting_discovery_registrators = false;
        if (starting_discovery_cloud_devices) {
            return;
        }
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    /**
     * A separate type lets onFinishReceivingCloudTrassirModels pick the discovered items out from
     * any other preferences in the category.
     */
    public class DiscoveredRegistratorItem extends CustomPreference {

        DiscoveredRegistratorItem(FragmentActivity context) {
            super(context);
        }

    }

}
