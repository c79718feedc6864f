/*
 * Adapts a Dexter single-permission listener into callbacks that take the permission name, and
 * splits denials into permanent ones and plain ones. A flag records whether a rationale was asked
 * for during the current request. The flag is cleared after each grant or denial, so it never
 * carries over to the next request.
 */
package dssl.client.common.listeners

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

abstract class SimplePermissionListener : PermissionListener {
    private var isRationaleRequested: Boolean = false

    final override fun onPermissionGranted(response: PermissionGrantedResponse) {
        onPermissionGranted(response.permissionName)
        isRationaleRequested = false
    }

    abstract fun onPermissionGranted(name: String)

    final override fun onPermissionDenied(response: PermissionDeniedResponse) {
        // A permanent denial that comes after a rationale in the same request is reported as a
        // plain denial. Only a permanent denial with no rationale reaches
        // onPermissionPermanentlyDenied.
        if (response.isPermanentlyDenied && !isRationaleRequested) {
            onPermissionPermanentlyDenied(response.permissionName)
        } else {
            onPermissionJustDenied(response.permissionName)
        }
        isRationaleRequested = false
    }

    open fun onPermissionJustDenied(name: String) {

    }

    open fun onPermissionPermanentlyDenied(name: String) {

    }

    final override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
        isRationaleRequested = true
        onPermissionRationaleShouldBeShown(permission.name, token)
    }

    open fun onPermissionRationaleShouldBeShown(name: String, token: PermissionToken) {
        // By default, continues the request without showing any rationale.
        token.continuePermissionRequest()
    }
}
