/*
 * Draws an overlay on top of video showing the channel icon, the channel and server names, the
 * frame rate, the container and the frame size. A channel comes either as a full Channel object or
 * as an id. With an id, the names arrive later from an io-thread subscription, which is replaced
 * on each refresh and disposed on detach. The fps and stream-info groups are visible only in full
 * style, and only once their data has arrived. Most view changes are posted to the UI queue.
 */
package dssl.client.video.v2.videoview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible

import dssl.client.R
import dssl.client.extensions.RunBehavior
import dssl.client.extensions.runOnUiThread
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class OsdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    companion object Params {
        const val STYLE_FULL = 0
        const val STYLE_COMPACT = 1
    }

    /**
     * An equal value returns early. Any value other than the two styles is stored before
     * changeStyle throws.
     */
    var style: Int = STYLE_FULL
        set(newStyle) {
            if (newStyle == field) {
                return
            }
            field = newStyle
            changeStyle(newStyle)
        }

    private var channelId: ChannelId? = null
    private var channelInfoSubscription: Disposable? = null
    /**
     * These flags become true once data has arrived and are never reset. Combined with style, they
     * decide whether each group is visible.
     */
    private var showFpsGroup = false
    private var showInfoGroup = false

    init {
        // The layout has to be inflated first, because the style setter eventually looks up child
        // groups.
        View.inflate(context, R.layout.layout_video_osd, this)
        context.obtainStyledAttributes(attrs, R.styleable.OsdView, defStyle, 0)?.apply {
            // A missing attribute yields 0, which equals the initial STYLE_FULL, so the setter
            // returns early and posts nothing.
            style = getInt(R.styleable.OsdView_osdStyle, 0)
            recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The subscription is resubscribed here because detaching disposes it.
        if (channelId != null) {
            updateOsdInfo()
        }
    }

    override fun onDetachedFromWindow() {
        channelInfoSubscription?.dispose()
        super.onDetachedFromWindow()
    }

    fun setChannel(channel: Channel) {
        channelId = channel.id
        updateIcon(channel.id)
        findViewById<TextView>(R.id.text_channel_name).text = channel.name
        findViewById<TextView>(R.id.text_server_name).text = channel.parentDeviceName

        val color = Channel.getChannelColor(channel)
        // Only direct TextView children are tinted. Text views nested inside other containers keep
        // their color.
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.setTextColor(color)
        }
    }

    fun setChannel(channelId: ChannelId?) {
        this.channelId = channelId
        if (channelId != null) {
            updateOsdInfo()
        }
    }

    fun updateFps(fps: Int) {
        // Once shown, the fps group is not hidden by this method. A zero fps or compact style
        // never shows it on this path.
        if (!findViewById<Group>(R.id.group_fps).isVisible) {
            if (style == STYLE_FULL && fps != 0) {
                findViewById<Group>(R.id.group_fps).isVisible = true
                showFpsGroup = true
            }
        }
        findViewById<TextView>(R.id.text_fps).text = fps.toString()
    }

    fun updateContainerText(container: String) {
        findViewById<TextView>(R.id.text_container)?.let {
            // The flag is set inside the posted block so it changes together with the visibility
            // update on the UI thread.
            it.post {
                showInfoGroup = true
                it.text = container
                updateStyleDependentUi()
            }
        }
    }

    fun startChannelNameMarquee() {
        findViewById<TextView>(R.id.text_channel_name).isSelected = true
    }

    fun stopChannelNameMarquee() {
        findViewById<TextView>(R.id.text_channel_name).isSelected = false
    }

    fun updateSizeText(size: String) {
        findViewById<TextView>(R.id.text_frame_size)?.let {
            it.post {
                showInfoGroup = true
                it.text = size
                updateStyleDependentUi()
            }
        }
    }

    fun updateOsdInfo() {
        // The previous request is disposed first so a late response for an earlier channel cannot
        // overwrite the current names.
        channelInfoSubscription?.dispose()
        val id = channelId
        if (id != null) {
            updateIcon(id)
            channelInfoSubscription = Channel
                .getChannelInfoSubscription(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { Timber.i("Fetching channel info failed, reason: ${it.message}") },
                    onSuccess = {
                        post {
                            // The first value of the result is the channel name, and the second is
                            // the server name.
                            findViewById<TextView>(R.id.text_channel_name).text = it.first
                            findViewById<TextView>(R.id.text_server_name).text = it.second
                        }
                    }
                )

            // The color is resolved from the id alone, independently of whether the name request
            // succeeds.
            post {
                val color = Channel.getChannelColor(id)
                for (i in 0 until childCount) {
                    (getChildAt(i) as? TextView)?.setTextColor(color)
                }
            }
        }
    }

    private fun updateIcon(channelId: ChannelId) = runOnUiThread(
        RunBehavior.SYNC_UI_ONLY
    ) {
        if (!findViewById<ImageView>(R.id.image_channel_icon).isVisible) {
            findViewById<ImageView>(R.id.image_channel_icon).isVisible = true
        }

        // Cloud cameras take priority over remote channels, which take priority over
        // fromCloudTrassir. For example, a remote channel that also has fromCloudTrassir gets
        // ic_remote.
        val iconResource = when {
            channelId.fromCloudCamera -> {
                if (channelId.isMerged) {
                    R.drawable.ic_merged
                } else {
                    R.drawable.ic_cloud_channel
                }
            }
            channelId.isRemote() -> {
                R.drawable.ic_remote
            }
            channelId.fromCloudTrassir -> {
                R.drawable.ic_cloud_registrator
            }
            else -> {
                R.drawable.ic_registrator
            }
        }

        findViewById<ImageView>(R.id.image_channel_icon).setImageResource(iconResource)
    }

    private fun changeStyle(newStyle: Int) {
        // The two styles are only validated here and share the same visibility routine.
        when (newStyle) {
            in arrayOf(STYLE_COMPACT, STYLE_FULL) -> updateStyleDependentUi(newStyle)
            else -> throw IllegalArgumentException("Unknown style type")
        }
    }

    /**
     * The default argument reads the current style. changeStyle passes the new value explicitly.
     */
    private fun updateStyleDependentUi(newStyle: Int = style) {
        post {
            // For example, in compact style with fps already received, the fps group stays hidden.
            // Switching back to full style shows it again.
            findViewById<Group>(R.id.group_fps).isVisible =
                newStyle == STYLE_FULL && showFpsGroup
            findViewById<Group>(R.id.group_stream_info).isVisible =
                newStyle == STYLE_FULL && showInfoGroup
            requestLayout()
        }
    }
}
