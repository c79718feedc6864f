/*
 * Runs one video tile. It asks VideoViewInteractor for a stream token, builds or reconfigures a
 * MediaPlayer when a URI arrives, and reacts to player events, connection failures and the view's
 * button streams. Control goes play() → interactor.startTokenRequest → onUriReceived or
 * onUriFailed → PlayerObserver or changeConfig → onPlayerEvent. Failures loop back through
 * onRestart and restartWithDelay to a new token request. playerOperations holds the subscriptions
 * of the current session: stop() disposes it, and onUriReceived then drops late URIs. Per-channel
 * settings such as mute, aspect ratio and quality preference are read from MainActivity.settings
 * on each access. Teardown and startup run in GlobalScope coroutines, and play() joins the last
 * stopJob so that a stop followed by a play keeps its order.
 */
package dssl.client.video.v2.videoview

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.view.MotionEvent

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.SequentialDisposableSubscriber
import dssl.client.common.listeners.SettingsSnackbarPermissionListener
import dssl.client.restful.Channel
import dssl.client.restful.Channel.AspectRatio.RATIO_AUTO
import dssl.client.restful.Channel.AspectRatio.RATIO_FIXED
import dssl.client.restful.Channel.FlipOperations.*
import dssl.client.restful.Channel.RotateOperations.*
import dssl.client.restful.ChannelId
import dssl.client.restful.CloudCamera
import dssl.client.restful.Server
import dssl.client.screens.archive.ScreenArchive
import dssl.client.video.GpioControl
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.videoview.VideoViewContract.AudioCaptureEvent
import dssl.client.video.v2.videoview.VideoViewContract.ConnectionStatus.*
import dssl.client.video.v2.videoview.VideoViewContract.VideoButtons.Event
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.AspectTransformTextureLayout.FlipMode
import dssl.client.widgets.AspectTransformTextureLayout.RotateMode
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Delay in milliseconds before reconnecting after a RESTART_SESSION status; the restart counter is
 * left unchanged.
 */
internal const val RESTART_DELAY_FAST = 500L

/**
 * Delay in milliseconds used by onRestart while restartCount is below MAX_RESTART_COUNT.
 */
internal const val RESTART_DELAY_COMMON = 5000L

/**
 * Delay in milliseconds used after FAILED_TO_CONNECT, after a failed server or channel lookup, and
 * for every onRestart once the restart budget is spent.
 */
internal const val RESTART_DELAY_FAILED = 30000L

/**
 * Number of restarts allowed at the common delay. Calls 1 to 30 of onRestart wait 5 s each, and
 * call 31 onward waits 30 s, until a SizeChange event or a FAILED_TO_CONNECT, CAMERA_OFFLINE or
 * ACCESS_DENIED status sets restartCount back to 0.
 */
internal const val MAX_RESTART_COUNT = 30

/**
 * Serves as the view's presenter and as the interactor's output listener, since the interactor is
 * built with this instance. While in GPIO mode, it is also registered with
 * interactor.subscribeGpioUpdates.
 */
