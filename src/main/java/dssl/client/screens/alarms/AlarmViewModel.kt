/*
 * Loads one alarm by trying the memory cache, then the database, then the network, and reports
 * progress through a separate loading-state stream. Calling reloadAlarm runs that lookup again.
 * alarmProcessingInfo and alarmCategoryName are rebuilt from each alarm that is emitted. While the
 * processing info is observed and the status is still New, a delayed job marks the alarm Read.
 * That job is cancelled when observation stops.
 */
package dssl.client.screens.alarms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import dssl.client.cloud.AlarmsRepository
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.models.AlarmStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class AlarmViewModel(protected val alarmId: Long, protected val repository: AlarmsRepository) : ViewModel() {
    /**
     * The initial value makes the switchMap below run on first observation. Each later assignment
     * triggers it again, even though the value stays null.
     */
    private val reloadAlarm = MutableLiveData<Unit>(null)
    private val alarmLoadingState = MutableLiveData<AlarmLoadingState>()

    val alarm = reloadAlarm.switchMap {
        liveData(viewModelScope.coroutineContext) {
            suspend fun emitFound(alarm: Alarm) {
                emit(alarm)
                alarmLoadingState.value = AlarmLoadingState.Found
            }

            var alarm = repository.getAlarmFromMemory(alarmId = alarmId)
            if (alarm == null) alarm = repository.getAlarmFromDb(alarmId = alarmId)

            if (alarm != null) {
                emitFound(alarm)
                return@liveData
            }

            // Reached only when neither memory nor the database had the alarm.
            alarmLoadingState.value = AlarmLoadingState.DownloadStarted


            try {
                alarm = repository.getAlarmFromNetwork(alarmId = alarmId)
            } catch (e: Throwable) {
                // Cancellation is rethrown so that a stopped liveData block ends normally instead
                // of being reported as a network error.
                if (e is CancellationException) throw e
                alarmLoadingState.value = AlarmLoadingState.Error.Network(e)
                return@liveData
            }

            if (alarm != null) {
                emitFound(alarm)
            } else {
                // A null network result is reported as NotFound, and alarm emits nothing.
                alarmLoadingState.value = AlarmLoadingState.Error.NotFound
            }
        }
    }

    /**
     * A fresh mediator is built for each emitted alarm, and it observes the repository's
     * processing info for alarmId.
     */
    val alarmProcessingInfo = alarm.switchMap { object : MediatorLiveData<AlarmProcessingInfo>(), Observer<AlarmProcessingInfo> {
        private var readJob: Job? = null

        init {
            addSource(repository.getAlarmProcessingInfo(alarmId), this)
        }

        private val isNew
            get() = value?.status == AlarmStatus.New

        override fun onActive() {
            super.onActive()
            // A null value means no info has arrived yet, so the job still starts and checks the
            // status after the delay.
            if (value == null || isNew) launchReadJob()
        }

        override fun onInactive() {
            cancelReadJob()
            super.onInactive()
        }

        override fun onChanged(processingInfo: AlarmProcessingInfo) {
            setValue(processingInfo)
            // Once the status is no longer New, for example after this job set it to Read, the
            // pending job has nothing left to do.
            if (!isNew) cancelReadJob()
        }

        private fun launchReadJob() {
            readJob = viewModelScope.launch {
                delay(DELAY_BEFORE_READ)
                // The status is checked again because it may have changed during the delay.
                if (isNew) repository.changeAlarmStatus(alarmId, AlarmStatus.Read)
            }
        }

        private fun cancelReadJob() {
            readJob?.cancel()
            readJob = null
        }
    } }

    val alarmCategoryName = alarm.switchMap { repository.getAlarmCategoryName(it.categoryId) }
    fun getAlarmLoadingState(): LiveData<AlarmLoadingState> = alarmLoadingState
    /**
     * Subclasses may use this only after alarm has emitted. Before that, or after a NotFound or
     * network error, it throws.
     */
    protected val alarmValue get() = alarm.value ?: throw IllegalStateException("Alarm does not exist")

    fun reloadAlarm() {
        reloadAlarm.value = null
    }

    fun alarmStatusUpdated(status: AlarmStatus) {
        viewModelScope.launch { repository.changeAlarmStatus(alarmId, status) }
    }

    companion object {
        // Время, до которого нужно смотреть экран, чтоб тревога считалась просмотренной
        private const val DELAY_BEFORE_READ = 2000L
    }
}
