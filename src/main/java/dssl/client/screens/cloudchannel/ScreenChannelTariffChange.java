package dssl.client.screens.cloudchannel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Predicate;

import com.google.android.material.tabs.TabLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.ServiceEditEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudTariffs;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.NestedScreen;
import dssl.client.util.Utils;
import dssl.client.widgets.CarouselSelectorView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Screen for choosing a cloud tariff, archive depth and, on merged channels, the main and sub
 * stream bitrates of one channel; it then sends a service add, edit or remove request for the
 * channel's device.
 */
public class ScreenChannelTariffChange extends NestedScreen implements CarouselSelectorView.OnSelectedIndexChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    private static final String ARGUMENT_CHANNEL_ID = "channel_id";
    private static final int ERROR_POSITION = 2;
    private static final int TARIFFS_LAYOUT_POSITION = 1;
    private static final int PROGRESS_BAR_POSITION = 0;

    private static final int TARIFF_TAB_POSITION = 0;
    private static final int BITRATE_TAB_POSITION = 1;
	private ViewGroup containedView;

	private CloudTariffs.Tariff tariffs[] = null;
	private CloudTariffs.Tariff currentTariff = null;
	private Channel channel = null;

    private CloudTariffs.Tariff selectedTariff = null;

	private CarouselSelectorView tariffSelector;
	private CarouselSelectorView depthSelector;

	private TextView depthChangeDisclaimer = null;

	private Button applyButton = null;

	private android.app.ProgressDialog dialog = null;

	private SwitchCompat mainstreamSwitch = null;
	private TextView mainstreamSwitchLabel = null;
	private EditText mainstreamText = null;

	private int mainstreamBitrate = 0;
	private SwitchCompat substreamSwitch = null;

	private TextView substreamSwitchLabel = null;

	private EditText substreamText = null;
	private int substreamBitrate = 0;
	private double transitionCost = 0;
	private String currency = "";

    private TextView totalCostText;
	private ViewFlipper flipper = null;


    public ScreenChannelTariffChange() {
		setSectionId(R.layout.cloud_channel_tariff_change_screen);
	}

	public static ScreenChannelTariffChange newInstance(ChannelId channelId) {
		ScreenChannelTariffChange fragment = new ScreenChannelTariffChange();
		Bundle args = fragment.getArguments();

		args.putParcelable(ARGUMENT_CHANNEL_ID, channelId);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// While this screen is shown the window is panned instead of resized when the soft keyboard appears
		if(MainActivity.currentAPI >= 22){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	public void onPause() {
		if(MainActivity.currentAPI >= 22){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		super.onPause();
	}


	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containedView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Without a view the screen removes itself from the back stack and reports an error.
        if (containedView == null) {
			getActivity().getSupportFragmentManager().popBackStack();
			goBackWithError("Cannot create view", false);
			return null;
		}


		containedView.setVisibility(View.VISIBLE);

		final Bundle args = getArguments();

        final ChannelId id = args.getParcelable(ARGUMENT_CHANNEL_ID);

		channel = MainActivity.settings.getChannel(id);

		// An unknown channel id also closes the screen; the partly built view is returned so the
		// fragment still has a view.
		if (channel == null) {
			getActivity().getSupportFragmentManager().popBackStack();
			goBackWithError(getString(R.string.empty_wall_connection_error_title), false);

			return containedView;
		}



		final Cloud cloud = Cloud.getInstance();
		String currencyCode = cloud.getUserCurrency();

		currency = Utils.getCurrencySymbol(currencyCode);


		final TabLayout tabs = containedView.findViewById(R.id.cloud_channel_tariff_tabs);
		final ViewGroup tariffsLayout = containedView.findViewById(R.id.tariff_tab_content);

		if (channel.id.isMerged) {
			final ViewGroup mainStreamBitrateLayout = containedView.findViewById(R.id.bitrate_tab_content);

			mainstreamSwitch = mainStreamBitrateLayout.findViewById(R.id.mainstream_switch);
			mainstreamSwitchLabel = mainStreamBitrateLayout.findViewById(R.id.mainstream_switch_label);
			mainstreamText = mainStreamBitrateLayout.findViewById(R.id.mainstream_text);

			substreamSwitch = mainStreamBitrateLayout.findViewById(R.id.substream_switch);
			substreamSwitchLabel = mainStreamBitrateLayout.findViewById(R.id.substream_switch_label);
			substreamText = mainStreamBitrateLayout.findViewById(R.id.substream_text);
			if (channel.main_bitrate_kb != 0) {
				mainstreamText.setText(String.format(Locale.getDefault(), "%d", channel.main_bitrate_kb));
			}
			if (channel.sub_bitrate_kb != 0) {
				substreamText.setText(String.format(Locale.getDefault(), "%d", channel.sub_bitrate_kb));
			}

			mainstreamSwitch.setChecked(channel.isMainStreamAvailable());
			mainstreamSwitch.setOnCheckedChangeListener(this);
			mainstreamText.addTextChangedListener(new BitrateTextWatcher(mainstreamText));
			mainstreamText.setOnFocusChangeListener(this);

			substreamSwitch.setChecked(channel.isSubStreamAvailable());
			substreamSwitch.setOnCheckedChangeListener(this);
			substreamText.addTextChangedListener(new BitrateTextWatcher(substreamText));
			substreamText.setOnFocusChangeListener(this);

			tabs.setVisibility(View.VISIBLE);
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					View view = getTabContent(tab);
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					View view = getTabContent(tab);
					view.setVisibility(View.GONE);
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}

				private View getTabContent(TabLayout.Tab tab) {
					int position = tab.getPosition();

					if (position == TARIFF_TAB_POSITION)
						return tariffsLayout;
					else if (position == BITRATE_TAB_POSITION)
						return mainStreamBitrateLayout;
					else
						throw new IllegalArgumentException(String.format("Unknown tab position %d", position));
				}
			});
		}

		totalCostText = containedView.findViewById(R.id.cloud_channel_tariff_total_cost);
		applyButton = containedView.findViewById(R.id.cloud_channel_tariff_apply_button);
		applyButton.setOnClickListener(this);

		flipper = containedView.findViewById(R.id.cloud_channel_flipper);

		if (!CloudTariffs.areTariffsAvailable()) {
			// Tariffs are loaded first when not yet cached; the success callback runs on a
			// background thread, so the list is built on the UI thread.
			// A screen left before the reply has no activity, and then nothing is built.
			cloud.getTariffs(() -> {
				final Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(() -> updateTariffs(tariffsLayout, inflater));
			}, () -> this.showError());
		} else {
			updateTariffs(tariffsLayout, inflater);
		}

		return containedView;
	}

	private void showError(){
		// The failure callback can also arrive off the UI thread, so the flipper is switched on
		// the UI thread.
		final Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(() -> flipper.setDisplayedChild(ERROR_POSITION));
	}

	private void updateTariffs(View tariffsLayout, LayoutInflater inflater) {
		flipper.setDisplayedChild(TARIFFS_LAYOUT_POSITION);

		tariffs = CloudTariffs.getTariffs();
		currentTariff = findTariff(t -> t.id == channel.tariffId);

		Map<String, String> names = new LinkedHashMap<>();
		Set<Long> depths = new TreeSet<>();

		if (tariffs != null) {
			for (CloudTariffs.Tariff tariff : tariffs) {
				if (!tariff.actual)
					continue;
				// Only tariffs whose type matches the channel kind are listed: "merge_channel"
				// tariffs for merged channels, all others for plain ones. Retired tariffs are
				// skipped.
				if (tariff.type.equals("merge_channel") != channel.id.isMerged)
					continue;

				// Several tariffs share a title and differ only in archive depth, so each title is
				// listed once in first-seen order, while every depth goes into a sorted set.
				if (!names.containsKey(tariff.title)) {
					final float bitrateMB = tariff.bitrate_mb;
					final DecimalFormat df = new DecimalFormat("#.##");
					final String strBitrate = df.format(bitrateMB);
                    final String bitrate = String.format(Locale.getDefault(), "%s %s", strBitrate, getResources().getString(R.string.mbit_per_sec));

					String text;
					if (tariff.hw_merge_enabled) { // Change tariff: add "Hardware soldering enabled" for hardware merge
                        text = bitrate + getResources().getString(R.string.hw_merge_enabled);
					}
					else {
						text = bitrate;
					}
					names.put(tariff.title, text);
				}

				depths.add(tariff.archive_depth_days);
			}
		}

		tariffSelector = tariffsLayout.findViewById(R.id.tariff_selector);
		fillTariffSelector(inflater, tariffSelector, names);

		depthSelector = tariffsLayout.findViewById(R.id.depth_selector);
		fillDepthSelector(inflater, depthSelector, depths);

		fillDisclaimers();

		setSelectedTariff();
		setDepthEnabled();
		calculateCost();
	}

	private CloudTariffs.Tariff findTariff(Predicate<CloudTariffs.Tariff> predicate) {
		if (tariffs == null || predicate == null)
			return null;

		for (CloudTariffs.Tariff t : tariffs) {
			try {
				// A predicate that throws counts as no match for that tariff, and the search goes
				// on to the next one.
				if (predicate.test(t))
					return t;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private void calculateCost() {
		final Calendar mycal = Calendar.getInstance();

		// Get the number of days in that month
		int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH); // 28..31

		double price = 0;

		boolean enabled = true;
		if (selectedTariff != null) {
			price = selectedTariff.price;

			if (channel.id.isMerged) {
				mainstreamBitrate = 0;
				substreamBitrate = 0;
				if (mainstreamSwitch.isChecked()) {
					try {
						mainstreamBitrate = Integer.parseInt(mainstreamText.getText().toString());
					} catch (Exception ignored) {
					}
					// Below 64 kbit/s, including empty or unparsable text, the stream is priced at
					// 64 but the apply button stays disabled until the field holds a valid value.
					if (mainstreamBitrate < 64) {
						enabled = false;
						mainstreamBitrate = 64;
					}
				}

				if (substreamSwitch.isChecked()) {
					try {
						substreamBitrate = Integer.parseInt(substreamText.getText().toString());
					} catch (Exception ignored) {
					}
					if (substreamBitrate < 64) {
						enabled = false;
						substreamBitrate = 64;
					}
				}
				// On merged channels the tariff price is per kbit/s of total bitrate, e.g. a price
				// of 0.01 with 512 main and 64 sub gives 5.76; a switched-off stream adds 0
				// kbit/s.
				price *= mainstreamBitrate + substreamBitrate;
			}

            // Every selected tariff costs at least 0.01 per day of the current month, so on a
            // 30-day month the shown price is never below 0.30, even when the tariff price is
            // zero.
            if (price < 0.01 * daysInMonth)
				price = 0.01 * daysInMonth;
		}

		DecimalFormat df = new DecimalFormat("#.##");

		String suffix = getResources().getString(R.string.month);
        String formattedCost = String.format(Locale.getDefault(), "%s %s/%s", df.format(price), currency, suffix);

        totalCostText.setText(formattedCost);

        String label;

        // Applying is only offered when the tariff differs from the current one (no tariff
        // selected differs only from a channel that has one) or a merged channel's bitrate
        // differs from the saved one; otherwise the button shows the current tariff and is
        // disabled.
        if ((selectedTariff == null ? channel.tariffId != 0 : currentTariff == null ||
                currentTariff.id != selectedTariff.id) ||
                (channel.id.isMerged &&
                        (channel.main_bitrate_kb != mainstreamBitrate ||
                                channel.sub_bitrate_kb != substreamBitrate))
		) {
			// The transition charge is one day's share of the monthly price, e.g. 9.30 over 31
			// days gives 0.30; with no tariff selected the price is 0, so the label reads as a
			// free change.
			transitionCost = price / daysInMonth;
			if (transitionCost > 0) {
				// Rounding down keeps the shown charge from going above the computed one, so 0.299
				// shows as 0.29, not 0.3.
				df.setRoundingMode(RoundingMode.DOWN);
				String realHint = df.format(transitionCost);
				label = getContext().getString(R.string.transit_for, realHint, currency);
			} else {
                label = getResources().getString(R.string.free_tariff_change);
            }
		} else {
			label = getResources().getString(R.string.current_tariff);
			enabled = false;
		}

		applyButton.setText(label);
		applyButton.setEnabled(enabled);
	}

	private void setDepthEnabled() {
		boolean enabled = false;

		if (tariffSelector != null) {
			View selectedItem = tariffSelector.selectedItem();
			if (selectedItem != null) {
				String name = (String) selectedItem.getTag();
				if (name != null && !name.equals("no_tariff"))
					enabled = true;
			}
		}

		// The depth carousel is only enabled or disabled once it has a selected item, so an empty
		// carousel is left untouched.
		if (depthSelector != null && (TextView) depthSelector.selectedItem() != null) {
			depthSelector.setEnabled(enabled);
		}
	}

	private void fillTariffSelector(LayoutInflater inflater, CarouselSelectorView view, Map<String, String> map) {
		int selectedIndex = 0, index = 0;

		// add No tariff plan
		View item = inflater.inflate(R.layout.item_tariff_selector, view, false);
		item.setTag("no_tariff");
		view.addView(item);
		index++;

		for (Map.Entry<String, String> entry : map.entrySet()) {
			item = inflater.inflate(R.layout.item_tariff_selector, view, false);

			TextView name = item.findViewById(R.id.tariff_name);

			name.setText(entry.getKey());

			if (!channel.id.isMerged) {
				TextView desc = item.findViewById(R.id.tariff_description);
				desc.setVisibility(View.VISIBLE);
				desc.setText(entry.getValue());
			}

			item.setTag(entry.getKey());
			view.addView(item);

			if (currentTariff != null && entry.getKey().equals(currentTariff.title))
				selectedIndex = index;

			index++;
		}

		view.setSelectedIndex(selectedIndex);
		view.setOnSelectedIndexChangeListener(this);
	}

	private void fillDepthSelector(LayoutInflater inflater, CarouselSelectorView view, Set<Long> depths) {
		int selectedIndex = 0, index = 0;

		for (long depth : depths) {
			// Depth items are inflated against the tariff carousel only for layout parameters;
			// each is then added to the depth carousel.
			View depthView = inflater.inflate(R.layout.item_depth_selector, tariffSelector, false);
			TextView text = depthView.findViewById(R.id.depth);
			String textKey = String.format(Locale.getDefault(), "%d %s", depth, getResources().getString(R.string.depth_days));

			text.setText(textKey);
			// The depth tag is a Long, which setSelectedTariff casts back to read it.
			text.setTag(depth);

			view.addView(text);

			if (currentTariff != null && currentTariff.archive_depth_days == depth)
				selectedIndex = index;
			index++;
		}

		view.setSelectedIndex(selectedIndex);
		view.setOnSelectedIndexChangeListener(this);
	}

	private void fillDisclaimers() {
		if (containedView == null) return;

		LinearLayout scrollViewLayout =
                containedView.findViewById(R.id.cloud_channel_tariff_disclaimers_layout);
        if (scrollViewLayout == null) return;

        depthChangeDisclaimer = new TextView(MainActivity.context);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 13;
        depthChangeDisclaimer.setLayoutParams(layoutParams);
        depthChangeDisclaimer.setVisibility(View.GONE);
        scrollViewLayout.addView(depthChangeDisclaimer);

		if (channel.id.isMerged) {
			TextView mergeChannelDisclaimer = new TextView(MainActivity.context);
			mergeChannelDisclaimer.setLayoutParams(layoutParams);
			mergeChannelDisclaimer.setText(getResources().getString(R.string.merge_channel_disclaimer));
			scrollViewLayout.addView(mergeChannelDisclaimer);
		}

		TextView hint = new TextView(MainActivity.context);

		hint.setLayoutParams(layoutParams);
		hint.setText(getResources().getString(R.string.tariff_change_disclaimer));

		scrollViewLayout.addView(hint);

        // Merged channels show only the general disclaimers, not the tariff-specific ones from
        // CloudTariffs.
        if (channel.id.isMerged) {
            return;
        }

		final String[] disclaimers = CloudTariffs.getDisclaimers();
		if (disclaimers == null) return;

        for (String disclaimer : disclaimers) {
            hint = new TextView(MainActivity.context);

            hint.setLayoutParams(layoutParams);

            hint.setText(disclaimer);

            scrollViewLayout.addView(hint);
        }
	}

	@Override
	public String getScreenTitle() {
		return MainActivity.context.getString(R.string.change_tarrif);
	}

	private void setSelectedTariff() {
		// The selected tariff is the one matching both the chosen title and the chosen depth; a
		// combination no tariff offers gives null.
		selectedTariff = findTariff(t -> {
			if (t == null || tariffSelector == null || depthSelector == null) return false;

			View view = tariffSelector.selectedItem();
			if (view == null) return false;

			String name = (String) view.getTag();

			view = depthSelector.selectedItem();
			if (view == null) return false;
			long depth = (Long) view.getTag();

			return t.title.equals(name) && t.archive_depth_days == depth;
		});
	}

	@Override
	public void onSelectedIndexChange(View view, int index) {
		setSelectedTariff();

		if (view == tariffSelector) {
			setDepthEnabled();
			// A title with no tariff at the current depth makes the depth carousel step back so it
			// can land on a depth that exists for that title.
			if (selectedTariff == null
					&& depthSelector != null
					&& depthSelector.isEnabled()
			) {
				depthSelector.showPrevious();
				return;
			}
		} else if (view == depthSelector) {
			if (selectedTariff == null) {
				// A depth that doesn't exist for the chosen title is flipped away from again, and
				// the cost is left as it was.
				depthSelector.repeatFlip();
				return;
			} else {
				int visibility = View.GONE;
				// The depth disclaimer is shown only when the new archive is longer than the
				// current one.
				if (currentTariff != null
						&& selectedTariff.archive_depth_days > currentTariff.archive_depth_days) {

                    String res = getResources().getString(R.string.depth_change_disclaimer);
                    String hintDepthDays = String.format(Locale.getDefault(), res, selectedTariff.archive_depth_days);
                    depthChangeDisclaimer.setText(hintDepthDays);

                    visibility = View.VISIBLE;
                }
				depthChangeDisclaimer.setVisibility(visibility);
			}
		}

		calculateCost();
	}

	private void ServiceJsonFill(JSONObject serviceJSON) throws JSONException {
		if (channel == null || selectedTariff == null || serviceJSON == null)
			return;

		serviceJSON.put("device_guid", channel.id.getServerId());
		serviceJSON.put("resource_guid", channel.id.channel);
		serviceJSON.put("service_type", selectedTariff.type);
		serviceJSON.put("archive_depth", selectedTariff.archive_depth_days);

		serviceJSON.put("tariff_id", selectedTariff.id);
		serviceJSON.put("tariff", selectedTariff.title);

		// Bitrate keys are removed for switched-off streams, so an existing service entry doesn't
		// keep a stale value.
		if (channel.id.isMerged) {
			// Change tariff: add bitrate to service
			// Main bitrate
			if (mainstreamSwitch.isChecked()) {
				serviceJSON.put("main_bitrate_kb", mainstreamBitrate);
			} else {
				serviceJSON.remove("main_bitrate_kb");
			}

			// Sub bitrate
			if (substreamSwitch.isChecked()) {
				serviceJSON.put("sub_bitrate_kb", substreamBitrate);
			} else {
				serviceJSON.remove("sub_bitrate_kb");
			}
		}
	}

	private void goBackWithError(String error, boolean isExpected) {
        if (error == null) error = "";
        if (isExpected) {
            // For expected failures the message adds that the tariff has not been changed.
            error += ". " + this.getString(R.string.tariff_has_not_been_changed);
        }
		Toast.makeText(MainActivity.context, error, Toast.LENGTH_LONG).show();
		navigateBack();
	}

	@Override
	public void onClick(View v) {
		Bundle param = new Bundle();
		final Cloud cloud = Cloud.getInstance();

		if (cloud.isDemoAccount()) {
			String reason = getString(R.string.demo_account_changes_rejected);
			Toast.makeText(MainActivity.context, reason, Toast.LENGTH_LONG).show();
			return;
		}

		// Only paid changes are blocked when the balance is at or below the allowed negative
		// limit; free changes and removals still go through.
		if (transitionCost != 0 && cloud.getUserBalance() <= cloud.getUserMaxNegativeBalance()) {
			String reason = getString(R.string.insufficient_funds);
			Toast.makeText(MainActivity.context, reason, Toast.LENGTH_LONG).show();
			return;
		}

		if (channel == null) {
			goBackWithError(getString(R.string.empty_wall_connection_error_title), true);
			return;
		}

		final String deviceGuid = channel.id.getDeviceGuidInternal();

		CloudCamera camera = cloud.getCameraByDeviceGuid(deviceGuid);
		if (camera == null) {
			goBackWithError(getString(R.string.empty_wall_connection_error_title), true);
			return;
		}

		final JSONObject deviceJSON = camera.json_device;
		JSONArray services = deviceJSON.optJSONArray("services");
		if (services == null) {
			try {
				services = new JSONArray();
				deviceJSON.put("services", services);
			} catch (JSONException e) {
				e.printStackTrace();
				Timber.e(e);
				goBackWithError("services field is unreachable", true);
				return;
			}
		}

		JSONObject serviceJSON = null;

		boolean isAdding = false;
		// The service entry for this channel is the one whose resource_guid equals the channel id.
		// If none exists and a tariff is chosen, a new entry is appended and the request becomes
		// an add.
		for (int i = 0; i < services.length(); i++) {
			try {
				JSONObject _json = services.getJSONObject(i);
				String _resource_guid = _json.optString("resource_guid", "");
				if (_resource_guid.equals(channel.id.channel)) {
					serviceJSON = _json;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Timber.e(e);
				goBackWithError("Cannot parse services json", true);
				return;
			}
		}

		if (selectedTariff != null && serviceJSON == null) {
			// adding new service
			serviceJSON = new JSONObject();
			services.put(serviceJSON);
			isAdding = true;
		}

		try {
			ServiceJsonFill(serviceJSON);
		} catch (Exception e) {
			e.printStackTrace();
			Timber.e(e);
			goBackWithError("Cannot fill service json", true);
			return;
		}

		final JSONArray devices = new JSONArray();
		devices.put(deviceJSON);

		dialog = android.app.ProgressDialog.show(MainActivity.context,
				getString(R.string.changing_tariff), getString(R.string.please_wait), true);

		String url;

		// With no tariff selected the service is removed, and on a merged channel the server's
		// channels are reset to empty first.
		if (selectedTariff == null) {
			if (channel.id.isMerged) {
				MainActivity.settings.setServerChannels(camera.id, new Server.Channels());
			}
			analytics.logEvent("tariff_remove", param); // Change tariff analytics: service remove
			url = "/service-remove";
		} else if (isAdding) {
			param.putString("type", "ADDED");
			analytics.logEvent("tariff_change", param); // Change tariff analytics: service add
			url = "/service-add";
		} else {
			param.putString("type", "EDITED");
			analytics.logEvent("tariff_change", param); // Change tariff analytics: service edit
			url = "/service-edit";
		}
		// The subscription must be in place before the request is sent; both result handlers
		// unsubscribe it again.
		SubscriptionWindow.getCloudSubscription().subscribe(this);
		cloud.serviceEdit(devices, url, camera);
	}


	/**
	 * Called when the checked state of a compound button has changed.
	 *
	 * @param compoundButton The compound button view whose state has changed.
	 * @param b              The new checked state of buttonView.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		if (compoundButton == mainstreamSwitch) {
			mainstreamText.setEnabled(b);
		} else if (compoundButton == substreamSwitch) {
			substreamText.setEnabled(b);
		}
		calculateCost();
	}

	@Override
	public void onFocusChange(View view, boolean b) {
		EditText editText = (EditText) view;
		int val = 0;
		try {
			val = Integer.parseInt(editText.getText().toString());
		} catch (Exception ignored) {
		}
		// Leaving a bitrate field below 64, or empty, resets it to 64, the same minimum that
		// calculateCost enforces. This runs on focus gain as well as focus loss.
		if (val < 64) {
			editText.setText("64");
		}
	}

	@Subscribe(tagged = Subscribe.Tags.Finish)
	@UiThread
	public void healthUpdated(ServiceEditEvent event) {
		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
		if (dialog != null) {
			dialog.dismiss();
		}
		Channel chan = MainActivity.settings.getChannel(channel.id);
		// Success is judged from the channel state after the update. A merged channel may
		// disappear when its service is removed, so a missing channel counts as success only in
		// that case.
		if ((channel.id.isMerged && selectedTariff == null) || chan != null) {
			if ((channel.id.isMerged && selectedTariff == null && chan == null) ||
					(selectedTariff == null && chan.tariffId == 0) ||
					(selectedTariff != null && chan.tariffId == selectedTariff.id &&
							(!chan.id.isMerged || (chan.main_bitrate_kb == mainstreamBitrate && chan.sub_bitrate_kb == substreamBitrate))
					)
			) {
				navigateBack();
			} else {
				String error = "Some error occurred";
				goBackWithError(error, false);
			}
			return;
		}
		goBackWithError(getString(R.string.empty_wall_connection_error_title), false);
	}

	@Subscribe(tagged = Subscribe.Tags.Failed)
	@UiThread
	public void tariffChangeFailed(ServiceEditEvent event) {
		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
		if (dialog != null) {
			dialog.dismiss();
		}
		goBackWithError(getString(R.string.tariff_change_error), false);
	}

	private class BitrateTextWatcher implements TextWatcher {
		private TextView me = null;

		BitrateTextWatcher(TextView textView) {
			me = textView;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int val = 0;
			try {
				val = Integer.parseInt(s.toString());
			} catch (Exception ignored) {
			}
			// 0xffff is 65535, so larger values are clamped to 65535. Setting the text calls this
			// watcher again with the clamped value, and that second pass recalculates the cost.
			if (val > 0xffff) {
				me.setText("65535");
			} else {
				calculateCost();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}
}
