/*
 * Builds a bottom bar whose content view comes from the layout_custom_snackbar_content layout and
 * also animates itself in and out. make walks up from the given container to the nearest
 * FrameLayout, inflates the content into it, and sets the text and duration. An action, once set,
 * is shown, and a click runs the listener and then dismisses the bar with the action event. The
 * bar's swipe behavior refuses every swipe, so swiping never dismisses it.
 */
package dssl.client.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.snackbar.BaseTransientBottomBar
import dssl.client.R

class CustomSnackbar private constructor(parent: ViewGroup, private val contentLayout: CustomSnackbarContentLayout) :
    BaseTransientBottomBar<CustomSnackbar>(parent, contentLayout, contentLayout) {

    companion object {
        /**
         * Durations in milliseconds: 4000 here and 10000 for LENGTH_LONG.
         */
        @JvmField
        val LENGTH_SHORT = 5 * 800

        @JvmField
        val LENGTH_LONG = 5 * 2000

        /**
         * Checks the container itself first, so a FrameLayout container is returned as is; a
         * LinearLayout inside a FrameLayout returns that FrameLayout. A null container or no
         * FrameLayout ancestor gives null.
         */
        private fun findSuitableParent(container: ViewGroup?): ViewGroup? {
            var view: ViewGroup? = container

            while (view != null) {
                if (view is FrameLayout) {
                    return view
                }
                view = view.parent as? ViewGroup
            }
            return null
        }

        @JvmStatic
        fun make(container: ViewGroup, text: CharSequence, duration: Int): CustomSnackbar {
            val parent = findSuitableParent(container)

            // Throws IllegalArgumentException with this message when no FrameLayout is found.
            requireNotNull(parent) {
                "No suitable parent found from the given container. Please provide a valid container."
            }

            // Inflated against the parent for layout params but not attached; the cast fails
            // unless the layout root is a CustomSnackbarContentLayout.
            val content =
                LayoutInflater.from(parent.context).inflate(R.layout.layout_custom_snackbar_content, parent, false)
                        as CustomSnackbarContentLayout

            return CustomSnackbar(parent, content).setText(text).setDuration(duration)
        }
    }

    override fun getNewBehavior(): SwipeDismissBehavior<out View> {
        return NoSwipeBehavior()
    }

    fun setText(text: CharSequence): CustomSnackbar {
        contentLayout.messageView.text = text
        return this
    }

    fun setText(resId: Int): CustomSnackbar {
        val text = context.getText(resId)
        return setText(text)
    }

    fun setAction(text: CharSequence, listener: (View) -> Unit): CustomSnackbar {
        val actionView = contentLayout.actionView

        actionView.text = text
        actionView.visibility = View.VISIBLE
        actionView.setOnClickListener {
            listener(it)
            // The listener runs before dismissal, so it still sees the bar shown.
            dispatchDismiss(Callback.DISMISS_EVENT_ACTION)
        }

        return this
    }

    fun setAction(text: CharSequence, listener: View.OnClickListener): CustomSnackbar {
        return setAction(text) { listener.onClick(it) }
    }

    open class Callback : BaseCallback<CustomSnackbar>() {
        companion object {
            const val DISMISS_EVENT_SWIPE = 0
            const val DISMISS_EVENT_ACTION = 1
            const val DISMISS_EVENT_TIMEOUT = 2
            const val DISMISS_EVENT_MANUAL = 3
            const val DISMISS_EVENT_CONSECUTIVE = 4
        }
    }

    /**
     * Returning false from canSwipeDismissView rejects every swipe, so the bar goes away only on
     * timeout, on the action or when dismissed in code.
     */
    private class NoSwipeBehavior : SwipeDismissBehavior<View>() {

        override fun canSwipeDismissView(child: View): Boolean {
            return false
        }
    }
}
