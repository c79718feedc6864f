/*
 * Extends AlarmViewModel with a navigation request. alarmContentClicked wraps the current alarm
 * and the tapped content index in an Event and posts it to navigateToContent.
 */
package dssl.client.screens.alarms.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import dssl.client.cloud.AlarmsRepository
import dssl.client.db.data.alarms.Alarm
import dssl.client.screens.alarms.AlarmViewModel
import dssl.client.util.Event

class AlarmDetailsViewModel(
    alarmId: Long, repository: AlarmsRepository
) : AlarmViewModel(alarmId, repository) {
    private val _navigateToContent = MutableLiveData<Event<Pair<Alarm, Int>>>()
    val navigateToContent: LiveData<Event<Pair<Alarm, Int>>>
        get() = _navigateToContent

    fun alarmContentClicked(contentIndex: Int) {
        // LiveData.setValue must be called on the main thread, and alarmValue is read at the
        // moment of the tap.
        _navigateToContent.value = Event(alarmValue to contentIndex)
    }
}
