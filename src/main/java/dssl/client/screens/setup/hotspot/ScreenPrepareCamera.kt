/*
 * Shows camera preparation instructions and keeps the button disabled for a fixed delay. After
 * that it can open the WiFi selection screen.
 */
package dssl.client.screens.setup.hotspot

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import dssl.client.R
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.setup.hotspot.wifi.ScreenWifiSelection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prepare camera instruction fragment
 */
class ScreenPrepareCamera : NestedScreen() {
    init {
        setSectionId(R.layout.screen_prepare_camera_setup)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The coroutine runs in the view's lifecycle scope, so it is cancelled with the view and
        // never enables a button on a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(SET_BUTTON_ENABLED_DELAY)
            requireView().findViewById<Button>(R.id.screen_prepare_camera_button).isEnabled =
                true
        }
        requireView().findViewById<Button>(R.id.screen_prepare_camera_button).setOnClickListener {
            navigation.navigateTo(ScreenWifiSelection.newInstance())
        }
    }

    override fun getScreenTitle(): String {
        return getString(R.string.title_adding_camera)
    }

    companion object {

        /**
         * Milliseconds, so the button unlocks three seconds after the view is created.
         */
        private const val SET_BUTTON_ENABLED_DELAY = 3_000L

        @JvmStatic
        fun newInstance() = ScreenPrepareCamera()
    }
}
