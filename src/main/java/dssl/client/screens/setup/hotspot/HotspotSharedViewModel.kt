/*
 * Holds the hotspot setup choices shared across setup screens, from vendor tag and camera model to
 * Wi-Fi credentials and the cloud flag. Each property reads and writes through the value()
 * delegate on the SavedStateHandle.
 */
package dssl.client.screens.setup.hotspot

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dssl.client.camera.setup.HotspotManager
import dssl.client.common.delegates.value

class HotspotSharedViewModel(handle: SavedStateHandle) : ViewModel() {

	var vendorTag: String by handle.value()

	var cameraModelName: String by handle.value()

	var ssid: String by handle.value()

	var password: String by handle.value()

	var authType: HotspotManager.AuthType by handle.value()

	var shouldAddToCloud: Boolean by handle.value()

}
