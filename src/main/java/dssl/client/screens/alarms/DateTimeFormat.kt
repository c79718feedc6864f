/*
 * Builds the in-sentence date and time phrase for an alarm from optional date and time strings.
 * Each present part goes into its own string resource, and the parts are joined with a space.
 */
package dssl.client.screens.alarms

import android.content.res.Resources

import dssl.client.R

val Resources.inSentenceAlarmDateTimeFormat: (String?, String?, Boolean) -> String
	get() = { inSentenceDate, time, isDateRelativeStart ->
		val inSentenceDatePart = inSentenceDate?.let {
			if (isDateRelativeStart) {
				// Relative dates are lowercased before insertion. When both inputs are null the
				// result is an empty string.
				getString(R.string.alarm_in_sentence_relative_date_format, inSentenceDate.toLowerCase())
			} else {
				getString(R.string.alarm_in_sentence_date_format, inSentenceDate)
			}
		}
		val inSentenceTimePart = time?.let {
			getString(R.string.alarm_in_sentence_time_format, time)
		}
		when {
			inSentenceDatePart != null && inSentenceTimePart != null -> "$inSentenceDatePart $inSentenceTimePart"
			inSentenceDatePart != null -> inSentenceDatePart
			else -> inSentenceTimePart ?: ""
		}
	}
