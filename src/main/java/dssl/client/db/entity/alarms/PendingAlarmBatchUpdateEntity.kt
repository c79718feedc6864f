/*
 * Carries a pending status and review change for all alarms of one category matched by a filter,
 * plus a workId.
 */
package dssl.client.db.entity.alarms

import dssl.client.db.data.alarms.AlarmReviewInfo
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter
import dssl.client.models.AlarmStatus

data class PendingAlarmBatchUpdateEntity(
    val categoryId: Long,
    val filter: PendingAlarmBatchUpdateFilter,
    val workId: String,
    val status: AlarmStatus,
    val reviewInfo: AlarmReviewInfo
)
