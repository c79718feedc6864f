/*
 * Rebuilds the GPIO switch list inside a video view. It clears the Gpio LinearLayout, then
 * inflates one SwitchCompat for each control, labelled with the control's name and tagged with its
 * id. Toggling a switch reaches the presenter through GpioCheckedChangeListener.
 */
package dssl.client.video.v2.videoview

import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import dssl.client.R
import dssl.client.video.GpioControl

internal class UpdateGpioAction(
    val videoView: VideoView2,
    private val controls: List<GpioControl.Gpio>
) : () -> Unit {

    override fun invoke() {
        val layout = videoView.findViewById<LinearLayout>(R.id.Gpio)
        // If the view has no Gpio layout, nothing is changed.
        layout?.let { lineaLayout ->
            lineaLayout.removeAllViews()

            controls.forEach { gpio ->
                val switch = ConstraintLayout.inflate(
                    videoView.context,
                    R.layout.item_gpio,
                    null
                ) as SwitchCompat

                switch.text = gpio.name
                switch.tag = gpio.id
                // The checked state is set before the listener is attached, so showing a gpio's
                // current level does not report a switch to the presenter.
                switch.isChecked = gpio.high
                switch.setOnCheckedChangeListener(
                    GpioCheckedChangeListener(
                        this
                    )
                )
                lineaLayout.addView(switch)
            }
        }
    }

}
