/*
 * Publishes the list of Wi-Fi scan results as LiveData. It hands the base class a receiver and an
 * intent filter, and each scan-results or location-mode broadcast, as well as each activation,
 * re-reads the results into the value. Without fine location permission the value is an empty list
 * instead of a read from WifiManager.
 */
package dssl.client.network.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import dssl.client.extensions.isPermissionGranted
import dssl.client.lifecycle.BroadcastReceiverLiveData

class ScanResultsLiveData(context: Context) : BroadcastReceiverLiveData<List<ScanResult>>(context) {

    override val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateScanResults()
        }
    }

    override val filter: IntentFilter = IntentFilter().apply {
        addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Location mode changes are watched from API 23 here, lower than the API 26 threshold in
        // ConnectionInfoLiveData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
    }

    private val wifiManager: WifiManager
        get() = checkNotNull(ContextCompat.getSystemService(applicationContext, WifiManager::class.java)) {
            "${WifiManager::class.java.canonicalName} is not a supported system service."
        }

    override fun onActive() {
        super.onActive()
        updateScanResults()
    }

    fun updateScanResults() {
        // The permission is checked on every update, so granting it later takes effect on the next
        // broadcast or activation.
        value =
            if (applicationContext.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                wifiManager.scanResults
            } else {
                emptyList()
            }
    }
}
