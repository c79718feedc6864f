/*
 * Binds group filter entries as an icon alone for the collapsed view and as an icon with a label
 * for drop-down rows. The items come from ImageTextAdapter, and this class sets its own drop-down
 * layout and shrinks the count when the favourites section is empty.
 */
package dssl.client.screens.wall

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import dssl.client.R
import dssl.client.common.ImageTextAdapter
import dssl.client.util.ResourceUtils

class GroupFilterAdapter(private val context: Context,
                         nameRes: Int,
                         imageRes: Int,
                         actionViewRes: Int,
                         dropDownViewRes: Int)
    : ImageTextAdapter(context, nameRes, imageRes, actionViewRes) {

    init {
        // Drop-down rows use dropDownViewRes, which must contain filter_icon and filter_label for
        // bindDropDownView to fill.
        dropDownItemLayout = dropDownViewRes
    }

    override fun getCount(): Int {
        val count = super.getCount()
        // one item less when the favourites section is empty
        return if (ResourceUtils.isFavouritesSectionEmpty(context)) count - 1
        else count
    }

    override fun bindView(view: View, position: Int) {
        val item = getItem(position)
        // The collapsed view's root must be an ImageView, or this cast throws.
        with(view as ImageView) {
            setImageResource(item.component2())
        }
    }

    override fun bindDropDownView(view: View, position: Int) {
        val item = getItem(position)
        // The safe calls skip any view the drop-down layout lacks, leaving that part unset.
        view.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(item.component2())
        view.findViewById<TextView>(R.id.filter_label)?.setText(item.component1())
    }
}
