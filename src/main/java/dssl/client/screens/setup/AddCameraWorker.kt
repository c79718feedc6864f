/*
 * Runs a background job that binds a camera to the user's cloud account and reports the outcome.
 * It waits for a non-empty cloud session, looks the camera up by its cloud id with retries, then
 * registers it with the given login, password and device type. After that it adds a local cloud
 * camera and stores its channels. Input is read from the keys written by createInputData. Success
 * returns the found camera as JSON under KEY_CAMERA, failure returns an error code and message,
 * and both post a notification that opens the splash screen.
 */
package dssl.client.screens.setup

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dssl.client.R
import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.cloud.CloudApi
import dssl.client.cloud.get.GetClient
import dssl.client.models.DeviceType
import dssl.client.network.TrassirApi
import dssl.client.notification.NotificationHelper
import dssl.client.restful.Channel
import dssl.client.restful.Cloud
import dssl.client.restful.FakeCloudCamera
import dssl.client.restful.Server
import dssl.client.restful.Settings
import dssl.client.screens.SplashScreenActivity
import dssl.client.screens.setup.models.AddCameraError
import dssl.client.screens.setup.models.AddCameraResponse
import dssl.client.screens.setup.models.CameraChannel
import dssl.client.screens.setup.models.CameraWithChannels
import dssl.client.screens.setup.models.CameraWithChannelsQuery
import dssl.client.screens.setup.models.FoundCamera
import dssl.client.screens.setup.models.SearchCameraError
import dssl.client.screens.setup.models.SearchCameraResponse
import dssl.client.screens.setup.models.toAddRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import retrofit2.HttpException
import timber.log.Timber

/**
 * cloud supplies the session id, the primary home the API is bound to and the primary account for
 * the local camera, while settings receives the channel map.
 */
