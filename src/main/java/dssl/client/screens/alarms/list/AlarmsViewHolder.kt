/*
 * Displays one alarm row: a priority colour strip, device name and icon, creation time, a
 * description and up to three thumbnail groups filled from the alarm's contents. bindTo fills
 * every view from an alarm, and clear empties them for an unloaded row. updateProcessingStatus
 * only dims or undims the views, and the adapter also calls it for updates where only the
 * processed flag changed. Clicks on the row and on each thumbnail group go to callbacks that carry
 * this holder, plus the group's index for group clicks, and the adapter looks up the alarm from
 * there.
 */
package dssl.client.screens.alarms.list

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import dssl.client.R
import dssl.client.common.interfaces.ContainerViewHolder
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.isProcessed
import dssl.client.screens.alarms.color
import dssl.client.screens.alarms.icon
import dssl.client.util.formatDateTime
import dssl.client.widgets.GroupedThumbnailView
import java.util.concurrent.TimeUnit

class AlarmsViewHolder(
    view: View,
    private val clickCallback: (AlarmsViewHolder) -> Unit,
    private val thumbnailGroupClickCallback: (AlarmsViewHolder, Int) -> Unit
) :
    ContainerViewHolder(view) {

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (AlarmsViewHolder) -> Unit,
            thumbnailGroupClickCallback: (AlarmsViewHolder, Int) -> Unit
        ): AlarmsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.alarm_cell, parent, false)
            return AlarmsViewHolder(view, clickCallback, thumbnailGroupClickCallback)
        }

        private const val STATUS_PROCESSED_ALPHA = 0.5f
        private const val STATUS_UNPROCESSED_ALPHA = 1f

    }

    /**
     * The order of this list fixes the index sent to the group click callback (0, 1, 2). It also
     * pairs each group with the content list at the same index in bindTo.
     */
    private val thumbnailGroups = listOf(
        containerView.findViewById<GroupedThumbnailView>(R.id.alarmImageThumbnailGroup),
        containerView.findViewById<GroupedThumbnailView>(R.id.alarmTraviThumbnailGroup),
        containerView.findViewById<GroupedThumbnailView>(R.id.alarmChannelThumbnailGroup)
    )

    /**
     * Maps a thumbnail view's id to the ConstraintLayout Group that switches its visibility
     * together with related views. The image group has no entry, so it is shown and hidden on its
     * own.
     */
    private val thumbnailGroupVisibilityContainers = mapOf(
        containerView.findViewById<GroupedThumbnailView>(R.id.alarmTraviThumbnailGroup).id
                to containerView.findViewById<Group>(R.id.alarmTraviGroup),
        containerView.findViewById<GroupedThumbnailView>(R.id.alarmChannelThumbnailGroup).id
                to containerView.findViewById<Group>(R.id.alarmChannelGroup)
    )

    init {
        // Clicks pass only this holder; the adapter resolves which alarm it currently shows.
        itemView.setOnClickListener { clickCallback(this) }

        thumbnailGroups.forEachIndexed { thumbnailGroupIndex, thumbnailGroup ->
            thumbnailGroup.setOnClickListener {
                thumbnailGroupClickCallback(this, thumbnailGroupIndex)
            }
        }
    }


    fun bindTo(alarm: Alarm) {
        updateProcessingStatus(alarm.isProcessed)
        containerView.findViewById<View>(R.id.priorityView)
            .setBackgroundColor(itemView.resources.getColor(alarm.priority.color))
        containerView.findViewById<TextView>(R.id.alarmDeviceName).let {
            it.text = alarm.deviceName
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(alarm.deviceType.icon, 0, 0, 0)
        }
        containerView.findViewById<TextView>(R.id.alarmTime).text =
            formatDateTime(TimeUnit.MICROSECONDS.toMillis(alarm.createdTimestampMicros))
        val contents = alarm.contents
        // zip below pairs groups with content lists by index and stops at the shorter of the two,
        // so three groups and two lists handle only the first two groups.
        updateDescription(alarm.description, contents.any { it.isNotEmpty() })
        (thumbnailGroups zip contents).forEach { (thumbnailGroup, groupContents) ->
            if (groupContents.isNotEmpty()) {
                show(thumbnailGroup, groupContents.map {
                    GroupedThumbnailView.Thumbnail(url = it.thumbnailUrl, previewUrl = it.previewUrl)
                })
            } else {
                hide(thumbnailGroup)
            }
        }
    }

    /**
     * Resets the row to an undimmed, empty state with no priority colour, icon, text or
     * thumbnails, for rows whose alarm has not loaded yet.
     */
    fun clear() {
        updateProcessingStatus(false)
        containerView.findViewById<View>(R.id.priorityView).setBackgroundColor(Color.TRANSPARENT)
        containerView.findViewById<TextView>(R.id.alarmDeviceName).let {
            it.text = null
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
        containerView.findViewById<TextView>(R.id.alarmTime).text = null
        updateDescription(null, false)
        thumbnailGroups.forEach(::hide)
    }

    fun updateProcessingStatus(isProcessed: Boolean) {
        // Processed alarms are drawn at half opacity and unprocessed ones at full opacity, on
        // every text, strip and thumbnail view.
        val alpha = if (isProcessed) STATUS_PROCESSED_ALPHA else STATUS_UNPROCESSED_ALPHA
        containerView.findViewById<View>(R.id.priorityView).alpha = alpha
        containerView.findViewById<TextView>(R.id.alarmDeviceName).alpha = alpha
        containerView.findViewById<TextView>(R.id.alarmTime).alpha = alpha
        containerView.findViewById<TextView>(R.id.alarmDescription).alpha = alpha
        thumbnailGroups.forEach { it.alpha = alpha }
    }

    private fun updateDescription(description: String?, isWithThumbnails: Boolean) {
        containerView.findViewById<TextView>(R.id.alarmDescription).also {
            val resources = itemView.resources
            // Each case reads its own pair of integer resources for the minimum and maximum line
            // count.
            if (isWithThumbnails) {
                it.minLines = resources.getInteger(R.integer.alarm_cell_description_min_lines_with_thumbnails)
                it.maxLines = resources.getInteger(R.integer.alarm_cell_description_max_lines_with_thumbnails)
            } else {
                it.minLines = resources.getInteger(R.integer.alarm_cell_description_min_lines_without_thumbnails)
                it.maxLines = resources.getInteger(R.integer.alarm_cell_description_max_lines_without_thumbnails)
            }
            // A null or blank description becomes null text, so the check below sees an empty
            // text.
            it.text = description?.takeIf { it.isNotBlank() }
            // An empty description keeps its space only when there are no thumbnails
            it.visibility = if (it.text.isEmpty() && isWithThumbnails) View.GONE else View.VISIBLE
        }
    }

    /**
     * Falls back to the thumbnail view itself when the map has no Group for it, as with the image
     * group.
     */
    private fun getVisibilityContainer(thumbnailGroup: GroupedThumbnailView): View =
        thumbnailGroupVisibilityContainers[thumbnailGroup.id] ?: thumbnailGroup

    /**
     * The container is made visible first, then the thumbnails are set on the group view.
     */
    private fun show(thumbnailGroup: GroupedThumbnailView, thumbnails: List<GroupedThumbnailView.Thumbnail>) {
        getVisibilityContainer(thumbnailGroup).visibility = View.VISIBLE
        thumbnailGroup.setThumbnails(thumbnails)
    }

    private fun hide(thumbnailGroup: GroupedThumbnailView) {
        getVisibilityContainer(thumbnailGroup).visibility = View.GONE
        // The thumbnails are reset as well as hidden, so a recycled holder keeps no old images in
        // a group it later shows.
        thumbnailGroup.reset()
    }
}
