/*
 * Stores alarm categories, alarms, their image and channel content, and status changes that wait
 * for a background job, all through Room. Server data comes in through replaceCategories,
 * updateCategories and insertAlarms. A status change is first recorded under a work id, either for
 * one alarm or as a filtered batch for a whole category. applyPendingAlarmUpdates later copies the
 * changes for a work id into the alarms table and clears every row for that work id. insertAlarms
 * also extends a stored batch to matching alarms that arrive after it, and the mappers at the end
 * turn models into entities.
 */
package dssl.client.db.dao.alarms

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQueryBuilder

import dssl.client.db.QueryFilter
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.AlarmCategory
import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.db.data.alarms.AlarmReviewInfo
import dssl.client.db.data.alarms.AlarmStatusUpdate
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter
import dssl.client.db.data.alarms.getValidStatus
import dssl.client.db.entity.alarms.AlarmEntity
import dssl.client.db.entity.alarms.AlarmWithPendingUpdatesView
import dssl.client.db.entity.alarms.CategoryEntity
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.PendingAlarmBatchUpdateEntity
import dssl.client.db.entity.alarms.PendingAlarmUpdateEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity
import dssl.client.models.AlarmModel
import dssl.client.models.AlarmStatus
import dssl.client.models.CategoryDiffModel
import dssl.client.models.CategoryModel
import dssl.client.models.ImageContent
import dssl.client.models.P2PChannelContent
import dssl.client.models.TrassirChannelContent

import io.reactivex.Flowable

@Dao
abstract class AlarmsDao {

	/**
	 * Paged, newest first. The inner join leaves out any alarm whose category_id has no row in
	 * categories.
	 */
	@Query("""
        SELECT
            alrs.id,
            alrs.category_id,
            alrs.timestamp,
            alrs.status,
            alrs.is_processed,
            alrs.review_info,
            alrs.target,
            alrs.device_name,
            alrs.view_url,
            alrs.image_content,
            alrs.trassir_channel_content,
            alrs.p2p_channel_content,
            cat.name as category_name
		FROM alarms_with_pending_updates AS alrs
		INNER JOIN categories AS cat
		ON alrs.category_id == cat.id
		WHERE alrs.category_id == :categoryId
		ORDER BY timestamp DESC
    """)
	abstract fun getAlarmsForCategory(categoryId: Long): DataSource.Factory<Int, Alarm>

	/**
	 * Returns null when no row has this id, and also when the alarm's category row is missing,
	 * because of the inner join.
	 */
	@Query("""
        SELECT
            alrs.id,
            alrs.category_id,
            alrs.timestamp,
            alrs.status,
            alrs.is_processed,
            alrs.review_info,
            alrs.target,
            alrs.device_name,
            alrs.view_url,
            alrs.image_content,
            alrs.trassir_channel_content,
            alrs.p2p_channel_content,
            cat.name as category_name
		FROM alarms_with_pending_updates as alrs
		INNER JOIN categories AS cat
		ON alrs.category_id == cat.id
		WHERE alrs.id == :alarmId
    """)
	abstract suspend fun getAlarm(alarmId: Long): Alarm?

	@Query("""
        SELECT
            cat.id as category_id,
            cat.name AS category_name,
            lastAlarm.id AS alarm_id,
            lastAlarm.is_processed AS is_processed,
            lastAlarm.status,
            cat.is_favorite AS is_favorite
        FROM categories AS cat
        INNER JOIN alarms_with_pending_updates AS lastAlarm ON cat.last_alarm_id == lastAlarm.id
        ORDER BY
            case WHEN lastAlarm.is_processed=0 THEN 0 ELSE 1 END,
            is_favorite DESC,
            updates_count DESC,
            lastAlarm.timestamp DESC
    """)
	/**
	 * Lists only categories whose last_alarm_id matches a row in the view, since the join is
	 * inner. The CASE maps is_processed=0 to 0, so categories whose last alarm is unprocessed sort
	 * first. After that come favorites, then higher updates_count, then the newest last alarm.
	 */
	abstract fun getAlarmCategories(): LiveData<List<AlarmCategory>>

