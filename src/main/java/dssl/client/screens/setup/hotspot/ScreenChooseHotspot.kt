/*
 * Walks the user through joining the camera's WiFi hotspot and moves on to the hotspot setup
 * progress screen once the phone is connected. Tapping the WiFi button opens system WiFi settings,
 * hides itself and shows the continue button. The next onStart then sets isUserReturned. The
 * connection observer enables continue only after that return, and it advances by itself when the
 * joined SSID starts with the camera model name.
 */
package dssl.client.screens.setup.hotspot

import android.content.Intent
import android.net.wifi.SupplicantState
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.observe
import dssl.client.R
import dssl.client.network.wifi.ConnectionInfoLiveData
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import java.util.Locale

/**
 * Choose camera WiFi network fragment
 */
class ScreenChooseHotspot : NestedScreen() {

    /**
     * The view model is scoped to the parent fragment, so sibling hotspot screens share one
     * instance and its cameraModelName.
     */
    private val sharedModel by viewModels<HotspotSharedViewModel>(ownerProducer = { requireParentFragment() })
    /**
     * This flag gates the continue button, so a connection alone cannot enable it before the user
     * has visited settings.
     */
    private var isUserReturned = false

    init {
        setSectionId(R.layout.choose_hotspot)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The network-name hint is the upper-cased model name followed by five asterisks, shown
        // together with the default password.
        requireView().findViewById<TextView>(R.id.hotspot_name_hint)
            .text = getString(R.string.hotspot_wifi_name_hint,
                sharedModel.cameraModelName.toUpperCase(Locale.US) + "*****", DEFAULT_HOTSPOT_PASSWORD)
        requireView().findViewById<TextView>(R.id.hotspot_flow_hint)
            .text = getString(R.string.hotspot_flow_hint, getString(R.string.app_name))

        requireView().findViewById<Button>(R.id.go_to_wifi_button).setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            requireView().findViewById<Button>(R.id.go_to_wifi_button).visibility =
                View.GONE
            requireView().findViewById<Button>(R.id.continue_button).visibility =
                View.VISIBLE
        }
        requireView().findViewById<Button>(R.id.continue_button).setOnClickListener {
            setupCamera()
        }
        requireView().findViewById<Button>(R.id.no_hotspot_button).setOnClickListener {
            navigation.openFromBackStack(ScreenPrepareCamera::class.java)
        }
        // The flag is reset on each new view, so a recreated view needs another return from
        // settings.
        isUserReturned = false
        // Each connection update recomputes the button state. For example, COMPLETED with
        // ipAddress 0 still leaves it disabled.
        ConnectionInfoLiveData(requireContext()).observe(viewLifecycleOwner) { info ->
            requireView().findViewById<Button>(R.id.continue_button).isEnabled =
                isUserReturned &&
                        info.supplicantState == SupplicantState.COMPLETED
                && info.ipAddress != 0
            // The reported SSID carries surrounding quotes, which are stripped before the
            // case-insensitive prefix check against the model name.
            if (requireView().findViewById<Button>(R.id.continue_button).isEnabled &&
                info.ssid.removeSurrounding("\"")
                    .startsWith(sharedModel.cameraModelName, ignoreCase = true)
            ) {
                setupCamera()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Continue only becomes visible after the settings button is tapped, so this start marks
        // the return from settings.
        if (requireView().findViewById<Button>(R.id.continue_button).visibility ==
            View.VISIBLE
        ) {
            isUserReturned = true
        }
    }

    override fun getScreenTitle(): String {
        return getString(R.string.title_adding_camera)
    }

    private fun setupCamera() {
        navigation.navigateTo(ScreenHotspotSetupProgress.newInstance())
    }

    companion object {
        private const val DEFAULT_HOTSPOT_PASSWORD = "12345678"
        fun newInstance() = ScreenChooseHotspot()
    }
}
