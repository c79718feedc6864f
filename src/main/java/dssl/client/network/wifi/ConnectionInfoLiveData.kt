/*
 * Publishes the current Wi-Fi connection info as LiveData. It hands the base class a receiver and
 * an intent filter, and each matching broadcast, as well as each activation, re-reads
 * WifiManager.connectionInfo into the value, so observers get a fresh reading when they start and
 * after network-state or location-mode changes.
 */
package dssl.client.network.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import dssl.client.lifecycle.BroadcastReceiverLiveData

class ConnectionInfoLiveData(context: Context) : BroadcastReceiverLiveData<WifiInfo>(context) {

    override val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionInfo()
        }
    }

    override val filter: IntentFilter = IntentFilter().apply {
        addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
    }

    /**
     * Looked up on every access rather than stored; checkNotNull throws IllegalStateException with
     * this message if the service is unavailable.
     */
    private val wifiManager: WifiManager
        get() = checkNotNull(ContextCompat.getSystemService(applicationContext, WifiManager::class.java)) {
            "${WifiManager::class.java.canonicalName} is not a supported system service."
        }

    override fun onActive() {
        super.onActive()
        updateConnectionInfo()
    }

    fun updateConnectionInfo() {
        value = wifiManager.connectionInfo
    }
}
