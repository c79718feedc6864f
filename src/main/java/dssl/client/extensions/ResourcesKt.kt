/*
 * Runs blocks with exceptions logged rather than thrown, and pairs resource ids from two typed
 * arrays by index into an immutable ImageTextTuple list.
 */
package dssl.client.extensions

import android.content.Context

import androidx.annotation.ArrayRes

import timber.log.Timber

/**
 * Run the lambda, suppressing exceptions with a log.
 */
inline fun quiet(body: () -> Unit) {
    try {
        body()
    } catch (e: Exception) {
        Timber.e(e.message)
    }
}

/**
 * Get ImageTextTuple lists from 2 id array resources.
 */
fun Context.joinImageTextResources(
    @ArrayRes textRes: Int,
    @ArrayRes imageRes: Int
): List<ImageTextTuple> {
    val names = resources.obtainTypedArray(textRes)
    val images = resources.obtainTypedArray(imageRes)
    val answer = mutableListOf<ImageTextTuple>()
    // Only the text array's length bounds the loop, so extra image entries are ignored.
    for (i in 0 until names.length()) {
        // An entry that is not a resource gives id 0.
        val text = names.getResourceId(i, 0)
        val image = images.getResourceId(i, 0)
        answer.add(ImageTextTuple(text, image))
    }
    names.recycle()
    images.recycle()
    return answer.toList()
}