	@Query("SELECT cat.name AS category_name FROM categories AS cat WHERE cat.id == :categoryId")
	abstract fun getAlarmCategoryName(categoryId: Long): LiveData<String>

	/**
	 * Reads the alarms table itself, not the alarms_with_pending_updates view that the queries
	 * above use.
	 */
	@Query("SELECT is_processed FROM alarms WHERE id == :alarmId")
	abstract fun getAlarmProcessingInfo(alarmId: Long): LiveData<AlarmProcessingInfo?>

	/**
	 * SUM over an empty table yields NULL, so it is coalesced to 0.
	 */
	@Query("SELECT COALESCE(SUM(is_processed=0), 0) FROM alarms")
	abstract fun getTotalUnprocessedCount(): Flowable<Int>

	/**
	 * SQLite accepts an empty list here. With no ids, NOT IN matches every row, so every category
	 * is deleted.
	 */
	@Query("DELETE FROM categories WHERE id NOT IN (:ids)")
	protected abstract suspend fun deleteAbsentCategories(ids: List<Long>)

	@Query("DELETE FROM categories WHERE id IN (:ids)")
	abstract suspend fun deleteCategoriesByIds(ids: Collection<Long>)

	/**
	 * Removes alarms at or below the given id. For example, with last alarm 50, ids 1 through 50
	 * go and 51 and above stay. With 0 passed for a missing last alarm, only ids up to 0 are
	 * removed.
	 */
	@Query("DELETE FROM alarms WHERE category_id == :categoryId AND id <= :alarmId")
	protected abstract suspend fun deleteAbsentAlarmsForCategoryFromId(categoryId: Long, alarmId: Long)

	@Query("DELETE FROM alarms WHERE category_id == :categoryId")
	abstract suspend fun deleteAlarmsForCategory(categoryId: Long)

	@Query("SELECT * FROM alarms_with_pending_updates WHERE id IN (:ids)")
	protected abstract suspend fun getAlarmsWithPendingUpdatesByIds(ids: List<Long>): List<AlarmWithPendingUpdatesView>

	@Query("SELECT * FROM pending_alarm_updates WHERE alarm_id IN (:alarmIds)")
	protected abstract suspend fun getPendingAlarmUpdatesByIds(alarmIds: List<Long>): List<PendingAlarmUpdateEntity>

	@Query("SELECT * FROM pending_alarm_updates WHERE work_id == :workId")
	protected abstract suspend fun getPendingAlarmUpdates(workId: String): List<PendingAlarmUpdateEntity>

	@Query("DELETE FROM pending_alarm_updates WHERE work_id == :workId")
	protected abstract suspend fun deletePendingAlarmUpdates(workId: String)

	/**
	 * Room returns the first matching row, or null when the category has no batch.
	 */
	@Query("SELECT category_id, filter, work_id, status, review_info FROM pending_alarm_batch_updates WHERE category_id == :categoryId")
	protected abstract suspend fun getPendingAlarmBatchUpdate(categoryId: Long): PendingAlarmBatchUpdateEntity?

	@Query("SELECT category_id, filter, work_id, status, review_info FROM pending_alarm_batch_updates")
	protected abstract suspend fun getPendingAlarmBatchUpdates(): List<PendingAlarmBatchUpdateEntity>

	@Query("DELETE FROM pending_alarm_batch_updates WHERE work_id == :workId")
	protected abstract suspend fun deletePendingAlarmBatchUpdates(workId: String)

	@Transaction
	@Query("SELECT * FROM categories WHERE id IN (:ids)")
	protected abstract suspend fun getCategoryEntitiesByIds(ids: List<Long>): List<CategoryEntity>

	@Query("SELECT id FROM categories")
	protected abstract suspend fun getCategoryIds(): List<Long>

