/*
 * Shows alarm categories in a RecyclerView and diffs each submitted list by category id.
 * DiffCallback reports which of the four shown fields changed as a list of ChangeType. The payload
 * overload of onBindViewHolder turns that list into targeted view-holder updates. Clicks come back
 * from the holder through the adapter, which resolves the current position to a category and
 * passes it to the listener.
 */
package dssl.client.screens.alarms.categories

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import dssl.client.db.data.alarms.AlarmCategory

class AlarmCategoriesAdapter(private val onAlarmCategoryClickListener: OnAlarmCategoryClickListener) :
	ListAdapter<AlarmCategory, AlarmCategoryViewHolder>(DiffCallback) {

	init {
		// Stable ids come from the category id in getItemId, so ids must be unique within a
		// submitted list.
		setHasStableIds(true)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmCategoryViewHolder {
		return AlarmCategoryViewHolder.create(parent, ::onAlarmCategoryClicked)
	}

	override fun onBindViewHolder(holder: AlarmCategoryViewHolder, position: Int) {
		holder.bindTo(getItem(position))
	}

	override fun onBindViewHolder(holder: AlarmCategoryViewHolder, position: Int, payloads: List<Any>) {
		if (payloads.isEmpty()) {
			super.onBindViewHolder(holder, position, payloads)
		} else {
			// Partial rebind: only the fields reported by DiffCallback.getChangePayload are updated
			val item = getItem(position)
			// Several payloads may be merged into one bind. For example, [[NAME], [NAME, MUTED]]
			// becomes {NAME, MUTED}, so each field is updated only once.
			val changes = payloads.filterIsInstance<List<*>>().flatten().filterIsInstance<ChangeType>().toSet()
			changes.forEach { changeType ->
				when (changeType) {
					ChangeType.NAME -> holder.updateName(item.name)
					ChangeType.MUTED -> holder.updateMutedState(item.isMuted)
					ChangeType.UNPROCESSED -> holder.updateUnprocessedCount(item.unprocessedCount)
					ChangeType.LAST_ALARM -> holder.updateLastAlarm(item.lastAlarm)
				}
			}
		}
	}

	override fun getItemId(position: Int): Long = getItem(position).id

	private fun onAlarmCategoryClicked(holder: AlarmCategoryViewHolder) {
		val adapterPosition = holder.adapterPosition
		// The holder may already be unbound or removed when the click arrives. Clicks at
		// NO_POSITION are ignored.
		if (adapterPosition != RecyclerView.NO_POSITION) {
			onAlarmCategoryClickListener.onAlarmCategoryClick(getItem(adapterPosition))
		}
	}


	private object DiffCallback : DiffUtil.ItemCallback<AlarmCategory>() {

		override fun areItemsTheSame(oldItem: AlarmCategory, newItem: AlarmCategory): Boolean {
			return oldItem.id == newItem.id
		}

		override fun areContentsTheSame(oldItem: AlarmCategory, newItem: AlarmCategory): Boolean {
			return oldItem == newItem
		}

		override fun getChangePayload(oldItem: AlarmCategory, newItem: AlarmCategory): List<ChangeType> {
			return arrayListOf<ChangeType>().apply {
				if (oldItem.name != newItem.name) add(ChangeType.NAME)
				if (oldItem.isMuted != newItem.isMuted) add(ChangeType.MUTED)
				if (oldItem.unprocessedCount != newItem.unprocessedCount) add(ChangeType.UNPROCESSED)
				if (oldItem.lastAlarm != newItem.lastAlarm) add(ChangeType.LAST_ALARM)
			}
		}
	}

	interface OnAlarmCategoryClickListener {
		fun onAlarmCategoryClick(alarmCategory: AlarmCategory)
	}

	enum class ChangeType {
		NAME,
		MUTED,
		UNPROCESSED,
		LAST_ALARM
	}
}
