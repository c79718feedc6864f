/*
 * Feeds a paged list of alarms into a RecyclerView and adds one extra loading row after the alarm
 * rows while the loading state is Started. Alarm holders report clicks as holder callbacks. The
 * adapter turns each one into the alarm at the holder's current position before calling the
 * listener. When an alarm keeps its id but its processed flag changes, a PROCESS_STATUS payload
 * lets the holder update only its opacity instead of rebinding everything.
 */
package dssl.client.screens.alarms.list

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dssl.client.cloud.LoadingState
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.isProcessed

class AlarmsAdapter(private val onAlarmClickListener: OnAlarmClickListener) :
    PagedListAdapter<Alarm, RecyclerView.ViewHolder>(DiffCallback) {

    companion object {
        private const val ALARM_VIEW_TYPE = 1
        private const val LOADING_VIEW_TYPE = 2

        private object DiffCallback : DiffUtil.ItemCallback<Alarm>() {

            override fun areItemsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
                // Only the processed flag is compared, so a change to any other field of an alarm
                // with the same id does not trigger a rebind.
                return oldItem.isProcessed == newItem.isProcessed
            }

            /**
             * This is called only for items with the same id but different contents, which here
             * means the processed flag changed, so the payload is always PROCESS_STATUS.
             */
            override fun getChangePayload(oldItem: Alarm, newItem: Alarm): ChangeType {
                return ChangeType.PROCESS_STATUS
            }
        }

        private enum class ChangeType {
            PROCESS_STATUS
        }
    }

    interface OnAlarmClickListener {

        fun onAlarmClick(alarm: Alarm)

        fun onAlarmThumbnailGroupClick(alarm: Alarm, thumbnailGroupIndex: Int)
    }

    private var loadingState: LoadingState? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ALARM_VIEW_TYPE -> AlarmsViewHolder.create(parent, ::onAlarmClicked, ::onAlarmThumbnailGroupClicked)
            LOADING_VIEW_TYPE -> LoadingStateViewHolder.create(parent)
            else -> throw IllegalArgumentException("Unknown view type $viewType.")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // A null item is a placeholder the paged list has not loaded yet; it clears the holder
            // so a recycled row shows no stale alarm.
            ALARM_VIEW_TYPE -> (holder as AlarmsViewHolder).run { getItem(position)?.let(this::bindTo) ?: clear() }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (holder.itemViewType) {
            ALARM_VIEW_TYPE -> {
                // With a loaded item and a non-empty payload list only the opacity is refreshed;
                // otherwise the call falls back to the full bind above.
                getItem(position)?.takeIf { payloads.isNotEmpty() }?.run {
                    if (payloads.contains(ChangeType.PROCESS_STATUS)) {
                        (holder as AlarmsViewHolder).updateProcessingStatus(isProcessed)
                    }
                } ?: super.onBindViewHolder(holder, position, payloads)
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The loading row is always last; with 20 alarms and loading started, itemCount is 21 and
        // position 20 is the loading row.
        return if (hasLoadingRow() && position == itemCount - 1) {
            LOADING_VIEW_TYPE
        } else {
            ALARM_VIEW_TYPE
        }
    }

    override fun getItemCount(): Int {
        return super.getItemCount() + if (hasLoadingRow()) 1 else 0
    }

    fun setLoadingState(newLoadingState: LoadingState) {
        // The presence of the row is compared before and after the change, so the RecyclerView
        // hears of one insert or removal at the end, and only when the row actually appears or
        // disappears.
        val previousState = hasLoadingRow()

        loadingState = newLoadingState

        if (previousState != hasLoadingRow()) {
            if (previousState) {
                // itemCount no longer counts the loading row, so it equals the index the row
                // occupied; with 20 alarms the removal is at 20.
                notifyItemRemoved(itemCount)
            } else {
                // itemCount now includes the new row, so itemCount - 1 is its index.
                notifyItemInserted(itemCount - 1)
            }
        }
    }

    private fun hasLoadingRow(): Boolean {
        return loadingState == LoadingState.Started
    }

    private fun onAlarmClicked(holder: AlarmsViewHolder) {
        onModelClicked(holder, onAlarmClickListener::onAlarmClick)
    }

    private fun onAlarmThumbnailGroupClicked(holder: AlarmsViewHolder, thumbnailGroupIndex: Int) {
        onModelClicked(holder) { onAlarmClickListener.onAlarmThumbnailGroupClick(it, thumbnailGroupIndex) }
    }

    /**
     * This uses the holder's current adapter position, not the one it was bound at, and drops
     * clicks at NO_POSITION or on an unloaded placeholder.
     */
    private fun onModelClicked(holder: AlarmsViewHolder, clickCallback: (Alarm) -> Unit) {
        holder.adapterPosition.takeUnless { it == RecyclerView.NO_POSITION }
            ?.let(this::getItem)
            ?.let(clickCallback)
    }
}
