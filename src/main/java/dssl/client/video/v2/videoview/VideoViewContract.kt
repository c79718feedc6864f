/*
 * Defines the contract for one video tile, split into a View, a Presenter and an Interactor, with
 * the value types they share nested in the same interface. The View also exposes the tile's
 * buttons as Rx streams and accepts setter calls for their state. The Interactor returns Rx
 * Single, Completable, Flowable and Observable results for channel, PTZ, GPIO and audio work. The
 * outcome of a stream request reaches InteractorOutputListener as either a Uri or a
 * ConnectionStatus, and the Presenter holds the playback mode and takes lifecycle, playback, touch
 * and selection calls.
 */
package dssl.client.video.v2.videoview

import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup

import com.karumi.dexter.listener.single.PermissionListener

import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Server
import dssl.client.video.GpioControl
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.CustomSnackbar
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

interface VideoViewContract {

    /**
     * These three modes are the values View.setControlMode accepts.
     */
    enum class VideoMode {
        LIVE, GPIO, PTZ
    }

    /**
     * When InteractorOutputListener.onUriFailed is called, it carries one of these values in place
     * of a Uri.
     */
    enum class ConnectionStatus {
        NO_CONNECTION, NO_STREAM, NO_SIGNAL,
        SHOW_NO_SERVER, SHOW_DISABLED_SERVER, SHOW_CAMERA_NOT_IN_LIST,
        ACCESS_DENIED, NULL_TOKEN, RESTART_SESSION, FAILED_TO_CONNECT, CAMERA_OFFLINE,
        SHOW_DISABLE_CLOUD
    }

    /**
     * Pairs the channel's flip and rotate settings, so getFlipRotate can deliver both in a single
     * Single.
     */
    data class FlipRotate(
        val flipOperation: Channel.FlipOperations,
        val rotateOperation: Channel.RotateOperations
    )

    /**
     * Keeps the channel's aspect-ratio kind together with its numeric ratio, which is the Float
     * that View.setAspectRatio takes.
     */
    data class AspectRatio(
        val type: Channel.AspectRatio,
        val ratio: Float
    )

    /**
     * Because the class is sealed, a when over the events from startAudioCapture can cover both
     * cases without an else branch. The Int level has the same type as setMicrophoneButtonLoudness
     * takes.
     */
    sealed class AudioCaptureEvent {
        data class ChangeVolume(val gain: Float) : AudioCaptureEvent()
        data class ChangeLoudness(val level: Int) : AudioCaptureEvent()
    }

    interface VideoButtons {
        enum class Name {
            QUALITY, ARCHIVE, HARDWARE_ARCHIVE, SCREENSHOT, GPIO, PTZ, P2P_AUDIO, MUTE, EXPORT
        }

        /**
         * Screenshot is a singleton object and carries no data, while each Export instance holds
         * its own isActive flag.
         */
        sealed class Event {
            object Screenshot : Event()
            class Export(val isActive: Boolean) : Event()
        }

        /**
         * PTZ presses come as a Flowable, which supports backpressure, while every other button
         * stream in this interface is an Observable.
         */
        fun getPtzButtonEvents(): Flowable<Any>
        fun getGpioButtonEvents(): Observable<Any>
        fun getArchiveButtonEvents(): Observable<Any>
        fun getHardwareArchiveButtoneEvents(): Observable<Any>
        fun getScreenshotButtonEvents(): Observable<Any>
        /**
         * The preset streams carry a position as an Int, the same type that setPtzPosition and
         * updatePresetAtPosition take.
         */
        fun getPtzPresetEvents(): Observable<Int>
        fun getPtzSavePresetEvents(): Observable<Int>
        fun getMicrophoneButtonVisibilityChanges(): Observable<Boolean>
        fun getMicrophoneButtonEvents(): Observable<Boolean>
        fun getMuteButtonEvents(): Observable<Boolean>
        fun getQualityButtonEvents(): Observable<Boolean>
        fun getExportButtonEvents(): Observable<Boolean>