	/**
	 * Fed only by getFilteredAlarmEntities, which reads rows of the view as AlarmEntity.
	 */
	@RawQuery
	protected abstract suspend fun getAlarmEntities(query: SupportSQLiteQuery): List<AlarmEntity>

	/**
	 * Null when the category has no alarms.
	 */
	@Query("SELECT id FROM alarms WHERE category_id == :categoryId ORDER BY timestamp DESC LIMIT 1")
	abstract suspend fun getLastAlarmIdForCategory(categoryId: Long): Long?

	@Update(entity = CategoryEntity::class)
	protected abstract suspend fun updateCategoryEntities(categoryEntities: List<CategoryEntity>)

	/**
	 * Partial update keyed by id. Ids with no alarm row change nothing.
	 */
	@Update(entity = AlarmEntity::class)
	protected abstract suspend fun updateAlarmStatuses(alarmStatusUpdates: List<AlarmStatusUpdate>)

	/**
	 * Rows whose id already exists are left exactly as they are.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	protected abstract suspend fun insertOrIgnoreCategoryEntities(categoryEntities: List<CategoryEntity>)

	/**
	 * A duplicate id throws, and the enclosing transaction rolls back.
	 */
	@Insert(onConflict = OnConflictStrategy.ABORT)
	protected abstract suspend fun insertAlarmEntities(alarmEntities: List<AlarmEntity>)

	@Insert(onConflict = OnConflictStrategy.ABORT)
	protected abstract suspend fun insertImageContentEntities(imageContentEntities: List<ImageContentEntity>)

	@Insert(onConflict = OnConflictStrategy.ABORT)
	protected abstract suspend fun insertTrassirChannelContentEntities(trassirChannelContentEntities: List<TrassirChannelContentEntity>)

	@Insert(onConflict = OnConflictStrategy.ABORT)
	protected abstract suspend fun insertP2PChannelContentEntities(p2PChannelContentEntities: List<P2PChannelContentEntity>)

