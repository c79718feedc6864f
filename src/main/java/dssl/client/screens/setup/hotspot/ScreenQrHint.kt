/*
 * Guides the user to add a camera by scanning its QR code, with a carousel of hint slides built
 * from paired string and image arrays. The scan button asks for camera permission, then opens
 * ScreenQrScanner; a denial, or the manual button, opens the camera model list. Each time the
 * screen starts, it takes and clears the QR answer held on MainActivity and keeps only the model
 * part. A model that cameraModelController reports as hotspot-capable is stored in the
 * parent-scoped sharedModel before moving to ScreenPrepareCamera; any other model goes to camera
 * discovery for sharedModel.vendorTag.
 */
package dssl.client.screens.setup.hotspot

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ArrayRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.ImageWithTextAdapter
import dssl.client.common.interfaces.BaseViewHolder
import dssl.client.common.listeners.SettingsSnackbarPermissionListener
import dssl.client.extensions.ImageTextTuple
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.setup.ScreenCameraDiscovery
import dssl.client.screens.setup.ScreenQrScanner

import javax.inject.Inject

import kotlinx.android.synthetic.main.qr_hint_layout.*
import kotlinx.android.synthetic.main.simple_image_text_layout.view.*

class ScreenQrHint : NestedScreen() {

    // Set in onAttach and read in onStart, so it must not be touched before the fragment is
    // attached.
    @Inject
    lateinit var cameraModelController: CameraModelController

    // Scoped to the parent fragment, so cameraModelName written here outlives this screen and is
    // shared with other fragments using that owner.
    private val sharedModel: HotspotSharedViewModel by viewModels(ownerProducer = { requireParentFragment() })

    init {
        setSectionId(R.layout.qr_hint_layout)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the lateinit field is filled before any later
        // lifecycle step.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two arrays are matched by position, so each text needs an image at the same index.
        carousel_view.setAdapter(QrHintAdapter(requireContext(), R.array.qr_hint_texts, R.array.qr_hint_images))
        scan_button.setOnClickListener {
            launchQRScanner()
        }
        select_manually_button.setOnClickListener {
            openCamerasListScreen()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs on return from the scanner, and the answer is cleared when read, so
        // each scanned value navigates only once; with no answer the screen stays.
        getCameraModelNameFromQr()?.let {
            val destination: Fragment =
                if (cameraModelController.isHotspotByModelName(it)) {
                    sharedModel.cameraModelName = it
                    ScreenPrepareCamera.newInstance()
                } else
                    ScreenCameraDiscovery.createInstance(sharedModel.vendorTag)
            navigation.navigateTo(destination)
        }
    }

    override fun getScreenTitle() = getString(R.string.title_adding_camera)

    private fun launchQRScanner() {
        // The listener picks the next screen: scanner if granted, manual model list if denied.
        checkPermission(Manifest.permission.CAMERA, CameraPermissionListener())
    }

    private inner class CameraPermissionListener: SettingsSnackbarPermissionListener(
        dsslScreenLayout,
        Manifest.permission_group.CAMERA
    ) {

        override fun onPermissionGranted(name: String) {
            launchQRScannerWithPermission()
        }

        override fun onPermissionJustDenied(name: String) {
            openCamerasListScreen()
        }

    }

    private fun launchQRScannerWithPermission() {
        navigation.navigateTo(ScreenQrScanner())
    }

    // Takes the scanned QR answer once; the camera model is the part before the first "_".
    private fun getCameraModelNameFromQr(): String? {
        // Read then cleared at once, so a later onStart does not act on the same scan again.
        val value = (requireActivity() as MainActivity).qr_answer
        (requireActivity() as MainActivity).qr_answer = null
        return if (value != null) {
            // Example: "M100_A_1" gives "M100"; a value with no "_" is returned whole.
            val cameraModel = value.split("_")[0]
            cameraModel
        } else
            null
    }

    private fun openCamerasListScreen() {
        navigation.navigateTo(ScreenCameraModelSelection.newInstance())
    }

    companion object {

        @JvmStatic
        fun newInstance() = ScreenQrHint()
    }

    // The resource IDs go to ImageWithTextAdapter, which provides the dataset read in
    // onBindViewHolder.
    class QrHintAdapter(
        context: Context,
        @ArrayRes
        textArrayResId: Int,
        @ArrayRes
        imagesArrayResId: Int
    ) : ImageWithTextAdapter<QrHintViewHolder>(context, textArrayResId, imagesArrayResId) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            QrHintViewHolder.create(parent)

        override fun onBindViewHolder(holder: QrHintViewHolder, position: Int) {
            dataset[position].let {
                holder.bindTo(it)
            }
        }

    }

    class QrHintViewHolder(itemView: View) : BaseViewHolder<ImageTextTuple>(itemView) {

        override fun bindTo(item: ImageTextTuple) {
            // The tuple holds the text resource first and the image resource second.
            val (textResId, imageResId) = item
            containerView.text.setText(textResId)
            containerView.image.setImageResource(imageResId)
        }

        companion object {

            fun create(parent: ViewGroup): QrHintViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.simple_image_text_layout, parent, false)
                return QrHintViewHolder(itemView)
            }

        }

    }

}
