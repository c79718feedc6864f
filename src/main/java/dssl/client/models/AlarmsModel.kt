/*
 * Wraps a serializable list of alarms; a missing alarms key decodes as empty.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmsModel(val alarms: List<AlarmModel> = emptyList())
