/*
 * A Filter that does nothing: it returns null results and publishes nothing.
 */
package dssl.client.widgets

import android.widget.Filter

internal object EmptyFilter : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults? {
        return null
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
    }
}
