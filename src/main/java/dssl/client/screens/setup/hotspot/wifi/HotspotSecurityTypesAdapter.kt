/*
 * Shows each HotspotSecurityType in a list as a localized name. bindView passes the row to
 * displayItem, which sets the string that getNameResId picks. Filtering is delegated to
 * NotFilterable. The when in getNameResId has no else branch, so a new subtype of the sealed class
 * will not compile until it gets a string here.
 */
package dssl.client.screens.setup.hotspot.wifi

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import dssl.client.R
import dssl.client.common.ListAdapter
import dssl.client.widgets.NotFilterable

import android.widget.Filterable

class HotspotSecurityTypesAdapter(context: Context, layoutRes: Int) :
    ListAdapter<HotspotSecurityType>(context, layoutRes),
    Filterable by NotFilterable {

    override fun bindView(view: View, position: Int) {
        // The row view must be a TextView, or this cast throws.
        displayItem(view as TextView, getItem(position))
    }

    fun displayItem(view: TextView, securityType: HotspotSecurityType) {
        view.setText(getNameResId(securityType))
    }

    @StringRes
    private fun getNameResId(securityType: HotspotSecurityType): Int {
        return when (securityType) {
            HotspotSecurityType.None -> R.string.wifi_security_type_none
            HotspotSecurityType.Wep -> R.string.wifi_security_type_wep
            HotspotSecurityType.WpaPskTkip -> R.string.wifi_security_type_wpa_psk_tkip
            HotspotSecurityType.WpaPskAes -> R.string.wifi_security_type_wpa_psk_aes
            HotspotSecurityType.Wpa2PskTkip -> R.string.wifi_security_type_wpa2_psk_tkip
            HotspotSecurityType.Wpa2PskAes -> R.string.wifi_security_type_wpa2_psk_aes
        }
    }
}
