/*
 * Talks to one device's SDK port to follow, download and cancel a single archive export task
 * identified by the taskId given at construction. Every request passes the server's current sid,
 * read again on each call rather than stored. getProgressUpdates polls the status,
 * downloadAndExtractName streams the exported file out and returns its name, and cancel ends the
 * task. Error replies are thrown as IllegalStateException.
 */
package dssl.client.cloud.export

import android.net.Uri
import dssl.client.extensions.asConverterFactory
import dssl.client.extensions.await
import dssl.client.network.TimeoutsInterceptor
import dssl.client.restful.Server
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.create

class ArchiveExportClient(private val device: Server, private val taskId: String) {

  /**
   * The status request depends only on taskId, so it is built once and reused by every poll.
   */
  private val taskStatusRequest by lazy { ArchiveExportTaskStatusRequest(taskId) }

  private val api = Retrofit.Builder()
    .baseUrl(device.run { scheme + address + ":" + sdkPort })
    .client(OkHttpClient.Builder()
      .addInterceptor(TimeoutsInterceptor())
      .build())
    .callbackExecutor(Dispatchers.IO.asExecutor())
    .addConverterFactory(json.asConverterFactory())
    .build()
    .create<ArchiveExportDeviceApi>()

  private val sid get() = device.currentSid

  /**
   * The caller's stream receives the whole body and is closed afterwards.
   */
  suspend fun downloadAndExtractName(
    defaultName: String,
    openOutputStream: () -> OutputStream
  ): String = api.download(sid, taskId)
    .await { headers, body ->
      body.byteStream().use { input ->
        openOutputStream().use { output ->
          input.copyTo(output)
        }
      }
      extractFileName(headers[CONTENT_DISPOSITION_HEADER], defaultName)
    }

  /**
   * A cold flow: each collection starts its own polling loop and ends only after emitting a
   * progress value whose response reports isDone.
   */
  fun getProgressUpdates(updatePeriod: Long): Flow<Int> = flow {
    while (true) {
      val response = api.getTaskStatus(sid, taskStatusRequest)
      when (response) {
        is ArchiveExportTaskStatusResponse.Success -> {
          // Checked before emitting, so a task reported inactive throws without producing a
          // progress value.
          check(response.isActive) {
            "Task is inactive"
          }
          emit(response.progress)
          if (response.isDone) {
            return@flow
          }
          delay(updatePeriod)
        }
        is ArchiveExportTaskStatusResponse.Error -> error(response.error)
      }
    }
  }

  suspend fun cancel() {
    val response = api.cancelTask(sid, taskId)
    when (response) {
      ArchiveExportCancelTaskResponse.Success -> Unit
      is ArchiveExportCancelTaskResponse.Error -> error(response.error)
    }
  }

  companion object {
    private const val CONTENT_DISPOSITION_HEADER = "Content-Disposition"
    private const val FILE_NAME_PARAM = "filename*=utf-8''"

    // Takes the name from the header's UTF-8 filename parameter if present and strips any path part
    internal fun extractFileName(contentDisposition: String?, defaultFileName: String): String {
      var fileName = defaultFileName
      if (contentDisposition != null && contentDisposition.contains(FILE_NAME_PARAM)) {
        val encodedFileName = contentDisposition.substringAfter(FILE_NAME_PARAM)
        // For "attachment; filename*=utf-8''a%20b.mp4" this gives "a b.mp4"; any text after the
        // parameter is decoded with it.
        fileName = Uri.decode(encodedFileName)
      }
      return fileName.substringAfterLast(File.separatorChar)
    }

    /**
     * Non-strict mode lets replies carry fields that the response classes do not declare.
     */
    private val json = Json(JsonConfiguration.Stable.copy(
      strictMode = false
    ))
  }
}
