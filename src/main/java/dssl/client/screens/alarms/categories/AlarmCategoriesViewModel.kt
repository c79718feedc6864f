/*
 * Exposes the repository's alarm categories as LiveData. A category click becomes an Event
 * carrying that category's id, which is published through navigateToAlarms for the observer to
 * navigate on.
 */
package dssl.client.screens.alarms.categories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dssl.client.cloud.AlarmsRepository
import dssl.client.db.data.alarms.AlarmCategory
import dssl.client.util.Event

import javax.inject.Inject

class AlarmCategoriesViewModel @Inject constructor(repository: AlarmsRepository) : ViewModel() {

	val alarmCategories: LiveData<List<AlarmCategory>> = repository.alarmCategories

	private val _navigateToAlarms = MutableLiveData<Event<Long>>()
	val navigateToAlarms: LiveData<Event<Long>> get() = _navigateToAlarms

	fun alarmCategoryClicked(alarmCategory: AlarmCategory) {
		// Assigning value uses setValue, so this must be called on the main thread.
		_navigateToAlarms.value = Event(alarmCategory.id)
	}
}
