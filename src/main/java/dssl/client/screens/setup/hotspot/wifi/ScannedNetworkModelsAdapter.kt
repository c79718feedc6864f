/*
 * Shows scanned networks by their ssid in rows built from layoutRes, and hands all Filterable
 * calls to NotFilterable.
 */
package dssl.client.screens.setup.hotspot.wifi

import android.content.Context
import android.view.View
import android.widget.Filterable
import android.widget.TextView
import dssl.client.common.ListAdapter
import dssl.client.widgets.NotFilterable

class ScannedNetworkModelsAdapter(context: Context,
        layoutRes: Int
) : ListAdapter<ScannedNetworkModel>(context, layoutRes),
    Filterable by NotFilterable {

    /**
     * The row view must be a TextView, or this cast throws ClassCastException.
     */
    override fun bindView(view: View, position: Int) {
        (view as TextView).text = getItem(position).ssid
    }
}
