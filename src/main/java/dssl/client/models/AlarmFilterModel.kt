package dssl.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Объект содержит поля по которым выполняется фильтрация списка событий.
 *
 * @property pivotAlarmId ID события, относительно которого задается выборка.
 * @property categoryIds Список идентификаторов категорий событий.
 * @property statuses Статус события.
 * @property alarmIds Список идентификаторов событий.
 */
@Serializable
data class AlarmFilterModel(
    @SerialName("pivot_db_id") val pivotAlarmId: Long? = null,
    @SerialName("category_ids") val categoryIds: Set<Long>? = null,
    val statuses: Set<AlarmStatus>? = null,
    @SerialName("alarm_db_ids") val alarmIds: Set<Long>? = null
)
