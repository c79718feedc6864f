/*
 * Declares Retrofit endpoints for a device's export tasks: status lookup and cancellation as
 * suspend calls, and the download as a raw Call. Every endpoint sends the session as the sid query
 * parameter. The status call sends the task id in a JSON body; the others send it as a query
 * parameter.
 */
package dssl.client.cloud.export

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ArchiveExportDeviceApi {
  /**
   * Запрашивает статус задачи на экспорт
   */
  @POST("jit-export-task-status")
  suspend fun getTaskStatus(
    @Query("sid") sid: String,
    @Body body: ArchiveExportTaskStatusRequest
  ): ArchiveExportTaskStatusResponse

  /**
   * Отменяет задачу на экспорт
   */
  @GET("jit-export-cancel-task")
  suspend fun cancelTask(
    @Query("sid") sid: String,
    @Query("task_id") taskId: String
  ): ArchiveExportCancelTaskResponse

  /**
   * Потоковая загрузка данных экспорта с устройства
   */
  @Streaming
  @GET("jit-export-download")
  @Headers("READ_TIMEOUT: 0")
  fun download(
    @Query("sid") sid: String,
    @Query("task_id") taskId: String
  ): Call<ResponseBody>
}
