/*
 * JSON body for the status request, sending taskId under "task_id".
 */
package dssl.client.cloud.export

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArchiveExportTaskStatusRequest(@SerialName("task_id") val taskId: String)
