/*
 * Models the reply to an archive export task status query as either a Success with progress, bytes
 * sent and active and done flags, or an Error holding an error code string. The companion object
 * is the serializer for the whole sealed class.
 */
package dssl.client.cloud.export

import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = ArchiveExportTaskStatusResponse.Companion::class)
sealed class ArchiveExportTaskStatusResponse {

    @Serializable
    data class Success(
        val progress: Int,

        @SerialName("sended")
        val bytesSent: Long,

        @SerialName("active")
        val isActive: Boolean,

        @SerialName("done")
        val isDone: Boolean
    ) : ArchiveExportTaskStatusResponse()

    @Serializable
    data class Error(@SerialName("error_code") val error: String) : ArchiveExportTaskStatusResponse()

    /**
     * The companion gets the base class and both subtype serializers; how it chooses between
     * Success and Error for a given reply is left to TrassirResponseDeserializer.
     */
    companion object : TrassirResponseDeserializer<ArchiveExportTaskStatusResponse>(
        ArchiveExportTaskStatusResponse::class,
        Success.serializer(),
        Error.serializer()
    )
}
