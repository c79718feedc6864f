package dssl.client.screens.setup.hotspot

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.camera.setup.HotspotManager
import dssl.client.models.DeviceType
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.setup.AddCameraWorker
import dssl.client.screens.setup.ScreenCameraAdded
import dssl.client.screens.setup.models.FoundCamera
import dssl.client.widgets.MaskedProgress
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The last step of the hotspot setup: the Wi-Fi network chosen earlier is handed to the camera
 * over its hotspot, then, when asked, the camera is added to the cloud by AddCameraWorker. The
 * progress fills while a step runs; a failed step can be retried.
 */
class ScreenHotspotSetupProgress : NestedScreen() {

    @Inject
    lateinit var hotspotManager: HotspotManager

    @Inject
    lateinit var workManager: WorkManager

    /**
     * Owned by the parent fragment, so it holds the network, password and choices made on the
     * earlier screens.
     */
    private val sharedModel by viewModels<HotspotSharedViewModel>(ownerProducer = { requireParentFragment() })

    /**
     * The id the camera answered with once it took the Wi-Fi settings; a retry then only repeats
     * the cloud step.
     */
    private var cameraId: String? = null

    private var progressJob: Job? = null

    init {
        setSectionId(R.layout.screen_hotspot_setup_progress)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    override fun onAttach(context: Context) {
        // Injected before super.onAttach, so both fields are set before any view is created.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every new view. cameraId stays with the fragment, so a recreated view repeats
        // only the steps not yet done.
        runNextStep()
    }

    override fun getScreenTitle(): String = getString(R.string.title_adding_camera)

    private fun runNextStep() {
        val id = cameraId
        if (id == null) setupCameraWiFi() else addCameraToCloud(id)
    }

    private fun setupCameraWiFi() {
        // The Wi-Fi step takes the first half: with a max of 100 it fills from 0 to 49.
        showStep(R.string.hotspot_setup_sending_wifi, 0, progress.max / 2)
        viewLifecycleOwner.lifecycleScope.launch {
            val answer = try {
                hotspotManager.setupCameraWiFi(sharedModel.ssid, sharedModel.password, sharedModel.authType)
            } catch (e: Exception) {
                // Cancellation ends the coroutine when the view goes away, and must not be shown
                // as a failure.
                if (e is CancellationException) throw e
                Timber.e(e, "Failed to hand the Wi-Fi settings to the camera")
                showFailure(getString(R.string.connected_failed))
                return@launch
            }
            // The camera answers with its id, the one the cloud searches it by.
            val id = answer.trim().toLowerCase(Locale.ROOT)
            // A blank answer counts as a failure, and cameraId stays unset so a retry sends the
            // Wi-Fi settings again.
            if (id.isEmpty()) {
                showFailure(getString(R.string.connected_failed))
                return@launch
            }
            cameraId = id

            if (sharedModel.shouldAddToCloud) {
                addCameraToCloud(id)
            } else {
                showDone()
            }
        }
    }

    private fun addCameraToCloud(id: String) {
        // The cloud step takes the second half: with a max of 100 it fills from 50 to 99.
        showStep(R.string.hotspot_setup_adding_to_cloud, progress.max / 2, progress.max)
        val workRequest = OneTimeWorkRequestBuilder<AddCameraWorker>()
            .setInputData(AddCameraWorker.createInputData(id, CAMERA_LOGIN, CAMERA_PASSWORD, DeviceType.PushCamera))
            .build()
        workManager.enqueue(workRequest)
        // Bound to the view's lifecycle, so results are not delivered after the view is gone.
        workManager.getWorkInfoByIdLiveData(workRequest.id).observe(viewLifecycleOwner, Observer {
            when (it.state) {
                WorkInfo.State.SUCCEEDED -> {
                    stopProgress(progress.max)
                    // A successful run must carry the camera; without it checkNotNull throws.
                    val cameraJson = checkNotNull(it.outputData.getString(AddCameraWorker.KEY_CAMERA))
                    val camera = AddCameraWorker.json.parse(FoundCamera.serializer(), cameraJson)
                    navigation.setRootFragment(ScreenCameraAdded.newInstance(camera))
                }
                WorkInfo.State.FAILED -> {
                    showFailure(it.outputData.getString(AddCameraWorker.KEY_ERROR_MESSAGE)
                        ?: getString(R.string.airlink_error_network))
                }
                else -> Unit
            }
        })
    }

    /**
     * Shows the step and fills the progress from start towards end while it runs; the last point
     * is left for its result.
     */
    private fun showStep(textResId: Int, start: Int, end: Int) {
        status.setText(textResId)
        button.visibility = View.GONE
        stopProgress(start)
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            // Stops one short of end, e.g. at 49 for an end of 50, so only the result fills the
            // last point.
            while (progress.progress < end - 1) {
                delay(PROGRESS_TICK)
                progress.progress = progress.progress + 1
            }
        }
    }

    private fun stopProgress(value: Int) {
        progressJob?.cancel()
        progressJob = null
        progress.progress = value
    }

    private fun showDone() {
        stopProgress(progress.max)
        status.setText(R.string.wifi_ready)
        button.setText(R.string.ok)
        // Goes back to the root, leaving every step of the setup.
        button.setOnClickListener { navigation.popToRoot() }
        button.visibility = View.VISIBLE
    }

    private fun showFailure(message: String) {
        // The progress stays where it stopped, so a retry of the cloud step restarts from the
        // middle.
        progressJob?.cancel()
        progressJob = null
        status.text = message
        button.setText(R.string.retry)
        button.setOnClickListener { runNextStep() }
        button.visibility = View.VISIBLE
    }

    /**
     * Looked up on each use, so no view is held past the view's lifetime.
     */
    private val progress: MaskedProgress
        get() = requireView().findViewById(R.id.hotspot_setup_progress)

    private val status: TextView
        get() = requireView().findViewById(R.id.hotspot_setup_status)

    private val button: Button
        get() = requireView().findViewById(R.id.hotspot_setup_button)

    companion object {
        /**
         * The camera's factory login, as for the other cameras of this vendor added by hand.
         */
        private const val CAMERA_LOGIN = "admin"
        private const val CAMERA_PASSWORD = "admin"

        /**
         * Half of the progress fills in about 25 s, near the time the cloud step may take.
         */
        private const val PROGRESS_TICK = 500L

        @JvmStatic
        fun newInstance() = ScreenHotspotSetupProgress()
    }
}
