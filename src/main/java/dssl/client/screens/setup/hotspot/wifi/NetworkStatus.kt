package dssl.client.screens.setup.hotspot.wifi

import androidx.annotation.StringRes
import dssl.client.R

/**
 * NotEntered and Empty are kept as separate states from Valid; only Empty carries an error.
 */
sealed class NetworkStatus(@StringRes val errorRes: Int? = null) {
    object Valid : NetworkStatus()
    object NotEntered : NetworkStatus()
    object Empty : NetworkStatus(R.string.wifi_network_empty)
}
