/*
 * Runs the Airlink transmission of the Wi-Fi credentials and shows its progress. onAttach reads
 * auth, SSID, password and the AirlinkManager from the arguments and initializes the manager.
 * onResume starts Airlink and a timer that advances the progress bar on the main thread. When the
 * bar is full, or when the screen pauses, Airlink is stopped and the timer cancelled.
 */
package dssl.client.screens.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.camera.setup.AirlinkManager;
import dssl.client.screens.NestedScreen;
import dssl.client.widgets.MaskedProgress;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenAirlinkProgress extends NestedScreen {
	private final int PROGRESS_REFRESH_RATE = 30;
	private final int PROGRESS_DELTA = 1;
	
	private Timer timer;
	/**
	 * With integer division, 1000 / 30 gives 33 ms between ticks, about 30 updates per second.
	 */
	private int progressRefreshTime = (1000 / PROGRESS_REFRESH_RATE);
	
	private byte auth;
	private String ssid;
	private String password;
	private AirlinkManager manager = null;
	
	public ScreenAirlinkProgress() {
		super();
		setSectionId(R.layout.airlink_progress);
	}

	@Override
	public String getScreenTitle() {
		ActionBar bar = ((MainActivity) MainActivity.context).getSupportActionBar();
		if (bar != null) {
			return bar.getTitle().toString();
		} else {
			return super.getScreenTitle();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		initFromBundle();
	}
	
	private void initFromBundle() {
		Bundle args = getArguments();
		if (args != null) {
			auth = args.getByte("auth");
			ssid = args.getString("ssid");
			password = args.getString("password");
			manager = (AirlinkManager)args.getSerializable("manager");
			// initAirlink runs on attach, before onResume calls startAirlink.
			manager.initAirlink();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// manager and the other fields come from initFromBundle, so the screen must be given
		// arguments before it is attached.
		manager.startAirlink(ssid, password, auth);

		MaskedProgress wfp = getView().findViewById(R.id.progress);
		
		// Advance the progress bar; once it is full, stop and leave the setup screens
		timer = new Timer();
		// The first tick comes after 1000 ms, then one every 33 ms; each tick adds PROGRESS_DELTA
		// (1) to the bar.
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				MainActivity.runOnMainThread(() -> {
					if (wfp.getProgress() == wfp.getMax()) {
						manager.stopAirlink();
						timer.cancel();
						timer.purge();
						// Navigates back twice, leaving this screen and the one before it.
						getNavigation().contentNavigateBack();
						getNavigation().contentNavigateBack();
					}

					wfp.setProgress(wfp.getProgress() + PROGRESS_DELTA);
				});
			}
		}, 1000, progressRefreshTime);
	}
	
	@Override
	public void onPause() {
		manager.stopAirlink();
		// Stops further ticks. onResume creates a new Timer, since a cancelled java.util.Timer
		// cannot be reused.
		timer.cancel();
		super.onPause();
	}
}
