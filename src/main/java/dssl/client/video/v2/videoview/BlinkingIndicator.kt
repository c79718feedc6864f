package dssl.client.video.v2.videoview

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dssl.client.R
import timber.log.Timber

/**
 * Shows one message per dot of the loader, queuing later messages so each appears only when the
 * loader moves to its next dot.
 */
class BlinkingIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle),
    BlinkingLoader.BlinkListener {

    private var loadingDetails: TextView? = null
    private var blinkingLoader: BlinkingLoader? = null

    /**
     * Cleared when a message is taken from the queue and set again once that message is shown, so
     * only one queued message is in flight at a time.
     */
    private var finish = true
    /**
     * True until the first message of a cycle is shown; while true, messages are shown directly
     * instead of being queued.
     */
    private var start = true

    private var msg_last = ""
    private val msgStack = ArrayList<String>()

    init {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.indicator_layout, this)
        // Stops the layout transition from animating ancestors when the details text changes size.
        findViewById<LinearLayout>(R.id.indicator_layout).layoutTransition?.setAnimateParentHierarchy(false)

        blinkingLoader = findViewById(R.id.loading_indicator)
        blinkingLoader?.listener = this

        loadingDetails = findViewById(R.id.loading_details)
        loadingDetails?.text = ""
    }

    /**
     * Stops the loader, which calls onFinishBlinking and clears the queue again; the text is
     * blanked so no old message stays visible.
     */
    fun resetState() {
        msgStack.clear()
        finish = true
        start = true
        loadingDetails?.text = ""
        blinkingLoader?.startCondition()
    }

    /**
     * Shows [msg] in [loadingDetails] right away and moves the loader on
     * when nothing is queued and a new cycle is starting,
     * otherwise queues it in [msgStack] until the loader asks for the next one.
     */
    fun incrementPos(msg: String) {
        if (msgStack.isEmpty() && start) {
            start = false
            loadingDetails?.text = msg
            blinkingLoader?.incrementPos()
        } else
            msgStack.add(msg)
    }

    /**
     * Shows the message taken from [msgStack] in [onNextAnimation]
     * once the next dot starts blinking.
     */
    override fun onStartBlinking() {
        if (!finish) {
            loadingDetails?.text = msg_last
            finish = true
        }
    }

    override fun onNextAnimation() {
        /*Take the next queued message and move the loader to the next dot*/
        if (msgStack.isNotEmpty() && !start && finish) {
            // Holds further dequeues until onStartBlinking shows msg_last.
            finish = false
            msg_last = msgStack[0]
            Timber.d("pop front ${msg_last}")
            msgStack.removeAt(0)
            blinkingLoader?.incrementPos()
        }
    }

    override fun onFinishBlinking() {
        /*clear the stack using [msgStack.clear] method*/
        /*reset the start [flag] for the next sync*/
        msgStack.clear()
        // Resetting both flags lets the next incrementPos show its message immediately and restart
        // the loader.
        finish = true
        start = true
    }
}
