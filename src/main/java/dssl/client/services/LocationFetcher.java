/*
 * Finds a best location from the last known fixes of the GPS, network and passive providers, then
 * listens to all three for fresher fixes. Every candidate passes through isBetterLocation before
 * replacing currentBestLocation. Listening stops when a fix with accuracy of 100 m or better
 * arrives, when one minute passes, or at once if no provider exists or permission is refused;
 * timerRunnable then removes the listeners. getCurrentBestLocation can be read at any time and
 * stays null if no fix was found.
 */
package dssl.client.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import dssl.client.MainActivity;

public class LocationFetcher {

	/**
	 * 60,000 ms of listening before the timeout stops updates.
	 */
	private static final int FRESH_DATA_WINDOW = 1000 * 60;
	private LocationManager locationManager;
	private ServiceLocationListener gpsLocationListener;
	private ServiceLocationListener networkLocationListener;
	private ServiceLocationListener passiveLocationListener;

	private Location currentBestLocation = null;
	/**
	 * Bound to the looper of the thread that constructs the object, so timerRunnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// The intent is built but never sent; in effect the run only stops listening.
			Intent intent = new Intent(LocationFetcher.this.getClass().getPackage().getName() + ".action.LOCATION_FOUND");
			if (currentBestLocation != null) {
				intent.putExtra("location", currentBestLocation);
			}
			// The three listeners are created together, so a null GPS listener means none were
			// registered.
			if (gpsLocationListener != null) {
				locationManager.removeUpdates(gpsLocationListener);
				locationManager.removeUpdates(networkLocationListener);
				locationManager.removeUpdates(passiveLocationListener);
			}
		}
	};

	@SuppressLint("MissingPermission")
	public void fetchLocation() {
		locationManager = (LocationManager) MainActivity.context.getSystemService(Context.LOCATION_SERVICE);
		try {

			LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
			LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
			LocationProvider passiveProvider = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER);

			// getProvider yields null for a provider the device lacks; each provider is handled
			// only if present.
			if(gpsProvider != null) {
				Location gpslocation = locationManager.getLastKnownLocation(gpsProvider.getName());
				if (isBetterLocation(gpslocation, currentBestLocation))
					currentBestLocation = gpslocation;
			}

			if(networkProvider != null) {
				Location networklocation = locationManager.getLastKnownLocation(networkProvider.getName());
				if (isBetterLocation(networklocation, currentBestLocation))
					currentBestLocation = networklocation;
			}

			if(passiveProvider != null) {
				Location passiveLocation = locationManager.getLastKnownLocation(passiveProvider.getName());
				if (isBetterLocation(passiveLocation, currentBestLocation))
					currentBestLocation = passiveLocation;
			}

			gpsLocationListener = new ServiceLocationListener();
			networkLocationListener = new ServiceLocationListener();
			passiveLocationListener = new ServiceLocationListener();

			if(gpsProvider != null)
				locationManager.requestLocationUpdates(gpsProvider.getName(), 0, 0, gpsLocationListener);
			if(networkProvider != null)
				locationManager.requestLocationUpdates(networkProvider.getName(), 0, 0, networkLocationListener);
			if(passiveProvider != null)
				locationManager.requestLocationUpdates(passiveProvider.getName(), 0, 0, passiveLocationListener);

			// With no provider at all the stop runs immediately; otherwise it is delayed by the
			// one-minute window.
			if(gpsProvider == null && networkProvider == null && passiveProvider == null)
				handler.post(timerRunnable);
			else
				handler.postDelayed(timerRunnable, FRESH_DATA_WINDOW);
		} catch (SecurityException e) {
			// A missing location permission ends fetching at once.
			finish();
		}
	}

	public Location getCurrentBestLocation() {
		return currentBestLocation;
	}

	public void stopFetching() {
		finish();
	}

	private class ServiceLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Locks this listener only, not the three listeners together.
			synchronized (this) {
				if (isBetterLocation(location, currentBestLocation)) {
					currentBestLocation = location;

					// Accuracy in metres; a fix within 100 m ends listening early.
					if (currentBestLocation.hasAccuracy()
						&& currentBestLocation.getAccuracy() <= 100)
						finish();
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Removing the pending timeout first means the stop runs once, soon, instead of again after
	 * the window.
	 */
	private synchronized void finish() {
		handler.removeCallbacks(timerRunnable);
		handler.post(timerRunnable);
	}

	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return false;

		if (currentBestLocation == null)
			return true;

		// Fixes more than 60 s newer always win and more than 60 s older always lose, whatever
		// their accuracy.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 60000;
		boolean isSignificantlyOlder = timeDelta < -60000;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer)
			return true;

		else if (isSignificantlyOlder)
			return false;

		// The cast truncates toward zero, so 30.5 m against 30.0 m gives 0, counted neither more
		// nor less accurate.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// A fix 10 s newer with 250 m accuracy against 20 m has delta 230, over 200, so it loses;
		// at 150 m from the same provider the delta is 130 and it wins.
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;

		return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null)
			return provider2 == null;

		return provider1.equals(provider2);
	}
}
