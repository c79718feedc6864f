/*
 * Models the device's reply to a cancel-export request as either the bare Success object or an
 * Error carrying the error_code string.
 */
package dssl.client.cloud.export

import dssl.client.serialization.ObjectDeserializer
import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(ArchiveExportCancelTaskResponse.Companion::class)
sealed class ArchiveExportCancelTaskResponse {
  object Success : ArchiveExportCancelTaskResponse()

  @Serializable
  data class Error(@SerialName("error_code") val error: String) : ArchiveExportCancelTaskResponse()

  /**
   * The companion object is the class's serializer, combining a deserializer that yields Success
   * with Error's generated serializer.
   */
  companion object : TrassirResponseDeserializer<ArchiveExportCancelTaskResponse>(
    ArchiveExportCancelTaskResponse::class, ObjectDeserializer(Success) as KSerializer<ArchiveExportCancelTaskResponse>, Error.serializer()
  )
}
