/*
 * Shows each ExpandableVendorModel as one row that displays the model's image resource in
 * child_image, built on the shared ListAdapter base with the expandable_list_child layout.
 */
package dssl.client.widgets

import android.content.Context
import android.view.View
import android.widget.ImageView
import dssl.client.R
import dssl.client.common.ListAdapter
import dssl.client.models.ExpandableVendorModel

class AddCameraListAdapter(
    context: Context,
    data: List<ExpandableVendorModel>
) : ListAdapter<ExpandableVendorModel>(context, data, R.layout.expandable_list_child) {

    /**
     * Item ids come from the model's own id rather than the row position.
     */
    override fun getItemId(position: Int) = getItem(position).id

    override fun bindView(view: View, position: Int) {
        view.findViewById<ImageView>(R.id.child_image).setImageResource(getItem(position).image)
    }
}
