package dssl.client.screens.setup.hotspot

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dssl.client.camera.setup.HotspotManager
import dssl.client.common.delegates.value

/**
 * Backed by SavedStateHandle, so the values survive process death across the setup screens.
 */
class HotspotSharedViewModel(handle: SavedStateHandle) : ViewModel() {

	var vendorTag: String by value(handle)

	var cameraModelName: String by value(handle)

	var ssid: String by value(handle)

	var password: String by value(handle)

	var authType: HotspotManager.AuthType by value(handle)

	var shouldAddToCloud: Boolean by value(handle)

}
