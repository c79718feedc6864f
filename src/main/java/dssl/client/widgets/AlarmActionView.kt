/*
 * Shows confirm, cancel and undo buttons and a review label for one alarm, and setAlarmReviewInfo
 * picks which of them are visible from AlarmProcessingInfo. Each button only reports a target
 * AlarmStatus to onStatusChangeListener. A click never changes what is shown, so visibility
 * changes only when setAlarmReviewInfo is called again.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import dssl.client.R
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.models.AlarmStatus
import dssl.client.screens.alarms.inSentenceAlarmDateTimeFormat
import dssl.client.util.formatDateTime
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.alarm_action_view.view.*

class AlarmActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.alarmActionViewStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Read at each click rather than captured at init, so it can be set or replaced at any time;
    // while it is null, clicks do nothing.
    var onStatusChangeListener: OnStatusChangeListener? = null

    private val confirmedText = resources.getString(R.string.alarm_confirmed)
    private val cancelledText = resources.getString(R.string.alarm_cancelled)

    init {
        // Inflation must come first, since the synthetic button references below resolve against
        // the inflated layout.
        inflate(context, R.layout.alarm_action_view, this)

        setStatusChangeListener(confirmButton, AlarmStatus.Confirmed)
        setStatusChangeListener(cancelButton, AlarmStatus.Cancelled)
        setStatusChangeListener(undoButton, AlarmStatus.Read)
    }

    fun setAlarmReviewInfo(processingInfo: AlarmProcessingInfo) {
        // Three states: if not confirmable, everything is hidden; if confirmable but unprocessed,
        // only confirm and cancel show; if processed, only the label and undo show.
        if (processingInfo.isConfirmable) {
            if (processingInfo.isProcessed) {
                confirmButton.visibility = View.GONE
                cancelButton.visibility = View.GONE
                reviewLabel.visibility = View.VISIBLE
                undoButton.visibility = View.VISIBLE

                // Any status other than Confirmed is shown with the cancelled text.
                val status = if (processingInfo.status == AlarmStatus.Confirmed) confirmedText else cancelledText
                // The timestamp is in microseconds, so 1,500,000 becomes 1,500 ms before
                // formatting. Without reviewInfo, the label is just the status word.
                reviewLabel.text = processingInfo.reviewInfo?.let { reviewInfo ->
                    resources.getString(
                        R.string.alarm_review,
                        status,
                        reviewInfo.reviewer,
                        formatDateTime(
                            TimeUnit.MICROSECONDS.toMillis(reviewInfo.reviewTimestampMicros),
                            resources.inSentenceAlarmDateTimeFormat
                        )
                    )
                } ?: status
            } else {
                confirmButton.visibility = View.VISIBLE
                cancelButton.visibility = View.VISIBLE
                reviewLabel.visibility = View.GONE
                undoButton.visibility = View.GONE
            }
        } else {
            confirmButton.visibility = View.GONE
            cancelButton.visibility = View.GONE
            reviewLabel.visibility = View.GONE
            undoButton.visibility = View.GONE
        }
    }

    private fun setStatusChangeListener(view: View, alarmStatus: AlarmStatus) {
        view.setOnClickListener { onStatusChangeListener?.onStatusChange(alarmStatus) }
    }

    interface OnStatusChangeListener {
        fun onStatusChange(status: AlarmStatus)
    }
}