class AddCameraWorker(
    context: Context,
    workerParams: WorkerParameters,
    val cloud: Cloud,
    val settings: Settings
) : CoroutineWorker(context, workerParams) {
    /**
     * Also serves as the Context for string lookups and for the notification's PendingIntent.
     */
    private val notificationHelper = NotificationHelper(context)

    /**
     * Steps run in a fixed order: session, search, add, local insert, channels. Each normal return
     * passes through showSuccess or showError, so a notification is posted before the Result is
     * built.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The camera is encoded with the shared json instance, so readers of KEY_CAMERA can decode
        // it with the same configuration.
        fun showSuccess(camera: FoundCamera): Result {
            showSuccessNotification(camera)
            val serializedCamera = json.stringify(FoundCamera.serializer(), camera)
            return Result.success(workDataOf(KEY_CAMERA to serializedCamera))
        }

        // With the default GET_FROM_MESSAGE code, a server error string is mapped to a code and
        // localized text. For example, CameraNotFound.error becomes code 1 with the no-cameras
        // text, while "timeout" becomes code 5 with the network text plus " (timeout)". A null
        // message also falls to OTHER and renders as "(null)". An explicit code keeps the message
        // as given.
        fun showError(
            @Error code: Int = GET_FROM_MESSAGE,
            camera: FoundCamera? = null,
            message: String? = null
        ): Result {
            var errorCode = code
            var errorMessage = message

            if (errorCode == GET_FROM_MESSAGE) {
                when (errorMessage) {
                    SearchCameraError.CameraNotFound.error -> {
                        errorCode = CAMERA_NOT_FOUND
                        errorMessage = applicationContext.getString(R.string.airlink_error_no_cameras_found)
                    }
                    SearchCameraError.CameraAlreadyBound.error -> {
                        errorCode = CAMERA_ALREADY_BOUND
                        errorMessage = applicationContext.getString(R.string.airlink_error_already_added)
                    }
                    AddCameraError.BadUsernameOrPassword.error -> {
                        errorCode = BAD_USERNAME_OR_PASSWORD
                        errorMessage = applicationContext.getString(R.string.airlink_error_bad_login_password)
                    }
                    else -> {
                        errorCode = OTHER
                        errorMessage = applicationContext.getString(R.string.airlink_error_network) + " ($errorMessage)"
                    }
                }
            }
            showErrorNotification(camera, errorMessage)
            return Result.failure(workDataOf(
                KEY_ERROR_CODE to errorCode,
                KEY_ERROR_MESSAGE to errorMessage
            ))
        }

        try {
            // Waits up to 45 s for the first non-empty sid. On timeout the code is
            // UNREACHABLE_CLOUD with a null message, so the notification shows no detail.
            withTimeout(CLOUD_CONNECTION_TIMEOUT) {
                cloud.sidUpdates.filter { it.isNotEmpty() }.awaitFirst()
            }
        } catch (e: TimeoutCancellationException) {
            return@withContext showError(UNREACHABLE_CLOUD)
        }

        val api = TrassirApi.getCloudApi(cloud.primaryHome)
        // A missing input key throws here, ending the work without any error notification.
        val searchCameraCloudId = checkNotNull(inputData.getString(KEY_CAMERA_CLOUD_ID))

        // One initial attempt plus up to SEARCH_CAMERA_RETRIES retries, pausing between them
        val camera: FoundCamera = try {
            // Counts failed attempts. The fourth failure makes the count 4, which exceeds 3 and
            // rethrows, so there are at most four calls with 15 s of waiting between them.
            var searchCameraRetryCount = 0
            var foundCamera: FoundCamera
            while (true) {
                try {
                    foundCamera = api.searchCamera(searchCameraCloudId)
                    break
                } catch (e: Exception) {
                    // Cancellation is rethrown so that stopping the work is not treated as a
                    // retryable search failure.
                    if (e is CancellationException) throw e
                    if (++searchCameraRetryCount > SEARCH_CAMERA_RETRIES) throw e
                    delay(RETRY_TIMEOUT)
                }
            }
            foundCamera
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.e(e, "Failed to search camera")
            // Server errors arrive as IllegalStateException whose message is the server's error
            // string, which showError maps to a code.
            return@withContext showError(message = e.message)
        }

        val cameraLogin = checkNotNull(inputData.getString(KEY_CAMERA_LOGIN))
        val cameraPassword = checkNotNull(inputData.getString(KEY_CAMERA_PASSWORD))

        try {
            api.addCamera(camera, cameraLogin, cameraPassword)
        } catch (e: HttpException) {
            Timber.e(e, "Failed to add camera")
            // A 403 gets its own PERMISSION_DENIED code and text. Other HTTP codes pass their
            // message to the mapping and normally end up as OTHER.
            return@withContext if (e.code() == HTTP_CODE_FORBIDDEN) {
                showError(PERMISSION_DENIED, camera, applicationContext.getString(R.string.airlink_error_permission_denied))
            } else {
                showError(camera = camera, message = e.localizedMessage)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.e(e, "Failed to add camera")
            // Server-side add errors, such as BadUsernameOrPassword, reach here with their error
            // string as the message.
            return@withContext showError(camera = camera, message = e.message)
        }

        // The local camera is added before its channels are fetched, so it stays registered even
        // if that fetch fails.
        val account = cloud.primaryAccount
        val cloudCamera = FakeCloudCamera(camera, account)
        cloud.addCamera(cloudCamera)

        val getClient = GetClient(cloud)

        val channels: List<CameraChannel>
        try {
            val cameraWithChannels = getClient.get(
                CameraWithChannels.serializer(),
                CameraWithChannelsQuery(camera.id)
            )
            channels = cameraWithChannels.channels
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.e(e, "Failed to get camera channels")
            // Failing to read channels still counts as success: the camera is already bound and
            // added locally.
            return@withContext showSuccess(camera)
        }

        // Channels are keyed by guid, so a repeated guid keeps only the last entry.
        val serverChannels = Server.Channels()
        for (channel in channels) {
            serverChannels[channel.guid] = Channel(cloudCamera, channel.guid)
        }
        // Stored under the local camera's id, which links the channels to cloudCamera.
        settings.setServerChannels(cloudCamera.id, serverChannels)

        return@withContext showSuccess(camera)
    }

    internal fun showSuccessNotification(camera: FoundCamera) {
        showNotification(notificationHelper.getString(R.string.camera_add_success_notification_text, camera.defaultName))
    }

    internal fun showErrorNotification(camera: FoundCamera?, message: String?) {
        val bodyText = notificationHelper.getString(R.string.camera_add_error_notification_text, camera?.defaultName.orEmpty(), message.orEmpty())
        showNotification(bodyText)
    }

    private fun showNotification(bodyText: String) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this class shares
        // and refreshes one PendingIntent.
        val activityIntent = PendingIntent.getActivity(notificationHelper, 0, Intent(notificationHelper, SplashScreenActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = notificationHelper.newAddCameraNotification(
            notificationHelper.getString(R.string.camera_add_notification_title),
            bodyText,
            activityIntent
        )
        // Tagged with this work request's id and notification id 0, so each request shows one
        // notification and a later one replaces it.
        notificationHelper.notify(id.toString(), 0, notification)
    }

    /**
     * The explicit receiver calls CloudApi's own two-argument searchCamera. An error response
     * becomes an IllegalStateException carrying the error string.
     */
    internal suspend fun CloudApi.searchCamera(mac: String): FoundCamera {
        return when (val response = this.searchCamera(cloud.currentSid, mac)) {
            is SearchCameraResponse.Success -> response.camera
            is SearchCameraResponse.Error -> error(response.error)
        }
    }

    internal suspend fun CloudApi.addCamera(camera: FoundCamera, login: String, password: String) {
        // The value must be a DeviceType constant name. Otherwise valueOf throws, and doWork's
        // generic handler reports it as OTHER.
        val cameraType = checkNotNull(inputData.getString(KEY_CAMERA_TYPE))
        when (val addResponse = this.addCamera(cloud.currentSid, DeviceType.valueOf(cameraType), camera.toAddRequest(login, password))) {
            AddCameraResponse.Success -> return
            is AddCameraResponse.Error -> error(addResponse.error)
        }
    }

    interface Factory : ChildWorkerFactory

    companion object {
        /**
         * Shared by showSuccess and anyone decoding KEY_CAMERA.
         */
        @JvmField
        internal val json = Json(JsonConfiguration.Stable.copy())

        /**
         * Timeouts are in milliseconds and are used by withTimeout and delay.
         */
        private const val CLOUD_CONNECTION_TIMEOUT = 45000L
        private const val RETRY_TIMEOUT = 5000L
        private const val SEARCH_CAMERA_RETRIES = 3
        private const val HTTP_CODE_FORBIDDEN = 403

        const val KEY_CAMERA_CLOUD_ID = "key_camera_cloud_id"
        const val KEY_CAMERA_LOGIN = "key_camera_login"
        const val KEY_CAMERA_PASSWORD = "key_camera_password"
        const val KEY_CAMERA_TYPE = "key_camera_type"

        const val KEY_CAMERA = "key_camera"
        const val KEY_ERROR_CODE = "key_error_code"
        const val KEY_ERROR_MESSAGE = "key_error_message"

        /**
         * Internal sentinel only: showError always replaces it, so it never appears in output
         * data.
         */
        private const val GET_FROM_MESSAGE = -1
        const val UNREACHABLE_CLOUD = 0
        const val CAMERA_NOT_FOUND = 1
        const val CAMERA_ALREADY_BOUND = 2
        const val PERMISSION_DENIED = 3
        const val BAD_USERNAME_OR_PASSWORD = 4
        const val OTHER = 5

        /**
         * Marks Int parameters that must be one of the codes above and is kept only in source.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class Error

        /**
         * The camera type is stored as toString(), which addCamera parses back with
         * DeviceType.valueOf, so the two must produce and accept the same text.
         */
        @JvmStatic
        fun createInputData(cameraId: String, cameraLogin: String, cameraPassword: String, cameraType: DeviceType): Data =
            workDataOf(
                KEY_CAMERA_CLOUD_ID to cameraId,
                KEY_CAMERA_LOGIN to cameraLogin,
                KEY_CAMERA_PASSWORD to cameraPassword,
                KEY_CAMERA_TYPE to cameraType.toString()
            )
    }
}
