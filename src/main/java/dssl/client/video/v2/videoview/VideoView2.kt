/*
 * A ConstraintLayout that hosts one video stream: a texture surface, the OSD, the control buttons,
 * a thumbnail, a watermark and the GPIO and PTZ overlays. It implements VideoViewContract.View and
 * hands playback decisions to a VideoViewModulePresenter, which is created during init. Play
 * requests are deferred through pendingPlay until both a channel id and a surface texture exist.
 * The first texture is kept under textureLock and reattached whenever the system supplies a new
 * one. Button clicks are exposed as throttled Rx streams, and presenter-driven UI changes are
 * wrapped in runOnUiThread. In grid mode a selected view draws corner strokes that shrink three
 * seconds after selection.
 */
package dssl.client.video.v2.videoview

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children

import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.single.PermissionListener

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.listeners.FadeInListener
import dssl.client.common.listeners.FadeOutListener
import dssl.client.extensions.RunBehavior
import dssl.client.extensions.cancelAnimation
import dssl.client.extensions.activity
import dssl.client.extensions.runOnUiThread
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.ui.ThumbnailView2
import dssl.client.ui.ThumbnailView2.DisplayOptions.FitView
import dssl.client.ui.ThumbnailView2.DisplayOptions.KeepImageAspectRatio
import dssl.client.util.Utils
import dssl.client.video.GpioControl
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.videoview.ptz.PtzView
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.CustomSnackbar
import dssl.client.widgets.PtzFadingJoystick
import dssl.client.widgets.SilentSwitchButton

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The window for the button event streams. For throttleFirst, the first click passes and any click
 * within the next 200 ms is dropped.
 */
const val BUTTON_DEFAULT_THROTTLE_MS = 200L
/**
 * The duration of the overlay fades run by fadeInViews and fadeOutViews.
 */
const val DEFAULT_ANIMATION_TIME = 350L
/**
 * Read by ButtonAnimatorConfig as the duration for button fades.
 */
const val DEFAULT_APPEARANCE_ANIMATION_TIME = 300L

