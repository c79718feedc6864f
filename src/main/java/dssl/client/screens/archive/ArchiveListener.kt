/*
 * Callback contracts for the archive screen, grouped by concern: stream lifecycle and token
 * handling, server connection state, calendar days, timeline data, date and time, large gaps in
 * recording, playback state, and unsupported features. The outer class has no members of its own,
 * so callers only use its nested interfaces. Only the timeline and date-time contracts carry a
 * shared, process-wide listener list in their companions.
 */
package dssl.client.screens.archive

import java.util.Collections

class ArchiveListener {
	interface StreamListener {
		fun onStartStream()
		fun onRequestingStream()
		fun onTokenRequested()
		fun onStreamTimeout()
		fun onStopStream()
		fun onChangeStreamQuality()
		fun onChangeHardwareArchive()
		fun onStartContinuePlayingStream()
		fun onTokenRenew(token: String)
		fun onTokenChanged(old_token: String, new_token: String)
		fun onExpiredToken()
		fun onCompleteStartedRequest()
		fun onFirstFrameSkipNoNeeded()
		fun startPlayOrSeekRequest(): Boolean
	}

	interface ConnectionListener {
		fun onNotArchive()
		fun onConnect()
		fun onDisconnect()
		fun onAccessDenied()
		fun onRemovedServer()
		fun onDisableServer()
	}

	interface CalendarListener { fun onChangeArchiveDays() }
	interface TimelineListener {
		fun onChangeIntervals(intervals: ArrayList<Interval>)
		fun onChangeRecords(records: Records)
		
		companion object {
			// Mutating calls on this list are synchronized, but iterating over it still needs a
			// manual synchronized block on the list itself.
			val listeners: MutableList<TimelineListener> = Collections.synchronizedList(mutableListOf())
		}
	}
	
	interface DateTimeListener {
		fun onChangeDate(date: Long)
		fun onChangeTime(time: Long)
		
		companion object {
			val listeners: MutableList<DateTimeListener> = Collections.synchronizedList(mutableListOf())
		}
	}

	interface LargeVoidListener { fun onLargeVoidStart(large_void_end_time: Long) }

	interface StateListener {
		fun onPlaying()
		fun onSeeking()
		fun onStopped()
		fun commandWillBeSend()
		fun commandDidSended()
	}

	interface FeatureListener {
		fun onEventsNotSupported()
	}
}
