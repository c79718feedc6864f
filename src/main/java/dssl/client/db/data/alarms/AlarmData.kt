/*
 * Declares the alarm fields that Alarm exposes by delegation to AlarmWithPendingUpdatesView, so
 * that view must implement every member listed here.
 */
package dssl.client.db.data.alarms

import dssl.client.models.AlarmPriority
import dssl.client.models.DeviceType

interface AlarmData {
    val id: Long
    val categoryId: Long
    val createdTimestampMicros: Long
    val utcOffsetMinutes: Long
    val primaryAccount: String
    val description: String?
    val deviceGuid: String
    val deviceName: String?
    val deviceType: DeviceType?
    val priority: AlarmPriority?
    val processingInfo: AlarmProcessingInfo
}
