package dssl.client.video.v2.videoview

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.audio.AudioReceiver
import dssl.client.eventbus.Subscribe
import dssl.client.events.EnumerateChannels
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.network.Connection
import dssl.client.network.Response
import dssl.client.network.handlers.BaseResponseHandler
import dssl.client.network.handlers.CompletableHandler
import dssl.client.network.handlers.JsonResponseHandler
import dssl.client.network.request.Request
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.CloudCamera
import dssl.client.restful.CloudCameraPlaceholder
import dssl.client.restful.CloudResponseParser
import dssl.client.restful.CloudTrassir
import dssl.client.restful.DeviceHealth
import dssl.client.restful.Server
import dssl.client.util.CalendarUtils
import dssl.client.video.GpioControl
import dssl.client.video.v2.videoview.VideoViewContract.AspectRatio
import dssl.client.video.v2.videoview.VideoViewContract.ConnectionStatus
import dssl.client.video.v2.videoview.VideoViewContract.FlipRotate
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers

import java.io.FileNotFoundException
import java.lang.ref.WeakReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

/**
 * Interactor for a single video view, also acting as the AudioReceiver owner; every URI, failure
 * status and connecting message goes out through output.
 */
class VideoViewInteractor(val output: VideoViewContract.InteractorOutputListener)
    : VideoViewContract.Interactor, AudioReceiver.Owner {

    companion object {
        val TAG = VideoViewInteractor::class.java.name
    }

    /**
     * Subscriber placed on an online server's event bus. A non-null value is also a gate:
     * startStreamOnBackground launches a stream task only when it is set, and startConnection
     * reports RESTART_SESSION when it is already set, unless the first-start cloud-camera branch
     * applies.
     */
    private var observeStreamConnection: ObserveStreamConnection? = null

    /**
     * Subscriber that waits while the server is offline or not yet known; clearConnection sets it
     * back to null, so a later subscribeToStreamAvailabilityChanges can create a new one.
     */
    private var waitingStreamConnection: WaitingStreamConnection? = null

    /**
     * Only a value of true adds the "hardware_" prefix in selectArchiveStream; false and null give
     * the same stream name.
     */
    var isHardwareArchive: Boolean? = false

    var channelId: ChannelId? = null

    /**
     * Chooses the archive path: the archive token task, archiveStreamTypeOption, and lookup of
     * live-or-lost channels instead of live channels only.
     */
    var isArchiveStream = false

    /**
     * Quality requested by startTokenRequest; liveVideoTokenHandler.failed flips it when the
     * server reports one of the two streams as unavailable.
     */
    private var isMainStream = false

    /**
     * Told when an archive token is requested and when one is received.
     */
    var connectionListener: ConnectionListener? = null

    /**
     * Set to INITIALIZED by startConnection, to CONNECTING, SUCCESS_CONNECTED, FAILED_TO_CONNECT
     * or NO_STREAM by liveVideoTokenHandler, and to NO_STREAM by stopConnection; the subscribers
     * read it through isConnecting.
     */
    private var connectionState = ConnectionState.INITIALIZED

    /**
     * Last stream Runnable launched. startStreamOnBackground compares it by identity to skip
     * launching the same task twice, and it is cleared on token failure, on stop and when there is
     * no server, so the next attempt can run again.
     */
    private var startStreamTask: Runnable? = null

    /**
     * Pending background "startVideo" request; while it is set, startConnection does not send the
     * first-start notice to the cloud.
     */
    private var startingVideoStream: Request? = null

    /**
     * Derived from the option for the current mode. For example, archive mode with RTSP_ARCHIVE
     * gives true and live mode with JPEG_LIVE gives false. It decides the URI scheme, whether
     * credentials go into the authority, and which renew call the main and sub tasks make.
     */
    private val isRtspStream: Boolean
        get() {
            val streamType = if (isArchiveStream) archiveStreamTypeOption else liveStreamTypeOption

            return when (streamType) {
                StreamTypeOption.JPEG_LIVE, StreamTypeOption.MJPEG_ARCHIVE -> false
                StreamTypeOption.RTSP_LIVE, StreamTypeOption.RTSP_ARCHIVE -> true
            }
        }

    /**
     * Created by startAudioCapture and cleared by stopAudioCapture or by disposal; AudioSender
     * reads it to choose between sending voice and stopping voice.
     */
    internal var audioReceiver : AudioReceiver? = null

    /**
     * Emitter of the Observable returned by startAudioCapture; it is null before subscription and
     * after disposal, and loudness, volume and reset events are pushed through it.
     */
    internal var audioCaptureEmitter : ObservableEmitter<VideoViewContract.AudioCaptureEvent>? = null

    /**
     * Lifecycle of the live token request; INITIALIZED also counts as connecting in isConnecting.
     */
    enum class ConnectionState {
        INITIALIZED,
        CONNECTING,
        SUCCESS_CONNECTED,
        FAILED_TO_CONNECT,
        NO_STREAM,
        DISCONNECTED,
        RECONNECT
    }

    /**
     * Archive values come from archiveStreamTypeOption and live values from liveStreamTypeOption;
     * only the RTSP values produce rtsp URIs with credentials.
     */
    enum class StreamTypeOption {
        RTSP_ARCHIVE,
        MJPEG_ARCHIVE,
        JPEG_LIVE,
        RTSP_LIVE
    }

    /**
     * Counts the state before any token response as connecting; both subscribers ignore
     * availability events when this is false.
     */
    fun isConnecting(): Boolean {
        return connectionState == ConnectionState.CONNECTING ||
                connectionState == ConnectionState.INITIALIZED
    }

    fun isDisconnected(): Boolean {
        return connectionState == ConnectionState.DISCONNECTED
    }

    /**
     * True before the first start and after a disconnect.
     */
    fun isNotStarted(): Boolean {
        return connectionState == ConnectionState.INITIALIZED || isDisconnected()
    }

    fun isNoStream(): Boolean {
        return connectionState == ConnectionState.NO_STREAM
    }

    /**
     * Uses the live-or-lost channel so that lost channels can still report archive capabilities;
     * gives an empty Observable when the channel is missing or returns null.
     */
    override fun getChannelCapabilities(): Observable<Int> {
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        if (channel != null) {
            val result = if (isArchiveStream) {
                channel.asyncGetFullArchiveCapabilities()
            } else {
                channel.asyncGetFullLiveCapabilities()
            }

            if (result != null) {
                return result
            }
        }

        return Observable.empty()
    }

    private fun createVideoUri(): Uri? {
        val connection = MainActivity.settings.getStrongConnection(channelId, true)

        if (connection != null) {
            val builder = Uri.Builder()

            // Archive lookup includes lost channels; live lookup does not.
            val channel = if (isArchiveStream) {
                MainActivity.settings.getLiveOrLostChannel(channelId)
            } else {
                MainActivity.settings.getChannel(channelId)
            }

            if (channel != null) {
                builder.scheme(if (isRtspStream) "rtsp" else "http")

                val tmp = StringBuilder()
                if (isRtspStream) {
                    // Credentials are added only for RTSP; the HTTP form carries none in the URI.
                    tmp.append(Uri.encode(connection.user) + ":" + Uri.encode(connection.password) + "@")
                }
                tmp.append(connection.address + ":" + connection.videoPort)
                builder.encodedAuthority(tmp.toString())
                builder.appendPath(channel.streamToken)

                // The interval parameter is added only for live JPEG, because MJPEG archive and
                // RTSP URIs have no query.
                if (!isArchiveStream && !isRtspStream) {
                    val app = MainActivity.settings.app
                    val fpsLimit = app.fpsLimit
                    builder.appendQueryParameter("interval", fpsLimit.toString())
                }

                return builder.build()
            }
        }

        return null
    }

    /**
     * Stores the requested quality before startConnection, because chooseStream and
     * selectArchiveStream read it later from the background tasks.
     */
    override fun startTokenRequest(is_main_stream: Boolean) {
        isMainStream = is_main_stream
        startConnection()
    }

    /**
     * Picks one of the four Runnable fields: recoding gives the custom HQ or LQ task, otherwise
     * the main or sub task. Because the same instances are returned each time, the identity check
     * in startStreamOnBackground works.
     */
    private fun chooseStream(isMainStream: Boolean): Runnable {
        val app = MainActivity.settings.app
        val recode = app.isRecodingStream

        return if (recode)
            if (isMainStream) start_custom_stream_task_hq else start_custom_stream_task_lq
        else
            if (isMainStream) start_main_stream_task else start_sub_stream_task
    }

    /**
     * Online server: attaches ObserveStreamConnection, which only updates connecting details.
     * Offline server: attaches WaitingStreamConnection, and for servers that are not cloud cameras
     * it first renews the session if the server is ready for that. No server or a placeholder, for
     * a cloud camera: the waiter listens on the cloud and cloud-camera buses, and its flag tells
     * clearConnection which buses to leave. The null checks stop the same handler kind from being
     * subscribed twice.
     */
    protected fun subscribeToStreamAvailabilityChanges(connection: Server?) {
        val waitingForCloudCamera = channelId?.fromCloudCamera == true && Cloud.getInstance() != null

        if (connection != null && connection !is CloudCameraPlaceholder) {
            if (connection.isOnline && observeStreamConnection == null) {
                observeStreamConnection = ObserveStreamConnection()
                connection.eventSubscription.subscribe(observeStreamConnection)
            }

            if (!connection.isOnline && waitingStreamConnection == null) {
                waitingStreamConnection = WaitingStreamConnection()

                if (waitingForCloudCamera) {
                    connection.eventSubscription.subscribe(waitingStreamConnection)
                } else {
                    if (connection.isReadyForRenewSession) {
                        connection.renewSession(null)
                    }

                    connection.eventSubscription.subscribe(waitingStreamConnection)
                }
            }
        } else if (waitingForCloudCamera && waitingStreamConnection == null) {
            waitingStreamConnection = WaitingStreamConnection()
            // The flag must be set before subscribing, so clearConnection leaves the cloud buses
            // rather than a server bus.
            waitingStreamConnection!!.subscribedToCloudCameraEvents = true
            SubscriptionWindow.getCloudSubscription().subscribe(waitingStreamConnection)
            SubscriptionWindow.getCloudCameraSubscription().subscribe(waitingStreamConnection)
        }
    }

    /**
     * Listens to this channel's subscription with offline and disabled servers allowed, so updates
     * still arrive when the server is down. Cancelling the Flowable unsubscribes the handler, and
     * BUFFER keeps every update when the consumer is slow.
     */
    override fun getChannelUpdates(channelId: ChannelId): Flowable<Channel> {
        return Flowable.create({ emitter ->
            val handler = ChannelEventsHandler(emitter)
            val params = EnumerateChannels.Params()

            params.channelId = channelId
            params.allowFromOfflineServers = true
            params.allowFromDisabledServers = true

            SubscriptionWindow.getChannelSubscription(channelId).enumerateWithParams(params).subscribe(handler)
            emitter.setCancellable {
                SubscriptionWindow.getChannelSubscription(channelId).unsubscribe(handler)
            }
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Emits only when flip/rotate is enabled in settings and both the channel and a connection are
     * found. Servers with versionSDK below 3 are asked to refresh, and the handler emits after
     * completion; newer servers use the values already on the channel.
     */
    override fun getFlipRotate(): Single<FlipRotate> {
        return Single.create { emitter ->
            if (MainActivity.settings.app.use_fliprotate) {
                val channel = MainActivity.settings.getChannel(channelId)

                if (channel != null) {
                    val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

                    if (conn != null) {
                        if (conn.versionSDK < 3) {
                            conn.updateFliprotate(channelId, UpdateFlipRotateHandler(emitter))
                        } else {
                            val flip = channel.flip_operation
                            val rotate = channel.rotate_operation

                            emitter.onSuccess(FlipRotate(flip, rotate))
                        }
                    }
                }
            }
        }
    }

    /**
     * Same split as getFlipRotate: versionSDK below 3 triggers a server refresh and emits from
     * UpdateAspectRatioHandler, while newer servers emit the channel's current type and ratio at
     * once.
     */
    override fun getAspectRatio(): Single<AspectRatio> {
        return Single.create { emitter ->
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel != null) {
                val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
                if (conn != null) {
                    if (conn.versionSDK < 3) {
                        conn.updateRatio(channelId, UpdateAspectRatioHandler(emitter))
                    } else {
                        val type = channel.aspect_ratio_type
                        val ratio_value = channel.ratio_value

                        emitter.onSuccess(AspectRatio(type, ratio_value))
                    }
                }
            }
        }
    }

    /**
     * Gives an empty list when the channel, its gpio or its connectors are missing, so callers
     * never receive an error here.
     */
    override fun getChannelGpio(channelId: ChannelId): Single<List<GpioControl.Gpio>> {

        val connectors = MainActivity.settings.getChannel(channelId)?.gpio?.gpio_connectors

        return if (connectors == null) {
            Single.just(emptyList())
        } else {
            Single.just(connectors)
        }
    }

    /**
     * If the channel has no PTZ object, asks the server to open one and builds the joystick after
     * the Completable finishes, reading channel.ptz only at that point. An existing PTZ object is
     * reopened and wrapped at once. A missing channel, connection or Completable gives an error
     * Single.
     */
    override fun getPtzControl(channelId: ChannelId): Single<PtzFadingJoystick> {

        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
                ?: return Single.error(Error("Can't find channel for ptz request"))

        if (channel.ptz == null) {
            val conn = MainActivity.settings.getStrongConnection(channel.id)
            if (conn != null) {
                val completable = conn.rxOpenPtzControl(channel.id)
                if (completable != null) {
                    return completable.toSingle { PtzFadingJoystick(channel.ptz) }
                }
            }
            return Single.error(Error("No server"))
        } else {
            channel.ptz?.open(null)
            return Single.just(PtzFadingJoystick(channel.ptz))
        }
    }

    /**
     * CompletableHandler completes or fails the Completable from the server's reply to
     * goto_preset; the work runs on the io scheduler.
     */
    override fun setPtzPosition(position: Int): Completable {
        return Completable.create {
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel.ptz != null) {
                channel.ptz.goto_preset(position, CompletableHandler(it))
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Stores the current PTZ position as the preset at this slot; the server's reply completes or
     * fails the Completable through CompletableHandler.
     */
    override fun updatePresetAtPosition(position: Int): Completable {
        return Completable.create {
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel.ptz != null) {
                channel.ptz.save_preset(position, CompletableHandler(it))
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Passes a null handler, so the result of the output change is not reported back; it logs and
     * returns when the channel or its gpio is missing.
     */
    override fun switchGpio(gpioName: String, high: Boolean) {

        val channel = MainActivity.settings.getChannel(channelId)

        if (channel == null || channel.gpio == null) {
            Timber.w("Can't change gpio, channel not found")
            return
        }

        if (high) {
            channel.gpio.set_output_high(gpioName, null)
        } else {
            channel.gpio.set_output_low(gpioName, null)
        }


    }

    /**
     * The channel's gpio holds one listener; setting null in unsubscribeGpioUpdates detaches it.
     */
    override fun subscribeGpioUpdates(delegate: GpioControl.GpioListener) {
        MainActivity.settings.getChannel(channelId)?.gpio?.setGpioListener(delegate)
    }

    override fun unsubscribeGpioUpdates() {
        MainActivity.settings.getChannel(channelId)?.gpio?.setGpioListener(null)
    }

    /**
     * Stops any motion before closing, then clears channel.ptz so the next getPtzControl opens a
     * new session through the server.
     */
    override fun closePtz(channelId: ChannelId) {
        val channel = MainActivity.settings.getChannel(channelId)

        val ptz = channel.ptz
        ptz?.stop()
        ptz?.close()

        channel.ptz = null
    }

    /**
     * The receiver is created when this is called, not on subscribe, while the emitter is stored
     * only on subscription. Disposal shuts the receiver down and clears both references, so later
     * loudness and volume calls do nothing.
     */
    override fun startAudioCapture(): Observable<VideoViewContract.AudioCaptureEvent> {
        audioReceiver = AudioReceiver(this, AudioSender(this, Looper.getMainLooper()))

        return Observable.create<VideoViewContract.AudioCaptureEvent> {
            it.setCancellable {
                audioReceiver?.shutdown()
                audioReceiver = null
                audioCaptureEmitter = null
            }

            audioCaptureEmitter = it
        }
    }

    /**
     * Leaves audioCaptureEmitter in place; once audioReceiver is null, AudioSender turns further
     * data and open messages into stopVoice calls.
     */
    override fun stopAudioCapture() {
        audioReceiver?.finish()
        audioReceiver = null
    }

    /**
     * Gives an empty string when there is no connection or the connection builds no voice request.
     */
    override fun getAudioCaptureSendRequest(): String {
        val connection = MainActivity.settings.getStrongConnection(channelId)

        connection?.constructVoiceRequest(channelId, Server.VoiceCommand.SEND)?.let { return it }

        return ""
    }

    /**
     * Forwards levels 0..11 only while the receiver exists and is active; any other case completes
     * the capture stream. For example, 5 emits ChangeLoudness(5), -1 completes the stream without
     * logging, and 12 logs and then completes. Nothing happens before subscription.
     */
    override fun setAudioCaptureLoudness(loudnessLevel: Int) {
        if (audioCaptureEmitter == null) return

        if (audioReceiver == null || !audioReceiver!!.isActive || loudnessLevel < 0 || loudnessLevel > 11) {
            if (loudnessLevel < -1 || loudnessLevel > 11) {
                Timber.d("Attempted to set unknown loudness level for audio capture ${loudnessLevel}")
            }

            audioCaptureEmitter?.onComplete()
            return
        }

        audioCaptureEmitter?.onNext(VideoViewContract.AudioCaptureEvent.ChangeLoudness(loudnessLevel))
    }

    /**
     * The gain is forwarded as it is, with no range check.
     */
    override fun setAudioCaptureIncomingVolume(gain: Float) {
        audioCaptureEmitter?.onNext(VideoViewContract.AudioCaptureEvent.ChangeVolume(gain))
    }

    /**
     * AudioReceiver.Owner callback that needs no action here.
     */
    override fun unregistered() { }

    /**
     * A non-empty message ends the capture stream with an error carrying that text; an empty one
     * completes it normally.
     */
    override fun resetAudioCapture(message : String) {
        audioCaptureEmitter?.let {
            if (message.isNotEmpty()) {
                it.onError(Exception(message))
            }
            else {
                it.onComplete()
            }
        }
    }

    /**
     * Shared by all four live stream tasks; it moves connectionState and reports the URI or the
     * failure.
     */
    private val liveVideoTokenHandler: JsonResponseHandler = object : JsonResponseHandler() {
        override fun complete(response: Response?) {
            super.complete(response)

            // Returns without reporting when the channel is no longer among the live channels.
            val channel = MainActivity.settings.getChannel(channelId) ?: return

            // During RECONNECT an empty token ends the callback quietly, so no NULL_TOKEN failure
            // reaches the view.
            if (connectionState == ConnectionState.RECONNECT) {

                val token = channel.streamToken

                if (token.isEmpty()) {
                    return
                }
            }

            if (TextUtils.isEmpty(channel.streamToken)) {
                connectionState = ConnectionState.FAILED_TO_CONNECT
                output.onUriFailed(ConnectionStatus.NULL_TOKEN)
                return
            }

            // The state is marked connected before the URI is built from the token now stored on
            // the channel.
            connectionState = ConnectionState.SUCCESS_CONNECTED

            val uri = createVideoUri()

            if (uri != null) {
                output.onUriReceived(uri)
            } else {
                output.onUriFailed(ConnectionStatus.NULL_TOKEN)
            }
        }

        // Leaves a RECONNECT state unchanged; otherwise it marks CONNECTING so the subscribers'
        // isConnecting checks pass while the request runs.
        override fun running(request: Request?) {
            super.running(request)

            if (connectionState == ConnectionState.RECONNECT) {
                return
            }
            connectionState = ConnectionState.CONNECTING
        }

        // Sorts the failure by substrings of the server's error message. "is disabled" gives
        // NO_STREAM state with FAILED_TO_CONNECT. "stream for this channel" marks the named
        // substream or mainstream as unavailable and switches isMainStream to the other one. Any
        // other error gives NO_CONNECTION, or FAILED_TO_CONNECT when already DISCONNECTED.
        override fun failed(response: Response?) {
            super.failed(response)

            val errorMessage = response?.error_result?.message ?: ""

            // Clearing the task lets a retry through startVideoStream launch even if chooseStream
            // returns the same Runnable.
            startStreamTask = null

            val showError: ConnectionStatus
            var retrySubStream = false

            if (errorMessage.contains("is disabled")) {
                connectionState = ConnectionState.NO_STREAM
                output.onUriFailed(ConnectionStatus.FAILED_TO_CONNECT)
            } else if (errorMessage.contains("stream for this channel")) {
                val channel = MainActivity.settings.getChannel(channelId)

                // For example, a message that mentions "substream", when the main stream is still
                // available, sets isMainStream to true and retrySubStream to true; the retry then
                // runs the main task.
                if (channel != null && errorMessage.contains("substream")) {
                    channel.setSubStreamAvailable(false)
                    retrySubStream = channel.isMainStreamAvailable
                    channel.attempt_autoswitch_stream = true
                    isMainStream = true
                } else if (channel != null && errorMessage.contains("mainstream")) {
                    channel.setMainStreamAvailable(false)
                    retrySubStream = channel.isSubStreamAvailable
                    channel.attempt_autoswitch_stream = true
                    isMainStream = false
                }


                // retrySubStream holds whether the other stream is still available; if it is not,
                // the view is told there is no stream at all.
                if (!retrySubStream) {
                    connectionState = ConnectionState.NO_STREAM
                    output.onUriFailed(ConnectionStatus.NO_STREAM)
                } else {
                    startVideoStream()
                }
            } else if (connectionState != ConnectionState.DISCONNECTED) {
                connectionState = ConnectionState.FAILED_TO_CONNECT
                output.onUriFailed(ConnectionStatus.NO_CONNECTION)
            } else {
                showError = ConnectionStatus.FAILED_TO_CONNECT
                output.onUriFailed(showError)
            }
        }
    }

    /**
     * Handles the archive token reply: process parses it, complete builds the URI, and failed maps
     * the error to a ConnectionStatus.
     */
    private val getArchiveToken: JsonResponseHandler = object : JsonResponseHandler() {
        // Reads the "token" field of the JSON body, stores it on the channel and notifies
        // connectionListener. An empty token or a parse error is recorded on response.error_result
        // instead of being thrown.
        override fun process(response: Response) {
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId) ?: return

            try {
                Timber.d("Token process")
                val json = JSONObject(response.received_string)
                val token = json.getString("token")
                if (token.isEmpty()) {
                    response.error_result = Exception("Cannot receive token for channel with id '$channelId'.")
                    return
                }
                channel.streamToken = token
                if (connectionListener != null) {
                    connectionListener!!.onTokenReceived(token)
                }
            } catch (e: Exception) {
                response.error_result = e
            }
        }

        // Empty on purpose for archive requests: connectionState is not changed here.
        override fun running(request: Request) {
        }

        // Builds the URI from the token stored in process; a missing connection or channel gives
        // NULL_TOKEN.
        override fun complete(response: Response) {
            val uri = createVideoUri()

            if (uri != null) {
                output.onUriReceived(uri)
            } else {
                output.onUriFailed(ConnectionStatus.NULL_TOKEN)
            }
        }

        // A FileNotFoundException error is reported as ACCESS_DENIED; every other error is
        // reported as FAILED_TO_CONNECT.
        public override fun failed(response: Response) {
            val connectionStatus =
                if (response.error_result is FileNotFoundException)
                    ConnectionStatus.ACCESS_DENIED
                else
                    ConnectionStatus.FAILED_TO_CONNECT
            output.onUriFailed(connectionStatus)
        }
    }

    /**
     * Requires channelId and throws IllegalStateException without it. It resets the state,
     * connects the channel, then runs the gate checks. Any check that fails reports its status and
     * stops. Otherwise it shows the connecting message and either starts the stream or waits for
     * the server.
     */
    private fun startConnection() {
        if (channelId == null) {
            throw IllegalStateException("Can't start stream without channel id")
        }

        connectionState = ConnectionState.INITIALIZED
        // Reading serverConnection also refreshes channelId's cloud flags and may enable a
        // disabled cloud-camera connection, so it has to come before the fromCloudCamera check
        // below.
        val serverConnection = serverConnection
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        channel?.connect()

        var camera: Cloud? = null

        // Cloud-camera checks in order: offline camera (live only), disabled cloud, then, when
        // there is no server, camera not in list or a cloud error. If none applies and the server
        // is null, the code falls through to wait on the cloud buses.
        if (channelId!!.fromCloudCamera) {
            var errorMessage: ConnectionStatus? = null
            camera = Cloud.getInstance()
            if (!isArchiveStream && isOfflineCamera()
            ) {
                errorMessage = ConnectionStatus.CAMERA_OFFLINE
            } else if (camera != null && camera.isDisabledConnection) {
                errorMessage = ConnectionStatus.SHOW_DISABLE_CLOUD
            } else if (serverConnection == null) {
                // NOT_IN_LIST is reported only when the cloud is enabled, not connecting, and has
                // already updated its devices; otherwise the camera may still appear.
                if (camera != null
                    && camera.enable && !camera.isActiveConnectingNow && camera.areUpdatedDevices
                ) {
                    errorMessage = ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST
                } else if (camera != null && camera.last_error != null) {
                    if (camera.last_error.contains("invalid username")) {
                        errorMessage = ConnectionStatus.SHOW_DISABLE_CLOUD
                    } else if (camera.getAvailability() === Server.AvailabilityState.DISABLED_CONNECTION || camera.getAvailability() === Server.AvailabilityState.INACTIVE_CONNECTION) {
                        errorMessage = ConnectionStatus.SHOW_DISABLE_CLOUD
                    }
                }
            }

            if (errorMessage != null) {
                output.onUriFailed(errorMessage)
                return
            }
        } else if (serverConnection != null) {
            var errorMessage: ConnectionStatus? = null
            if (!serverConnection.enable) {
                errorMessage = ConnectionStatus.SHOW_DISABLED_SERVER
            } else if (serverConnection.isInactiveConnection) {
                errorMessage = ConnectionStatus.NO_CONNECTION
            } else if (!isArchiveStream && channel != null && channel.isLost) {
                errorMessage = ConnectionStatus.CAMERA_OFFLINE
            }

            if (errorMessage != null) {
                output.onUriFailed(errorMessage)
                return
            }
        } else {
            output.onUriFailed(ConnectionStatus.SHOW_NO_SERVER)
            return
        }

        // On the first start of a cloud-camera stream, with no request pending and no waiter, the
        // cloud is told a stream is about to start. Otherwise an existing observer means a session
        // is already running, so the view is asked to restart it.
        if (startingVideoStream == null
            && waitingStreamConnection == null
            && camera != null && channelId!!.fromCloudCamera
        ) {
            camera.willBeStartStreamCameraChannel(channelId)
        } else if (observeStreamConnection != null) {
            output.onUriFailed(ConnectionStatus.RESTART_SESSION)
            return
        }

        val message = MainActivity.context.resources.getString(R.string.connecting)
        output.updateConnectDetails(message)

        // An online server starts at once; otherwise subscribeToStreamAvailabilityChanges attaches
        // a waiter that calls startVideoStream or startConnection later.
        if (serverConnection != null && serverConnection.isOnline) {
            startVideoStream()
        } else {
            subscribeToStreamAvailabilityChanges(serverConnection)
        }
    }

    /**
     * Archive mode runs the archive token task straight on a GlobalScope coroutine. Live mode
     * queues a background "startVideo" request whose process step reads serverConnection again and
     * calls startStreamOnBackground.
     */
    fun startVideoStream() {
        if (isArchiveStream) {
            GlobalScope.launch {
                start_archive_stream_task.run()
            }
            return
        }
        startingVideoStream = Connection.makeBackgroundRequest("startVideo")
        if (startingVideoStream != null) {
            startingVideoStream!!.addHandler(object : BaseResponseHandler() {
                override fun process(response: Response) {
                    val serverConnection = serverConnection
                    startStreamOnBackground(serverConnection)
                }

                // The pending-request reference is cleared on reset only when an observer already
                // exists.
                override fun reset(response: Response) {
                    if (observeStreamConnection != null) {
                        startingVideoStream = null
                    }
                }
            })
        }

        if (startingVideoStream != null) {
            startingVideoStream!!.execute()
        }
    }

    /**
     * Marks NO_STREAM and clears the last task. It removes the waiter from the cloud and server
     * buses, tells the cloud the camera stream stopped for cloud cameras, removes the observer,
     * and finally disconnects the channel.
     */
    fun stopConnection() {
        startStreamTask = null
        connectionState = ConnectionState.NO_STREAM
        val serverConnection = serverConnection
        val cloud = Cloud.getInstance()

        if (channelId != null && channelId!!.fromCloudCamera && cloud != null) {
            if (waitingStreamConnection != null) {
                SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection)
                SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection)

                if (serverConnection != null &&
                    serverConnection.eventSubscription != null) {
                    serverConnection.eventSubscription.unsubscribe(waitingStreamConnection)
                }

                waitingStreamConnection = null
            }
            cloud.didStopStreamCameraChannel(channelId)
        }
        if (serverConnection != null
            && observeStreamConnection != null) {
            serverConnection.eventSubscription.unsubscribe(observeStreamConnection)
            observeStreamConnection = null
        }

        // The second removal catches waiters on ordinary servers, which the cloud-camera block
        // above does not handle.
        if (serverConnection != null
            && waitingStreamConnection != null) {
            SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection)
            serverConnection.eventSubscription.unsubscribe(waitingStreamConnection)
            waitingStreamConnection = null
        }

        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        channel?.disconnect()
    }

    /**
     * Subscribes first: for an online server this creates the observer that the check below needs.
     * If the server went offline meanwhile, only a waiter is attached and the method returns,
     * leaving the restart to that waiter.
     */
    private fun startStreamOnBackground(server: Server?) {
        subscribeToStreamAvailabilityChanges(server)

        // An online, disabled server with a channel that is not lost is reported as disabled
        // instead of being asked for a token.
        if (server != null
            && (server.isOnline
                    && !isContainingLostChannel
                    && !server.enable)
        ) {
            output.onUriFailed(ConnectionStatus.SHOW_DISABLED_SERVER)
            return
        }

        if (observeStreamConnection == null) {
            return
        }

        // With no server the last task is forgotten, so the same task is launched again rather
        // than skipped.
        if (server == null) {
            startStreamTask = null
        }
        val streamTask = chooseStream(isMainStream)
        // Repeated calls that choose the task already launched do nothing; for example, a second
        // call for the main stream while start_main_stream_task is still recorded is ignored.
        if (streamTask != startStreamTask) {
            startStreamTask = streamTask
            GlobalScope.launch {
                streamTask.run()
            }
        }
    }

    /**
     * Each read updates channelId's fromCloudTrassir and fromCloudCamera flags from the connection
     * type, and enables a disabled connection when it belongs to a cloud camera; with no
     * connection the flags keep their old values.
     */
    val serverConnection: Server?
        get() {

            val connection = MainActivity.settings.getStrongConnection(channelId)

            if (connection != null) {
                channelId?.fromCloudTrassir = connection is CloudTrassir
                channelId?.fromCloudCamera = connection is CloudCamera
            }

            if (connection != null && !connection.enable) {
                if (channelId?.fromCloudCamera == true) {
                    connection.enable()
                }
            }

            return connection
        }

    /**
     * Looks the channel up by name on the current server; returns null without a server.
     */
    fun getChannelFromServer(channel_name: String): Channel? {
        val serverConnection = serverConnection
        return serverConnection?.getChannel(channel_name)
    }

    /**
     * True when the channel is missing or its resource type is CHANNEL_LOST.
     */
    private val isContainingLostChannel: Boolean
        private get() {
            val currentChannel = MainActivity.settings.getLiveOrLostChannel(channelId)
            return (currentChannel == null
                    || currentChannel.resource_type === CloudResponseParser.ChannelResourceType.CHANNEL_LOST)
        }

    /**
     * Chooses RTSP archive only when a server exists, settings allow RTSP archive, the channel
     * codec is supported, and the server supports RTSP archive or is a CloudCamera; every other
     * case uses MJPEG.
     */
    val archiveStreamTypeOption: StreamTypeOption
        get() {
            val serverConnection = serverConnection
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId)

            if (serverConnection != null &&
                MainActivity.settings.app.allow_rtsp_archive_streaming &&
                channel != null &&
                channel.codecSupported() &&
                (serverConnection.isSupportedRtspArchiveStream
                        || serverConnection is CloudCamera)
            ) {
                return StreamTypeOption.RTSP_ARCHIVE
            }

            return StreamTypeOption.MJPEG_ARCHIVE
        }

    /**
     * Without a channel gives RTSP_LIVE. An empty codec on a channel that is not a cloud camera
     * gives JPEG_LIVE. After that, recoding off with a supported codec gives RTSP_LIVE and
     * anything else gives JPEG_LIVE. For example, a cloud-camera channel with an empty codec skips
     * the first check and is decided by codecSupported.
     */
    val liveStreamTypeOption: StreamTypeOption
        get() {
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel != null) {
                if (channel.emptyCodec() && (channelId == null || !channelId!!.fromCloudCamera)) {
                    return StreamTypeOption.JPEG_LIVE
                }

                val app = MainActivity.settings.app
                val recoding = app.isRecodingStream

                if (!recoding && channel.codecSupported()) {
                    return StreamTypeOption.RTSP_LIVE
                }

                return StreamTypeOption.JPEG_LIVE
            }

            return StreamTypeOption.RTSP_LIVE
        }

    /**
     * Unsubscribes the handlers from every bus they may be on and drops the references. The next
     * start creates new subscribers.
     */
    fun pauseStreams() {
        val serverConnection = serverConnection
        if (waitingStreamConnection != null) {
            SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection)
            serverConnection?.eventSubscription?.unsubscribe(waitingStreamConnection)
        }
        if (observeStreamConnection != null) {
            serverConnection?.eventSubscription?.unsubscribe(observeStreamConnection)
        }
        waitingStreamConnection = null
        observeStreamConnection = null
    }

    /**
     * Always passes the connection to streamStatusChanged, then works out the state from the given
     * argument or the connection's current availability. The text is shown only while the cloud is
     * actively connecting and the state is neither CLOUD_DEVICE_NOT_IN_LIST nor NOT_AVAILABLE. The
     * state is returned so the caller can branch on it.
     */
    private fun updateConnectingDetailsWithFilter(
        connection: Server,
        state: Server.AvailabilityState? = null
    ): Server.AvailabilityState {
        output.streamStatusChanged(connection)

        val availabilityState = state ?: connection.currentAvailability

        val cloud = Cloud.getInstance()
        // Intermediate connection states do not update the connection details
        if (availabilityState !== Server.AvailabilityState.WAITING_TUBE &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_STARTING &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_CONFIGURING &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_REQUESTING &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_LOCAL &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_RELAY &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_ESTABLISHED &&
            availabilityState !== Server.AvailabilityState.TUBE_ACCEPTOR_FINISH &&
            availabilityState !== Server.AvailabilityState.REQUESTING_GUID &&
            availabilityState !== Server.AvailabilityState.WAIT_RECONNECTING_TIMEOUT &&
            availabilityState !== Server.AvailabilityState.INACTIVE_CLOUD_CAMERA &&
            availabilityState !== Server.AvailabilityState.AVAILABLE
        ) {
            if (cloud != null && cloud.isActiveConnectingNow() &&
                availabilityState !== Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST &&
                availabilityState !== Server.AvailabilityState.NOT_AVAILABLE
            ) {
                val message = connection.convertAvailabilityToHumanReadable()
                output.updateConnectDetails(message)
            }
        }
        return availabilityState
    }

    /**
     * True only when the cloud knows a camera with the channel's server GUID and either the
     * channel is lost or the camera's health reports DISCONNECTED; without a cloud it is false.
     */
    private fun isOfflineCamera(): Boolean {
        val isCurrentLostChannel = (MainActivity.settings.getChannel(channelId) != null
                && MainActivity.settings.getChannel(channelId).isLost)
        var camera: CloudCamera? = null
        if (MainActivity.cloud != null) {
            camera = MainActivity.cloud.getCameraByDeviceGuid(channelId?.server)
        }
        return (camera != null
                && (isCurrentLostChannel
                || camera.health.health_connection_state === DeviceHealth.HealthConnectionState.DISCONNECTED))
    }

    /**
     * After updateFliprotate completes, reads flip and rotate from the channel and resolves the
     * Single; nothing is emitted if the channel is gone by then.
     */
    private inner class UpdateFlipRotateHandler
        (private val emitter: SingleEmitter<FlipRotate>) : JsonResponseHandler() {

        override fun complete(response: Response) {
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel != null) {
                val flip = channel.flip_operation
                val rotate = channel.rotate_operation
                emitter.onSuccess(FlipRotate(flip, rotate))
            }
        }
    }

    /**
     * After updateRatio completes, reads type and ratio from the channel and resolves the Single;
     * nothing is emitted if the channel is gone.
     */
    private inner class UpdateAspectRatioHandler
    (private val emitter: SingleEmitter<AspectRatio>) : JsonResponseHandler() {
        public override fun complete(response: Response) {
            val channel = MainActivity.settings.getChannel(channelId)
            if (channel != null) {
                val type = channel.aspect_ratio_type
                val ratio_value = channel.ratio_value

                emitter.onSuccess(AspectRatio(type, ratio_value))
            }
        }
    }

    /**
     * Being an inner class, it compares against the interactor's current channelId property, not
     * the channelId argument given to getChannelUpdates.
     */
    inner class ChannelEventsHandler(val emitter: Emitter<Channel>) {
        @Subscribe
        fun channelUpdate(channel: Channel) {

            if (channel.id == channelId) {
                emitter.onNext(channel)
            }
        }
    }

    /**
     * The key into the saved archive server times: the user for a cloud camera, the server name
     * otherwise; null without a server.
     */
    private fun getKeyNameForHash(): String? {
        val ret: String?
        val server = serverConnection ?: return null
        ret = if (server is CloudCamera) server.user else server.name
        return ret
    }

    /**
     * Builds the archive stream name. For example, a server without the HQ archive feature plus a
     * hardware archive gives "hardware_archive", HQ support with the main stream gives
     * "archive_main", and the sub stream with a hardware archive gives "hardware_archive_sub".
     */
    private fun selectArchiveStream(): String {
        val server = serverConnection

        val hardware: String = if (isHardwareArchive == true) "hardware_" else ""


        return if (server != null && !server.support_archive_hq_feature) {
            hardware + "archive"
        } else {
            hardware + if (isMainStream) "archive_main" else "archive_sub"
        }
    }

    /**
     * An RTSP live stream renews the main stream token; JPEG live renews an HQ custom token. Both
     * replies go to liveVideoTokenHandler.
     */
    private val start_main_stream_task = Runnable {
        val channel = MainActivity.settings.getChannel(channelId)
        val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

        if (conn != null && channel != null) {

            if (isRtspStream) {
                conn.renewMainStreamToken(channel.id, liveVideoTokenHandler)
            } else {
                conn.renewCustomStreamToken(channel.id, true, liveVideoTokenHandler)
            }
        }
    }

    /**
     * An RTSP live stream renews the sub stream token; JPEG live renews an LQ custom token.
     */
    private val start_sub_stream_task = Runnable {
        val channel = MainActivity.settings.getChannel(channelId)
        val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

        if (conn != null && channel != null) {
            Timber.d("renew sub stream task")

            if (isRtspStream) {
                conn.renewSubStreamToken(channel.id, liveVideoTokenHandler)
            } else {
                conn.renewCustomStreamToken(channel.id, false, liveVideoTokenHandler)
            }
        }
    }

    /**
     * Used when recoding is on; it always asks for an HQ custom token, whatever the stream type.
     */
    private val start_custom_stream_task_hq = Runnable {
        val channel = MainActivity.settings.getChannel(channelId)
        val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

        if (conn != null && channel != null) {
            Timber.d("renew custom stream task HQ")
            conn.renewCustomStreamToken(channel.id, true, liveVideoTokenHandler)
        }
    }

    /**
     * Used when recoding is on; it always asks for an LQ custom token.
     */
    private val start_custom_stream_task_lq = Runnable {
        val channel = MainActivity.settings.getChannel(channelId)
        val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

        if (conn != null && channel != null) {
            Timber.d("renew custom stream task LQ")
            conn.renewCustomStreamToken(channel.id, false, liveVideoTokenHandler)
        }
    }

    /**
     * Runs only with an enabled connection. It picks the stream name and format, looks up a saved
     * archive time for this server's key, and sends an empty string when there is none. The
     * listener is notified before the request is made.
     */
    private val start_archive_stream_task = Runnable {
        val conn = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)

        if (conn != null && conn.enable) {
            Timber.d("renew archive stream token")

            val arch = selectArchiveStream()
            val rtsp = if (isRtspStream) "rtsp" else "mjpeg"

            var timeInSeconds: String? = null

            //key name for hash
            val keyHash = getKeyNameForHash()
            if (keyHash != null) {
                val value = MainActivity.screen_history.archServerTime.get(keyHash)
                if (value != null) {
                    timeInSeconds = CalendarUtils.convertDateTime(value)
                }
            }

            connectionListener?.onTokenRequested()

            conn.renewArchiveToken(channelId, arch, rtsp, timeInSeconds ?: "", getArchiveToken)
        }
    }

    /**
     * Attached while the server is online; it only refreshes the connecting text during a
     * connection and never restarts the stream.
     */
    private inner class ObserveStreamConnection {
        @Subscribe
        fun streamConnectionAvailableChanged(event: SessionAvailableEvent) {
            if (!isConnecting() || event.server == null) {
                return
            }

            updateConnectingDetailsWithFilter(event.server)
        }
    }

    /**
     * Attached while waiting for the server or the cloud camera; every handler that settles the
     * wait calls clearConnection before it reports a failure or restarts.
     */
    private inner class WaitingStreamConnection {

        var subscribedToCloudCameraEvents = false

        /**
         * Leaves the cloud buses or the server bus according to the flag, then removes the current
         * waiter from all three buses and clears the field, so a new waiter can be created later.
         */
        fun clearConnection(connection: Server) {
            if (subscribedToCloudCameraEvents) {
                SubscriptionWindow.getCloudSubscription().unsubscribe(this)
                SubscriptionWindow.getCloudCameraSubscription().unsubscribe(this)
            } else {
                connection.eventSubscription.unsubscribe(this)
            }
            SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection)
            connection.eventSubscription.unsubscribe(waitingStreamConnection)
            waitingStreamConnection = null
        }

        /**
         * When the real camera for this channel appears (not a placeholder), notifies the cloud,
         * drops the waiter and runs the whole startConnection check again.
         */
        @Subscribe(tagged = [Subscribe.Tags.Create, Subscribe.Tags.Produced])
        fun cloudCameraAddedInList(camera: CloudCamera) {
            if (channelId != null && channelId!!.fromCloudCamera
                && channelId!!.server == camera.id
                && camera !is CloudCameraPlaceholder
            ) {
                Cloud.getInstance()?.willBeStartStreamCameraChannel(channelId)
                clearConnection(camera)
                startConnection()
            }
        }

        /**
         * When this channel's camera is removed from the cloud, waiting stops and the view is told
         * it is not in the list.
         */
        @Subscribe(tagged = [Subscribe.Tags.Delete])
        fun cloudCameraDeleted(camera: CloudCamera) {
            if (channelId != null &&
                channelId!!.fromCloudCamera &&
                channelId!!.server == camera.id
            ) {
                clearConnection(camera)
                output.onUriFailed(ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST)
            }
        }

        /**
         * Reacts to any Failed event whose server carries last_error, stopping the wait with
         * NO_CONNECTION.
         */
        @Subscribe(tagged = [Subscribe.Tags.Failed])
        fun channelStreamServerFailed(event: SessionAvailableEvent) {
            val server = event.server
            if (server != null && server.last_error != null) {
                clearConnection(server)
                output.onUriFailed(ConnectionStatus.NO_CONNECTION)
            }
        }

        /**
         * For this channel's server: a live cloud camera that is offline reports CAMERA_OFFLINE
         * and keeps waiting; an online server drops the waiter, reconnects the channel and starts
         * the stream.
         */
        @Subscribe(tagged = [Subscribe.Tags.Complete, Subscribe.Tags.Finish])
        fun channelStreamServerAvailable(event: SessionAvailableEvent) {
            if (channelId == null) {
                return
            }

            val server = event.server
            if (server != null && server.id == channelId!!.server) {
                if (channelId!!.fromCloudCamera && !isArchiveStream
                    && isOfflineCamera()
                ) {
                    output.onUriFailed(ConnectionStatus.CAMERA_OFFLINE)
                } else if (server.isOnline) {
                    clearConnection(server)
                    val channel = MainActivity.settings.getChannel(channelId)
                    channel?.connect()

                    startVideoStream()
                }
            }
        }

        /**
         * Acts only while connecting and only for this channel's server. For cloud cameras a
         * disabled or inactive cloud ends the wait with SHOW_DISABLE_CLOUD. Otherwise the filtered
         * availability state decides: not in list, disabled or inactive cloud, and not available
         * each end the wait with their own status, while other states keep waiting.
         */
        @Subscribe
        fun streamConnectionAvailableChanged(event: SessionAvailableEvent) {
            if (!isConnecting()) {
                return
            }

            if (channelId == null) {
                return
            }

            val server = event.server
            if (server == null || event.server!!.id != channelId!!.server) {
                return
            }
            if (channelId!!.fromCloudCamera) {
                val cloud = MainActivity.cloud
                var showError: ConnectionStatus
                when (cloud?.availability) {
                    Server.AvailabilityState.DISABLED_CONNECTION, Server.AvailabilityState.INACTIVE_CONNECTION -> if (cloud != null) {
                        clearConnection(event.server)
                        showError = ConnectionStatus.SHOW_DISABLE_CLOUD
                        output.onUriFailed(showError)
                    }
                }
            } else {
                val connection = event.server
                val state = event.serverAvailabilityState
                val availabilityState = updateConnectingDetailsWithFilter(connection, state)
                var showError: ConnectionStatus
                when (availabilityState) {
                    Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST -> {
                        clearConnection(connection)
                        showError = ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST
                        output.onUriFailed(showError)
                    }
                    Server.AvailabilityState.DISABLED_CLOUD, Server.AvailabilityState.INACTIVE_CLOUD -> {
                        clearConnection(connection)
                        showError = ConnectionStatus.SHOW_DISABLE_CLOUD
                        output.onUriFailed(showError)
                    }
                    Server.AvailabilityState.NOT_AVAILABLE -> {
                        clearConnection(connection)
                        showError = ConnectionStatus.FAILED_TO_CONNECT
                        output.onUriFailed(showError)
                    }
                }
            }
        }
    }

    /**
     * Runs on the given looper and holds the interactor through a WeakReference, so a queued
     * message does not keep it reachable; messages are dropped once the owner is gone or no
     * connection is found.
     */
    private class AudioSender(owner: VideoViewInteractor, looper: Looper)
        : Handler(looper) {

        private val owner = WeakReference(owner)

        override fun handleMessage(msg: Message) {
            val localOwner = owner.get() ?: return

            val connection = MainActivity.settings.getStrongConnection(localOwner.channelId) ?: return

            // MSG_DATA sends voice data and MSG_OPENVOICECOMM starts voice. Both fall back to
            // stopVoice once audioReceiver is cleared. MSG_CLOSEVOICECOMM always stops. obj must
            // be a ByteArray.
            when (msg.what) {
                AudioReceiver.MSG_DATA -> when {
                    localOwner.audioReceiver != null -> connection.sendVoice(localOwner.audioReceiver, localOwner.channelId, msg.obj as ByteArray)
                    else -> connection.stopVoice(localOwner.channelId, msg.obj as ByteArray)
                }
                AudioReceiver.MSG_CLOSEVOICECOMM -> connection.stopVoice(localOwner.channelId, msg.obj as ByteArray)
                AudioReceiver.MSG_OPENVOICECOMM -> when {
                    localOwner.audioReceiver != null -> connection.startVoice(localOwner.audioReceiver, localOwner.channelId, msg.obj as ByteArray)
                    else -> connection.stopVoice(localOwner.channelId, msg.obj as ByteArray)
                }
                else -> Timber.d("Unknown message type")
            }
        }
    }
}
