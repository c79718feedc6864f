/*
 * Stores one day of recording presence as one bit per second, filled a byte at a time through set.
 * Activity levels and sound flags arrive as hex-character strings with one character per recorded
 * second. A character's index is found by counting the set bits before its time. Query methods
 * find the recording run around a second and the nearest recorded seconds. They also build
 * timeline intervals by merging pixel-wide steps that share the same peak activity.
 */
package dssl.client.screens.archive

import java.util.BitSet
import kotlin.math.min

class Records : Cloneable {
    /**
     * The 86400 only sizes the set at creation; length() is one past the highest set second, not
     * the day length.
     */
    private var timeline = BitSet(86400)
    @get:Synchronized
    @set:Synchronized
    var activities: String = ""

    @get:Synchronized
    @set:Synchronized
    var soundActivities: String = ""

    // Unpacks one byte of the record map into eight per-second flags.
    fun set(index: Int, data: Byte) {
        // Byte k covers seconds 8k to 8k+7, with the low bit first: set(2, 0b101) marks seconds 16
        // and 18.
        for (i in 0..7) timeline[index * 8 + i] = BIT_MASK[i] and data.toInt() != 0
    }

    fun getRecordAtTime(time: Long): Interval? {
        if (!hasRecordAtTime(time)) return null
        // nextClearBit gives an exclusive end, the first unrecorded second at or after time.
        val interval = Interval(0, timeline.nextClearBit(time.toInt()).toLong())
        interval.run {
            // Walks back to the nearest earlier unrecorded second and uses it as start; if seconds
            // 1 up to time are all recorded, start stays 0.
            for (i in time downTo 1) {
                if (!hasRecordAtTime(i)) {
                    this.start = i
                    return this
                }
            }
            return this
        }
    }

    /**
     * Returns -1 when no second is recorded.
     */
    fun lastRecordTime() = timeline.previousSetBit(86400).toLong()

    /**
     * Seconds at or past length() are never set, so they report no record.
     */
    fun hasRecordAtTime(time: Long) = if (time < timeline.length()) this.timeline[time.toInt()] else false

    // Joins consecutive pixel-wide ranges with the same activity level into one interval.
    @Synchronized
    fun getRecordAtTime(time: Int, seconds_per_pixel: Int, max_interval_time: Int): Interval? {
        // The interval grows by seconds_per_pixel per pass until max_interval_time is reached, a
        // window has no records, or a later window's peak activity differs from the first. Without
        // activity data the level stays at Interval's default.
        val start_time = time
        val finish_time = time + seconds_per_pixel
        var records = getRecordsForTimeInRange(start_time, finish_time) ?: return null
        if (records.cardinality() == 0) return null

        val interval = Interval(start_time.toLong(), finish_time.toLong())
        val activitiesNotNull = activities.isNotEmpty()
        val soundActivitiesNotNull = soundActivities.isNotEmpty()
        var current_activity_level = if (activitiesNotNull) 0 else interval.activity
        var has_sound = false
        // The number of recorded seconds before start_time is the index of the first activity
        // character for this window.
        var current_i_activities = if (activitiesNotNull) getActivityPosition(start_time) else 0

        var i = start_time
        while (i < max_interval_time) {
            interval.finish = (i + seconds_per_pixel).toLong()
            if (i != start_time) {
                records = getRecordsForTimeInRange(i, i + seconds_per_pixel) ?: break
                if (records.cardinality() == 0) break
            }
            
            if (activitiesNotNull) {
                val cardinality = records.cardinality()
                var maxActivityLevel = 0
                // Consumes one activity character per recorded second in the window and keeps the
                // highest level.
                for (xPixelStep in 0 until cardinality step 1) {
                    val currentActivityIndex = current_i_activities + xPixelStep
                    if (currentActivityIndex >= activities.length) break

                    maxActivityLevel = maxOf(maxActivityLevel, intFromHexChar(activities[currentActivityIndex]))
                    // Once a sound flag is found, it stays true for the rest of the interval.
                    if (!has_sound && soundActivitiesNotNull && currentActivityIndex < soundActivities.length) {
                        has_sound = booleanFromHexChar(soundActivities[currentActivityIndex])
                    }
                }
                current_i_activities += cardinality
                if (i != start_time && maxActivityLevel != current_activity_level) {
                    break
                }
                current_activity_level = maxActivityLevel
            }
            i += seconds_per_pixel
        }

        interval.activity = current_activity_level
        interval.sound = has_sound

        return interval
    }

    private fun getActivityPosition(time: Int): Int {
        val recordsBefore = this.timeline.get(0, time)
        return if (recordsBefore != null) {
            recordsBefore.cardinality()
        } else 0
    }

    private fun getRecordsForTimeInRange(start_time: Int, end_time: Int): BitSet? {
        // Returns null when the start lies outside the recorded span; the end is clipped to
        // length(). With length 50, the range 40..60 yields seconds 40 to 49.
        if (start_time in 0 until timeline.length()) {
            val timelineLength = timeline.length();
            val correctTime = min(timelineLength, end_time);
            // A reversed range, with the end before the start, is read with its bounds swapped.
            return if (start_time > correctTime) this.timeline.get(correctTime, start_time)
            else this.timeline.get(start_time, correctTime)
        }
        return null
    }

    /**
     * nextSetBit and previousSetBit return -1 when nothing is recorded in that direction.
     */
    fun getRightRecordPositionFromTime(time: Long) = timeline.nextSetBit(time.toInt())

    fun getLeftRecordPositionFromTime(time: Long) = timeline.previousSetBit(time.toInt())

    fun hasRecordAtTimeRange(startTime: Long, endTime: Long): Boolean {
        val records = getRecordsForTimeInRange(startTime.toInt(), endTime.toInt())
        return records != null && !records.isEmpty
    }

    public override fun clone(): Records {
        val clone = Records()
        // The bit set and both strings are copied, so changes to the clone do not reach the
        // source.
        clone.timeline = (timeline.clone() as BitSet)
        clone.activities = String(activities.toCharArray())
        clone.soundActivities = String(soundActivities.toCharArray())
        return clone
    }

    private fun booleanFromHexChar(c: Char): Boolean {
        return c != '0'
    }

    /**
     * Maps a hex digit to 0 to 15, for example 'b' gives 98 - 87 = 11; any other character counts
     * as 0.
     */
    private fun intFromHexChar(c: Char): Int = when (c) {
        in '0'..'9' -> c.toInt() - 48
        in 'a'..'f' -> c.toInt() - 87
        in 'A'..'F' -> c.toInt() - 55
        else -> 0
    }

    companion object {
        @JvmField
        val EMPTY_RECORDS = Records()
        /**
         * BIT_MASK[i] equals 1 shl i and picks the bit for second index*8+i.
         */
        private val BIT_MASK = intArrayOf(1, 2, 4, 8, 16, 32, 64, 128)
    }
}
