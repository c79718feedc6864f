/*
 * A toggle button that can change its checked state without calling its checked-change listener.
 * It keeps its own reference to the listener so it can detach it around a silent change and attach
 * it again afterwards.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ToggleButton

class SilentSwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyleToggle
) : ToggleButton(context, attrs, defStyleAttr) {
    /**
     * Holds the last listener set, because setChecked needs it to restore the listener after
     * muting it.
     */
    private var mListener: OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        mListener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setChecked(checked: Boolean, alsoNotify: Boolean) {
        if (alsoNotify) {
            super.setChecked(checked)
        } else {
            // The listener is removed only for the duration of the state change, so the user's
            // listener never sees it.
            super.setOnCheckedChangeListener(null)
            super.setChecked(checked)
            super.setOnCheckedChangeListener(mListener)
        }
    }
}
