/*
 * Holds the string tags that identify the supported camera vendors.
 */
package dssl.client.screens.setup

object VendorTag {

    const val TRASSIRCAM_TAG = "trassircam"

    const val ACTIVCAM_TAG = "activcam"

    const val HIWATCH_TAG = "hiwatch"

    const val LANSER_TAG = "lanser"

    const val HIKVISION_TAG = "hikvision"
}
