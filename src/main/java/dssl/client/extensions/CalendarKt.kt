/*
 * Compares Calendar dates by year and day of year, ignoring the time of day.
 */
package dssl.client.extensions

import java.util.Calendar

fun Calendar.isSameYear(other: Calendar) = get(Calendar.YEAR) == other.get(Calendar.YEAR)

fun Calendar.isSameDay(other: Calendar) = isSameYear(other) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

fun Calendar.isPreviousDay(other: Calendar): Boolean {
    // Cloning leaves other unchanged, and add rolls the year back when needed.
    val calendar = other.clone() as Calendar
    calendar.add(Calendar.DAY_OF_YEAR, -1)

    return isSameDay(calendar)
}