class VideoView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), TextureView.SurfaceTextureListener,
        VideoViewContract.View, DragDismissChild {
    /**
     * Guards savedTexture between isTextureAvailable and onSurfaceTextureAvailable.
     */
    private val textureLock = ReentrantLock()
    /**
     * The first surface texture received. While it is set, onSurfaceTextureDestroyed returns false
     * so the texture is not released, and later availability callbacks reattach it.
     * onDetachedFromWindow clears it.
     */
    private var savedTexture: SurfaceTexture? = null
    /**
     * Assigned in initLayers during init. The channelId, streamQuality and singleVideoMode setters
     * all write to it.
     */
    internal lateinit var presenter: VideoViewModulePresenter

    /**
     * Incremented once per texture update and reset by the fps job each second, so the value it
     * reports equals frames per second.
     */
    private var frameCount: Int = 0
    private var fpsJob: Job? = null
    /**
     * Created in onAttachedToWindow and disposed in onDetachedFromWindow.
     */
    private lateinit var globalLayoutsSubscription: Disposable
    /**
     * Relays global layout events, so getMicrophoneButtonVisibilityChanges can be subscribed
     * before the view is attached.
     */
    private val globalLayoutsSubject = PublishSubject.create<Any>()

    /**
     * False between hideHud and the end of showHud. While it is false, the selection corners are
     * not drawn.
     */
    private var isHudShown = true

    private var watermarkView: View? = null
    /**
     * Updated with the watermark's current alpha at the end of every dispatchDraw.
     */
    private var watermarkDefaultAlpha: Float = 1f

    var frameListener: FrameUpdateListener? = null
    var onControlModeChangeListener: OnControlModeChangeListener? = null

    var uiMode: VideoViewContract.VideoMode = VideoViewContract.VideoMode.LIVE
        private set

    /**
     * Restores the default microphone drawable. flickerMicrophoneButton posts it with a 500 ms
     * delay, and resetMicrophoneButton posts it immediately.
     */
    private val resetMicrophoneButton = {
        val button = findViewById<SilentSwitchButton>(R.id.button_mic)
        button.setBackgroundResource(R.drawable.video_button_microphone)
        button.invalidate()
    }
    /**
     * Keeps the listener most recently passed to checkPermission.
     */
    private var permissionListener: PermissionListener? = null
    var extraTouchListener: View.OnTouchListener? = null

    /**
     * Set by playIf when its condition fails. The play is retried when the channel id changes or
     * when the first texture becomes available.
     */
    private var pendingPlay = false

    /**
     * The pixel width of the selection corner strokes: 5 dp on tablets and 2.5 dp otherwise,
     * animated down to 0.5 dp by animateFadeOutSelector.
     */
    private var selectedCornerWidth = 0f
    private val selectedStrokePaint: Paint

    private var cornerFadeOutAnimator: ValueAnimator? = null

    /**
     * Synchronized so concurrent callers see one consistent channel id.
     */
    var channelId: ChannelId? = null
        @Synchronized private set(value) {
            // Setting the same id again does nothing, which avoids rebinding the thumbnail and
            // presenter.
            val sameChannelChange = value == field
            if (!sameChannelChange) {
                field = value
                presenter.channelId = value
                createThumbnail()
                // The retry checks only the texture, because the channel id has just been
                // assigned.
                if (pendingPlay) {
                    playIf {
                        isTextureAvailable()
                    }
                }
            }
        }
        @Synchronized
        get

    /**
     * Tells the presenter about the mode change. In grid mode the channel-name marquee runs only
     * while the view is selected; in single mode it always runs.
     */
    var singleVideoMode: Boolean = true
        set(value) {
            field = value
            presenter.videoModeChanged(value)

            if (!value && !isSelected) {
                findViewById<OsdView>(R.id.view_osd).stopChannelNameMarquee()
            } else {
                findViewById<OsdView>(R.id.view_osd).startChannelNameMarquee()
            }
        }

    /**
     * onDown records a listed button under the touch point, and onSingleTapConfirmed clicks that
     * button once the detector rules out a double tap.
     */
    private val singleTapListener = object : GestureDetector.SimpleOnGestureListener() {
        private var tappedView: View? = null

        // Returning true claims the gesture for the detector. Because onTouchEvent then returns
        // early, a press on a listed button is not passed to the texture layout.
        override fun onDown(event: MotionEvent): Boolean {
            tappedView = null
            // Only children whose id passes singleTapOnDownFilter are scanned. The scan stops with
            // false at the first one that is neither a Button nor an ImageButton.
            findViewById<ViewGroup>(R.id.layout_buttons)
                ?.takeIf { it.visibility == View.VISIBLE }
                ?.children
                ?.filter(singleTapOnDownFilter)
                ?.forEach { view ->
                    when (view) {
                        is Button, is ImageButton -> {
                            val hitRect = Rect()
                            view.getHitRect(hitRect)
                            if (hitRect.contains(
                                    event.x.toInt(),
                                    event.y.toInt()
                                )
                            ) {
                                tappedView = view
                                return true
                            }
                        }
                        else -> return false
                    }
                }
            return false
        }

        // Clears tappedView after clicking so a later tap cannot click the same button again.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            tappedView?.performClick()
            tappedView = null
            return true
        }
    }
    /**
     * onDown reads singleTapOnDownFilter only when a touch arrives, after construction, so
     * declaring the filter after this field is fine.
     */
    private val singleTapDetector = GestureDetectorCompat(context, singleTapListener)
    /**
     * The ids of the control buttons that the single-tap handling may click.
     */
    private val singleTapOnDownFilter = { view: View ->
        when (view.id) {
            R.id.button_ptz,
            R.id.button_gpio,
            R.id.button_hardware_archive,
            R.id.button_archive,
            R.id.button_screenshot,
            R.id.button_quality,
            R.id.button_mic,
            R.id.button_mute,
            R.id.button_export -> true
            else -> false
        }
    }

    val isZoomedOut: Boolean
        get() = videoLayout.isZoomedOut()

    /**
     * Lazy, so the lookup must first happen after init has inflated video_layout.
     */
    val videoLayout by lazy {
        findViewById<AspectTransformTextureLayout>(R.id.textureLayout)
    }

    /**
     * The parent that showSnackbar anchors snackbars to. It must be assigned before the first
     * snackbar is shown.
     */
    override lateinit var container: ViewGroup

    /**
     * Also becomes the presenter's default stream quality. init fills it from the streamQuality
     * attribute, with STREAM_QUALITY_AUTO as the default.
     */
    var streamQuality: Int = STREAM_QUALITY_AUTO
        set(value) {
            field = value
            presenter.defaultStreamQuality = value
        }

    init {
        // Inflation comes first, because every findViewById below depends on it.
        LayoutInflater.from(context).inflate(R.layout.video_layout, this)
        videoLayout.textureView.surfaceTextureListener = this
        // Must run before streamQuality is assigned below, because that setter writes to the
        // presenter.
        initLayers()

        context.obtainStyledAttributes(attrs, R.styleable.VideoView2).run {
            streamQuality = getInt(R.styleable.VideoView2_streamQuality, STREAM_QUALITY_AUTO)
            recycle()
        }

        // Takes the background from the theme's videoBackgroundColor, or black if the theme does
        // not set it.
        context.obtainStyledAttributes(intArrayOf(R.attr.videoBackgroundColor)).run {
            setBackgroundColor(getColor(0, Color.BLACK))
            recycle()
        }

        // Keeps layout transitions inside the OSD and title from also animating this view's own
        // layout changes.
        findViewById<OsdView>(R.id.view_osd).layoutTransition?.setAnimateParentHierarchy(false)
        findViewById<ViewGroup>(R.id.title_layout).layoutTransition?.setAnimateParentHierarchy(
            false
        )
        // singleVideoMode still holds its default of true here, so the marquee starts.
        if (singleVideoMode) {
            findViewById<OsdView>(R.id.view_osd).startChannelNameMarquee()
        }

        watermarkView = findViewById(R.id.watermark)
        // Computed here because selectedStrokePaint, initialised next, takes this width.
        selectedCornerWidth = Utils.pixelSizeFromDp(if (MainActivity.isTablet()) 5f else 2.5f).toFloat()
        selectedStrokePaint = Paint().apply {
            color = resources.getColor(R.color.textColorPrimary)
            strokeWidth = selectedCornerWidth
        }
    }

    /**
     * True once onSurfaceTextureAvailable has stored a texture, until onDetachedFromWindow clears
     * it.
     */
    private fun isTextureAvailable(): Boolean = textureLock.withLock {
        savedTexture != null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.viewAttached()
        // Forwards every global layout of this view into globalLayoutsSubject.
        globalLayoutsSubscription =
            RxView.globalLayouts(this)
                .subscribe(globalLayoutsSubject::onNext)
    }

    /**
     * In grid mode, while not GONE, a side below 512 px counts as minimized. For example, 400x600
     * calls viewMinimized, but 600x600 does not.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!singleVideoMode && visibility != View.GONE && (w < MIN_HQ_STREAM_VIEWPORT_SIZE || h < MIN_HQ_STREAM_VIEWPORT_SIZE)) {
            presenter.viewMinimized()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        globalLayoutsSubscription.dispose()
        presenter.viewDetached()
        // Cleared so the next texture that becomes available is adopted as new rather than
        // reattached.
        savedTexture = null
    }

    /**
     * Each call restores the full corner width. Selecting a grid tile also starts the shrink
     * animation, and the presenter is told about both selection and deselection.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        selectedCornerWidth = Utils.pixelSizeFromDp(if (MainActivity.isTablet()) 5f else 2.5f).toFloat()
        selectedStrokePaint.strokeWidth = selectedCornerWidth
        if (selected && !singleVideoMode) {
            animateFadeOutSelector()
        }
        presenter.viewSelectChanged(selected)
    }

    /**
     * Alpha falls four times as fast as the drag progress. Progress 0.1 gives alpha 0.6 and
     * background 153, and any progress of 0.25 or more gives 0.
     */
    override fun onDismissProgressChanged(progress: Float) {
        val alphaValue = (1 - progress * 4).coerceIn(0f, 1f)
        val bgAlpha = (alphaValue * 255).toInt()
        findViewById<OsdView>(R.id.view_osd).alpha = alphaValue
        findViewById<View>(R.id.layout_buttons).alpha = alphaValue
        watermarkView?.alpha = alphaValue

        // mutate lets this drawable's alpha change without affecting other users of the same
        // drawable state.
        background
            ?.mutate()
            ?.setAlpha(bgAlpha)

        postInvalidateOnAnimation()
    }

    override val draggableView: View
        get() = findViewById(R.id.video_container)

    /**
     * listOfNotNull leaves out the watermark when it has not been inflated.
     */
    override val staticViewGroup: List<View>
        get() = listOfNotNull(
            findViewById<OsdView>(R.id.view_osd),
            findViewById(R.id.layout_buttons),
            watermarkView
        )

    /**
     * If the app's aspect_ratio setting is on, the thumbnail uses the channel's ratio when it is
     * positive and keeps the image's own ratio otherwise. If the setting is off, the thumbnail
     * fits the view. Assigning channelId last triggers the setter's presenter update and
     * pending-play retry.
     */
    fun setChannel(channel: Channel) {
        findViewById<ThumbnailView2>(R.id.channel_thumbnail).ratioDisplayOptions = (
            if (MainActivity.settings.app.aspect_ratio)
                when {
                    channel.ratio_value > 0 -> ThumbnailView2.DisplayOptions.UseFixedRatio(channel.ratio_value)
                    else -> KeepImageAspectRatio
                }
            else
                FitView
        )
        findViewById<OsdView>(R.id.view_osd).setChannel(channel)
        channelId = channel.id
    }

    fun setChannel(channelId: ChannelId) {
        findViewById<OsdView>(R.id.view_osd).setChannel(channelId)
        this.channelId = channelId
    }

    /**
     * Without a texture or a channel, the request is left pending and retried later.
     */
    fun play() {
        playIf {
            isTextureAvailable() && channelId != null
        }
    }

    fun stop() {
        presenter.stop()
    }

    fun pause() {
        presenter.pause()
    }

    fun resume() {
        presenter.resume()
    }

    fun mute() {
        presenter.mute()
    }

    fun unmute() {
        presenter.unmute()
    }

    fun skipFrames(value: Int) {
        presenter.skipFrames(value)
    }

    fun getButtonEvents(): Observable<VideoViewContract.VideoButtons.Event> {
        return presenter.buttonEvents
    }

    fun clearCache() {
        presenter.clearCache()
    }

    fun setVideoPlaybackMode(playbackMode: MediaPlayer.PlaybackMode) {
        presenter.playbackMode = playbackMode
    }

    fun setTokenListener(listener: ConnectionListener) {
        presenter.tokenListener = listener
    }

    override fun setOsdStyle(style: Int) {
        findViewById<OsdView>(R.id.view_osd).style = style
    }

    override fun setZoomEnabled(value: Boolean) {
        findViewById<AspectTransformTextureLayout>(R.id.textureLayout).setZoomEnabled(value)
        findViewById<AspectTransformTextureLayout>(R.id.textureLayout).setDoubleTapZoomEnabled(value)
    }

    /**
     * Does nothing when the zoom is already at its minimum.
     */
    fun zoomOut(animate: Boolean) {
        videoLayout.run {
            if (zoom > minZoom) {
                zoomTo(minZoom, animate)
            }
        }
    }

    fun hideButtons() {
        hideButtons(true)
    }

    /**
     * Fading out takes 300 ms, and FadeOutListener is given GONE for the button layout.
     */
    override fun hideButtons(animate: Boolean) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            val view = findViewById<View>(R.id.layout_buttons)
            if (animate) {
                view.animate().run {
                    alpha(0f)
                    setListener(FadeOutListener(view, View.GONE))
                    duration = 300L
                    start()
                }
            } else {
                view.visibility = View.GONE
            }
        }
    }

    override fun showButtons() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            val view = findViewById<View>(R.id.layout_buttons)
            view.animate().run {
                alpha(1f)
                setListener(FadeInListener(view))
                duration = 300L
                start()
            }
        }
    }

    /**
     * Applied at once, without animation. Clearing isHudShown also suppresses the selection
     * corners until showHud finishes.
     */
    fun hideHud() {
        isHudShown = false
        staticViewGroup.forEach { it.alpha = 0f }
        background?.mutate()
            ?.apply { alpha = 0 }
            ?.run(::setBackground)
    }

    /**
     * Fades the HUD views from 0 to 1 over 250 ms. The background alpha, isHudShown and the
     * callback are applied only when the animation ends.
     */
    @JvmOverloads
    fun showHud(onAnimationEnd: () -> Unit = {}) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250L
            addUpdateListener { animation ->
                val newAlpha = animation.animatedValue as Float
                staticViewGroup.forEach { it.alpha = newAlpha }
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    background?.mutate()
                        ?.apply { alpha = 255 }
                        ?.run(::setBackground)
                    isHudShown = true
                    onAnimationEnd()
                }
            })
            start()
        }
    }

    /**
     * The title is hidden first, so the loading indicator and the title are not shown together.
     */
    override fun showLoading(progress: String) {
        hideTitle()

        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            if (findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility != View.VISIBLE) {
                findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility = View.VISIBLE
            }
            findViewById<BlinkingIndicator>(R.id.blinking_indicator).incrementPos(progress)
        }
    }

    override fun hideLoading() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            if (findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility != View.INVISIBLE) {
                findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility =
                    View.INVISIBLE
            }
            // Resets the indicator's state so the next showLoading starts over.
            findViewById<BlinkingIndicator>(R.id.blinking_indicator).resetState()
        }
    }

    /**
     * Starts the thumbnail's updates and fades it in over 300 ms.
     */
    override fun showThumbnail() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<ThumbnailView2>(R.id.channel_thumbnail).run thumbnail@{
                startUpdates()
                animate().run {
                    alpha(1f)
                    setListener(FadeInListener(this@thumbnail))
                    duration = 300L
                    start()
                }
            }
        }
    }

    /**
     * The texture layout is made visible before the thumbnail fades out, so the video shows
     * through as the thumbnail fades.
     */
    override fun hideThumbnail() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout).visibility = View.VISIBLE
            findViewById<ThumbnailView2>(R.id.channel_thumbnail).run thumbnail@{
                stopUpdates()
                animate().run {
                    alpha(0f)
                    setListener(FadeOutListener(this@thumbnail, View.INVISIBLE))
                    duration = 300L
                    start()
                }
            }
        }
    }

    /**
     * Binds the thumbnail to the current channel id, which may be null.
     */
    private fun createThumbnail() = runOnUiThread(RunBehavior.SYNC) {
        findViewById<ThumbnailView2>(R.id.channel_thumbnail).channelId = channelId
    }

    override fun updateOsd() {
        findViewById<OsdView>(R.id.view_osd).updateOsdInfo()
    }

    /**
     * Goes through getWatermarkView so the watermark is created on first use. hideCloudWatermark
     * uses the field, so it does nothing if the watermark was never created.
     */
    override fun showCloudWatermark() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            getWatermarkView()?.visibility = View.VISIBLE
        }
    }

    override fun hideCloudWatermark() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            watermarkView?.visibility = View.GONE
        }
    }

    /**
     * A delay of -1 hides the views at once. Any other value fades them out after that many
     * milliseconds. Running fades are cancelled first so they cannot override the new state.
     */
    fun hideOverlay(delayMs: Long) {
        cancelVideoOverlayFading()
        val views = arrayOf(
            findViewById(R.id.layout_buttons) as View,
            findViewById(R.id.view_osd)
        )
        when (delayMs) {
            -1L -> views.forEach { v ->
                v.run {
                    alpha = 0f
                    visibility = View.INVISIBLE
                }
            }
            else -> fadeOutViews(delayMs, *views)
        }
    }

    /**
     * Mirrors hideOverlay: -1 shows the views at once, and any other value fades them in after the
     * delay.
     */
    fun showOverlay(delayMs: Long) {

        cancelVideoOverlayFading()
        val views = arrayOf(
            findViewById(R.id.layout_buttons) as View,
            findViewById(R.id.view_osd)
        )
        when (delayMs) {
            -1L -> views.forEach { v ->
                v.run {
                    visibility = View.VISIBLE
                    alpha = 1f
                }
            }
            else -> fadeInViews(delayMs, *views)
        }
    }

    /**
     * If the watermark is not found yet, makes watermark_stub visible and then looks up
     * R.id.watermark again, caching the result.
     */
    private fun getWatermarkView(): View? {
        if (watermarkView == null) {
            findViewById<View>(R.id.watermark_stub)
                ?.run {
                    visibility = View.VISIBLE
                }
            watermarkView = findViewById(R.id.watermark)
        }
        return watermarkView
    }

    private fun cancelVideoOverlayFading() {
        findViewById<View>(R.id.layout_buttons).run {
            cancelAnimation()
        }
        findViewById<OsdView>(R.id.view_osd).run {
            cancelAnimation()
        }
    }

    /**
     * Null entries are skipped. Each view fades over 350 ms, starting after delayMs.
     */
    private fun fadeInViews(delayMs: Long, vararg views: View?) {
        for (v in views) {
            v?.run {
                animate().run {
                    alpha(1f)
                    setListener(FadeInListener(v))
                    duration = DEFAULT_ANIMATION_TIME
                    startDelay = delayMs
                    start()
                }
            }
        }
    }

    private fun fadeOutViews(delayMs: Long, vararg views: View?) {
        for (v in views) {
            v?.run {
                animate().run {
                    alpha(0f)
                    setListener(FadeOutListener(v, View.INVISIBLE))
                    duration = DEFAULT_ANIMATION_TIME
                    startDelay = delayMs
                    start()
                }
            }
        }
    }

    /**
     * Any previous job is cancelled so only one loop reports. Every second it sends frameCount to
     * the OSD and resets it, so 25 texture updates in that second show as 25.
     */
    override fun startFpsCounter() {
        fpsJob?.cancel()
        fpsJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(1000L)
                findViewById<OsdView>(R.id.view_osd).updateFps(frameCount)
                frameCount = 0
            }
        }
    }

    override fun stopFpsCounter() {
        fpsJob?.cancel()
    }

    override fun hideOsd() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<OsdView>(R.id.view_osd).visibility = View.INVISIBLE
        }
    }

    override fun showOsd() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<OsdView>(R.id.view_osd).visibility = View.VISIBLE
        }
    }

    override fun updateContainerInfo(container: String) {
        findViewById<OsdView>(R.id.view_osd).updateContainerText(container)
    }

    override fun updateSizeInfo(size: String) {
        findViewById<OsdView>(R.id.view_osd).updateSizeText(size)
    }

    override fun getScreenshotButtonEvents(): Observable<Any> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_screenshot))
            .throttleFirst(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * skipInitialValue drops the current state emitted on subscribe. throttleLatest emits at most
     * once per 200 ms window, keeping the latest value, and distinctUntilChanged suppresses a
     * value equal to the previous one.
     */
    override fun getQualityButtonEvents(): Observable<Boolean> {
        return RxCompoundButton.checkedChanges(findViewById<SilentSwitchButton>(R.id.button_quality))
            .skipInitialValue()
            .throttleLatest(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .distinctUntilChanged()
    }

    override fun getGpioButtonEvents(): Observable<Any> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_gpio))
            .throttleFirst(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Click events that the subscriber cannot take yet are dropped.
     */
    override fun getPtzButtonEvents(): Flowable<Any> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_ptz))
            .toFlowable(BackpressureStrategy.DROP)
    }

    /**
     * ptzLayout exists only in PTZ mode. Otherwise the stream fails at once with an error.
     */
    override fun getPtzSavePresetEvents(): Observable<Int> {
        return ptzLayout?.getPresetUpdateEvents() ?: Observable.error(Error("Ptz not available"))
    }

    override fun getPtzPresetEvents(): Observable<Int> {
        return ptzLayout?.getPresetChooseEvents() ?: Observable.error(Error("Ptz not available"))
    }

    override fun getMicrophoneButtonEvents(): Observable<Boolean> {
        return RxCompoundButton.checkedChanges(findViewById<SilentSwitchButton>(R.id.button_mic))
            .skipInitialValue()
            .throttleLatest(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
    }

    /**
     * Each click emits the export button's activated state at the moment of the click.
     */
    override fun getExportButtonEvents(): Observable<Boolean> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_export))
            .map {
                findViewById<ImageButton>(R.id.button_export).isActivated
            }
    }

    override fun getMuteButtonEvents(): Observable<Boolean> {
        return RxCompoundButton.checkedChanges(findViewById<ToggleButton>(R.id.button_mute))
            .skipInitialValue()
            .throttleLatest(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
    }

    override fun getArchiveButtonEvents(): Observable<Any> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_archive))
            .throttleFirst(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS)
    }

    override fun getHardwareArchiveButtoneEvents(): Observable<Any> {
        return RxView.clicks(findViewById<ImageButton>(R.id.button_hardware_archive))
            .throttleFirst(BUTTON_DEFAULT_THROTTLE_MS, TimeUnit.MILLISECONDS)
    }

    override fun setMuteButtonChecked(checked: Boolean) = runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
        findViewById<ToggleButton>(R.id.button_mute).isChecked = checked
    }

    override fun setHQButtonState(state: Boolean) = runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
        findViewById<SilentSwitchButton>(R.id.button_quality).setChecked(state, false)
    }

    override fun setExportButtonActivated(activated: Boolean) =
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<ImageButton>(R.id.button_export).isActivated = activated
        }

    /**
     * Rechecked on every global layout. Only changes in the microphone button's visibility are
     * emitted.
     */
    override fun getMicrophoneButtonVisibilityChanges(): Observable<Boolean> {
        return globalLayoutsSubject
            .map {
                findViewById<SilentSwitchButton>(R.id.button_mic).visibility == View.VISIBLE
            }.distinctUntilChanged()
    }

    override fun setMicrophoneButtonChecked(checked: Boolean) =
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<SilentSwitchButton>(R.id.button_mic).setChecked(checked, false)
        }

    /**
     * The loading indicator is hidden first, so the loading indicator and the title are not shown
     * together.
     */
    override fun showTitle(title: String) {
        hideLoading()
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            if (findViewById<View>(R.id.title_layout).visibility != View.VISIBLE) {
                findViewById<View>(R.id.title_layout).visibility = View.VISIBLE
            }
            findViewById<View>(R.id.title_layout)
                    .findViewById<TextView>(R.id.title_text)
                    .text = title
        }
    }

    override fun hideTitle() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            if (findViewById<View>(R.id.title_layout).visibility != View.GONE) {
                findViewById<View>(R.id.title_layout).visibility = View.GONE
            }
            findViewById<View>(R.id.title_layout)
                    .findViewById<TextView>(R.id.title_text)
                    .text = ""
        }
    }

    /**
     * Builds a drawable name with a two-digit loudness, so 7 becomes video_button_mic_loudness07.
     * getIdentifier returns 0 when no such drawable exists.
     */
    override fun setMicrophoneButtonLoudness(loudness: Int) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            val drawableId = resources.getIdentifier(
                String.format(Locale.getDefault(), "video_button_mic_loudness%02d", loudness),
                "drawable",
                context.packageName
            )
            findViewById<SilentSwitchButton>(R.id.button_mic).setBackgroundResource(drawableId)
        }
    }

    /**
     * Shows the error drawable, then restores the default drawable 500 ms later.
     */
    override fun flickerMicrophoneButton() {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<SilentSwitchButton>(R.id.button_mic)
                .setBackgroundResource(R.drawable.video_button_mic_error)

            postDelayed(resetMicrophoneButton, 500)
        }
    }

    override fun resetMicrophoneButton() {
        post(resetMicrophoneButton)
    }

    /**
     * The when is exhaustive over the button names, so each name maps to exactly one view.
     */
    override fun setButtonVisibility(visibility: Boolean, buttonName: VideoViewContract.VideoButtons.Name) {
        when (buttonName) {
            VideoViewContract.VideoButtons.Name.QUALITY -> findViewById<SilentSwitchButton>(R.id.button_quality)
            VideoViewContract.VideoButtons.Name.ARCHIVE -> findViewById<ImageButton>(R.id.button_archive)
            VideoViewContract.VideoButtons.Name.HARDWARE_ARCHIVE -> findViewById<ImageButton>(R.id.button_hardware_archive)
            VideoViewContract.VideoButtons.Name.SCREENSHOT -> findViewById<ImageButton>(R.id.button_screenshot)
            VideoViewContract.VideoButtons.Name.GPIO -> findViewById<ImageButton>(R.id.button_gpio)
            VideoViewContract.VideoButtons.Name.PTZ -> findViewById<ImageButton>(R.id.button_ptz)
            VideoViewContract.VideoButtons.Name.P2P_AUDIO -> findViewById<SilentSwitchButton>(R.id.button_mic)
            VideoViewContract.VideoButtons.Name.MUTE -> findViewById<ToggleButton>(R.id.button_mute)
            VideoViewContract.VideoButtons.Name.EXPORT -> findViewById<ImageButton>(R.id.button_export)
        }.run {
            setButtonVisibility(visibility, this)
        }
    }

    private fun setButtonVisibility(visibility: Boolean, button: View) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            button.visibility = if (visibility) View.VISIBLE else View.GONE
        }
    }

    /**
     * Keeps a reference to the listener in permissionListener before starting the Dexter check.
     */
    override fun checkPermission(permission: String, listener: PermissionListener) {
        Dexter.withActivity(activity)
                .withPermission(permission)
                .withListener(listener)
                .apply {
                    permissionListener = listener
                }
                .check()
    }

    override fun showSnackbar(text: CharSequence, duration: Int, block: (CustomSnackbar) -> Unit) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            CustomSnackbar.make(container, text, duration)
                    .apply(block)
                    .show()
        }
    }

    /**
     * LIVE removes the GPIO and PTZ overlays and shows the buttons again. GPIO hides the buttons
     * and adds a layout_gpio overlay. PTZ zooms out and hides the buttons, but only creates the
     * PtzView; setPtz attaches it. The listener is notified after the view has changed.
     */
    override fun setControlMode(mode: VideoViewContract.VideoMode) {
        runOnUiThread(RunBehavior.SYNC) {
            uiMode = mode
            when (mode) {
                VideoViewContract.VideoMode.LIVE -> {
                    gpioLayout?.run(::removeView)
                    gpioLayout = null
                    ptzLayout?.run {
                        closeControl()
                        this@VideoView2.removeView(this)
                    }
                    ptzLayout = null
                    findViewById<View>(R.id.layout_buttons).visibility = View.VISIBLE
                }
                VideoViewContract.VideoMode.GPIO -> {
                    findViewById<View>(R.id.layout_buttons).visibility = View.GONE
                    // UpdateGpioAction looks up R.id.Gpio in this view's hierarchy, so switches
                    // can appear only while a layout containing that view is present.
                    gpioLayout = inflate(context, R.layout.layout_gpio, null)
                    addView(gpioLayout)
                }
                VideoViewContract.VideoMode.PTZ -> {
                    zoomOut(true)
                    findViewById<View>(R.id.layout_buttons).visibility = View.GONE
                    ptzLayout = PtzView(context)
                }
            }
            onControlModeChangeListener?.onControlModeChanged(mode)
        }
    }

    override fun setFlipMode(mode: AspectTransformTextureLayout.FlipMode) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout)
                    .flipMode = mode
        }
    }

    override fun setRotateMode(mode: AspectTransformTextureLayout.RotateMode) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout)
                    .rotateMode = mode
        }
    }

    override fun updateGpio(gpioList: List<GpioControl.Gpio>) {
        // Runs UpdateGpioAction on the UI thread to rebuild the switch list.
        runOnUiThread(RunBehavior.SYNC_UI_ONLY, UpdateGpioAction(this, gpioList))
    }

    /**
     * Non-null only in GPIO mode and PTZ mode respectively. setControlMode clears both when
     * returning to LIVE.
     */
    private var gpioLayout: View? = null
    private var ptzLayout: PtzView? = null

    /**
     * Acts only when a PtzView exists but is not yet added to a parent, so calling it again after
     * attachment, or outside PTZ mode, does nothing.
     */
    override fun setPtz(joystick: PtzFadingJoystick) {
        if (ptzLayout?.parent == null) {
            runOnUiThread(RunBehavior.SYNC) {
                ptzLayout?.apply {
                    attachJoystick(joystick)
                    this@VideoView2.addView(this)
                }
            }
        }
    }

    /**
     * The presenter starts with the quality button's inflated checked state.
     */
    private fun initLayers() {
        presenter = VideoViewModulePresenter(
            context,
            this,
            findViewById<SilentSwitchButton>(R.id.button_quality).isChecked
        )
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        presenter.player?.run {
            updateSize(width, height)
        }
    }

    /**
     * Counts the frame for the fps loop and hands the texture view to frameListener.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        frameCount++
        frameListener?.frameUpdated(findViewById<AspectTransformTextureLayout>(R.id.textureLayout).textureView)
    }

    // The texture is kept alive while a saved copy exists so it can be reattached later
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = savedTexture == null

    /**
     * Keeps the video hidden behind a visible thumbnail. Under the lock, an existing saved texture
     * is reattached to the texture view and the new surface is not adopted. Otherwise the new
     * surface is stored, given to the presenter and allowed to start a pending play.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (findViewById<ThumbnailView2>(R.id.channel_thumbnail).visibility == View.VISIBLE) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout).visibility =
                    View.INVISIBLE
        }

        var playAllowed = false
        textureLock.withLock {
            savedTexture?.run {
                findViewById<AspectTransformTextureLayout>(R.id.textureLayout).textureView.setSurfaceTexture(
                        this
                )
            } ?: run {
                playAllowed = true
                savedTexture = surface
                presenter.surfaceTexture = surface
            }
        }
        presenter.player?.updateSize(width, height)
        if (playAllowed && pendingPlay) {
            // The texture has just become available, so only the channel id is checked.
            playIf { channelId != null }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val touched = super.dispatchTouchEvent(ev)
        // Reports the touch to the current screen after normal dispatch, whether or not a child
        // consumed it.
        MainActivity.current_screen?.anyKey()
        return touched
    }

    fun backPressed() = presenter.onBackPressed()

    override fun setAspectRatio(ratio: Float) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout).aspectRatio = ratio
        }
    }

    /**
     * Records whether the play is still owed. For example, with no texture yet, pendingPlay
     * becomes true and the presenter is not called.
     */
    private fun playIf(condition: () -> Boolean) {
        pendingPlay = !condition()
        if (!pendingPlay) {
            presenter.play()
        }
    }

    var isArchive: Boolean
        get() = presenter.isArchive
        set(value) {
            presenter.isArchive = value
        }

    /**
     * A nullable proxy to the presenter's hardware flag.
     */
    var isHardware: Boolean?
        get() = presenter.isHardware
        set(value) {
            presenter.isHardware = value
        }

    /**
     * The presenter alone decides whether touches are taken from the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return presenter.shouldInterceptEvent(ev)
    }

    /**
     * A press on a listed button ends handling here. Otherwise the extra listener runs if the
     * presenter allows it, and in single mode the texture layout gets the event for zooming. The
     * event is always reported as consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (singleTapDetector.onTouchEvent(event)) {
            return true
        }
        if (presenter.callExtraTouchListener())
            extraTouchListener?.onTouch(this, event)

        if (singleVideoMode) {
            findViewById<AspectTransformTextureLayout>(R.id.textureLayout).onTouchEvent(event)
        }
        return true
    }

    /**
     * Cancels any previous shrink, then animates the width from its current value to 0.5 dp over
     * 600 ms after a 3 s delay, redrawing on each step.
     */
    private fun animateFadeOutSelector() {
        cornerFadeOutAnimator?.cancel()
        cornerFadeOutAnimator = ValueAnimator.ofFloat(
            selectedCornerWidth,
            Utils.pixelSizeFromDp(0.5f).toFloat()
        ).apply {
            addUpdateListener { animator ->
                selectedCornerWidth = animator.animatedValue as Float
                selectedStrokePaint.strokeWidth = selectedCornerWidth
                invalidate()
            }
            startDelay = 3000L
            duration = 600L
        }.also { it.start() }
    }

    /**
     * The corners are drawn after the children, so they appear on top. They are drawn only in grid
     * mode, while selected and while the HUD is shown.
     */
    override fun dispatchDraw(canvas: Canvas) {
        try {
            super.dispatchDraw(canvas)
            if (isHudShown && isSelected && !singleVideoMode) {
                drawSelectedStroke(canvas)
            }
        } catch (ignore: StackOverflowError) {}
        watermarkView?.run {
            watermarkDefaultAlpha = alpha
        }
    }

    /**
     * Each corner arm is 10% of the shorter side, so an 800x600 view gets 60 px arms. The lines
     * are offset by half the stroke width so the full stroke stays inside the view.
     */
    private fun drawSelectedStroke(canvas: Canvas) = selectedCornerWidth
        .div(2)
        .let { halfWidth ->
            // corner draw params
            val left = 0f
            val top = 0f
            val right = width.toFloat()
            val bottom = height.toFloat()
            val dp10 = min(right * 0.1f, bottom * 0.1f)
            // top left corner
            canvas.drawLine(left, top + halfWidth, dp10, top + halfWidth, selectedStrokePaint) // horizontal
            canvas.drawLine(left + halfWidth, top + halfWidth, left + halfWidth, dp10, selectedStrokePaint) // vertical

            // top right corner
            canvas.drawLine(right, top + halfWidth, right - dp10, top + halfWidth, selectedStrokePaint) // horizontal
            canvas.drawLine(right - halfWidth, top + halfWidth, right - halfWidth, dp10, selectedStrokePaint) // vertical

            // bottom right corner
            canvas.drawLine(right, bottom - halfWidth, right - dp10, bottom - halfWidth, selectedStrokePaint)
            canvas.drawLine(right - halfWidth, bottom - halfWidth, right - halfWidth, bottom - dp10, selectedStrokePaint)

            // bottom left corner
            canvas.drawLine(left + halfWidth, bottom - halfWidth, dp10, bottom - halfWidth, selectedStrokePaint)
            canvas.drawLine(left + halfWidth, bottom, left + halfWidth, bottom - dp10, selectedStrokePaint)
        }

    /**
     * Resumes presenter updates without reattaching the view.
     */
    fun startUpdates() {
        presenter.viewAttached()
    }

    /**
     * Hides the texture while the thumbnail is visible, then tells the presenter the view is
     * detached.
     */
    fun stopUpdates() {
        findViewById<ThumbnailView2>(R.id.channel_thumbnail).run {
            if (visibility == View.VISIBLE) {
                this@VideoView2.findViewById<AspectTransformTextureLayout>(R.id.textureLayout).run {
                    visibility = View.INVISIBLE
                }
            }
        }
        presenter.viewDetached()
    }

    /**
     * Called for every texture update with the texture view that received the frame.
     */
    interface FrameUpdateListener {
        fun frameUpdated(textureView: TextureView)
    }

    /**
     * Called after setControlMode has applied a new mode.
     */
    interface OnControlModeChangeListener {
        fun onControlModeChanged(mode: VideoViewContract.VideoMode)
    }

    companion object {
        /**
         * The pixel size below which a side counts as minimized in onSizeChanged.
         */
        private const val MIN_HQ_STREAM_VIEWPORT_SIZE = 512

        /**
         * STREAM_QUALITY_AUTO is the default for streamQuality, both in code and for the XML
         * attribute.
         */
        const val STREAM_QUALITY_AUTO = 0
        const val STREAM_QUALITY_HIGH = 1
        const val STREAM_QUALITY_LOW = 2
    }
}