class VideoViewModulePresenter(
    internal val context: Context,
    internal val view: VideoViewContract.View,
    initialHqState: Boolean
) : VideoViewContract.Presenter,
    VideoViewContract.InteractorOutputListener, GpioControl.GpioListener {

    /**
     * Set by the FirstFrameDecoded event and never reset here; videoModeChanged enables zoom only
     * once it is true.
     */
    @Volatile private var firstFrameDecoded = false
    /**
     * Built with this presenter, which implements InteractorOutputListener, so token results come
     * back through onUriReceived and onUriFailed.
     */
    @JvmField val interactor = VideoViewInteractor(this)
    private val ccm = TrassirApp.getInstance().appComponent.cloudConnectionManager
    private var channelUpdates: Disposable? = null
    private var ptzSavePresetEvents: Disposable? = null
    private var ptzChoosePresetEvents: Disposable? = null
    private var isSelected = false
    private var audioCaptureEvents: Disposable? = null
    /**
     * Subscriptions of one playback session. play() creates it and stop() disposes it; restarts
     * and stream switches only clear it, so it stays usable.
     */
    private var playerOperations: CompositeDisposable? = null
    lateinit var surfaceTexture: SurfaceTexture
    /**
     * The setter mirrors every change onto the HQ button. The field holds initialHqState until
     * play() or a stream switch recomputes it.
     */
    @Volatile private var isMainStream: Boolean = initialHqState
        private set(value) {
            field = value
            view.setHQButtonState(value)
        }
    private var isMinimizedView = false
    private var playJob: Job? = null
    private var stopJob: Job? = null
    var player: MediaPlayer? = null
    private var restartCount = 0
    /**
     * Quality override for the next play(): 0 means use the preference, 1 forces the main stream
     * and 2 forces the sub stream. viewMinimized sets it to 2, and pressing the quality button
     * sets it back to 0.
     */
    var defaultStreamQuality: Int = 0
        set(value) {
            field = value
            // Once a player exists, the isMainStream setter drives the HQ button instead, so the
            // override does not overwrite the button of a running stream.
            if (player != null) return
            when (value) {
                1 -> view.setHQButtonState(true)
                2 -> view.setHQButtonState(false)
            }
        }
    private var connectJob: Job? = null
    /**
     * Assigning it also hands the same listener to the interactor, so both report to one place.
     */
    var tokenListener: ConnectionListener? = null
        set(value) {
            field = value
            interactor.connectionListener = value
        }
    /**
     * Null until videoModeChanged first runs. Button visibility tests "!= false", so null counts
     * as single there, while muting tests "!= true", so null counts as not single.
     */
    private var isSingleVideo: Boolean? = null
    /**
     * Screenshot and export requests go out here, but only after the storage permission check has
     * passed; a deactivated export is sent without the check.
     */
    val buttonEvents = PublishSubject.create<Event>()
    private var buttonEventSubscriptions: CompositeDisposable? = null
    /**
     * Calls enterPtz for PTZ button events. closePtzControl calls setReadyForNextEvent on it, and
     * subscribeToButtonUpdates replaces it once it has been disposed.
     */
    private var ptzButtonSubscriber = SequentialDisposableSubscriber<Any>({ enterPtz() })
    /**
     * The setter pushes every mode change to the view's controls.
     */
    private var uiMode = VideoViewContract.VideoMode.LIVE
        set(value) {
            field = value
            view.setControlMode(value)
        }

    /**
     * The setter also applies the mode to the current player; PlayerObserver copies it onto any
     * player created later.
     */
    override var playbackMode: MediaPlayer.PlaybackMode = MediaPlayer.PlaybackMode.STREAM
        set(value) {
            field = value
            player?.playbackMode = value
        }

    /**
     * Frame count held until PlayerObserver applies it to the next new player and resets it to 0.
     * A second skipFrames call before then replaces the count instead of adding to it.
     */
    @Volatile private var pendingSkip = 0

    @get:Synchronized @set:Synchronized
    var channelId: ChannelId? = null
        set(value) {
            // Null assignments are ignored, so once set the id cannot be cleared, only replaced.
            if (value != null) {
                field = value
                interactor.channelId = value
                // The old channel's update subscription is disposed first, so its updates stop
                // refreshing this tile's UI.
                channelUpdates?.dispose()
                channelUpdates = interactor.getChannelUpdates(value).subscribeBy {
                    updateChannelUI()
                    view.updateOsd()
                }
                updateChannelUI()
                updateExportButtonState()
                view.showThumbnail()
                view.setMuteButtonChecked(muteState)
                view.setHQButtonState(isPreferredMainStream())
                ccm.updateServerStatistics(value)
            }
        }

    /**
     * Stored in the interactor, so token requests and this presenter always agree on archive mode.
     */
    var isArchive: Boolean
        get() = interactor.isArchiveStream
        set(value) {
            interactor.isArchiveStream = value
        }

    var isHardware: Boolean?
        get() = interactor.isHardwareArchive
        set(value) {
            interactor.isHardwareArchive = value
        }

    /**
     * Reads the channel's saved ratio, or -1 when the channel is unknown. The setter writes
     * through the subscription to getChannelAsync rather than directly, and does nothing when
     * channelId is null.
     */
    private var aspectRatio: Float
        get() = MainActivity.settings.getChannel(channelId)?.ratio_value ?: -1f
        set(value) {
            channelId?.let {
                fun setAspectRatio(value: Float) {
                    MainActivity.settings.getChannelAsync(it)
                        .subscribeBy {
                            it.ratio_value = value
                        }
                }
                setAspectRatio(value)
            }
        }

    /**
     * Read from settings on every access; it is false when channelId has no matching channel.
     */
    val muteState: Boolean
        get() = MainActivity.settings.getChannel(channelId)?.isMuted ?: false


    /**
     * Applies the mute to the live player at once and saves it for the channel, so later unmute
     * calls and new players respect it.
     */
    private fun setMuteState(mute: Boolean) {
        player?.run { if (mute) mute() else unmute() }
        MainActivity.settings.getChannel(channelId)?.setMute(mute)
    }

    override fun viewAttached() {
        subscribeToButtonUpdates()
    }

    /**
     * Channel updates are disposed here but not renewed by viewAttached; only setting channelId
     * again subscribes to them anew.
     */
    override fun viewDetached() {
        unsubscribeFromButtonUpdates()

        channelUpdates?.dispose()
    }

    /**
     * Throws when channelId is unset. stopJob is captured before launching, so the coroutine waits
     * for the teardown of any stop() issued earlier. Quality is chosen as follows:
     * defaultStreamQuality 1 gives main, 2 gives sub, and 0 falls back to isPreferredMainStream.
     */
    @Throws(IllegalStateException::class)
    override fun play() {
        channelId ?: throw IllegalStateException("Can't start playing with unspecified channelId")
        val stopping = stopJob
        playJob = GlobalScope.launch {
            // a stop called just before tears the old stream down first
            stopping?.join()
            // A fresh container replaces the one stop() disposed, so onUriReceived accepts URIs
            // again.
            playerOperations = CompositeDisposable()
            isMainStream = if (defaultStreamQuality != 0) defaultStreamQuality == 1 else isPreferredMainStream()
            interactor.startTokenRequest(isMainStream)
            if (MainActivity.settings.app.show_osd) {
                view.startFpsCounter()
            }
        }
    }

    /**
     * The lock covers only launching the coroutine; the teardown itself runs later on a background
     * thread, and a play called after it waits for it.
     */
    @Synchronized
    override fun stop() {
        // playJob is captured so the teardown cancels the coroutine of the latest play() before
        // releasing resources.
        val playing = playJob
        stopJob = GlobalScope.launch {
            playing?.cancel()
            view.stopFpsCounter()
            audioCaptureEvents?.dispose()
            playerOperations?.dispose()
            // The player is stopped, closed and set to null, so the next URI creates a new player
            // through PlayerObserver instead of calling changeConfig.
            player?.run { stop(); close() }
            player = null
            view.hideLoading()
            interactor.stopConnection()
            interactor.pauseStreams()
        }
    }

    @Synchronized
    override fun pause() {
        // Pausing also ends any microphone capture; its doOnDispose handler resets the button.
        Timber.d("Pause all")
        audioCaptureEvents?.dispose()
        player?.pause()
    }

    @Synchronized
    override fun resume() {
        player?.resume()
    }

    @Synchronized
    override fun mute() {
        player?.mute()
    }

    /**
     * The channel's saved mute wins over the request to unmute.
     */
    @Synchronized
    override fun unmute() {
        if (!muteState) player?.unmute()
    }

    fun skipFrames(count: Int) {
        // Without a player yet, the skip is applied once the player is created
        val p = player
        if (p != null) p.skipFrames(count)
        else pendingSkip = count
    }

    override fun clearCache() {
        player?.clearCache()
    }

    override fun updateConnectDetails(msg: String) = view.showLoading(msg)

    override fun streamStatusChanged(server: Server) = updateWatermarkVisibility(server)

    /**
     * Intercepts touches for grid tiles (isSingleVideo false) and for archive playback. When
     * isSingleVideo is null, only archive playback intercepts.
     */
    override fun shouldInterceptEvent(event: MotionEvent): Boolean {
        return isSingleVideo == false || isArchive
    }

    /**
     * Requires the view to be a VideoView2, or the cast throws. Live video always returns true;
     * archive playback returns true only when zoomed out or when the zoom engine's state is
     * anything other than 4.
     */
    override fun callExtraTouchListener(): Boolean {
        val textureLayout = (view as VideoView2).findViewById<AspectTransformTextureLayout>(R.id.textureLayout)

        return !isArchive || (textureLayout.isZoomedOut || textureLayout.zoomEngine.state != 4)
    }

    /**
     * Deselecting a tile stops microphone capture before the buttons and audio are updated.
     */
    override fun viewSelectChanged(selected: Boolean) {
        isSelected = selected
        if (!selected) audioCaptureEvents?.dispose()
        updateVideoState(selected, isSingleVideo)
    }

    /**
     * Zoom is enabled only for a single video that has already decoded a frame.
     */
    override fun videoModeChanged(singleVideo: Boolean) {
        isSingleVideo = singleVideo
        view.setZoomEnabled(singleVideo && firstFrameDecoded)
        updateVideoState(isSelected, singleVideo)
    }

    /**
     * Buttons are hidden only for a deselected tile in grid mode. The OSD uses style 1 for a grid
     * tile that is minimized or deselected, and style 0 otherwise, including when singleVideo is
     * null.
     */
    private fun updateVideoState(selected: Boolean, singleVideo: Boolean?) {
        if (!selected && singleVideo == false) {
            view.hideButtons()
        } else {
            view.showButtons()
        }

        view.setOsdStyle(if (singleVideo == false && (isMinimizedView || !selected)) 1 else 0)

        // Player changes run in a coroutine. Frame callbacks stay on unless the tile is deselected
        // in grid mode. For example, with selected=false and singleVideo=null, callbacks stay on
        // (null != false) but the player is muted (null != true).
        player?.run { GlobalScope.launch {
            fun updateVideoState(player: MediaPlayer, presenter: VideoViewModulePresenter, selected: Boolean, singleVideo: Boolean?) {
                async {
                    player.setFrameCallbackEnabled(selected || singleVideo != false)
                }
                async {
                    if (!selected && singleVideo != true) {
                        player.mute()
                    } else if (!presenter.muteState) {
                        player.unmute()
                    }
                }
            }
            updateVideoState(this@run, this@VideoViewModulePresenter, selected, singleVideo)
        } }
        // Button visibility depends on isSelected and isSingleVideo, so it is recomputed after
        // they change.
        updateChannelUI()
    }

    override fun onUriReceived(videoUri: Uri) {
        Timber.d("Presenter: onComplete")
        val msg = context.resources.getString(R.string.receive_video)
        view.showLoading(msg)
        // No session, or a disposed one, means stop() has run since the token was requested, so
        // the URI is dropped.
        val operations = playerOperations ?: return
        if (operations.isDisposed) return
        val requestingAudio = MainActivity.settings.app.isRequestingAudio
        // Read timeout in milliseconds: 300000 for hardware archive playback and 30000 otherwise.
        val readTimeout = if (isHardware == true) 300000L else 30000L
        // The hardware decoder is used only when the setting is on and the URI scheme is not http.
        val useHardwareDecoder = MainActivity.settings.app.hardwareAcceleratedVideo && videoUri.scheme != "http"
        val config = MediaPlayer.Config(videoUri, requestingAudio, readTimeout, useHardwareDecoder)
        val live = player
        val disposable = when {
            // An existing player is paused and reconfigured in place. When the change completes,
            // it plays again and reapplies flip and rotation; on failure the restart path runs
            // with the no-signal message.
            live != null -> {
                live.pause()
                live.changeConfig(config).subscribeBy(
                    onError = {
                        Timber.w(it, "Failed to change video config")
                        view.hideLoading()
                        val errorMessage = context.resources.getString(R.string.no_signal)
                        onRestart(errorMessage)
                    },
                    onComplete = {
                        fun onConfigChanged(player: MediaPlayer, presenter: VideoViewModulePresenter, config: MediaPlayer.Config, operations: CompositeDisposable) {
                            Timber.d("Player config changed")
                            player.play()
                            presenter.updateFlipRotate()
                        }
                        onConfigChanged(live, this@VideoViewModulePresenter, config, operations)
                    }
                )
            }
            else -> MediaPlayer.Factory.playerWithConfig(
                config,
                surfaceTexture,
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            ).subscribeWith(PlayerObserver())
        }
        // Adding the subscription to the session lets stop() or a restart cancel a pending player
        // creation. PlayerObserver later removes itself from the container with delete.
        operations += disposable
    }

    override fun onUriFailed(status: VideoViewContract.ConnectionStatus) {
        Timber.w("Get token failed with ${status.name} status")
        view.hideLoading()
        val operations = playerOperations
        // It returns early only for a disposed session; a null session still goes through error
        // handling.
        if (operations != null && operations.isDisposed) return
        // The message is built before branching, and getStringFromConnectionStatus throws for any
        // status it does not list.
        val errorMessage = getStringFromConnectionStatus(status)
        fun onConnectionStatus(presenter: VideoViewModulePresenter, status: VideoViewContract.ConnectionStatus, errorMessage: String) {
            // Transient statuses go through onRestart and its counter. FAILED_TO_CONNECT resets
            // the counter and waits 30 s. RESTART_SESSION retries after 0.5 s. CAMERA_OFFLINE and
            // ACCESS_DENIED stop retrying and show the thumbnail. The two cloud statuses only show
            // their title.
            when (status) {
                NO_CONNECTION, NO_STREAM, NO_SIGNAL,
                SHOW_DISABLED_SERVER, SHOW_NO_SERVER, NULL_TOKEN -> presenter.onRestart(errorMessage)
                FAILED_TO_CONNECT -> {
                    presenter.restartCount = 0
                    presenter.view.showTitle(errorMessage)
                    presenter.restartWithDelay(RESTART_DELAY_FAILED)
                }
                RESTART_SESSION -> presenter.restartWithDelay(RESTART_DELAY_FAST)
                CAMERA_OFFLINE,
                ACCESS_DENIED -> {
                    presenter.restartCount = 0
                    presenter.view.showThumbnail()
                    presenter.view.setZoomEnabled(false)
                    presenter.view.showTitle(errorMessage)
                }
                SHOW_CAMERA_NOT_IN_LIST,
                SHOW_DISABLE_CLOUD -> presenter.view.showTitle(errorMessage)
                else -> {}
            }
        }
        onConnectionStatus(this@VideoViewModulePresenter, status, errorMessage)
    }

    /**
     * Checks the count before incrementing it. With restartCount 29 the call waits 5 s and raises
     * the count to 30; from then on every call waits 30 s and the count stays at 30.
     */
    override fun onRestart(msg: String) {
        view.showTitle(msg)
        if (restartCount < MAX_RESTART_COUNT) {
            restartWithDelay(RESTART_DELAY_COMMON)
            restartCount++
        } else {
            restartWithDelay(RESTART_DELAY_FAILED)
        }
    }

    /**
     * Runs once per presenter. It forces the sub stream for the next play() and hides the buttons;
     * the quality setter updates the HQ button only while no player exists.
     */
    fun viewMinimized() {
        if (isMinimizedView) return
        defaultStreamQuality = 2
        isMinimizedView = true

        view.hideButtons(false)
    }

    /**
     * Runs the given request only after the storage permission group is granted.
     */
    private inner class StoragePermissionListener(private val request: () -> Unit) :
        SettingsSnackbarPermissionListener(
            view.container,
            Manifest.permission_group.STORAGE
        ) {
        override fun onPermissionGranted(name: String) {
            request()
        }
    }

    /**
     * On grant, it checks the microphone button again, because startAudioCapture unchecked it, and
     * then starts capture.
     */
    private inner class MicrophonePermissionListener :
        SettingsSnackbarPermissionListener(
            view.container,
            Manifest.permission_group.MICROPHONE
        ) {
        override fun onPermissionGranted(name: String) {
            view.setMicrophoneButtonChecked(true)
            startAudioCaptureWithPermission()
        }
    }

    /**
     * Each call replaces connectJob. After the delay, it looks up the server and channel again. If
     * either is missing, the coroutine schedules another 30 s attempt. Otherwise it tears down the
     * connection, recomputes the stream with chooseStream and requests a new token.
     */
    private fun restartWithDelay(delay: Long) {
        connectJob = GlobalScope.launch {
            delay(delay)
            val server = MainActivity.settings.getStrongConnection(channelId, !isArchive)
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
            if (channel != null && server != null) {
                Timber.d("restart with delay $delay ms")
                // clear rather than dispose keeps the container open, so onUriReceived still
                // accepts the next URI.
                playerOperations?.clear()
                interactor.stopConnection()
                val quality = chooseStream(isMainStream, channel)
                isMainStream = quality
                val connectMsg = context.resources.getString(R.string.connecting)
                view.hideTitle()
                view.showLoading(connectMsg)
                interactor.startTokenRequest(isMainStream)
            } else {
                Timber.e("Restart failed: server or channel == null")
                restartWithDelay(RESTART_DELAY_FAILED)
            }
        }
    }

    private fun updateChannelUI() {
        val server = MainActivity.settings.getStrongConnection(channelId)
        // Cloud cameras and online servers take their capabilities from the interactor. scan ORs
        // each emission into the running total, so buttons only become visible, never hidden; for
        // example, 0b01 then 0b10 gives 0b01 then 0b11. Otherwise every capability button is
        // hidden.
        if (server is CloudCamera || server?.isOnline == true) {
            interactor.getChannelCapabilities()
                .scan(BiFunction<Int, Int, Int>(Int::or))
                .subscribe { updateVisibilityByCapabilities(it) }
        } else {
            updateVisibilityByCapabilities(0)
        }
        // The OSD shows only when the setting is on and a channel is set.
        if (MainActivity.settings.app.show_osd && channelId != null) {
            view.showOsd()
        } else view.hideOsd()
        updateWatermarkVisibility(server)
    }

    private fun updateWatermarkVisibility(server: Server?) {
        // The cloud watermark is shown only for a server reached over a relay connection.
        if (server != null && server.isRelayConnection) {
            view.showCloudWatermark()
        } else view.hideCloudWatermark()
    }

    /**
     * Each button needs its capability bit plus a mode rule. For example, in archive mode with
     * isHardware null, QUALITY, HARDWARE_ARCHIVE and SCREENSHOT are hidden because isHardware ==
     * false fails, and ARCHIVE is hidden because isHardware == true fails. GPIO, PTZ and P2P audio
     * appear only for live video that is not a grid tile. MUTE needs the tile to be selected or
     * not in grid. EXPORT appears only in archive.
     */
    private fun updateVisibilityByCapabilities(capabilities: Int) {
        view.setButtonVisibility((!isArchive || isHardware == false) && (capabilities and Channel.CHANNEL_CAPABILITIES_STREAM_MAIN != 0 && capabilities and Channel.CHANNEL_CAPABILITIES_STREAM_SUB != 0), VideoViewContract.VideoButtons.Name.QUALITY)
        view.setButtonVisibility((!isArchive || isHardware == true) && capabilities and Channel.CHANNEL_CAPABILITIES_ARCHIVE != 0, VideoViewContract.VideoButtons.Name.ARCHIVE)
        view.setButtonVisibility((!isArchive || isHardware == false) && capabilities and Channel.CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE != 0, VideoViewContract.VideoButtons.Name.HARDWARE_ARCHIVE)
        view.setButtonVisibility((!isArchive || isHardware == false) && capabilities and Channel.CHANNEL_CAPABILITIES_SCREENSHOT != 0, VideoViewContract.VideoButtons.Name.SCREENSHOT)
        view.setButtonVisibility(!isArchive && isSingleVideo != false && capabilities and Channel.CHANNEL_CAPABILITIES_GPIO != 0, VideoViewContract.VideoButtons.Name.GPIO)
        view.setButtonVisibility(!isArchive && isSingleVideo != false && capabilities and Channel.CHANNEL_CAPABILITIES_PTZ != 0, VideoViewContract.VideoButtons.Name.PTZ)
        view.setButtonVisibility(!isArchive && isSingleVideo != false && capabilities and Channel.CHANNEL_CAPABILITIES_P2P_AUDIO != 0, VideoViewContract.VideoButtons.Name.P2P_AUDIO)
        view.setButtonVisibility((isSelected || isSingleVideo != false) && capabilities and Channel.CHANNEL_CAPABILITIES_AUDIO != 0, VideoViewContract.VideoButtons.Name.MUTE)
        view.setButtonVisibility(isArchive && capabilities and Channel.CHANNEL_CAPABILITIES_EXPORT != 0, VideoViewContract.VideoButtons.Name.EXPORT)
    }

    private fun updateExportButtonState() {
        // Activated only when channelId is non-null, its fromCloudCamera flag is set, and
        // Channel.isFreeCloudChannel returns false for the looked-up channel and id.
        val activated = channelId.let { MainActivity.settings.getChannel(it) }
            .let { channelId.let { cid: ChannelId? -> cid != null && cid.fromCloudCamera && !Channel.isFreeCloudChannel(it, channelId) }
        }
        view.setExportButtonActivated(activated)
    }


    private fun updateFlipRotate() {
        // Maps the channel's flip and rotate codes onto the texture layout's modes. A code outside
        // the listed ones throws inside the subscriber.
        interactor.getFlipRotate().subscribeBy {
            val flipMode = when (it.flipOperation) {
                OPERATION_FLIP_NONE -> FlipMode.NONE
                OPERATION_FLIP_H -> FlipMode.HORIZONTAL
                OPERATION_FLIP_V -> FlipMode.VERTICAL
                else -> throw NoWhenBranchMatchedException()
            }
            view.setFlipMode(flipMode)

            val rotateMode = when (it.rotateOperation) {
                OPERATION_ROTATE_0 -> RotateMode.NONE
                OPERATION_ROTATE_90 -> RotateMode.ROTATE_90
                OPERATION_ROTATE_180 -> RotateMode.ROTATE_180
                OPERATION_ROTATE_270 -> RotateMode.ROTATE_270
                else -> throw NoWhenBranchMatchedException()
            }
            view.setRotateMode(rotateMode)
        }
    }

    private fun enterGpio() {
        // Does nothing without a channel. On success it switches to GPIO mode, draws the GPIO list
        // and registers this presenter for updates; errors are only logged and leave the mode
        // unchanged.
        val channelId = this.channelId ?: return
        interactor.getChannelGpio(channelId)
            .subscribeBy(
                onError = {
                    Timber.w(it)
                },
                onSuccess = {
                    uiMode = VideoViewContract.VideoMode.GPIO
                    view.updateGpio(it)
                    interactor.subscribeGpioUpdates(this)
                }
            )
    }

    private fun requestScreenshot() {
        // The screenshot event is published only once write-storage permission is granted.
        view.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            StoragePermissionListener { requestScreenshotWithPermission() }
        )
    }

    private fun requestScreenshotWithPermission() {
        buttonEvents.onNext(Event.Screenshot)
    }

    /**
     * Only activating export needs storage permission; deactivation is published straight away as
     * Export(false).
     */
    private fun processExportButton(isActivated: Boolean) {
        if (isActivated) {
            requestExport()
        } else {
            buttonEvents.onNext(Event.Export(false))
        }
    }

    private fun requestExport() {
        view.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            StoragePermissionListener { requestExportWithPermission() }
        )
    }

    private fun requestExportWithPermission() {
        buttonEvents.onNext(Event.Export(true))
    }

    private fun startAudioCapture() {
        // The button is unchecked until permission is granted; MicrophonePermissionListener checks
        // it again.
        view.setMicrophoneButtonChecked(false)
        view.checkPermission(
            Manifest.permission.RECORD_AUDIO,
            MicrophonePermissionListener()
        )
    }

    private fun startAudioCaptureWithPermission() {
        // doOnDispose resets the button when capture is cut short, for example by pause,
        // deselection or the microphone button being hidden. doFinally always restores full
        // playback volume. ChangeVolume events adjust the player's volume while capture runs.
        audioCaptureEvents = interactor.startAudioCapture()
            .doOnDispose {
                view.resetMicrophoneButton()
            }
            .doFinally {
                view.setMicrophoneButtonChecked(false)
                player?.setAudioVolume(1.0f)
            }
            .unsubscribeOn(Schedulers.computation())
            .subscribeBy(
                onError =  {
                    view.showSnackbar(context.resources.getString(R.string.voice_can_not_handle_prefix) + (it.message ?: ""))
                    view.flickerMicrophoneButton()
                },
                onComplete = { view.resetMicrophoneButton() },
                onNext = {
                    when (it) {
                        is AudioCaptureEvent.ChangeLoudness -> view.setMicrophoneButtonLoudness(it.level)
                        is AudioCaptureEvent.ChangeVolume -> player?.setAudioVolume(it.gain)
                    }
                }
            )
    }

    private fun stopAudioCapture() {
        interactor.stopAudioCapture()
    }

    private fun enterPtz() {
        // Throws without a channel. The control is delivered on the main thread; on error
        // closePtzControl logs the message and returns to live mode.
        channelId ?: throw IllegalArgumentException("Can't open ptz without channel ID")

        fun onPtzControlOpened(ptzControl: PtzFadingJoystick) {
            openPtzControl(ptzControl)
        }

        interactor.getPtzControl(channelId!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { closePtzControl(it.message) },
                onSuccess = { onPtzControlOpened(it) }

            )
    }

    private fun enterArchive(isHardware: Boolean = false) {

        // Throws without a channel. Inside archive, it switches between hardware and regular
        // archive in place: it notifies the token listener, stores the flag, refreshes the
        // buttons, then calls stop() before play(), and play() waits for stop's teardown. Outside
        // archive, it opens ScreenArchive at the current quality.
        channelId ?: throw IllegalArgumentException("Can't open archive without channel ID")

        if (isArchive) {
            val listener = tokenListener
            if (listener != null) listener.onChangeStream(isHardware)

            this.isHardware = isHardware

            updateChannelUI()
            updateExportButtonState()
            stop()
            play()
            return
        }

        ScreenArchive.newInstance(channelId!!, isMainStream, isHardware).placeInclusive()
    }

    private fun updateAspectRatio(size: FrameSize, channel: Channel) {
        // Does nothing unless the aspect-ratio setting is enabled.
        if (!MainActivity.settings.app.aspect_ratio) {
            return
        }
        interactor.getAspectRatio().subscribeBy { ratio ->
            fun getAspectRatio(ratio: VideoViewContract.AspectRatio, size: FrameSize) = when (ratio.type) {
                // AUTO mode divides width by height, doubling the height for half frames; for
                // example, 704x288 half gives 704/576 ≈ 1.22. A height of 0 yields -1. FIXED uses
                // the configured ratio.
                RATIO_AUTO -> if (size.height == 0) -1f to false else {
                    var height = size.height.toFloat()
                    if (size.isHalf) height *= 2
                    size.width / height to false
                }
                RATIO_FIXED -> ratio.ratio to true
                else -> throw NoWhenBranchMatchedException()
            }
            val (value, isFixed) = getAspectRatio(ratio, size)
            // Fixed ratios and main-stream ratios are saved, and the main stream also writes the
            // value to the channel. A sub stream keeps the saved ratio and saves its own only when
            // none is stored (value <= 0).
            val applied = when {
                isFixed -> { aspectRatio = value; value }
                isMainStream -> {
                    aspectRatio = value
                    channel.ratio_value = value
                    value
                }
                aspectRatio <= 0f -> { aspectRatio = value; value }
                else -> aspectRatio
            }
            view.setAspectRatio(applied)
        }
    }

    /**
     * Does nothing when the main stream is already active.
     */
    private fun requestMainStream() {
        if (!isMainStream)
            requestStream(true)
    }

    /**
     * Does nothing when the sub stream is already active.
     */
    private fun requestSubStream() {
        if (isMainStream) requestStream(false)
    }

    /**
     * Unlike a restart, this cancels any pending connectJob. It also records the choice as
     * BY_USER, so isPreferredMainStream follows it on later plays. When the server or channel
     * lookup fails, it falls back to a 30 s restart.
     */
    private fun requestStream(isMain: Boolean) {
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchive)
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        if (channel != null && server != null) {
            playerOperations?.clear()
            connectJob?.cancel()
            interactor.stopConnection()
            view.hideLoading()
            val connectMsg = context.resources.getString(R.string.connecting)
            isMainStream = chooseStream(isMain, channel)
            channel.qualityPreffered = if (isMainStream) Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER else Channel.QualityPreferred.QUALITY_PREFERRED_SUB_BY_USER
            view.hideTitle()
            view.showLoading(connectMsg)
            interactor.startTokenRequest(isMainStream)

            return
        }
        Timber.e("Restart failed: server or channel == null")
        restartWithDelay(RESTART_DELAY_FAILED)
    }

    /**
     * In GPIO mode it fetches and redraws the GPIO list; in any other mode it unsubscribes, so
     * later notifications stop.
     */
    override fun onUpdated() {
        if (uiMode == VideoViewContract.VideoMode.GPIO) {
            interactor.getChannelGpio(channelId!!)
                .subscribeBy(
                    onError = { Timber.w(it) },
                    onSuccess = { view.updateGpio(it) }
                )
        } else {
            interactor.unsubscribeGpioUpdates()
        }
    }

    /**
     * Requires channelId, because of the !!. It returns to live mode, closes PTZ in the
     * interactor, drops both preset subscriptions and lets the PTZ button subscriber accept its
     * next event.
     */
    internal fun closePtzControl(error: String? = null) {

        error?.let { Timber.w("Can't open ptz mode: $it") }

        uiMode = VideoViewContract.VideoMode.LIVE

        interactor.closePtz(channelId!!)
        ptzSavePresetEvents?.dispose()
        ptzChoosePresetEvents?.dispose()
        ptzButtonSubscriber.setReadyForNextEvent()
    }

    private fun openPtzControl(ptzStick: PtzFadingJoystick) {
        uiMode = VideoViewContract.VideoMode.PTZ
        // Save requests store the current position at the chosen preset slot, and a snackbar shows
        // the slot number. Errors in either preset stream are only logged.
        ptzSavePresetEvents = view.getPtzSavePresetEvents().subscribeBy(
            onError = { Timber.w(it) },
            onNext = {
                fun onSaveRequest(position: Int) {
                    interactor.updatePresetAtPosition(position)
                        .subscribeBy(
                            onError = { Timber.w(it) },
                            onComplete = { view.showSnackbar(context.resources.getString(R.string.position_saved).format(position)) }
                        )
                }
                onSaveRequest(it)
            }
        )

        // Choosing a preset moves the camera to it; completion needs no UI feedback.
        ptzChoosePresetEvents = view.getPtzPresetEvents().subscribeBy(
            onError = { Timber.w(it) },
            onNext = {
                interactor.setPtzPosition(it).subscribeBy(
                    onError = {
                        Timber.w(it)
                    },
                    onComplete = {}
                )
            }
        )
        view.setPtz(ptzStick)
    }

    /**
     * NULL_TOKEN and RESTART_SESSION return fixed English text rather than string resources.
     */
    private fun getStringFromConnectionStatus(status: VideoViewContract.ConnectionStatus) = when (status) {
        FAILED_TO_CONNECT, NO_CONNECTION -> context.resources.getString(R.string.no_connection)
        NO_STREAM -> context.resources.getString(R.string.no_stream)
        NO_SIGNAL -> context.resources.getString(R.string.no_signal)
        SHOW_DISABLED_SERVER -> context.resources.getString(R.string.connection_disabled)
        SHOW_NO_SERVER, SHOW_CAMERA_NOT_IN_LIST -> context.resources.getString(R.string.availability_state_device_not_found)
        SHOW_DISABLE_CLOUD -> context.resources.getString(R.string.availability_state_cloud_disabled)
        NULL_TOKEN -> "Get token failed"
        ACCESS_DENIED -> context.resources.getString(R.string.no_access)
        RESTART_SESSION -> "Restart session"
        CAMERA_OFFLINE -> context.resources.getString(R.string.status_offline)
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Forwards the switch to the interactor; the new state arrives later through onUpdated.
     */
    override fun gpioSwitched(gpioName: String, checked: Boolean) {
        interactor.switchGpio(gpioName, checked)
    }

    // Returns true when already in live mode; otherwise leaves GPIO or PTZ mode and returns false
    override fun onBackPressed(): Boolean {

        when (uiMode) {
            VideoViewContract.VideoMode.LIVE -> return true
            VideoViewContract.VideoMode.PTZ -> closePtzControl()
            VideoViewContract.VideoMode.GPIO -> interactor.unsubscribeGpioUpdates()
        }

        uiMode = VideoViewContract.VideoMode.LIVE
        return false
    }

    // Falls back to the main stream when the sub stream is unavailable
    private fun chooseStream(isHQ: Boolean, channel: Channel) =
        if (isHQ) channel.isMainStreamAvailable
        else !channel.isSubStreamAvailable

    /**
     * Under the main-stream preference, the result is false only when the user explicitly chose
     * the sub stream; an unknown channel counts as main. Under the sub-stream preference, it is
     * true only when the user explicitly chose main. With neither preference set, it is false.
     */
    private fun isPreferredMainStream(): Boolean {
        val channel = MainActivity.settings.getChannel(channelId)
        if (MainActivity.settings.app.isPrefferedToMainStream) {
            return channel == null || channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_AUTO || channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER
        } else if (MainActivity.settings.app.isPrefferedToSubStream) {
            return channel != null && channel.qualityPreffered != Channel.QualityPreferred.QUALITY_PREFERRED_AUTO && channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER
        } else {
            return false
        }
    }

    /**
     * Disconnects the channel and stops the player but keeps the instance, so the next URI
     * reconfigures it through changeConfig; then it restarts with the no-signal message.
     */
    private fun mediaPlayerTimeout() {

        Timber.d("mediaPlayerTimeout-> player.stop")

        MainActivity.settings.getLiveOrLostChannel(channelId)?.disconnect()
        player?.stop()
        view.hideLoading()
        val errorMessage = context.resources.getString(R.string.no_signal)
        onRestart(errorMessage)
    }

    internal fun onPlayerEvent(event: MediaPlayer.Event) {
        when (event) {
            is MediaPlayer.Event.SizeChange -> {
                // A size change means frames are arriving, so it resets the restart budget along
                // with updating the aspect ratio and size info.
                val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
                if (channel != null) {
                    updateAspectRatio(event.size, channel)
                    restartCount = 0
                    view.updateSizeInfo(event.size.toString())
                }
            }
            is MediaPlayer.Event.NoSignal -> mediaPlayerTimeout()
            is MediaPlayer.Event.AudioAvailable -> {
                // Marks the channel as having audio and refreshes the buttons, because MUTE
                // visibility depends on the audio capability.
                val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
                if (channel != null) {
                    channel.setAudioReceived()
                    updateChannelUI()
                }
            }
            is MediaPlayer.Event.FirstFrameReceived -> {
                // On the first frame, it applies flip and rotation, lets the channel keep its
                // token alive and reports the connection to the token listener.
                updateFlipRotate()
                val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
                if (channel != null)
                    channel.supportTokenLife()

                tokenListener?.onConnected()
            }
            is MediaPlayer.Event.FirstFrameDecoded -> {
                // Decoding the first frame ends the loading state and enables zoom unless the tile
                // is in grid mode.
                firstFrameDecoded = true

                view.hideLoading()
                view.hideThumbnail()
                view.setZoomEnabled(isSingleVideo != false)
            }
        }
    }


    private fun subscribeToButtonUpdates() {

        // A live subscription set means the view is already subscribed; the return leaves the
        // function, so the PTZ subscription below is skipped too.
        buttonEventSubscriptions?.takeUnless { it.isDisposed }?.run { return }
        buttonEventSubscriptions = CompositeDisposable().apply {
            addAll(
                view.getScreenshotButtonEvents().subscribeBy {
                    requestScreenshot()
                },
                view.getQualityButtonEvents().subscribeBy {
                    // Clears the override so the user's quality choice holds on later plays.
                    defaultStreamQuality = 0
                    tokenListener?.onChangeStream(isHardware)
                    if (it) requestMainStream() else requestSubStream()
                },
                view.getGpioButtonEvents().subscribeBy {
                    enterGpio()
                },
                view.getMuteButtonEvents().subscribeBy {
                    setMuteState(it)
                },
                view.getMicrophoneButtonEvents().subscribeBy {
                    if (it) startAudioCapture() else stopAudioCapture()
                },
                view.getExportButtonEvents().subscribeBy {
                    processExportButton(it)
                },
                view.getMicrophoneButtonVisibilityChanges().filter{!it}.subscribeBy {
                    audioCaptureEvents?.dispose()
                },
                view.getArchiveButtonEvents().subscribeBy {
                    enterArchive()
                },
                view.getHardwareArchiveButtoneEvents().subscribeBy {
                    enterArchive(true)
                }
            )
        }

        // A disposed subscriber cannot be subscribed again, so a new one is created after a
        // detach.
        if (ptzButtonSubscriber.isDisposed) {
            ptzButtonSubscriber = SequentialDisposableSubscriber<Any>({ enterPtz() })
        }

        view.getPtzButtonEvents().subscribe(ptzButtonSubscriber)
    }


    /**
     * Disposes both sets; the next viewAttached builds them again.
     */
    private fun unsubscribeFromButtonUpdates() {
        buttonEventSubscriptions?.dispose()
        ptzButtonSubscriber.dispose()
    }


    /**
     * Receives a newly created player. If the observer has been disposed by stop() or a restart,
     * the new player is closed and dropped. Otherwise it replaces its own slot in playerOperations
     * with the player's event subscription, then configures the player, starts it and publishes it
     * as player.
     */
    inner class PlayerObserver : DisposableSingleObserver<MediaPlayer>() {

        override fun onSuccess(newPlayer: MediaPlayer) {
            synchronized(this) {
                if (isDisposed) {
                    newPlayer.close()
                    return
                }

                // delete removes the observer without disposing it. A null session leaves the new
                // player unassigned and not started.
                playerOperations?.run {
                    delete(this@PlayerObserver)
                    add(
                        newPlayer.events
                        .subscribe(::onPlayerEvent)
                    )
                } ?: return

                newPlayer.playbackMode = playbackMode
                newPlayer.skipFrames(pendingSkip)
                pendingSkip = 0
                // The frame timeout is turned off for archive playback and for live playback with
                // fpsLimit >= 3000; for example, live video at 2999 keeps the player's setting.
                if (isArchive.not() && MainActivity.settings.app.fpsLimit >= 3000) {
                    newPlayer.registerFrameTimeout = false
                } else if (isArchive) {
                    newPlayer.registerFrameTimeout = false
                }
                view.updateContainerInfo(newPlayer.getStreamDescription())
                // Mutes when the channel's saved mute is on, or when the tile is unselected and
                // not known to be single (null counts as not single).
                if (muteState || !isSelected && isSingleVideo != true)
                    newPlayer.mute()
                newPlayer.play()

                // Assigned last, so other methods see the player only after it is configured and
                // playing.
                player = newPlayer
            }
        }

        /**
         * A failed creation shows no signal and goes through the counted restart path.
         */
        override fun onError(e: Throwable) {
            Timber.w(e, "Failed to create player")
            view.hideLoading()
            val errorMsg = context.resources.getString(R.string.no_signal)
            onRestart(errorMsg)
        }

    }


    companion object {

        private const val HARDWARE_ARCHIVE_PLAYER_CREATION_TIMEOUT = 5 * 60 * 1000L
    }
}
