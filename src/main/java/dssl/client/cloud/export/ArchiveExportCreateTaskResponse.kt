/*
 * Models the reply to a create-export-task request as a sealed result: Success holds the hub and
 * task identifiers, while Error holds a CreateTaskError read from the "description" key.
 */
package dssl.client.cloud.export

import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(ArchiveExportCreateTaskResponse.Companion::class)
sealed class ArchiveExportCreateTaskResponse {
  @Serializable
  data class Success(
    /** Идентификатор хаба создавшего задачу */
    var hub: String,
    /** Идентификатор созданной задачи */
    @SerialName("task_id") var taskId: String
  ) : ArchiveExportCreateTaskResponse()

  @Serializable
  data class Error(
    @SerialName("description") var error: CreateTaskError
  ) : ArchiveExportCreateTaskResponse()

  /**
   * The companion is the class's serializer and is given both subclass serializers to choose
   * between.
   */
  companion object : TrassirResponseDeserializer<ArchiveExportCreateTaskResponse>(
    ArchiveExportCreateTaskResponse::class, Success.serializer(), Error.serializer()
  )
}
