/*
 * Selects alarms whose id is at most pivotAlarmId and whose status is in statuses, both as a SQL
 * selection with bound arguments and as in-memory predicates. The two invoke overloads apply the
 * same test, and the second lets a pending update's status replace the stored one.
 */
package dssl.client.db.data.alarms

import androidx.room.util.StringUtil

import dssl.client.db.QueryFilter
import dssl.client.db.entity.alarms.PendingAlarmUpdateEntity
import dssl.client.models.AlarmStatus

import kotlinx.serialization.Serializable

@Serializable
data class PendingAlarmBatchUpdateFilter(
    val pivotAlarmId: Long,
    val statuses: Set<AlarmStatus>
) : QueryFilter {
    override val querySelection: String get() {
        val asb = StringBuilder()
        // Both clauses bind in order: the pivot id first, then one placeholder per status,
        // matching queryArgs.
        asb.append("id <= ?").append(" AND ")
        asb.append("status IN (")
        // Writes one comma-separated placeholder per status, so the count always equals the
        // statuses spread into queryArgs.
        StringUtil.appendPlaceholders(asb, statuses.size)
        asb.append(")")

        return asb.toString()
    }

    override val queryArgs: Array<Any> get() {
        return arrayOf(
            pivotAlarmId,
            *statuses.map { s -> s.toString() }.toTypedArray()
        )
    }

    operator fun invoke(alarm: AlarmData): Boolean {
        return alarm.id <= pivotAlarmId &&
                statuses.contains(alarm.processingInfo.status)
    }

    /**
     * Example: with pivot 10, alarm 12 fails at once, while alarm 8 passes only if its pending
     * status, or its stored status when there is no pending update, is in statuses.
     */
    operator fun invoke(alarm: AlarmData, pendingAlarmUpdate: PendingAlarmUpdateEntity?): Boolean {
        if (alarm.id <= pivotAlarmId) {
            // A pending update's status takes precedence over the stored one
            val status = pendingAlarmUpdate?.status ?: alarm.processingInfo.status
            if (statuses.contains(status)) return true
        }
        return false
    }
}
