/*
 * Extension helpers that answer confirmability, processed state and status validation for an alarm
 * by delegating each question to its processingInfo.
 */
package dssl.client.db.data.alarms

import dssl.client.models.AlarmStatus

fun AlarmData.isConfirmable(): Boolean {
    return processingInfo.isConfirmable
}

val AlarmData.isProcessed: Boolean
    get() = processingInfo.isProcessed

fun AlarmData.getValidStatus(status: AlarmStatus): AlarmStatus {
    return processingInfo.getValidStatus(status)
}
