/*
 * Shows the result screen after a found camera has been added, prefilled with the camera's name
 * and IP address. The fields set by newInstance are read back in onViewCreated. They decide
 * whether to offer archive setup, which is shown only for single-channel cameras, or a plain
 * finish button. Every exit path runs editCamera before returning to the wall, so a changed name
 * is queued as background work. Accepting the archive offer also opens tariff setup for the
 * server's first channel.
 */
package dssl.client.screens.setup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.restful.Cloud
import dssl.client.restful.Settings
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.cloudchannel.ScreenChannelSetup
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange
import dssl.client.screens.setup.models.FoundCamera
import javax.inject.Inject

class ScreenCameraAdded : NestedScreen() {

    init {
        setSectionId(R.layout.screen_camera_added)
        addFlag(Screen.ScreenFlag.TRANSPARENT_NAVIGATION_BAR)
        addFlag(Screen.ScreenFlag.HOME_BUTTON_ONLY)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    companion object {

        @JvmStatic
        fun newInstance(camera: FoundCamera) = ScreenCameraAdded().apply {
            cameraId = camera.id
            cameraName = camera.defaultName
            cameraIpAddress = camera.ip
            cameraChannelCount = camera.channelCount
        }
    }

    @Inject
    lateinit var workManager: WorkManager

    @Inject
    lateinit var cloud: Cloud

    @Inject
    lateinit var settings: Settings

    /**
     * These values are stored through the arguments() delegate rather than in plain fields.
     */
    private var cameraId: String by arguments()
    private var cameraName: String by arguments()
    private var cameraIpAddress: String by arguments()
    private var cameraChannelCount: Int by arguments()

    // ***   Screen   ***   ***   ***

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the injected fields are set before any later
        // lifecycle code reads them.
        TrassirApp.getInstance().appComponent.inject(this)

        super.onAttach(context)
    }

    // ***   Nested Screen   ***   ***   ***

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hide the image when the content doesn't fit without scrolling
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                                        oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener unregisters itself at once, so the image check runs only on the
                // first layout.
                v.removeOnLayoutChangeListener(this)

                // A direction of 1 means downward, so this is true when the content extends below
                // the visible area.
                if (view.canScrollVertically(1)) {
                    requireView().findViewById<ImageView>(R.id.image).run {
                        isGone = true
                        // Posting the request asks for a new layout after the current pass, so the
                        // space freed by the image is reclaimed.
                        post { requestLayout() }
                    }
                }
            }
        })

        requireView().findViewById<TextInputLayout>(R.id.camera_name_field).editText?.setText(cameraName)
        requireView().findViewById<TextInputLayout>(R.id.camera_ip_address_field).editText?.setText(cameraIpAddress)

        // A camera with one channel gets the archive offer; with 4 channels, only the finish
        // button shows.
        requireView().findViewById<Group>(R.id.archive_group).isVisible = cameraChannelCount == 1
        requireView().findViewById<Button>(R.id.finish_button).isVisible = cameraChannelCount != 1

        requireView().findViewById<Button>(R.id.finish_button).setOnClickListener {
            showWallScreen()
        }
        requireView().findViewById<Button>(R.id.archive_dismiss_button).setOnClickListener {
            showWallScreen()
        }
        requireView().findViewById<Button>(R.id.archive_accept_button).setOnClickListener {
            val channels = settings.getServerChannels(cameraId)
            // If the server has no stored channels, a toast is shown and the user stays here, with
            // nothing saved or navigated.
            val channel = channels?.values?.firstOrNull() ?: run {
                Toast.makeText(requireContext(), R.string.no_channel, Toast.LENGTH_LONG).show()

                return@setOnClickListener
            }

            // The name edit is queued and the wall is shown first, then the tariff screen is
            // opened over it.
            showWallScreen()

            // Tablets open the combined channel setup screen on its tariff tab instead of the
            // standalone tariff screen.
            val nextScreen = if (MainActivity.isTablet()) {
                ScreenChannelSetup.newInstance(channel.id, ScreenChannelSetup.ChannelSettingsScreens.TARIFF_CHANGE)
            } else {
                ScreenChannelTariffChange.newInstance(channel.id)
            }

            (requireActivity() as MainActivity).setCurrentScreen(nextScreen, false)
        }
    }

    // ***   Private methods   ***

    private fun showWallScreen() {
        editCamera()

        (requireActivity() as MainActivity).showWallScreen()
    }

    private fun editCamera() {
        val newName = requireView().findViewById<TextInputLayout>(R.id.camera_name_field).editText?.text.toString()

        // The edit worker is enqueued only when the text differs from the original name, so an
        // unchanged name causes no work.
        if (newName != cameraName) {
            val request = OneTimeWorkRequestBuilder<EditCameraWorker>()
                .setInputData(EditCameraWorker.createInputData(cameraId, name = newName))
                .build()

            workManager.enqueue(request)
        }
    }
}
