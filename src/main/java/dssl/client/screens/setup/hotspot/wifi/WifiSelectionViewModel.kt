/*
 * Builds the state for a screen that picks the Wi-Fi network and credentials to hand to a camera
 * hotspot setup. Scan results and the phone's current SSID are combined into a list of network
 * models. A choice from that list, or a typed SSID, becomes the selected network. Security type,
 * password and the cloud flag are held as separate live values, which are combined into validity
 * statuses. continueClicked reads the final values and posts them once as a Result to trigger
 * navigation.
 */
package dssl.client.screens.setup.hotspot.wifi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import dssl.client.camera.setup.HotspotManager
import dssl.client.extensions.combineLatest
import dssl.client.extensions.doOnChanged
import dssl.client.network.wifi.ConnectionInfoLiveData
import dssl.client.network.wifi.ScanResultsLiveData

class WifiSelectionViewModel(application: Application) : AndroidViewModel(application) {

    private val scanResults = ScanResultsLiveData(application)
    private val connectionInfo = ConnectionInfoLiveData(application)
    /**
     * Strips the surrounding quotes the connection info may wrap around the SSID, so "\"Home\""
     * becomes Home and can be compared with the plain SSIDs from the scan.
     */
    private val currentSsid = connectionInfo.map { it.ssid.removeSurrounding("\"") }.distinctUntilChanged()

    val networkModels: LiveData<List<ScannedNetworkModel>> =
        combineLatest(scanResults, currentSsid) { scanResults, currentSsid ->
                scanResults.toScannedNetworkModels(currentSsid)
            }
            .distinctUntilChanged()
            .doOnChanged {
                // Preselect the current network while nothing has been chosen yet
                if (_networkModel.value === EMPTY_NETWORK_MODEL) {
                    // The list is rebuilt on every scan, so this preselects the current network
                    // only while the sentinel is still set. Once anything is chosen or typed, it
                    // is never overridden.
                    it.firstOrNull { it.isCurrent }?.let { networkSelected(it) }
                }
            }

    /**
     * Starts at the shared sentinel instance so that "never touched" can be told apart by identity
     * from a typed SSID.
     */
    internal val _networkModel = MutableLiveData<NetworkModel>(EMPTY_NETWORK_MODEL)
    val networkModel: LiveData<NetworkModel> = _networkModel
    val networkStatus = networkModel
        .map {
            when {
                // Identity, not content, is checked here: networkChanged always creates a new
                // CustomNetworkModel. So a cleared SSID field gives Empty rather than NotEntered.
                it === EMPTY_NETWORK_MODEL -> NetworkStatus.NotEntered
                it.ssid.isEmpty() -> NetworkStatus.Empty
                else -> NetworkStatus.Valid
            }
        }
        .distinctUntilChanged()

    val securityTypes: LiveData<List<HotspotSecurityType>> = MutableLiveData(SECURITY_TYPES)
    private val _securityType = MutableLiveData<HotspotSecurityType>(HotspotSecurityType.Wpa2PskAes)
    val securityType: LiveData<HotspotSecurityType> = _securityType
    /**
     * Security type can be edited only for typed networks; a scanned network supplies its own type
     * in networkSelected.
     */
    val securityTypeAvailability = networkModel.map { it is CustomNetworkModel }

    private val _password = MutableLiveData(EMPTY_PASSWORD)
    val password: LiveData<String> = _password
    val passwordVisibility = securityType.map { it != HotspotSecurityType.None }
    val passwordStatus = combineLatest(securityType, password) { securityType, password ->
            when {
                securityType == HotspotSecurityType.None -> PasswordStatus.Valid
                // This is also an identity check against the initial value, marking a password the
                // user has not typed yet.
                password === EMPTY_PASSWORD -> PasswordStatus.NotEntered
                password.isEmpty() -> PasswordStatus.Empty
                else -> PasswordStatus.Valid
            }
        }
        .distinctUntilChanged()

    private val _shouldAddToCloud = MutableLiveData(true)
    val shouldAddToCloud: LiveData<Boolean> = _shouldAddToCloud

    private val _navigateToHotspot = MutableLiveData<Result>()
    val navigateToHotspot: LiveData<Result> = _navigateToHotspot

    /**
     * Example: a scanned network with security None and an untouched password gives Valid and
     * Valid, so this is true.
     */
    private val isInputValid: LiveData<Boolean> =
        combineLatest(networkStatus, passwordStatus) { networkStatus, passwordStatus ->
            networkStatus == NetworkStatus.Valid && passwordStatus == PasswordStatus.Valid
        }

    fun isInputValid(): LiveData<Boolean> = isInputValid

    fun networkSelected(networkModel: ScannedNetworkModel) {
        _networkModel.value = networkModel
        // Copies the scanned network's security type so the security and password statuses follow
        // the selection.
        _securityType.value = networkModel.securityType
    }

    fun networkChanged(ssid: String) {
        _networkModel.value = CustomNetworkModel(ssid)
    }

    fun securityTypeSelected(securityType: HotspotSecurityType) {
        _securityType.value = securityType
    }

    fun passwordChanged(password: String) {
        _password.value = password
    }

    fun addToCloudChanged(shouldAddToCloud: Boolean) {
        _shouldAddToCloud.value = shouldAddToCloud
    }

    /**
     * Refreshes both sources once permission exists; each then feeds networkModels through
     * combineLatest.
     */
    fun permissionGranted() {
        connectionInfo.updateConnectionInfo()
        scanResults.updateScanResults()
    }

    fun continueClicked() {
        // These !! calls hold because every backing MutableLiveData gets a non-null initial value
        // and its setter takes only non-null values.
        val networkModel = this.networkModel.value!!
        val securityType = this.securityType.value!!
        val password =
            if (securityType == HotspotSecurityType.None) EMPTY_PASSWORD else this.password.value!!
        val shouldAddToCloud = this.shouldAddToCloud.value!!

        _navigateToHotspot.value = Result(
            ssid = networkModel.ssid,
            authType = securityType.authType,
            password = password,
            shouldAddToCloud = shouldAddToCloud
        )
    }

    data class Result(
        val ssid: String,
        val authType: HotspotManager.AuthType,
        val password: String,
        val shouldAddToCloud: Boolean
    )

    companion object {
        private const val EMPTY_PASSWORD = ""

        private val SECURITY_TYPES = listOf(
            HotspotSecurityType.None,
            HotspotSecurityType.Wep,
            HotspotSecurityType.WpaPskTkip,
            HotspotSecurityType.WpaPskAes,
            HotspotSecurityType.Wpa2PskTkip,
            HotspotSecurityType.Wpa2PskAes
        )

        internal val EMPTY_NETWORK_MODEL = CustomNetworkModel("")
    }
}
