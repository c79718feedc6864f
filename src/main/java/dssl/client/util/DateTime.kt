/*
 * Turns a timestamp into a display string that depends on how far it is from today. The two
 * millisecond overloads build a device-zone Calendar and pass it to the Calendar overload. That
 * overload picks one of four cases (today, yesterday, earlier this year, another year) and hands
 * the date and time parts to a pluggable format lambda. DEFAULT_FORMAT joins whichever parts are
 * present.
 */
package dssl.client.util

import android.text.format.DateUtils
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

fun formatDateTime(
        timeInMillis: Long,
        format: (date: String?, time: String?, forLongPeriods: Boolean) -> String = DEFAULT_FORMAT
): String {
    return formatDateTime(Calendar.getInstance().apply {
        this.timeInMillis = timeInMillis
    }, format)
}

fun formatDateTime(
        timeInMillis: Long,
        utcOffsetInMillis: Long,
        format: (date: String?, time: String?, forLongPeriods: Boolean) -> String = DEFAULT_FORMAT
): String {
    return formatDateTime(Calendar.getInstance().apply {
        // Shifts the instant so the device-zone calendar shows the wall clock of the given offset.
        // For example, with a device rawOffset of 3h and utcOffsetInMillis of 5h, the result is 2h
        // later. rawOffset leaves out daylight saving.
        this.timeInMillis = timeInMillis + utcOffsetInMillis - timeZone.rawOffset
    }, format)
}

fun formatDateTime(
        time: Calendar,
        format: (date: String?, time: String?, forLongPeriods: Boolean) -> String = DEFAULT_FORMAT
): String {
    fun formatDate(flags: Int) = DateUtils.formatDateTime(null, time.timeInMillis, flags)
    fun formatTime(forLongPeriods: Boolean = false) =
            DateFormat.getTimeInstance(if (forLongPeriods) DateFormat.MEDIUM else DateFormat.SHORT).format(time.time)

    val now = Calendar.getInstance()

    // Today gives a time only, in MEDIUM style, which includes seconds; the date is null.
    return if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR) && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
        format(null, formatTime(true), false)
    } else if (time.run {
                get(Calendar.YEAR) == (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.YEAR) &&
                        get(Calendar.DAY_OF_YEAR) == (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.DAY_OF_YEAR)
            }) {
        // Yesterday is found by moving a clone of now back one day and matching both year and day,
        // so a time on Dec 31 still matches when now is Jan 1. The date part is the relative span
        // string at day resolution, with a SHORT time.
        format(DateUtils.getRelativeTimeSpanString(time.timeInMillis, now.timeInMillis, DateUtils.DAY_IN_MILLIS,
                CURRENT_YEAR_DATE_FORMAT_FLAGS).toString(), formatTime(), true)
    } else if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
        // Covers any other day of the current year, including future ones: abbreviated date plus
        // SHORT time.
        format(formatDate(DATE_FORMAT_FLAGS), formatTime(), false)
    } else {
        // Covers every other year, past or future: a date with the year and no time part.
        format(formatDate(OTHER_YEARS_DATE_FORMAT_FLAGS), null, false)
    }
}

/**
 * Ignores forLongPeriods. It throws only when both parts are null, which none of the four branches
 * above passes.
 */
private val DEFAULT_FORMAT = { date: String?, time: String?, forLongPeriods: Boolean ->
    if (date != null && time != null) {
        "$date, $time"
    } else (date ?: time) ?: throw IllegalArgumentException("Both date and time can't be null at the same time")
}

private const val CURRENT_YEAR_DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
private const val OTHER_YEARS_DATE_FORMAT_FLAGS =
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH

private const val DATE_FORMAT_FLAGS = CURRENT_YEAR_DATE_FORMAT_FLAGS
