/*
 * Checks screen orientation; both checks return false for other values such as undefined.
 */
@file:JvmName("ConfigurationUtils")

package dssl.client.extensions

import android.content.res.Configuration

fun Configuration.isLandscape() = orientation == Configuration.ORIENTATION_LANDSCAPE

fun Configuration.isPortrait() = orientation == Configuration.ORIENTATION_PORTRAIT
