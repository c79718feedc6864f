/*
 * Builds a list adapter whose items are produced by joinImageTextResources from a text array
 * resource and an image array resource; subclasses bind each row through the inherited bindView.
 */
package dssl.client.common

import android.content.Context

import androidx.annotation.ArrayRes
import androidx.annotation.LayoutRes

import dssl.client.extensions.ImageTextTuple
import dssl.client.extensions.joinImageTextResources

abstract class ImageTextAdapter(context: Context, @ArrayRes textRes: Int, @ArrayRes imageRes: Int, @LayoutRes layoutRes: Int) : ListAdapter<ImageTextTuple>(context, createIconNameList(context, textRes, imageRes), layoutRes) {

    companion object {

        private fun createIconNameList(context: Context, @ArrayRes nameRes: Int, @ArrayRes imageRes: Int) = context.joinImageTextResources(nameRes, imageRes)

    }

}
