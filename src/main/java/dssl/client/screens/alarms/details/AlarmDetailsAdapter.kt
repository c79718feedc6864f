/*
 * Shows one alarm's details as a RecyclerView list: an optional description row, then one row per
 * alarm content item. setAlarm rebuilds itemList and redraws every row. Holders come from
 * ContentsViewHolderFactory by view type, and taps come back through onAlarmContentClicked, which
 * turns a row position into a content index for the listener.
 */
package dssl.client.screens.alarms.details

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import dssl.client.common.interfaces.ListItem
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity
import dssl.client.util.glide.GlideRequests

class AlarmDetailsAdapter(
    private val glide: GlideRequests,
    private val onAlarmContentClickListener: OnAlarmContentClickListener
) : RecyclerView.Adapter<ContentViewHolder<ListItem>>() {
    interface OnAlarmContentClickListener {
        fun onAlarmContentClick(contentIndex: Int)
    }

    private val itemList: MutableList<ListItem> = mutableListOf()

    /**
     * True only when a description row leads the list, since updateItemList never places one
     * anywhere else.
     */
    private val hasDescription: Boolean
        get() = itemList.firstOrNull() is DescriptionItem

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ContentViewHolder<ListItem> {
        return ContentsViewHolderFactory.create(viewGroup, viewType, glide, ::onAlarmContentClicked)
    }

    override fun getItemViewType(position: Int): Int {
        return itemList[position].itemType
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ContentViewHolder<ListItem>, position: Int) {
        holder.bindTo(itemList[position])
    }

    fun setAlarm(alarm: Alarm) {
        updateItemList(alarm)
        // The whole list is replaced with no diffing, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * With a description shown, a tap on row 3 reports content index 2, which is the item's place
     * in the flattened contents.
     */
    private fun onAlarmContentClicked(holder: ContentViewHolder<*>) {
        // The description row is not part of the alarm contents, so skip it in the index
        val adapterPosition = if (hasDescription) holder.adapterPosition - 1 else holder.adapterPosition
        onAlarmContentClickListener.onAlarmContentClick(adapterPosition)
    }

    private fun updateItemList(alarm: Alarm) {
        // The new list is built apart from itemList, so a failure while mapping leaves the shown
        // list as it was.
        val updatedList = mutableListOf<ListItem>()
        alarm.description
            ?.takeIf(String::isNotBlank)
            ?.also { updatedList.add(DescriptionItem(it)) }

        val contentItems = alarm.contents
            .flatten()
            .map {
                // Image entities get image rows, while P2P and Trassir channel entities share the
                // channel row.
                when(it) {
                    is ImageContentEntity -> ImageItem(it)
                    is P2PChannelContentEntity,
                    is TrassirChannelContentEntity -> ChannelItem(it)
                }
            }
        updatedList.addAll(contentItems)

        itemList.clear()
        itemList.addAll(updatedList)
    }
}
