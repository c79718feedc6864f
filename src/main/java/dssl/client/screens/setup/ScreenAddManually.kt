/*
 * Screen for adding one camera by hand: it collects a MAC address, login and password for a vendor
 * chosen by a tag argument, then adds the camera in a background work request. onAttach turns the
 * tag into logo, sticker, name, default password, device type and QR-button visibility, and
 * onViewCreated builds the input fields from those values. While started, the screen listens to
 * cloud session events and shows an error bar whenever the cloud is unavailable. Next blocks touch
 * input, enqueues AddCameraWorker and watches its state. On success it parses the camera JSON and
 * makes the camera-added screen the new root; on failure it shows the worker's message.
 */
package dssl.client.screens.setup

import android.Manifest
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.common.delegates.argumentsOrNull
import dssl.client.common.listeners.SettingsSnackbarPermissionListener
import dssl.client.common.listeners.SimpleTextWatcher
import dssl.client.eventbus.Subscribe
import dssl.client.eventbus.UiThread
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.models.DeviceType
import dssl.client.restful.Cloud
import dssl.client.restful.Settings
import dssl.client.screens.NestedScreen
import dssl.client.screens.setup.models.FoundCamera
import java.util.Locale
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class ScreenAddManually : NestedScreen() {
    @Inject lateinit var cloud: Cloud
    @Inject lateinit var workManager: WorkManager
    @Inject lateinit var settings: Settings

    /**
     * Required argument, written by createInstance; onAttach reads it, so it must be set before
     * the fragment attaches.
     */
    private var vendorTag by arguments<String>()
    /**
     * Optional MAC used to prefill the field; null leaves the field empty.
     */
    private var initialMac by argumentsOrNull<String>()
    private lateinit var progressAnimationDrawable: AnimationDrawable

    /**
     * These ids stay 0 until onAttach fills them; a label id left at 0 (hiwatch) hides the sticker
     * view.
     */
    private var vendorNameResId = 0
    private var vendorImageResId = 0
    private var vendorLabelResId = 0
    /**
     * Defaults for vendors that don't override them: only lanser changes the device type, activcam
     * and trassircam change the password, and hikvision and hiwatch hide the QR button.
     */
    private var deviceType: DeviceType = DeviceType.PushCamera
    private var defaultPassword = DEFAULT_PASSWORD
    private var isShowingQrButton = true

    init {
        setSectionId(R.layout.screen_setup_add_manually)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so cloud, workManager and settings are set before
        // any later callback uses them.
        TrassirApp.getInstance().appComponent.inject(this)

        super.onAttach(context)

        // The match is exact and case-sensitive; any other tag throws IllegalStateException and
        // stops the screen from attaching.
        when (vendorTag) {
            "activcam" -> {
                vendorImageResId = R.drawable.logo_activecam
                vendorLabelResId = R.drawable.sticker_ac
                vendorNameResId = R.string.vendor_activecam
                defaultPassword = DEFAULT_ACTIVECAM_PASSWORD
            }
            "trassircam" -> {
                vendorImageResId = R.drawable.logo_trassir
                vendorLabelResId = R.drawable.sticker_trassircam
                vendorNameResId = R.string.vendor_trassircam
                defaultPassword = DEFAULT_ACTIVECAM_PASSWORD
            }
            "lanser" -> {
                vendorImageResId = R.drawable.logo_lanser
                vendorLabelResId = R.drawable.sticker_lanser
                vendorNameResId = R.string.vendor_lanser
                deviceType = DeviceType.Lanser
            }
            "hikvision" -> {
                vendorImageResId = R.drawable.logo_hikvision
                vendorLabelResId = R.drawable.sticker_hik
                vendorNameResId = R.string.vendor_hikvision
                isShowingQrButton = false
            }
            "hiwatch" -> {
                vendorImageResId = R.drawable.logo_hiwatch
                vendorNameResId = R.string.vendor_hiwatch
                isShowingQrButton = false
            }
            else -> error("Unknown vendor tag $vendorTag")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // showProgress and hideProgress use this lateinit drawable, so neither may run before
        // onViewCreated.
        progressAnimationDrawable = requireContext().getDrawable(R.drawable.cloud_like_progress) as AnimationDrawable
        requireView().findViewById<ImageView>(R.id.progressbar).run { background = progressAnimationDrawable }

        // Both images get 55% of the layout's shorter side; a 1080x1920 layout gives 594.0 pixels
        // of width, and the height follows each drawable's aspect ratio.
        val imageWidth = minOf(dsslScreenLayout.width, dsslScreenLayout.height) * ADJUST_PERCENT
        requireView().findViewById<ImageView>(R.id.vendor_image).setImageResourceWithWidth(vendorImageResId, imageWidth)

        val vendorLabelImage = requireView().findViewById<ImageView>(R.id.vendor_label)
        if (vendorLabelResId != 0)
            vendorLabelImage.setImageResourceWithWidth(vendorLabelResId, imageWidth)
        else
            vendorLabelImage.visibility = View.GONE

        // The watcher is added before setText, so a prefilled MAC is reformatted and checked the
        // same way as typed input.
        requireView().findViewById<TextInputLayout>(R.id.macField).editText?.run {
            addTextChangedListener(MacAddressWatcher())
            setText(initialMac)
        }

        requireView().findViewById<TextInputLayout>(R.id.loginField).editText?.run {
            // The default is set before the listener is attached, so filling it in does not call
            // hideError.
            setText(DEFAULT_LOGIN)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    hideError()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            })
        }

        requireView().findViewById<TextInputLayout>(R.id.passwordField).editText?.run {
            setText(defaultPassword)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    hideError()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            })
        }

        // showError always hides this button; hideError applies the vendor rule again.
        requireView().findViewById<Button>(R.id.read_qr_button).run {
            visibility = if (isShowingQrButton) View.VISIBLE else View.GONE
            setOnClickListener {
                hideSoftKeyboard()
                launchQRScanner()
            }
        }

        // showProgress blocks touches before addCamera reads the fields and starts the work.
        requireView().findViewById<Button>(R.id.next_button).setOnClickListener {
            hideSoftKeyboard()
            showProgress()
            addCamera()
        }
    }

    override fun onStart() {
        super.onStart()

        // Paired with unsubscribe in onStop. The current online state is applied right away
        // instead of waiting for the next event.
        SubscriptionWindow.getCloudSubscription().subscribe(this)

        if (!cloud.isOnline)
            onCloudUnavailable(null)
        else
            onCloudAvailable(null)

        // Takes a QR result left on MainActivity by the scanner. Setting the text runs
        // MacAddressWatcher, which reformats and checks it.
        getMacFromQRAnswer()?.let { answerMac ->
            requireView().findViewById<TextInputLayout>(R.id.macField).editText?.setText(answerMac)

        }
    }

    override fun onStop() {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this)
        super.onStop()
    }

    /**
     * Depends on vendorNameResId, which onAttach sets.
     */
    override fun getScreenTitle(): String {
        return getString(R.string.screen_title_add_camera_vendor,
            getString(vendorNameResId)
        )
    }

    /**
     * Disable or Failed events show the cloud error and disable Next. The event is nullable
     * because onStart also calls this handler directly with null.
     */
    @Subscribe(tagged = [Subscribe.Tags.Disable, Subscribe.Tags.Failed])
    @UiThread
    fun onCloudUnavailable(event: SessionAvailableEvent?) {
        showError(R.string.airlink_error_cloud)
    }

    /**
     * Enable or Complete events clear the error bar and enable Next again.
     */
    @Subscribe(tagged = [Subscribe.Tags.Enable, Subscribe.Tags.Complete])
    @UiThread
    fun onCloudAvailable(event: SessionAvailableEvent?) {
        hideError()
    }

    /**
     * Clears qr_answer before parsing, so a scan is used once even when it holds no MAC. It
     * returns the first MAC_REGEX match, for example "00-1a-2B-3c-4D-5e" out of a longer answer,
     * or null.
     */
    private fun getMacFromQRAnswer(): String? {
        (requireActivity() as MainActivity).run {
            qr_answer?.let { fullAnswer ->
                qr_answer = null
                val regexp = Regex(MAC_REGEX)
                val macFindResults = regexp.find(fullAnswer)
                return macFindResults?.value
            }
            return null
        }
    }

    private fun launchQRScanner() {
        // The scanner opens only through CameraPermissionListener once the permission is granted.
        checkPermission(Manifest.permission.CAMERA, CameraPermissionListener())
    }

    private fun launchQRScannerWithPermission() {
        // When the stored helper hit count reaches MAX_HITS, the scanner opens directly; below
        // that, the helper screen is shown first.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).run {
                getInt(ScreenQrHelper.QR_HELPER_SCREEN_CURRENT_HITS, 0) >= ScreenQrHelper.MAX_HITS }) {
            navigation.navigateTo(ScreenQrScanner())
        } else {
            navigation.navigateTo(ScreenQrHelper(), false)
        }
    }

    private inner class MacAddressWatcher : SimpleTextWatcher() {
        // Set while the field is being reformatted so the resulting callback is skipped
        private var isIgnoringChanges = false

        /**
         * Typing and reformatting both end here; the flag tells the two cases apart.
         */
        override fun afterTextChanged(s: Editable) {
            if (isIgnoringChanges) {
                return
            }

            hideError()

            // An empty field returns here, after hideError has already cleared any earlier error.
            val text = s.toString().toUpperCase(Locale.ROOT)
            if (text.isEmpty()) {
                return
            }

            // Keeps only hex digits, so "aa-bb:cc" becomes "AABBCC" after uppercasing.
            val cleanMac = text.replace("[^A-Fa-f0-9]".toRegex(), "")
            // s.replace calls afterTextChanged again; the flag makes that inner call return at
            // once and is reset right after.
            isIgnoringChanges = true

            s.replace(0, s.length, formatMacAddress(cleanMac))

            isIgnoringChanges = false

            // Looks up the camera by the bare uppercase digits. It counts as already added when
            // any of its server channels is not lost; then the field shows an error and Next stays
            // disabled until the next hideError.
            cloud.getCameraByDeviceGuid(cleanMac)?.let { camera ->
                val cameraAlreadyAdded = settings.getServerChannels(camera.id).values.any { channel ->
                    !channel.isLost
                }
                if (cameraAlreadyAdded) {
                    requireView().findViewById<TextInputLayout>(R.id.macField).run {
                        error = getString(R.string.airlink_error_already_added)
                    }
                    requireView().findViewById<Button>(R.id.next_button).isEnabled = false
                }
            }
        }

        /**
         * Puts a colon before every even index except 0: "AABBCC" becomes "AA:BB:CC" and "AAB"
         * becomes "AA:B". The length is not limited.
         */
        private fun formatMacAddress(cleanMac: String): String =
            buildString {
                cleanMac.forEachIndexed { i, c ->
                    if (i % 2 == 0 && i > 0) append(':')
                    append(c)
                }
            }
    }

    private fun addCamera() {
        // The MAC goes to the worker in lowercase with colons, for example "aa:bb:cc:dd:ee:ff".
        val mac = requireView().findViewById<TextInputLayout>(R.id.macField).editText?.text.toString().toLowerCase(Locale.ROOT)
        val login = requireView().findViewById<TextInputLayout>(R.id.loginField).editText?.text.toString()
        val password = requireView().findViewById<TextInputLayout>(R.id.passwordField).editText?.text.toString()

        addCamera(mac, login, password)
    }

    private fun addCamera(mac: String, login: String, password: String) {
        val workRequest = OneTimeWorkRequestBuilder<AddCameraWorker>()
            .setInputData(AddCameraWorker.createInputData(mac, login, password, deviceType))
            .build()
        workManager.enqueue(workRequest)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. Only SUCCEEDED
        // and FAILED are handled; other states leave the progress overlay showing.
        workManager.getWorkInfoByIdLiveData(workRequest.id).observe(viewLifecycleOwner, Observer {
            when (it.state) {
                WorkInfo.State.SUCCEEDED -> {
                    hideProgress()
                    // Success requires a "key_camera" output; checkNotNull throws when it is
                    // missing.
                    val cameraJson = checkNotNull(it.outputData.getString("key_camera"))
                    val foundCamera = json.parse(FoundCamera.serializer(), cameraJson)
                    showCameraAddedScreen(foundCamera)
                }
                WorkInfo.State.FAILED -> {
                    // Falls back to the generic network error when the worker gives no message;
                    // showError also hides the progress overlay.
                    val errorMessage = it.outputData.getString("key_error_message") ?: getString(R.string.airlink_error_network)
                    showError(errorMessage)
                }
            }
        })
    }

    private fun showProgress() {
        requireActivity().window.run {
            // Blocks touches on the whole activity window while the grey overlay is visible;
            // hideProgress clears this flag.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        requireView().findViewById<LinearLayout>(R.id.greyed_out_layout).run {
            visibility = View.VISIBLE
        }

        progressAnimationDrawable.start()
    }

    private fun hideProgress() {
        requireActivity().window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        progressAnimationDrawable.stop()

        requireView().findViewById<LinearLayout>(R.id.greyed_out_layout).run {
            visibility = View.GONE
        }
    }

    private fun showCameraAddedScreen(camera : FoundCamera) {
        // Replaces the root screen instead of pushing a new one on top.
        navigation.setRootFragment(
            ScreenCameraAdded.newInstance(camera)
        )
    }

    private fun showError(@StringRes errorResId: Int) {
        showError(getString(errorResId))
    }

    private fun showError(error: String) {
        // Also runs when no progress is showing, such as from onCloudUnavailable; clearing an
        // unset flag and stopping an idle animation leave the screen unchanged.
        hideProgress()

        requireView().findViewById<TextView>(R.id.error_bar_text).text = error
        requireView().findViewById<Button>(R.id.read_qr_button).visibility = View.GONE
        requireView().findViewById<Button>(R.id.next_button).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.error_bar).visibility = View.VISIBLE
    }

    /**
     * Runs on every change in any of the three fields and whenever the cloud becomes available; it
     * always enables Next again.
     */
    private fun hideError() {
        requireView().findViewById<Button>(R.id.read_qr_button).visibility = if (isShowingQrButton) View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.macField).isErrorEnabled = false
        requireView().findViewById<Button>(R.id.next_button).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.error_bar).visibility = View.GONE
    }

    /**
     * Only the granted case is overridden here; other outcomes are left to the base listener.
     */
    private inner class CameraPermissionListener
        : SettingsSnackbarPermissionListener(dsslScreenLayout, Manifest.permission_group.CAMERA) {
        override fun onPermissionGranted(name: String) {
            launchQRScannerWithPermission()
        }
    }

    /**
     * Height divided by width; a 200-wide, 100-high drawable gives 0.5.
     */
    private fun Drawable.getIntrinsicRatio() = intrinsicHeight.toFloat() / intrinsicWidth

    /**
     * With imageWidth 594.0 and ratio 0.5 the view is sized 594 by 297; assigning layoutParams
     * back makes the view request a new layout.
     */
    private fun ImageView.setImageResourceWithWidth(resId: Int, imageWidth: Double) {
        setImageResource(resId)
        layoutParams = layoutParams.apply {
            width = imageWidth.toInt()
            height = (imageWidth * drawable.getIntrinsicRatio()).toInt()
        }
    }

    companion object {
        /**
         * Share of the layout's shorter side used for vendor images.
         */
        private const val ADJUST_PERCENT = 0.55
        private const val DEFAULT_ACTIVECAM_PASSWORD = "admin"
        private const val DEFAULT_LOGIN = "admin"
        private const val DEFAULT_PASSWORD = "12345"
        /**
         * Six hex pairs split by ':' or '-'; the separators may be mixed.
         */
        private const val MAC_REGEX = "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})"
        /**
         * Parses the FoundCamera JSON that the worker returns.
         */
        private val json = Json(JsonConfiguration.Stable.copy())

        @JvmStatic
        @JvmOverloads
        fun createInstance(vendorTag: String, initialMac: String? = null) = ScreenAddManually().apply {
            this.vendorTag = vendorTag
            this.initialMac = initialMac
        }
    }
}
