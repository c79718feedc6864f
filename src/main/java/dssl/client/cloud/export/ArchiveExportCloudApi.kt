/*
 * Retrofit interface that sends a new export task to the cloud's jit-export-create-task endpoint.
 */
package dssl.client.cloud.export

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface ArchiveExportCloudApi {

    /**
     * Suspending POST: sid goes in the query string, and the request is serialized as the body.
     */
    @POST("jit-export-create-task")
    suspend fun createTask(
        @Query("sid") sid: String,
        @Body archiveExportTaskRequest: ArchiveExportCreateTaskRequest
    ): ArchiveExportCreateTaskResponse
}
