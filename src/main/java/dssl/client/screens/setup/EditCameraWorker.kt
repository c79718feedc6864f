/*
 * Sends one camera-edit request to the cloud API as background work, with its inputs packed into
 * WorkManager Data by createInputData. doWork runs on the IO dispatcher. It reads a required
 * device id and optional name, coordinates, timezone, login and password, builds an
 * EditCameraRequest, and calls editCamera with the current session id. Cancellation propagates,
 * and any other exception ends as a failed result.
 */
package dssl.client.screens.setup

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.network.TrassirApi
import dssl.client.restful.Cloud
import dssl.client.screens.setup.models.CameraParameters
import dssl.client.screens.setup.models.EditCameraRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class EditCameraWorker(
    context: Context,
    workerParams: WorkerParameters,
    val cloud: Cloud
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // This call sits outside the try, so an exception here escapes doWork instead of becoming
        // Result.failure.
        val api = TrassirApi.getCloudApi(cloud.primaryHome)
        try {
            // A missing id is caught below and turns into Result.failure.
            val id = inputData.getString(KEY_DEVICE_ID)
                ?: throw IllegalStateException("Required value was null.")
            val oldName = inputData.getString(KEY_NAME)
            val coordinates = inputData.getString(KEY_DEVICE_COORDINATES)
            val timezone = inputData.getString(KEY_DEVICE_TIMEZONE)
            val login = inputData.getString(KEY_DEV_LOGIN)
            val password = inputData.getString(KEY_DEV_PASSWORD)
            // Settings are sent only if either credential is given. For example, login "admin"
            // with no password gives CameraParameters("admin", null), and neither gives null
            // settings.
            val cameraParams = if (login != null || password != null) {
                CameraParameters(login, password)
            } else null
            api.editCamera(
                cloud.getCurrentSid(), id,
                EditCameraRequest(
                    oldName, coordinates, timezone,
                    settings = cameraParams
                )
            )
            Result.success()
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to edit camera's name")
            // Failure, not retry, so WorkManager does not rerun this request.
            Result.failure()
        }
    }

    interface Factory : ChildWorkerFactory

    companion object {

        const val KEY_NAME = "key_name"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_COORDINATES = "coordinates"
        const val KEY_DEVICE_TIMEZONE = "timezone"
        const val KEY_DEV_LOGIN = "login"
        const val KEY_DEV_PASSWORD = "password"

        /**
         * Null arguments are stored as nulls, so doWork reads them back as null and the request
         * leaves those fields empty.
         */
        @JvmStatic
        fun createInputData(
            deviceId: String,
            name: String? = null,
            coordinates: String? = null,
            timezone: String? = null,
            login: String? = null,
            password: String? = null
        ): Data = workDataOf(
            KEY_NAME to name,
            KEY_DEVICE_ID to deviceId,
            KEY_DEVICE_COORDINATES to coordinates,
            KEY_DEVICE_TIMEZONE to timezone,
            KEY_DEV_LOGIN to login,
            KEY_DEV_PASSWORD to password
        )

        /**
         * A positional call with two strings resolves to this overload rather than the one above,
         * where the second string would be the name. Login stays absent, so doWork builds
         * CameraParameters(null, password).
         */
        @JvmStatic
        fun createInputData(
            deviceId: String,
            password: String
        ): Data = workDataOf(
            KEY_DEVICE_ID to deviceId,
            KEY_DEV_PASSWORD to password
        )
    }
}
