/*
 * Gives a RecyclerView adapter a dataset built once, at construction, by joinImageTextResources
 * from a text array and an image array resource. Subclasses create and bind the view holders, and
 * the item count follows the dataset size.
 */
package dssl.client.common

import android.content.Context

import androidx.annotation.ArrayRes
import androidx.recyclerview.widget.RecyclerView

import dssl.client.extensions.joinImageTextResources

abstract class ImageWithTextAdapter<ImageTextHolder : RecyclerView.ViewHolder>(
	context: Context,
	@ArrayRes textRes: Int,
	@ArrayRes imageRes: Int
)
	: RecyclerView.Adapter<ImageTextHolder>() {

	val dataset = createDataset(context, textRes, imageRes)

	override fun getItemCount() = dataset.size


	companion object {

		private fun createDataset(context: Context, @ArrayRes textRes: Int, @ArrayRes imageRes: Int) =
			context.joinImageTextResources(textRes, imageRes)

	}

}
