/*
 * Forwards a GPIO switch toggle, with its new checked state, to the presenter of the action's
 * video view.
 */
package dssl.client.video.v2.videoview

import android.widget.CompoundButton

internal class GpioCheckedChangeListener(private val action: UpdateGpioAction) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val videoView = action.videoView
        // The String tag is the gpio id that UpdateGpioAction stores on each switch.
        videoView.presenter.gpioSwitched(buttonView!!.tag as String, isChecked)
    }

}
