/*
 * A mutable time span with an activity level and a sound flag; Java callers may omit the last two.
 */
package dssl.client.screens.archive

data class Interval @JvmOverloads constructor(var start: Long, var finish: Long, var activity: Int = 0b1111, @get:JvmName("hasSound") var sound: Boolean = false)
