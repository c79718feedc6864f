/*
 * Backs the alarm list of one category. At construction it asks the repository for the category
 * name and for paging data, then exposes that data's list and its two loading states. Refresh and
 * retry both forward to the same paging data object. A click caches the alarm in the repository
 * and posts an Event with either the alarm id or the alarm plus a flat content index.
 */
package dssl.client.screens.alarms.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import dssl.client.cloud.AlarmsRepository
import dssl.client.cloud.LoadingState
import dssl.client.db.data.alarms.Alarm
import dssl.client.models.AlarmStatus
import dssl.client.util.Event
import kotlinx.coroutines.launch

class AlarmsViewModel(private val alarmCategoryId: Long, repository: AlarmsRepository) : ViewModel() {
    val alarmCategoryName: LiveData<String>
    val alarms: LiveData<PagedList<Alarm>>
    val alarmsLoadingState: LiveData<LoadingState>
    val refreshAlarmsLoadingState: LiveData<LoadingState>
    val navigateToDetails: LiveData<Event<Long>> get() = _navigateToDetails
    private val _navigateToDetails = MutableLiveData<Event<Long>>()
    val navigateToContent: LiveData<Event<Pair<Alarm, Int>>> get() = _navigateToContent
    private val _navigateToContent = MutableLiveData<Event<Pair<Alarm, Int>>>()
    private val alarmsPagingData: AlarmsRepository.AlarmsPagingData

    private val repository: AlarmsRepository = repository

    fun refreshAlarms() {
        alarmsPagingData.refresh()
    }

    fun confirmAllAlarms() {
        // Runs in viewModelScope, so the status change is cancelled if the ViewModel is cleared
        // first.
        viewModelScope.launch {
            repository.changeAlarmStatusesInCategory(alarmCategoryId, AlarmStatus.Confirmed)
        }
    }

    fun retryLoading() {
        alarmsPagingData.retry()
    }

    fun alarmClicked(alarm: Alarm) {
        repository.cacheAlarm(alarm)
        _navigateToDetails.value = Event(alarm.id)
    }

    fun alarmThumbnailGroupClicked(alarm: Alarm, thumbnailGroupIndex: Int) {
        repository.cacheAlarm(alarm)
        // Convert the group index into an index over all content items of the preceding groups
        val selectedIndex = alarm.contents.take(thumbnailGroupIndex).sumBy { it.size }
        // With groups of sizes 3, 2 and 4 and index 2, the first two groups sum to 5, which is the
        // third group's first item; index 0 gives 0.
        _navigateToContent.value = Event(Pair(alarm, selectedIndex))
    }

    init {
        alarmCategoryName = repository.getAlarmCategoryName(alarmCategoryId)
        alarmsPagingData = repository.getAlarmsForCategory(this.viewModelScope, alarmCategoryId, 20, 100)
        alarms = alarmsPagingData.alarms
        refreshAlarmsLoadingState = alarmsPagingData.refreshLoadingState
        alarmsLoadingState = alarmsPagingData.loadingState

    }
}