        fun setHQButtonState(state: Boolean)
        fun setExportButtonActivated(state: Boolean)
        /**
         * This single setter covers every button, and the Name value selects which one.
         */
        fun setButtonVisibility(visibility: Boolean, buttonName: Name)
        fun setMicrophoneButtonChecked(checked: Boolean)
        fun setMuteButtonChecked(checked: Boolean)
        fun setMicrophoneButtonLoudness(loudnessLevel: Int)
        fun flickerMicrophoneButton()
        fun resetMicrophoneButton()
    }

    /**
     * The View inherits all button streams and setters from VideoButtons, so one object supplies
     * both.
     */
    interface View : VideoButtons {
        var container: ViewGroup
        fun updateContainerInfo(container: String)

        fun setRotateMode(rotateMode: AspectTransformTextureLayout.RotateMode)
        fun setFlipMode(flipMode: AspectTransformTextureLayout.FlipMode)
        fun setAspectRatio(ratio: Float)

        fun startFpsCounter()
        fun stopFpsCounter()

        fun showButtons()
        /**
         * Because of the default argument, a call with no argument asks for the animated hide.
         */
        fun hideButtons(animated: Boolean = true)

        fun showThumbnail()
        fun hideThumbnail()

        fun updateSizeInfo(sizeString: String)
        fun setOsdStyle(style: Int)
        fun hideOsd()
        fun showOsd()
        fun updateOsd()

        fun showCloudWatermark()
        fun hideCloudWatermark()
        fun showLoading(msg: String)
        fun hideLoading()

        fun showTitle(msg: String)
        fun hideTitle()

        /** ptz control **/
        fun setPtz(ptzStick: PtzFadingJoystick)
        fun setControlMode(mode: VideoMode)
        fun setZoomEnabled(enabled: Boolean)

        fun updateGpio(controls: List<GpioControl.Gpio>)

        /**
         * The default duration is 4000, and the block runs with the CustomSnackbar as its
         * receiver; by default it does nothing.
         */
        fun showSnackbar(
            text: CharSequence,
            duration: Int = 4000,
            block: (CustomSnackbar.() -> Unit) = {}
        )

        /**
         * The result comes back through the callbacks of the Dexter PermissionListener, not
         * through a return value.
         */
        fun checkPermission(name: String, listener: PermissionListener)
    }

    interface InteractorOutputListener {
        fun onUriReceived(videoUri: Uri)
        fun onRestart(msg: String)
        fun onUriFailed(status: ConnectionStatus)
        fun updateConnectDetails(msg: String)
        fun streamStatusChanged(server: Server)
    }

    interface Interactor {
        fun subscribeGpioUpdates(delegate: GpioControl.GpioListener)
        fun unsubscribeGpioUpdates()
        fun switchGpio(gpioName: String, high: Boolean)
        fun startTokenRequest(is_main_stream: Boolean)
        fun unregistered()
        /**
         * The joystick returned here has the type View.setPtz accepts, and closePtz takes the same
         * ChannelId.
         */
        fun getPtzControl(channelId: ChannelId): Single<PtzFadingJoystick>
        fun closePtz(channelId: ChannelId)
        /**
         * Completable signals only success or an error, with no value.
         */
        fun setPtzPosition(position: Int): Completable
        fun updatePresetAtPosition(position: Int): Completable
        fun getChannelGpio(channelId: ChannelId): Single<List<GpioControl.Gpio>>
        fun getChannelUpdates(channelId: ChannelId): Flowable<Channel>
        fun startAudioCapture(): Observable<AudioCaptureEvent>
        fun stopAudioCapture()
        fun getChannelCapabilities(): Observable<Int>
        fun getFlipRotate(): Single<FlipRotate>
        fun getAspectRatio(): Single<AspectRatio>
    }

    interface Presenter {
        /**
         * This is a var, so callers can both read and replace the playback mode.
         */
        var playbackMode: MediaPlayer.PlaybackMode
        fun viewAttached()
        fun viewDetached()
        fun videoModeChanged(singleVideo: Boolean)
        fun clearCache()
        fun play()
        fun pause()
        fun stop()
        fun resume()
        fun mute()
        fun unmute()
        fun gpioSwitched(gpioName: String, checked: Boolean)
        fun callExtraTouchListener(): Boolean
        fun shouldInterceptEvent(event: MotionEvent): Boolean
        fun onBackPressed(): Boolean
        fun viewSelectChanged(selected: Boolean)
    }
}