	@Insert(onConflict = OnConflictStrategy.IGNORE)
	protected abstract suspend fun insertPendingAlarmUpdatesIfNotExist(pendingAlarmUpdates: List<PendingAlarmUpdateEntity>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	protected abstract suspend fun insertPendingAlarmUpdate(pendingAlarmUpdate: PendingAlarmUpdateEntity)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	protected abstract suspend fun insertPendingAlarmUpdates(pendingAlarmUpdates: List<PendingAlarmUpdateEntity>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	protected abstract suspend fun insertPendingAlarmBatchUpdate(pendingAlarmBatchUpdate: PendingAlarmBatchUpdateEntity)

	/**
	 * Keeps an existing category untouched, so calling it for a stored id does nothing.
	 */
	@Transaction
	open suspend fun insertCategoryPlaceholderIfNotExists(categoryId: Long) {
		insertOrIgnoreCategoryEntities(listOf(CategoryEntity(id = categoryId)))
	}

	/**
	 * Deletes categories missing from the list first, so an empty list clears every category
	 * before the early return. For each category, alarms at or below its last alarm id are pruned.
	 * That lets insertAlarms re-add the last alarm without a duplicate-id abort.
	 */
	@Transaction
	open suspend fun replaceCategories(categories: List<CategoryModel>) {
		deleteAbsentCategories(categories.map { category -> category.id })
		if (categories.isEmpty()) return

		val categoryEntities = mutableListOf<CategoryEntity>()
		val alarms = mutableListOf<AlarmModel>()
		for (category in categories) {
			categoryEntities += category.toEntity()
			category.lastAlarm?.let { alarms += it }
			deleteAbsentAlarmsForCategoryFromId(category.id, category.lastAlarm?.id ?: 0L)
		}

		// Update then insert-or-ignore acts as an upsert. Existing rows are rewritten in place and
		// new ids are added. The categories must exist before insertAlarms, which drops alarms of
		// unknown categories.
		updateCategoryEntities(categoryEntities)
		insertOrIgnoreCategoryEntities(categoryEntities)
		insertAlarms(alarms)
	}

	/**
	 * Diffs for ids with no stored category are dropped. Fields left null in a diff keep their
	 * current values.
	 */
	@Transaction
	open suspend fun updateCategories(categoryDiffs: List<CategoryDiffModel>) {
		if (categoryDiffs.isEmpty()) return
		val currentCategories = getCategoryEntitiesByIds(categoryDiffs.map { categoryDiff -> categoryDiff.id })
			.associateBy { currentCategory -> currentCategory.id }
		val categoryEntities = categoryDiffs.mapNotNull { categoryDiff -> currentCategories[categoryDiff.id]?.updatedBy(categoryDiff) }
		updateCategoryEntities(categoryEntities)
	}

	/**
	 * Alarms whose category is not stored are skipped. Each remaining alarm is written with its
	 * content split by type. If its category has a batch update whose filter matches, a pending
	 * update is queued. That happens only when the alarm has no pending review or its review is
	 * strictly earlier. For example, an existing review at 1000 micros against a batch at 2000 is
	 * replaced, while one at 3000 or at 2000 is kept.
	 */
	@Transaction
	open suspend fun insertAlarms(alarms: List<AlarmModel>) {
		if (alarms.isEmpty()) return
		val categoryIds = getCategoryIds().toSet()
		val filteredAlarms = alarms.filter { alarm -> alarm.categoryId in categoryIds }
		if (filteredAlarms.isEmpty()) return

		val alarmIds = filteredAlarms.map { alarm -> alarm.id }
		val pendingAlarmBatchUpdates = getPendingAlarmBatchUpdates().associateBy { pendingAlarmBatchUpdate -> pendingAlarmBatchUpdate.categoryId }
		val pendingAlarmUpdatesByIds = getPendingAlarmUpdatesByIds(alarmIds).associateBy { pendingAlarmUpdate -> pendingAlarmUpdate.alarmId }
		val alarmEntities = mutableListOf<AlarmEntity>()
		val imageContentEntities = mutableListOf<ImageContentEntity>()
		val trassirChannelContentEntities = mutableListOf<TrassirChannelContentEntity>()
		val p2PChannelContentEntities = mutableListOf<P2PChannelContentEntity>()
		val pendingAlarmUpdates = mutableListOf<PendingAlarmUpdateEntity>()

		for (alarm in filteredAlarms) {
			val alarmEntity = alarm.toEntity()
			alarmEntities += alarmEntity

			// A null content list adds nothing. Content of any other type falls through the when
			// and is not stored.
			for (content in alarm.contents.orEmpty()) {
				when (content) {
					is ImageContent -> imageContentEntities += content.toEntity(alarm.id)
					is TrassirChannelContent -> trassirChannelContentEntities += content.toEntity(alarm.id)
					is P2PChannelContent -> p2PChannelContentEntities += content.toEntity(alarm.id)
				}
			}

			// Alarms in categories without a batch get no pending row.
			val pendingAlarmBatchUpdate = pendingAlarmBatchUpdates[alarm.categoryId] ?: continue
			val existingPendingUpdate = pendingAlarmUpdatesByIds[alarm.id]
			if (pendingAlarmBatchUpdate.filter(alarmEntity, existingPendingUpdate)) {
				val existingReviewInfo = existingPendingUpdate?.reviewInfo
				if (existingReviewInfo == null || existingReviewInfo.isEarlier(pendingAlarmBatchUpdate.reviewInfo)) {
					pendingAlarmUpdates += PendingAlarmUpdateEntity(
						alarmId = alarm.id,
						workId = pendingAlarmBatchUpdate.workId,
						status = alarmEntity.getValidStatus(pendingAlarmBatchUpdate.status),
						reviewInfo = pendingAlarmBatchUpdate.reviewInfo
					)
				}
			}
		}

		// Insert uses ABORT, so an alarm id that is already stored fails the whole transaction.
		// replaceCategories and replaceAlarmsForCategory delete first for this reason.
		insertAlarmEntities(alarmEntities)
		insertImageContentEntities(imageContentEntities)
		insertTrassirChannelContentEntities(trassirChannelContentEntities)
		insertP2PChannelContentEntities(p2PChannelContentEntities)
		// REPLACE lets the batch overwrite an earlier per-alarm update stored for that alarm.
		insertPendingAlarmUpdates(pendingAlarmUpdates)
	}

	/**
	 * Delete and insert run in one transaction, so readers never see the category half replaced.
	 * If the category row is missing, insertAlarms stores none of the alarms.
	 */
	@Transaction
	open suspend fun replaceAlarmsForCategory(categoryId: Long, alarms: List<AlarmModel>) {
		deleteAlarmsForCategory(categoryId)
		insertAlarms(alarms)
	}

	/**
	 * Stored with REPLACE, so a conflicting earlier pending row is overwritten.
	 */
	@Transaction
	open suspend fun addPendingAlarmUpdate(
		alarmId: Long,
		workId: String,
		newStatus: AlarmStatus,
		newReviewInfo: AlarmReviewInfo
	) {
		insertPendingAlarmUpdate(
			PendingAlarmUpdateEntity(alarmId, workId, newStatus, newReviewInfo)
		)
	}

	/**
	 * Copies each pending status and review info for the work id into the alarms table. It then
	 * deletes both the per-alarm rows and the batch row for that work id. When nothing is pending,
	 * only the deletes take effect.
	 */
	@Transaction
	open suspend fun applyPendingAlarmUpdates(workId: String) {
		updateAlarmStatuses(getPendingAlarmUpdates(workId).map { pendingAlarmUpdate -> pendingAlarmUpdate.toStatusUpdate() })
		deleteAllPendingAlarmUpdates(workId)
	}

	/**
	 * Keeps one batch per category. The previous batch's work id is cleared first, together with
	 * all its per-alarm rows. The new batch is then stored, so later insertAlarms calls can extend
	 * it, and it is applied at once to the alarms already in the view.
	 */
	@Transaction
	open suspend fun addPendingAlarmBatchUpdate(
		categoryId: Long,
		filter: PendingAlarmBatchUpdateFilter,
		workId: String,
		newStatus: AlarmStatus,
		newReviewInfo: AlarmReviewInfo
	) {
		val oldPendingAlarmBatchUpdate = getPendingAlarmBatchUpdate(categoryId)
		if (oldPendingAlarmBatchUpdate != null) {
			// Deletion goes by work id, so every pending row of the old batch is removed,
			// including rows the new filter will not match again.
			deleteAllPendingAlarmUpdates(oldPendingAlarmBatchUpdate.workId)
		}

		insertPendingAlarmBatchUpdate(
			PendingAlarmBatchUpdateEntity(categoryId, filter, workId, newStatus, newReviewInfo)
		)

		// Restricts the batch filter to the alarms of the given category
		val queryFilter = object : QueryFilter {
			// The parentheses keep an OR inside the filter from escaping the category check. For
			// example, filter "priority > ?" with args [2] and category 7 gives "category_id == ?
			// AND (priority > ?)" with args [7, 2].
			override val querySelection: String
				get() = "category_id == ? AND (${filter.querySelection})"
			override val queryArgs: Array<Any>
				get() = arrayOf(categoryId, *filter.queryArgs)
		}
		val alarms = getFilteredAlarmEntities(queryFilter)
		insertPendingAlarmUpdates(alarms.map { alarm ->
			PendingAlarmUpdateEntity(
				alarmId = alarm.id,
				workId = workId,
				status = alarm.getValidStatus(newStatus),
				reviewInfo = newReviewInfo
			)
		})
	}

	/**
	 * Clears both tables for one work id inside a single transaction.
	 */
	@Transaction
	open protected suspend fun deleteAllPendingAlarmUpdates(workId: String) {
		deletePendingAlarmUpdates(workId)
		deletePendingAlarmBatchUpdates(workId)
	}

	/**
	 * Builds SELECT * over the view with the filter's selection. Its ? placeholders are bound from
	 * queryArgs in order, so the two must match in count.
	 */
	internal suspend fun getFilteredAlarmEntities(filter: QueryFilter): List<AlarmEntity> {
		val queryBuilder = SupportSQLiteQueryBuilder.builder("alarms_with_pending_updates")
		queryBuilder.selection(filter.querySelection, filter.queryArgs)
		return getAlarmEntities(queryBuilder.create())
	}
}

/**
 * lastAlarmId is null when the model has no last alarm.
 */
private fun CategoryModel.toEntity() = CategoryEntity(
    id = id,
    name = name,
    description = description,
    unreadCount = unreadCount,
    unprocessedCount = unprocessedCount,
    lastAlarmId = lastAlarm?.id
)

/**
 * copy keeps every field not listed. Each listed field falls back to the stored value when the
 * diff leaves it null.
 */
internal fun CategoryEntity.updatedBy(model: CategoryDiffModel) = copy(
    name = model.name ?: this.name,
    description = model.description ?: this.description,
    unreadCount = model.unreadCount ?: this.unreadCount,
    unprocessedCount = model.unprocessedCount ?: this.unprocessedCount
)

/**
 * Processing state comes from toProcessingInfo, so the status and review defaults below apply to
 * every inserted alarm.
 */
private fun AlarmModel.toEntity() = AlarmEntity(
    id = this.id,
    categoryId = categoryId,
    primaryAccount = primaryAccount,
    createdTimestampMicros = createdTimestampMicros,
    utcOffsetMinutes = utcOffsetMinutes,
    deviceGuid = deviceGuid,
    deviceName = deviceName,
    deviceType = deviceType,
    description = description,
    priority = priority,
    processingInfo = this.toProcessingInfo()
)

/**
 * A missing status is stored as New.
 */
private fun AlarmModel.toProcessingInfo() = AlarmProcessingInfo(
    isConfirmable = isConfirmable,
    status = status ?: AlarmStatus.New,
    reviewInfo = toReviewInfo()
)

/**
 * Review info exists only when both the reviewer and the timestamp are present. Either one being
 * null gives null. The local copies let the null checks smart-cast.
 */
private fun AlarmModel.toReviewInfo(): AlarmReviewInfo? {
    val reviewer = reviewer
    val reviewTimestamp = reviewTimestampMicros

    return if (reviewer == null || reviewTimestamp == null) {
        null
    } else {
        AlarmReviewInfo(
            reviewer = reviewer,
            reviewTimestampMicros = reviewTimestamp
        )
    }
}

/**
 * The content keeps its own contentId as the row id and is linked to the owning alarm through the
 * passed alarmId. The two mappers below follow the same pattern.
 */
private fun ImageContent.toEntity(alarmId: Long) = ImageContentEntity(
    id = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    imageUrl = imageUrl,
    thumbnailUrl = thumbnailUrl
)

private fun TrassirChannelContent.toEntity(alarmId: Long) = TrassirChannelContentEntity(
    id = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    thumbnailUrl = thumbnailUrl,
    serverGuid = serverGuid,
    channelGuid = channelGuid,
    name = name
)

private fun P2PChannelContent.toEntity(alarmId: Long) = P2PChannelContentEntity(
    id = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    thumbnailUrl = thumbnailUrl,
    channelGuid = channelGuid,
    hub = hub,
    name = name
)

/**
 * Carries the pending status and review info onto the alarm row with the same id.
 */
internal fun PendingAlarmUpdateEntity.toStatusUpdate() = AlarmStatusUpdate(
    id = alarmId,
    status = status,
    reviewInfo = reviewInfo
)

/**
 * The comparison is strict, so equal timestamps count as not earlier, and insertAlarms then keeps
 * the existing pending update.
 */
internal fun AlarmReviewInfo.isEarlier(other: AlarmReviewInfo): Boolean {
    return this.reviewTimestampMicros < other.reviewTimestampMicros
}
