/*
 * Supplies the selectable cloud regions, each pairing a name string, a flag drawable and an
 * IsoCode. The list is built once at construction from two parallel resource arrays, keeping only
 * names mapped to a code, and construction fails if any code is left without one. Each row shows
 * the name with its flag drawn at the start. Filtering is delegated to NotFilterable.
 */
package dssl.client.screens.cloud

import android.content.Context
import android.view.View
import android.widget.Filterable
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import dssl.client.R
import dssl.client.common.ListAdapter
import dssl.client.extensions.Rect
import dssl.client.widgets.NotFilterable

class RegionAdapter(context: Context, @LayoutRes layoutRes: Int) :
    ListAdapter<RegionAdapter.Data>(
        context,
        context.createDataList(),
        layoutRes
    ), Filterable by NotFilterable {

    companion object {
        /**
         * Keys are string resource ids, so regions-array entries whose ids are missing here are
         * skipped without error.
         */
        private val NAME_RES_IDS_TO_ISO_CODES = mapOf(
            R.string.china to IsoCode.China,
            R.string.europe to IsoCode.Europe,
            R.string.kazakhstan to IsoCode.Kazakhstan,
            R.string.russian_federation to IsoCode.RussianFederation,
            R.string.usa to IsoCode.UnitedStates,
            R.string.ukraine to IsoCode.Ukraine,
            R.string.united_kingdom to IsoCode.UnitedKingdom
        )

        private val ISO_CODES = IsoCode.values().toSet()

        private fun Context.createDataList(): List<Data> {
            val resultList = mutableListOf<Data>()

            val processedIsoCodes = mutableSetOf<IsoCode>()

            val nameResIds = resources.obtainTypedArray(R.array.cloud_registration_regions)
            val flagResIds = resources.obtainTypedArray(R.array.cloud_registration_flags)

            // The flags array is read at the same index as the names array, so both arrays must
            // list regions in the same order.
            repeat(nameResIds.length()) { index ->
                val nameResId = nameResIds.getResourceId(index, 0)

                NAME_RES_IDS_TO_ISO_CODES[nameResId]?.let { isoCode ->
                    processedIsoCodes += isoCode
                    resultList += Data(nameResId, flagResIds.getResourceId(index, 0), isoCode)
                }
            }

            // Both typed arrays are recycled before the check runs, so a failing check still
            // leaves them released.
            nameResIds.recycle()
            flagResIds.recycle()

            // if there is some ISO code without a corresponding string resource, the resources are not up-to-date
            check(processedIsoCodes == ISO_CODES) { "cloud_registration_regions does not contain names for all known ISO codes." }

            return resultList.toList()
        }
    }

    data class Data(@StringRes val nameResId: Int, @DrawableRes val flagResId: Int, val isoCode: IsoCode)

    override fun bindView(view: View, position: Int) {
        displayItem(view as TextView, getItem(position))
    }

    fun displayItem(view: TextView, isoCode: IsoCode) {
        displayItem(view, getItem(isoCode))
    }

    /**
     * The call to first throws if no row has the code. The construction check ensures every listed
     * IsoCode has a row.
     */
    private fun getItem(isoCode: IsoCode) = data.first { it.isoCode == isoCode }

    private fun displayItem(view: TextView, item: Data) {
        view.setText(item.nameResId)
        val flagDrawable = view.context.getDrawable(item.flagResId)

        // Bounds are set by hand because setCompoundDrawablesRelative draws using the drawable's
        // own bounds rather than its intrinsic size.
        flagDrawable?.bounds = Rect(
            0,
            0,
            view.resources.getDimensionPixelSize(R.dimen.cloud_registration_flag_width),
            view.resources.getDimensionPixelSize(R.dimen.cloud_registration_flag_height)
        )

        view.setCompoundDrawablesRelative(flagDrawable, null, null, null)
    }
}
