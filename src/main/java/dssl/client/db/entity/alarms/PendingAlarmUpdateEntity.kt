/*
 * Carries a pending status and review change for one alarm, plus its workId.
 */
package dssl.client.db.entity.alarms

import dssl.client.db.data.alarms.AlarmReviewInfo
import dssl.client.models.AlarmStatus

data class PendingAlarmUpdateEntity(
    val alarmId: Long,
    val workId: String,
    val status: AlarmStatus,
    val reviewInfo: AlarmReviewInfo
)
