/*
 * Carries one alarm's id with its new status and review details.
 */
package dssl.client.db.data.alarms

import dssl.client.models.AlarmStatus

data class AlarmStatusUpdate(
    val id: Long,
    val status: AlarmStatus,
    val reviewInfo: AlarmReviewInfo
)
