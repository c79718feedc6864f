/*
 * Shows a fixed list of camera vendors and opens the setup screen that matches the vendor the user
 * taps. The companion list feeds an adapter. The click handler maps the tapped vendor's name to a
 * manual-entry screen, a discovery screen or a QR hint screen, then pushes that screen through
 * navigation. For the QR path, the vendor tag is first written to a view model owned by the parent
 * fragment.
 */
package dssl.client.screens.preference

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import dssl.client.R
import dssl.client.models.ExpandableVendorModel
import dssl.client.screens.NestedScreen
import dssl.client.screens.setup.ScreenAddManually
import dssl.client.screens.setup.ScreenCameraDiscovery
import dssl.client.screens.setup.hotspot.HotspotSharedViewModel
import dssl.client.screens.setup.hotspot.ScreenQrHint
import dssl.client.widgets.AddCameraListAdapter

class ScreenSetupCamera : NestedScreen() {
    override fun getScreenTitle(): String {
        return getString(R.string.title_adding_camera)
    }

    init {
        // The layout is registered at construction, before any view exists.
        setSectionId(R.layout.screen_setup_camera)
    }

    // Shared with the parent fragment
    private val sharedModel by viewModels<HotspotSharedViewModel>(
        {
            // requireParentFragment throws IllegalStateException when this screen has no parent
            // fragment. The model is created lazily, so that only happens on the first trassircam
            // click.
            requireParentFragment()
        }
    )

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // The list is wired here because setupVendors reads the view through requireView, which
        // throws before the view is created.
        setupVendors()
    }

    private fun setupVendors() {
        val listView = requireView().findViewById<ListView>(R.id.vendors_view)
        val adapter = AddCameraListAdapter(requireContext(), VENDOR_MODELS)
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val currentVendorName = adapter.getItem(i).name
            // Every name in VENDOR_MODELS has a case here. The else branch only swallows a click
            // on a name added to that list without a matching case.
            val nextScreen: Fragment = when (currentVendorName) {
                "lanser", "hikvision", "hiwatch" -> ScreenAddManually.createInstance(currentVendorName)
                "activcam" -> ScreenCameraDiscovery.createInstance(currentVendorName)
                "trassircam" -> {
                    // ScreenQrHint.newInstance takes no arguments, so the shared model is the only
                    // channel here that carries the vendor name forward.
                    sharedModel.vendorTag = currentVendorName
                    ScreenQrHint.newInstance()
                }
                else -> return@OnItemClickListener
            }
            navigation.navigateTo(nextScreen)
        }
    }

    companion object {
        const val PREFERENCE_KEY_SETUP_CAMERA = "preference_key_setup_camera"

        /**
         * List order is display order, and each name must match a string in the click handler's
         * when.
         */
        private val VENDOR_MODELS: List<ExpandableVendorModel> =
            listOf(
                ExpandableVendorModel(
                    "lanser",
                    R.drawable.logo_lanser
                ),
                ExpandableVendorModel(
                    "hikvision",
                    R.drawable.logo_hikvision
                ),
                ExpandableVendorModel(
                    "activcam",
                    R.drawable.logo_activecam
                ),
                ExpandableVendorModel(
                    "hiwatch",
                    R.drawable.logo_hiwatch
                ),
                ExpandableVendorModel(
                    "trassircam",
                    R.drawable.logo_trassir
                )
            )

    }
}
