/*
 * Connects the alarm gate, the Room alarm database and WorkManager, and serves alarm data to
 * callers as LiveData, Flowable and an Rx subject. Each category's paged list reads only from the
 * DAO. A refresh replaces that category's alarms from the network, and after a completed refresh
 * the boundary callback appends older pages. A status change is first stored as a pending row
 * keyed by a work id, then enqueued as unique work. updateStatus and batchUpdateStatus send the
 * change through the gate and then apply the pending rows stored under that id. startUpdates
 * copies the gate's update stream into the database until stopUpdates or ON_STOP cancels it.
 */
package dssl.client.cloud

import android.content.SharedPreferences
import androidx.annotation.WorkerThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.paging.PagedList
import androidx.paging.toLiveData
import androidx.room.withTransaction
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.github.tmurakami.aackt.lifecycle.filterNotNull
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker
import dssl.client.cloud.workers.UpdateAlarmStatus
import dssl.client.db.AlarmsDatabase
import dssl.client.db.dao.alarms.AlarmsDao
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.AlarmCategory
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.db.data.alarms.AlarmReviewInfo
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter
import dssl.client.models.AlarmStatus
import dssl.client.models.AlarmStoreStatus
import dssl.client.restful.Cloud
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.actor

@Singleton
class AlarmsRepository @Inject constructor(
	private val gate: AlarmGate,
	private val db: AlarmsDatabase,
	private val workManager: WorkManager,
	private val settings: SharedPreferences,
	private val cloudProvider: Provider<Cloud>
) :
	LifecycleObserver {
	companion object {
		/**
		 * Unique work names get the alarm or category id appended, so each alarm or category has
		 * its own queue slot. The tag lets clearAll cancel every request created here.
		 */
		private const val BATCH_UPDATE_STATUS_WORK = "batch_update_status_work"
		private const val UPDATE_STATUS_WORK = "update_status_work"
		private const val WORK_TAG = "alarms_work_tag"
	}

	private val dao: AlarmsDao = db.alarmsDao
	/**
	 * Holds a single alarm, so a lookup for any other id misses.
	 */
	private var cache: Alarm? = null
	/**
	 * startUpdates launches a new collection only when this is null or cancelled.
	 */
	private var subscribeJob: Job? = null
	/**
	 * Seeded from the stored preference, so a new subscriber gets the persisted value at once.
	 * onAlarmsReceived switches it to true only once.
	 */
	private val hasReceivedAlarmOnce: BehaviorSubject<Boolean> =
		BehaviorSubject.createDefault(settings.getBoolean("hasReceivedAlarmOnce", false))

	/**
	 * The provider is queried on every access rather than once.
	 */
	private val cloud: Cloud
		get() = cloudProvider.get()

	class AlarmsPagingData(
		val alarms: LiveData<PagedList<Alarm>>,
		val refreshLoadingState: LiveData<LoadingState>,
		val refresh: () -> Unit,
		val loadingState: LiveData<LoadingState>,
		val retry: () -> Unit
	)

	private inner class AlarmsPagingBoundaryCallback(
		scope: CoroutineScope,
		private val categoryId: Long,
		private val refreshLoadingState: LiveData<LoadingState>,
		private val loadingLimit: Int
	) : PagedList.BoundaryCallback<Alarm>() {
		// Once set, no further pages load until retry clears it.
		private var failedPivotAlarmId: Long? = null
		// Recorded only after a successful load. The same end item then does not trigger the same
		// request twice.
		private var lastPivotAlarmId: Long? = null

		val loadingState = MutableLiveData<LoadingState>()

		@ExperimentalCoroutinesApi
		private val loadingActor = scope.actor<Long>(Dispatchers.Main) {
			for (pivotAlarmId in channel) {
				loadingState.value = LoadingState.Started
				try {
					fetchAlarmsForCategory(
						pivotAlarmId,
						categoryId,
						loadingLimit
					)
					lastPivotAlarmId = pivotAlarmId
					loadingState.value = LoadingState.Completed
				} catch (exception: Throwable) {
					failedPivotAlarmId = pivotAlarmId
					loadingState.value = LoadingState.Failed(exception)
				}
			}
		}

		@ExperimentalCoroutinesApi
		override fun onItemAtEndLoaded(itemAtEnd: Alarm) {
			// A null value, meaning refresh was never triggered, also fails this check, so no
			// pages load before a refresh.
			if (refreshLoadingState.value != LoadingState.Completed) {
				// Мы не доверяем всем алармам, что в базе.
				// Только когда текущие алармы были обновлены в сети, мы знаем,
				// что в базе всё хорошо, и тогда мы можем подгружать ещё алармы.
				return
			}

			val lastId = itemAtEnd.id
			// For example, if the last load used pivot 500 and the list still ends at alarm 500,
			// the call is skipped. Once older alarms are inserted, the end item changes and
			// loading resumes.
			if (failedPivotAlarmId != null || (lastPivotAlarmId != null && lastPivotAlarmId == lastId)) {
				// Глушим дальнейшие запросы в случае неудачи или когда мы уже загрузили эти алармы.
				return
			}

			loadingActor.offer(lastId)
		}

		@ExperimentalCoroutinesApi
		fun retry() {
			// Re-sends the failed pivot and clears the failure. With no recorded failure it does
			// nothing.
			failedPivotAlarmId?.let { alarmId ->
				loadingActor.offer(alarmId)
				failedPivotAlarmId = null
			}
		}
	}

	val alarmCategories: LiveData<List<AlarmCategory>>
		get() = dao.getAlarmCategories()

	fun getAlarmCategoryName(categoryId: Long): LiveData<String> {
		return dao.getAlarmCategoryName(categoryId).distinctUntilChanged()
	}

	fun getAlarmsForCategory(
		scope: CoroutineScope,
		categoryId: Long,
		pageSize: Int,
		loadingLimit: Int
	): AlarmsPagingData {
		val refreshTrigger = MutableLiveData<Unit>()
		// refreshTrigger starts empty, so nothing emits until refresh is called. Each refresh
		// builds a new liveData block, and switchMap stops observing the previous one.
		val refreshLoadingState = refreshTrigger.switchMap {
			// A zero timeout cancels the block as soon as the last observer goes inactive.
			liveData(scope.coroutineContext, 0L) {
				emit(LoadingState.Started)
				try {
					refreshAlarmsForCategory(categoryId, loadingLimit)
					emit(LoadingState.Completed)
				} catch (exception: Throwable) {
					emit(LoadingState.Failed(exception))
				}
			}
		}

		val boundaryCallback =
			AlarmsPagingBoundaryCallback(
				scope,
				categoryId,
				refreshLoadingState,
				loadingLimit
			)

		return AlarmsPagingData(
			alarms =
			dao.getAlarmsForCategory(categoryId).toLiveData(
				pageSize = pageSize,
				boundaryCallback = boundaryCallback
			),
			refreshLoadingState = refreshLoadingState,
			refresh = { refreshTrigger.value = null },
			loadingState = boundaryCallback.loadingState,
			retry = { boundaryCallback.retry() }
		)
	}

	fun clearAll() {
		workManager.cancelAllWorkByTag(WORK_TAG)
		// Room does not allow clearAllTables on the main thread, so the call is launched on the
		// default dispatcher.
		GlobalScope.launch { db.clearAllTables() }
	}

	fun cacheAlarm(alarm: Alarm) { cache = alarm }

	fun getAlarmFromMemory(alarmId: Long): Alarm? {
		val cache = this.cache
		return if (cache != null && cache.id == alarmId) cache
		else null
	}

	@WorkerThread
	suspend fun getAlarmFromDb(alarmId: Long): Alarm? {
		val alarm = dao.getAlarm(alarmId)
		// A successful read also replaces the in-memory cache.
		alarm?.let(::cacheAlarm)
		return alarm
	}

	@WorkerThread
	suspend fun getAlarmFromNetwork(alarmId: Long): Alarm? {
		val result = gate.searchAlarm(alarmId)
		return if (result != null) {
			// The category placeholder is inserted in the same transaction before the alarm. The
			// alarm is then re-read through getAlarmFromDb, which also caches it.
			db.withTransaction {
				dao.insertCategoryPlaceholderIfNotExists(result.categoryId)
				dao.insertAlarms(listOf(result))
				getAlarmFromDb(alarmId)
			}
		} else null
	}

	val totalUnprocessedCount: Flowable<Int>
		get() = dao.getTotalUnprocessedCount()

	fun getAlarmProcessingInfo(alarmId: Long): LiveData<AlarmProcessingInfo> {
		return dao
			.getAlarmProcessingInfo(alarmId)
			.filterNotNull().distinctUntilChanged()
	}

	@Suppress("SpellCheckingInspection")
	fun startUpdates() {
		// A job that finished normally is not cancelled, so it is not restarted here.
		if (subscribeJob == null || subscribeJob!!.isCancelled) {
			subscribeJob = GlobalScope.launch(Dispatchers.IO) {
				gate.updates.collect {
					when (it) {
						is AlarmSubscribeData.Initial -> {
							// Initial replaces every category. It counts as a receipt only if some
							// category reports a last alarm.
							dao.replaceCategories(it.categories)
							if (it.categories.any { c -> c.lastAlarm != null }) {
								onAlarmsReceived()
							}
						}
						is AlarmSubscribeData.Update -> {
							// Removals, category diffs and new alarms are committed together.
							// Diffs for categories deleted in the same update are dropped; for
							// example, removed ids {3} with diffs for 2 and 3 update only category
							// 2.
							db.withTransaction {
								if (it.removedCategoryIds.isNotEmpty())
									dao.deleteCategoriesByIds(it.removedCategoryIds)

								dao.updateCategories(
									it.categoryDiffs.filterNot { diff -> it.removedCategoryIds.contains(diff.id) }
								)
								dao.insertAlarms(it.alarms)
							}

							if (it.alarms.isNotEmpty()) {
								onAlarmsReceived()
							}
						}
					}
				}
			}
		}
	}

	fun stopUpdates() {
		// Signs out of the gate first, then cancels the collection job.
		gate.signOut()
		subscribeJob?.cancel()
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	fun onLifecyclePause() {
		stopUpdates()
	}

	suspend fun changeAlarmStatus(alarmId: Long, status: AlarmStatus) {
		val reviewInfo = createAlarmReviewInfo()
		val updateStatusWorkRequest = OneTimeWorkRequestBuilder<UpdateAlarmStatus>().apply {
			addTag(WORK_TAG)
			setInputData(
				UpdateAlarmStatus.createInputData(
					alarmId,
					reviewInfo.reviewer,
					status,
					reviewInfo.reviewTimestampMicros
				)
			)
		}.build()
		val workId = updateStatusWorkRequest.id.toString()

		// The pending row is written before the work is enqueued, under the request's own id, so
		// the worker's call to updateStatus can find it.
		dao.addPendingAlarmUpdate(alarmId, workId, status, reviewInfo)

		val workName = "${UPDATE_STATUS_WORK}_$alarmId"
		// With REPLACE, a newer change for the same alarm cancels an unfinished earlier request.
		workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, updateStatusWorkRequest)
	}

	suspend fun changeAlarmStatusesInCategory(categoryId: Long, status: AlarmStatus) {
		val reviewInfo = createAlarmReviewInfo()
		// A category without alarms produces no work and no pending row.
		val lastAlarmId = dao.getLastAlarmIdForCategory(categoryId) ?: return
		val workRequest = OneTimeWorkRequestBuilder<BatchUpdateAlarmStatusWorker>().apply {
			addTag(WORK_TAG)
			setInputData(
				BatchUpdateAlarmStatusWorker.createInputData(
					status,
					reviewInfo.reviewTimestampMicros,
					lastAlarmId + 1L,
					longArrayOf(categoryId)
				)
			)
		}.build()
		val pendingUpdateFilter =
			PendingAlarmBatchUpdateFilter(
				pivotAlarmId = lastAlarmId,
				statuses = setOf(AlarmStatus.New, AlarmStatus.Read)
			)
		val workId = workRequest.id.toString()
		dao.addPendingAlarmBatchUpdate(categoryId, pendingUpdateFilter, workId, status, reviewInfo)
		val workName = "${BATCH_UPDATE_STATUS_WORK}_$categoryId"
		workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest)
	}

	private fun createAlarmReviewInfo(): AlarmReviewInfo {
		val reviewer = cloud.user
		val reviewTimestamp = AlarmGate.currentTimestampMicros
		return AlarmReviewInfo(
			reviewer = reviewer,
			reviewTimestampMicros = reviewTimestamp
		)
	}

	@WorkerThread
	suspend fun updateStatus(
		workId: String,
		alarmId: Long,
		primaryAccount: String,
		status: AlarmStatus,
		timestampMicros: Long
	) {
		val statusUpdate =
			gate.store(
				alarmId,
				primaryAccount,
				status,
				timestampMicros,
				key = workId
			)
		// Any result other than Saved throws with the gate's description. The pending rows then
		// stay unapplied and the caller sees the failure.
		if (statusUpdate.status != AlarmStoreStatus.Saved) {
			throw IllegalStateException(statusUpdate.errorDescription)
		}
		dao.applyPendingAlarmUpdates(workId = workId)
	}

	suspend fun batchUpdateStatus(
		workId: String,
		status: AlarmStatus,
		timestampMicros: Long,
		pivotAlarmId: Long? = null,
		categoryIds: Set<Long>? = null,
		statuses: Set<AlarmStatus>? = null,
		alarmIds: Set<Long>? = null
	) {
		gate.batchUpdateStatus(
			status,
			timestampMicros,
			pivotAlarmId,
			categoryIds,
			statuses,
			alarmIds
		)
		// No result is checked here. Applying the pending rows depends only on
		// gate.batchUpdateStatus returning without an exception.
		dao.applyPendingAlarmUpdates(workId)
	}

	fun getAlarmsWasReceivedOnce(): BehaviorSubject<Boolean> {
		return hasReceivedAlarmOnce
	}

	private fun onAlarmsReceived() {
		// The stored flag makes this run at most once. apply writes it asynchronously.
		if (settings.getBoolean("hasReceivedAlarmOnce", false)) {
			return
		}

		val edit = settings.edit()
		edit.putBoolean("hasReceivedAlarmOnce", true)
		edit.apply()

		hasReceivedAlarmOnce.onNext(true)
	}

	@WorkerThread
	private suspend fun refreshAlarmsForCategory(
		categoryId: Long,
		loadingLimit: Int
	) {
		withContext(Dispatchers.IO) {
			val alarms =
				gate.search(
					limit = loadingLimit,
					categoryIds = setOf(categoryId)
				)
			// The category's stored alarms are replaced by the newest page, which is why paging
			// waits for this step.
			dao.replaceAlarmsForCategory(categoryId, alarms.alarms)
		}
	}

	@WorkerThread
	private suspend fun fetchAlarmsForCategory(
		pivotAlarmId: Long,
		categoryId: Long,
		loadingLimit: Int
	) {
		withContext(Dispatchers.IO) {
			val result =
				gate.search(
					pivotAlarmId = pivotAlarmId,
					limit = loadingLimit,
					categoryIds = setOf(categoryId)
				)
			// The older page is inserted next to existing rows. The paged list updates from the
			// DAO, not from this result.
			dao.insertAlarms(result.alarms)
		}
	}
}
