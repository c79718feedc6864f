/*
 * A TextInputLayout that keeps the end-icon click listener it is given, so callers can read it
 * back later.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputLayout

class CustomTextInputLayout : com.google.android.material.textfield.TextInputLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var onEndIconClick: OnClickListener? = null

    /**
     * The listener goes to the base class first, then the same reference is kept. A null listener
     * is stored too, so the getter then returns null.
     */
    override fun setEndIconOnClickListener(endIconOnClickListener: OnClickListener?) {
        super.setEndIconOnClickListener(endIconOnClickListener)
        this.onEndIconClick = endIconOnClickListener
    }

    fun getEndIconOnClickListener() = this.onEndIconClick
}
