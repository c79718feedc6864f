/*
 * Shows camera models in a RecyclerView, narrows them by name and passes taps to a listener. The
 * constructor list stays unchanged, while displayedCameraModels holds the current filter result,
 * which item count, binding and click lookup all read. Filtering goes through the Android Filter:
 * performFiltering builds the subset from the full list, and publishResults swaps it in and
 * redraws the whole list. Positions are therefore only meaningful against the list most recently
 * published.
 */
package dssl.client.screens.setup.hotspot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dssl.client.R
import dssl.client.common.interfaces.ContainerViewHolder

class CameraModelsAdapter(private val cameraModels: List<CameraModel>,
                          private val onCameraModelClickListener: OnCameraModelClickListener) :
	RecyclerView.Adapter<CameraModelsAdapter.CameraModelsViewHolder>(),
	Filterable {

	/**
	 * Starts as the full list, so every model shows before any filter has run.
	 */
	private var displayedCameraModels: List<CameraModel> = cameraModels

	private val cameraModelsFilter: CameraModelsFilter by lazy { CameraModelsFilter() }

	// region Life cycle methods
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraModelsViewHolder {
		val itemView = LayoutInflater.from(parent.context).inflate(R.layout.camera_model_item,
		                                                           parent,
		                                                           false)

		return CameraModelsViewHolder(itemView)
	}
	// endregion

	// region RecyclerView.Adapter
	override fun getItemCount(): Int = displayedCameraModels.size

	override fun onBindViewHolder(holder: CameraModelsViewHolder, position: Int) {
		holder.bindTo(displayedCameraModels[position])
	}
	// endregion

	// region Filterable
	override fun getFilter(): Filter = cameraModelsFilter
	// endregion

	// region Click events
	internal fun onCameraModelClicked(holder: CameraModelsViewHolder) {
		// The position is read at tap time, so it matches the list now displayed, not the one
		// shown when the holder was bound.
		val position = holder.adapterPosition
		// A holder can report NO_POSITION, for example after notifyDataSetChanged and before the
		// next layout, and such taps are dropped.
		if (position != RecyclerView.NO_POSITION) {
			onCameraModelClickListener.onCameraModelClick(displayedCameraModels[position])
		}
	}
	// endregion

	// region View holders
	inner class CameraModelsViewHolder(view: View) : ContainerViewHolder(view) {

		init {
			// The listener is attached once per holder, and bindTo only changes the text.
			containerView.findViewById<TextView>(R.id.camera_model_item).setOnClickListener {
				onCameraModelClicked(this)
			}
		}

		fun bindTo(cameraModel: CameraModel) {
			containerView.findViewById<TextView>(R.id.camera_model_item).text = cameraModel.name
		}

	}
	// endregion

	// region Filters
	private inner class CameraModelsFilter : Filter() {
		override fun performFiltering(constraint: CharSequence?): FilterResults {
			// Each query filters the full list, not the previous result, so widening the text
			// brings items back. Null or empty text restores everything, and otherwise the match
			// is a case-insensitive substring, e.g. "ab" matches "Lab".
			val filteredResults = if (constraint.isNullOrEmpty()) {
				cameraModels
			} else {
				cameraModels.filter { cameraModel ->
					cameraModel.name.contains(constraint, ignoreCase = true)
				}
			}

			return FilterResults().apply {
				values = filteredResults
				count = filteredResults.count()
			}
		}

		@Suppress("UNCHECKED_CAST")
		override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
			// The cast relies on performFiltering always putting a List<CameraModel> in values.
			displayedCameraModels = filterResults.values as List<CameraModel>
			notifyDataSetChanged()
		}

	}
	// endregion

	// region Interface
	interface OnCameraModelClickListener {
		fun onCameraModelClick(cameraModel: CameraModel)
	}
	// endregion
}
