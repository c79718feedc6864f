/*
 * Common shape for content keyed by a string id and linked to an alarm.
 */
package dssl.client.db.entity.alarms

interface ContentEntity {
    val id: String
    val alarmId: Long
}
