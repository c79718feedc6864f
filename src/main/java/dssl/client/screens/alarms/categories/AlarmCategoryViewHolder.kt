/*
 * Binds one alarm category to its list row: the name, a muted icon, an unprocessed counter and a
 * last-alarm summary. bindTo sets every field at once. Each update method can also be called alone
 * for the adapter's partial rebinds. Row clicks pass the holder itself to the callback given at
 * creation.
 */
package dssl.client.screens.alarms.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import dssl.client.R
import dssl.client.db.data.alarms.AlarmCategory
import dssl.client.db.data.alarms.LastAlarm
import dssl.client.util.formatDateTime

import java.util.concurrent.TimeUnit

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_alarm_category.view.*

class AlarmCategoryViewHolder(override val containerView: View, private val clickCallback: (AlarmCategoryViewHolder) -> Unit) :
	RecyclerView.ViewHolder(containerView), LayoutContainer {

	init {
		itemView.setOnClickListener {
			clickCallback(this)
		}
	}

	fun bindTo(category: AlarmCategory) {
		updateName(category.name)
		updateMutedState(category.isMuted)
		updateUnprocessedCount(category.unprocessedCount)
		updateLastAlarm(category.lastAlarm)
	}

	fun updateName(name: String) {
		containerView.alarmCategoryName.text = name
	}

	fun updateMutedState(isMuted: Boolean) {
		// The muted icon goes at the end side of the name. Passing resource 0 clears any icon
		// already there.
		containerView.alarmCategoryName.setCompoundDrawablesRelativeWithIntrinsicBounds(
			0,
			0,
			if (isMuted) R.drawable.ic_alarms_muted else 0,
			0
		)
	}

	fun updateUnprocessedCount(unreadCount: Int) {
		containerView.unprocessedCounter.apply {
			// The counter is hidden when the count is zero or below.
			isVisible = unreadCount > 0
			this.number = unreadCount
		}
	}

	fun updateLastAlarm(lastAlarm: LastAlarm?) {
		// Timestamps are kept in microseconds, so for example 1500000 becomes 1500 ms before
		// formatting. A null lastAlarm sets the text to null.
		containerView.lastAlarmInfo.text = lastAlarm?.let {
			"${formatDateTime(TimeUnit.MICROSECONDS.toMillis(lastAlarm.createdTimestampMicros))} \u2014 ${lastAlarm.deviceName}"
		}
		val lastAlarmDescription: String? = lastAlarm?.description
		containerView.lastAlarmDescription.apply {
			isVisible = !(lastAlarmDescription.isNullOrBlank())
			text = lastAlarmDescription
		}
	}


	companion object {

		fun create(parent: ViewGroup, clickCallback: (AlarmCategoryViewHolder) -> Unit): AlarmCategoryViewHolder {
			val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.item_alarm_category, parent, false)
			return AlarmCategoryViewHolder(view, clickCallback)
		}
	}
}
