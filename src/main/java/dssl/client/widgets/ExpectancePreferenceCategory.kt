/*
 * A preference category whose bound layout holds a progress bar that callers can show or hide as a
 * wait indicator.
 */
package dssl.client.widgets

import android.content.Context
import android.preference.PreferenceCategory
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

import dssl.client.R

class ExpectancePreferenceCategory @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                             defStyleAttr: Int = R.attr.expectancePreferenceCategoryStyle,
                                                             defStyleRes: Int = 0): PreferenceCategory(context, attrs, defStyleAttr, defStyleRes) {

    private var progressBar: ProgressBar? = null

    override fun onBindView(view: View) {
        super.onBindView(view)

        // The bar is looked up in whatever view was last bound. Until the first bind it stays
        // null.
        progressBar = view.findViewById(R.id.preference_category_progress)
    }

    fun setWaitIndicatorVisibility(visibility: Int) {
        // This does nothing before the first bind. The value is not stored, so a newly bound view
        // shows the layout's own visibility.
        progressBar?.visibility = visibility
    }
}
