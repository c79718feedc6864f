/*
 * Implements a camera pan-tilt-zoom control panel: direction arrows, nine preset buttons,
 * zoom/focus/iris buttons and a touch area that turns drags into turn commands and pinches into
 * zoom commands. Commands go to whatever PtzFadingJoystick was last handed to attachJoystick,
 * reached through the PtzJoystickView's ptzJoystick field. Every call uses ?. on that field, so
 * all commands do nothing before attachJoystick and after closeControl. Preset taps and long
 * presses are not handled here but published as preset numbers on two streams for outside
 * subscribers.
 */
package dssl.client.video.v2.videoview.ptz

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton

import dssl.client.R
import dssl.client.util.Utils
import dssl.client.widgets.PtzFadingJoystick
import dssl.client.widgets.PtzJoystickView
import dssl.client.widgets.PtzZoomView

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Timer
import java.util.TimerTask

import kotlin.math.min
import kotlin.math.sqrt

class PtzView : FrameLayout, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Emits the preset number (1 to 9) when its button is long-pressed; exposed by
     * getPresetUpdateEvents.
     */
    private val presetSavedPipe = PublishSubject.create<Int>()
    /**
     * Emits the preset number (1 to 9) when its button is tapped; exposed by
     * getPresetChooseEvents.
     */
    private val presetChoosePipe = PublishSubject.create<Int>()

    /**
     * Direction indicators; PtzTurnListenerImpl.onTurn shows at most one of the eight at a time.
     */
    private lateinit var arrowTop: PtzArrow
    private lateinit var arrowTopLeft: PtzArrow
    private lateinit var arrowTopRight: PtzArrow
    private lateinit var arrowLeft: PtzArrow
    private lateinit var arrowRight: PtzArrow
    private lateinit var arrowBottom: PtzArrow
    private lateinit var arrowBottomLeft: PtzArrow
    private lateinit var arrowBottomRight: PtzArrow

    /**
     * Repeating timers for a held zoom button; each cancels itself once its button is no longer
     * pressed.
     */
    private var ptzZoomPlusTimer: Timer? = null
    private var ptzZoomMinusTimer: Timer? = null

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Inflates the layout, wraps the eight arrow images and wires this view as the click,
     * long-click and touch listener. attrs and defStyle are received but not read.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.rtsp_video_ptz, this)
        arrowTop = PtzArrow(findViewById<ImageView>(R.id.ptz_arrow_top))
        arrowTopLeft = PtzArrow(findViewById(R.id.ptz_arrow_top_left))
        arrowTopRight = PtzArrow(findViewById(R.id.ptz_arrow_top_right))
        arrowLeft = PtzArrow(findViewById(R.id.ptz_arrow_left))
        arrowRight = PtzArrow(findViewById(R.id.ptz_arrow_right))
        arrowBottom = PtzArrow(findViewById(R.id.ptz_arrow_bottom))
        arrowBottomLeft = PtzArrow(findViewById(R.id.ptz_arrow_bottom_left))
        arrowBottomRight = PtzArrow(findViewById(R.id.ptz_arrow_bottom_right))

        findViewById<AppCompatButton>(R.id.ptz_preset_1_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_2_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_3_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_4_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_5_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_6_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_7_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_8_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_9_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_zoom_plus_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_zoom_minus_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_focus_plus_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_focus_minus_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_iris_plus_button).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_iris_minus_button).setOnClickListener(this)

        // Long-press is wired to the same fifteen buttons; onLongClick decides which presses are
        // consumed.
        findViewById<AppCompatButton>(R.id.ptz_preset_1_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_2_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_3_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_4_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_5_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_6_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_7_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_8_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_preset_9_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_zoom_plus_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_zoom_minus_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_focus_plus_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_focus_minus_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_iris_plus_button).setOnLongClickListener(this)
        findViewById<AppCompatButton>(R.id.ptz_iris_minus_button).setOnLongClickListener(this)

        // Only the zoom area receives touches; onTouch reads coordinates relative to it but scales
        // them by this view's width and height.
        findViewById<PtzZoomView>(R.id.ptz_zoom_view).setOnTouchListener(this)
    }

    /**
     * Preset taps only publish a number; the other buttons send one command to the attached
     * joystick and then call fading(). A null view id matches no branch and is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ptz_preset_1_button -> presetChoosePipe.onNext(1)
            R.id.ptz_preset_2_button -> presetChoosePipe.onNext(2)
            R.id.ptz_preset_3_button -> presetChoosePipe.onNext(3)
            R.id.ptz_preset_4_button -> presetChoosePipe.onNext(4)
            R.id.ptz_preset_5_button -> presetChoosePipe.onNext(5)
            R.id.ptz_preset_6_button -> presetChoosePipe.onNext(6)
            R.id.ptz_preset_7_button -> presetChoosePipe.onNext(7)
            R.id.ptz_preset_8_button -> presetChoosePipe.onNext(8)
            R.id.ptz_preset_9_button -> presetChoosePipe.onNext(9)

            R.id.ptz_zoom_plus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    zoom_plus()
                    fading()
                }
            }
            R.id.ptz_zoom_minus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    zoom_minus()
                    fading()
                }
            }
            R.id.ptz_focus_plus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    focus(1.0f)
                    fading()
                }
            }
            R.id.ptz_focus_minus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    focus(-1.0f)
                    fading()
                }
            }
            R.id.ptz_iris_plus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    iris(1.0f)
                    fading()
                }
            }
            R.id.ptz_iris_minus_button -> {
                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                    iris(-1.0f)
                    fading()
                }
            }
        }
    }

    /**
     * Returning true consumes the long press, so Android does not deliver a click afterwards: a
     * long-pressed preset emits only a save event, not a choose event. Focus and iris buttons fall
     * to the else branch and return false, so their click still fires after the long press.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.ptz_preset_1_button -> presetSavedPipe.onNext(1)
            R.id.ptz_preset_2_button -> presetSavedPipe.onNext(2)
            R.id.ptz_preset_3_button -> presetSavedPipe.onNext(3)
            R.id.ptz_preset_4_button -> presetSavedPipe.onNext(4)
            R.id.ptz_preset_5_button -> presetSavedPipe.onNext(5)
            R.id.ptz_preset_6_button -> presetSavedPipe.onNext(6)
            R.id.ptz_preset_7_button -> presetSavedPipe.onNext(7)
            R.id.ptz_preset_8_button -> presetSavedPipe.onNext(8)
            R.id.ptz_preset_9_button -> presetSavedPipe.onNext(9)

            R.id.ptz_zoom_plus_button -> {
                // Starts repeating zoom_plus() every 200 ms (first after 200 ms) for as long as
                // the button stays pressed. The run method executes on the timer's own thread, not
                // the UI thread.
                ptzZoomPlusTimer = Timer("ContinuousZoomPlus").apply {
                    scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            if (findViewById<AppCompatButton>(R.id.ptz_zoom_plus_button).isPressed) {
                                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                                    zoom_plus()
                                }
                            } else {
                                // Release is detected by polling isPressed, so up to 200 ms can
                                // pass before the timer stops.
                                this@apply.cancel()
                                // Clears the field only if it still holds this timer; a newer long
                                // press may already have stored a fresh timer there.
                                if (ptzZoomPlusTimer === this@apply) ptzZoomPlusTimer = null
                            }
                        }
                    }, 200, 200)
                }
            }
            R.id.ptz_zoom_minus_button -> {
                ptzZoomMinusTimer = Timer("ContinuousZoomMinus").apply {
                    scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            if (findViewById<AppCompatButton>(R.id.ptz_zoom_minus_button).isPressed) {
                                findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.apply {
                                    zoom_minus()
                                }
                            } else {
                                this@apply.cancel()
                                if (ptzZoomMinusTimer === this@apply) ptzZoomMinusTimer = null
                            }
                        }
                    }, 200, 200)
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Connects a joystick to this panel: turn callbacks update the arrows and speed display, zoom
     * callbacks go to the zoom view, and from then on every command in this class reaches this
     * stick.
     */
    fun attachJoystick(stick: PtzFadingJoystick) {
        stick.apply {
            setTurnListener(PtzTurnListenerImpl())
            setZoomListener(findViewById<PtzZoomView>(R.id.ptz_zoom_view))
        }
        findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick = stick
    }

    /**
     * Detaches the stick; later button and touch handling becomes a no-op until attachJoystick is
     * called again.
     */
    fun closeControl() {
        findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick = null
    }

    /**
     * A PublishSubject does not replay, so subscribers see only presses made after they subscribe.
     */
    fun getPresetUpdateEvents(): Observable<Int> {
        return presetSavedPipe.subscribeOn(Schedulers.io())
    }

    fun getPresetChooseEvents(): Observable<Int> {
        return presetChoosePipe.subscribeOn(Schedulers.io())
    }

    /**
     * Set by a second finger and cleared only on a new ACTION_DOWN, so one-finger moves that
     * follow a pinch do not turn the camera.
     */
    private var has_zoomed = false
    /**
     * Zoom direction for the current pinch: 0 until the first move decides it, then 1 or -1 until
     * the next ACTION_POINTER_DOWN resets it.
     */
    private var in_out_zoom = 0
    /**
     * Where the single finger first touched; turn speed is measured from this point, not from the
     * previous move.
     */
    private var x0_drag = 0f
    private var y0_drag = 0f
    /**
     * Last spread value from Utils.variance, used as the baseline for the next pinch move.
     */
    private var distance = 0f

    /**
     * Always returns true, which keeps the gesture's later events coming to this listener. A null
     * event is not consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null)
            return false

        val x = event.x
        val y = event.y
        val action = event.action
        val count = event.pointerCount

        // With one pointer the raw action equals the masked action, so it is compared unmasked
        // here.
        if (count == 1) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    x0_drag = x
                    y0_drag = y
                    has_zoomed = false
                    // Stops any motion as soon as a new gesture begins.
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.stop()
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_UP -> {
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.fading()
                }

                // Turn speed scales the drag by the shorter side: with width 400 and height 300, a
                // 30 px drag right gives 30*2/300*0.5*10 = 1.0. Y is negated, so dragging down
                // gives a negative vertical speed.
                MotionEvent.ACTION_MOVE -> if (!has_zoomed) {
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.turn(
                        (x - x0_drag) * 2 / min(width, height) * 0.5f * 10,
                        -(event.y - y0_drag) * 2 / min(width, height) * 0.5f * 10
                    )
                }
            }
        } else if (count >= 2) {
            // pinch-zoom
            var centerX = 0.0f
            // Centroid of all current pointers, passed to Utils.variance.
            var centerY = 0.0f
            for (i in 0 until count) {
                centerX += event.getX(i)
                centerY += event.getY(i)
            }
            centerX /= count
            centerY /= count
            when (action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    distance = Utils.variance(event, count, centerX, centerY)
                    in_out_zoom = 0
                    // Marks the gesture as a pinch so later single-finger moves in it are ignored
                    // for turning.
                    has_zoomed = true
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.stop()
                }

                MotionEvent.ACTION_MOVE -> {
                    val new_distance = Utils.variance(event, count, centerX, centerY)
                    // The direction is fixed by the first move of the pinch; later moves never
                    // flip it, even if the fingers reverse.
                    if (in_out_zoom == 0) {
                        in_out_zoom =
                            if (new_distance - distance > 0) {
                                1 // zoom in
                            } else {
                                -1 // zoom out
                            }
                    }
                    // normalize distance and zoom
                    val maxWallSize = sqrt((width * width + height * height).toDouble()).toFloat()
                    // Normalized by half the view's diagonal: for a 300x400 view the diagonal is
                    // 500, so a spread of 50 zooming in gives 1*50/250*10 = 2.0. The size comes
                    // from the absolute spread, not from its change since the last move.
                    val zoom = in_out_zoom * new_distance / (maxWallSize * 0.5f) * 10
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.zoom(zoom)
                    // Updating the baseline keeps the first-move direction test meaningful if
                    // in_out_zoom is reset.
                    distance = new_distance
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    // The event still counts the lifting finger, so the baseline is recomputed
                    // over one pointer fewer: with three fingers down it averages pointers 0 and
                    // 1.
                    val newCount = count - 1 // "-1"is a must here !!!
                    centerX = 0.0f
                    centerY = 0.0f
                    for (i in 0 until newCount) {
                        centerX += event.getX(i)
                        centerY += event.getY(i)
                    }
                    centerX /= newCount
                    centerY /= newCount
                    distance = Utils.variance(event, newCount, centerX, centerY)
                    // Lets the joystick fade out once a finger of the pinch is lifted.
                    findViewById<PtzJoystickView>(R.id.ptz_joystick).ptzJoystick?.fading()
                }
            }
        }

        return true
    }

    /**
     * Receives turn callbacks from the attached joystick and mirrors them on the arrows and the
     * joystick view.
     */
    private inner class PtzTurnListenerImpl : PtzFadingJoystick.PtzTurnListener {

        override fun onTurn(x_speed: Int, y_speed: Int) {
            // A zero speed is pushed to the joystick view here; non-zero speeds arrive through
            // onSpeedChanged instead.
            if (x_speed == 0 && y_speed == 0)
                findViewById<PtzJoystickView>(R.id.ptz_joystick).setSpeed(x_speed.toFloat(), y_speed.toFloat())
            // Each non-zero sign pair, for example y > 0 with x < 0, matches exactly one of the
            // eight conditions; (0, 0) matches none, so every arrow is hidden.
            arrowTop.setVisibility(y_speed > 0 && x_speed == 0)
            arrowTopLeft.setVisibility(y_speed > 0 && x_speed < 0)
            arrowTopRight.setVisibility(y_speed > 0 && x_speed > 0)
            arrowLeft.setVisibility(x_speed < 0 && y_speed == 0)
            arrowRight.setVisibility(x_speed > 0 && y_speed == 0)
            arrowBottom.setVisibility(y_speed < 0 && x_speed == 0)
            arrowBottomLeft.setVisibility(y_speed < 0 && x_speed < 0)
            arrowBottomRight.setVisibility(y_speed < 0 && x_speed > 0)
        }

        override fun onSpeedChanged(x_speed: Float, y_speed: Float) {
            // Forwards the continuous speed to the joystick view for display.
            findViewById<PtzJoystickView>(R.id.ptz_joystick).setSpeed(x_speed, y_speed)
        }
    }
}
