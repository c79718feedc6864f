/*
 * A shared Filterable whose getFilter always returns the EmptyFilter object.
 */
package dssl.client.widgets

import android.widget.Filter
import android.widget.Filterable

object NotFilterable: Filterable {
    override fun getFilter(): Filter {
        return EmptyFilter
    }
}
