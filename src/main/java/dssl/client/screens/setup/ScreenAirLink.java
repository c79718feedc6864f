/*
 * Guides the user to connect the phone to a Wi-Fi network before Airlink camera setup. While
 * resumed, the screen subscribes to connectivity events and narrows the availability receiver to
 * Wi-Fi. Each event re-reads the SSID and its auth type and redraws the status panel, step image
 * and main button. The button's tag picks its action: open system settings, or open PasswordTyper,
 * which forwards SSID, auth type, password and the AirlinkManager to ScreenAirlinkProgress. The
 * three step texts report their fitted sizes so all can share the smallest.
 */
package dssl.client.screens.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.camera.setup.AirlinkManager;
import dssl.client.common.interfaces.NestedNavigation;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.NetworkAvailability;
import dssl.client.screens.NestedScreen;
import dssl.client.util.WiFiUtils;
import dssl.client.widgets.AutoResizeTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScreenAirLink extends NestedScreen implements TextAdjustedListener {

	/**
	 * Password prompt shown over this screen. The host must set navigation (see onAttachFragment)
	 * before Proceed is pressed, because the Proceed handler calls it.
	 */
	public static class PasswordTyper extends DialogFragment
	{
		NestedNavigation navigation;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The arguments must carry "ssid", which the Next button handler puts there.
			builder.setTitle(getContext().getResources().getString(R.string.enter_password_for) + " " + getArguments().getString("ssid"))
					.setView(R.layout.password_dialog_layout)
					.setPositiveButton(R.string.proceed, (dialog, id) -> {
						dialog.dismiss();
						Fragment next = new ScreenAirlinkProgress();
						Bundle data = next.getArguments();
						// The dialog's own arguments (auth, ssid, manager) become the next
						// screen's arguments, with the typed password added under "password".
						// These are the keys ScreenAirlinkProgress reads in initFromBundle.
						data = getArguments();
						data.putString("password", ((TextInputLayout)((AlertDialog)dialog).findViewById(dssl.client.beeline.R.id.passwordField)).getEditText().getText().toString());
						data.putAll(next.getArguments());
						next.setArguments(data);
						navigation.navigateTo(next);
					});

			return builder.create();
		}
	}

	/**
	 * Values stored as the button tag; the click handler switches on them to choose between the
	 * password dialog and system settings.
	 */
	private final int NEXT_TAG = 0;
	private final int SETTINGS_TAG = 1;

	private float currentMinSize = 0.0f;
	private RelativeLayout connectivityContainer = null;
	private ImageView connectivityImage = null;
	private TextView networkName = null;
	private TextView networkStatus = null;
	private Button buttonNext = null;
	private ImageView stepImage = null;
	private AutoResizeTextView stepOne;
	private AutoResizeTextView stepTwo;
	private AutoResizeTextView stepThree;
	/**
	 * Latest fitted text size reported by each step view, keyed by view id. It is filled by
	 * onTextAdjusted and emptied once all three views have reported.
	 */
	private Map<Integer, Float> sizes = new HashMap<>();

	private WifiInfo currentInfo = null;
	private String ssid = null;
	/**
	 * Stays -1 until a connected SSID has been looked up; it is sent to the password dialog and on
	 * to the progress screen as "auth".
	 */
	private byte auth = -1;


	public ScreenAirLink() {
		super();
		setSectionId(R.layout.screen_setup_airlink);
	}

	/**
	 * Stores the manager in the arguments under "manager", the key the Next button copies into the
	 * password dialog's arguments.
	 */
	public static ScreenAirLink createInstance(AirlinkManager manager)
	{
		ScreenAirLink screen = new ScreenAirLink();

		Bundle data = screen.getArguments();
		// A freshly built fragment has no arguments yet, so a new Bundle is created.
		if (data == null) {
			data = new Bundle();
		}

		data.putSerializable("manager", manager);

		screen.setArguments(data);

		return screen;
	}

	@Override
	public String getScreenTitle() {
		// Reuses the title already shown in the activity's action bar, falling back to the base
		// title when there is no bar.
		ActionBar bar = ((MainActivity) MainActivity.context).getSupportActionBar();
		if (bar != null) {
			return bar.getTitle().toString();
		} else {
			return super.getScreenTitle();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		connectivityContainer = view.findViewById(R.id.connectivity_container);
		connectivityImage = view.findViewById(R.id.connectivity_status_image);
		networkName = view.findViewById(R.id.network_name);
		networkStatus = view.findViewById(R.id.network_status);
		buttonNext = view.findViewById(R.id.button_proceed);
		stepImage = view.findViewById(R.id.content_aware_image);
		stepOne = view.findViewById(R.id.step_one_text);
		stepTwo = view.findViewById(R.id.step_two_text);
		stepThree = view.findViewById(R.id.step_three_text);

		// Each step view calls onTextAdjusted once it has fitted its text.
		stepOne.addListener(this);
		stepTwo.addListener(this);
		stepThree.addListener(this);

		buttonNext.setOnClickListener(v -> {
			// The tag is set by updateNetworkStatus, which onResume runs before the button can be
			// pressed.
			int tag = ((Integer)v.getTag()).intValue();

			switch (tag) {
				case NEXT_TAG:
				{
					FragmentManager manager = getChildFragmentManager();
					DialogFragment dialog;
					dialog = new PasswordTyper();
					Bundle data = new Bundle();
					data.putByte("auth", auth);
					data.putString("ssid", ssid);
					// The manager is copied from this screen's own arguments, so the screen must
					// be built with createInstance.
					data.putSerializable("manager", getArguments().getSerializable("manager"));

					dialog.setArguments(data);
					dialog.show(manager, dialog.getClass().getSimpleName());
					break;
				}
				case SETTINGS_TAG:
				{
					Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(settingsIntent,0);
					break;
				}
				default:
					break;
			}
		});

		return view;
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		// Hands the host's navigation to the password dialog when it is attached as a child
		// fragment.
		if (fragment instanceof PasswordTyper) {
			((PasswordTyper)fragment).navigation = getNavigation();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Narrows the receiver to Wi-Fi while the screen is visible. onPause undoes this step and
		// the subscription in reverse order.
		MainActivity.availabilityReceiver.setType(NetworkAvailability.Receiver.WIFI);

		SubscriptionWindow.getConnectivitySubscription().subscribe(this);

		// Draws the current state at once instead of waiting for the first connectivity event.
		updateNetworkStatus();
	}

	@Override
	public void onStop() {
		Fragment fragment = (((MainActivity)MainActivity.context)).getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            DialogFragment dialog = (PasswordTyper)fragment;
            dialog.dismiss();
        }

		super.onStop();
	}
	
	@Override
	public void onPause() {
		SubscriptionWindow.getConnectivitySubscription().unsubscribe(this);

		MainActivity.availabilityReceiver.setType(NetworkAvailability.Receiver.ALL);
		super.onPause();
	}

	/**
	 * Sets the whole panel from the current SSID. With no SSID it shows error colours, gives the
	 * button the settings tag and makes the panel open settings when tapped. With an SSID whose
	 * auth type is defined it shows success. With an SSID whose auth type is AuthModeUndefined it
	 * shows an auth error and disables the button.
	 */
	private void updateNetworkStatus() {
		ssid = getCurrentSsid();

		// The button is re-enabled on every update, so one disabled by an earlier auth error
		// becomes usable again once a usable network appears.
		buttonNext.setEnabled(true);
		if (ssid == null) {
			networkName.setText(R.string.wifi_not_connected);
			networkStatus.setText(R.string.connect_to_wifi);
			connectivityContainer.setBackgroundResource(R.color.colorError);

			connectivityImage.setImageResource(R.drawable.wifi_not_ready);
			buttonNext.setTag(Integer.valueOf(SETTINGS_TAG));
			buttonNext.setText(R.string.choose_wifi);
			connectivityContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(settingsIntent,0);
				}
			});

			stepImage.setImageResource(R.drawable.connect_to_wifi_failed);
		} else {
			// Removes the settings shortcut installed while disconnected.
			connectivityContainer.setOnClickListener(null);
			networkName.setText(ssid);
			connectivityImage.setImageResource(R.drawable.wifi_ready);
			buttonNext.setTag(Integer.valueOf(NEXT_TAG));
			buttonNext.setText(R.string.step_continue);

			stepImage.setImageResource(R.drawable.connect_to_wifi_ok);

			// auth is kept in the field so the Next handler can send it to the password dialog.
			auth = WiFiUtils.getAuthTypeBySsid(ssid);

			if (auth == WiFiUtils.AuthModeUndefined) {
				networkStatus.setTextColor(MainActivity.context.getResources().getColor(R.color.colorError));
				connectivityImage.setImageResource(R.drawable.wifi_some_error);
				networkStatus.setText(R.string.wifi_auth_error);

				buttonNext.setEnabled(false);
			} else {
				networkStatus.setTextColor(MainActivity.context.getResources().getColor(R.color.colorSuccess));
				connectivityContainer.setBackgroundResource(android.R.color.transparent);
				connectivityImage.setImageResource(R.drawable.wifi_ready);
				networkStatus.setText(R.string.wifi_ready);
			}
		}
	}

	/**
	 * Returns the SSID of the connected Wi-Fi network, or null when Wi-Fi is not connected or the
	 * SSID is empty. It also refreshes currentInfo through setCurrentInfo.
	 */
	private String getCurrentSsid() {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			setCurrentInfo();
			if (currentInfo != null && currentInfo.getSSID().length() > 0) {
				ssid = currentInfo.getSSID();
			}
		}
		
		// Newer platforms report the SSID wrapped in quotes
		if (ssid != null) {
			if (MainActivity.currentAPI >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// For example "\"Home\"" becomes Home; an SSID without quotes at both ends is kept
				// as is.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length()-1);
				}
			}
		}

		return ssid;
	}
	
	private void setCurrentInfo() {
		WifiManager manager = (WifiManager)MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		currentInfo = manager.getConnectionInfo();
	}

	@Subscribe(tagged = { Subscribe.Tags.Create, Subscribe.Tags.Finish, Subscribe.Tags.Update })
	@UiThread
	public void onConnectivityChanged(NetworkInfo info) {
		// Events for other network types are ignored unless they report DISCONNECTED; null or
		// Wi-Fi events always trigger a refresh.
		if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI)
		{
			if (info == null || info.getState() != NetworkInfo.State.DISCONNECTED)
			{
				return;
			}
		}

		updateNetworkStatus();
	}

	@Override
	public void onTextAdjusted(float size, int viewId) {

		// Sizes are keyed by view id, so a repeated report from one view replaces its earlier
		// value.
		sizes.put(viewId, size);
		// Only once all three views have reported is the smallest size applied to all of them. For
		// example, reports of 14, 12 and 16 set each view's minimum and current size to 12.
		if (allTextViewsAdjusted()) {
			MainActivity.runOnMainThread(() -> {

				float min = Collections.min(sizes.values()).floatValue();
				stepOne.setMinTextSize(min);
				stepTwo.setMinTextSize(min);
				stepThree.setMinTextSize(min);
				stepOne.setTextSize(min);
				stepTwo.setTextSize(min);
				stepThree.setTextSize(min);

			});

			// Clearing starts a new round, so the next resize is applied only after all three
			// views report again.
			sizes.clear();
		}
	}

	/**
	 * True only when each of the three step views, looked up by id, has a stored size.
	 */
	private boolean allTextViewsAdjusted() {
		return sizes.containsKey(stepOne.getId()) &&
				sizes.containsKey(stepTwo.getId()) &&
				sizes.containsKey(stepThree.getId());
	}
}
