/*
 * Exports a time interval of a device's cloud archive as an MP4 video into the shared Movies
 * folder, running as a foreground WorkManager job. doWork looks up the device registered for this
 * work id, creates an export task on the device's cloud node, wraps that task in
 * ArchiveExportClient, and then downloads while a sibling coroutine polls progress. Progress
 * notifications share one notification id, and results are posted under the work id.
 * startTimeMillis must be set before the first notification, because every progress notification
 * reads it. Callers build input with createInputData and read the public STATE, ERROR and
 * RESULT_URI keys.
 */
package dssl.client.cloud.export

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.StringRes
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.squareup.inject.assisted.Assisted
import com.squareup.inject.assisted.AssistedInject

import dssl.client.R
import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.content.scanMediaFile
import dssl.client.coroutines.invokeOnCancellation
import dssl.client.extensions.asConverterFactory
import dssl.client.notification.NotificationHelper
import dssl.client.restful.Cloud
import dssl.client.restful.Server

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import retrofit2.Retrofit
import retrofit2.create

import timber.log.Timber

/**
 * Context and params are supplied by WorkManager through the assisted Factory; the other three
 * dependencies come from the injection graph.
 */
class ArchiveExportWorker @AssistedInject constructor(
        @Assisted context: Context,
        @Assisted params: WorkerParameters,
        private val workManager: WorkManager,
        private val exportManager: ArchiveExportManager,
        private val cloud: Cloud
) : CoroutineWorker(context, params) {

    /**
     * Assisted-inject generates this factory's implementation, so the worker can be built with
     * both runtime and injected arguments.
     */
    @AssistedInject.Factory
    interface Factory : ChildWorkerFactory

    private val notificationHelper = NotificationHelper(context)
    private val contentResolver = context.contentResolver
    /**
     * Lazy and non-null checked: it throws IllegalStateException on first notification if the
     * input lacks the device name.
     */
    private val deviceName by lazy { checkNotNull(inputData.getString(KEY_DEVICE_NAME)) }
    /**
     * Stays zero until doWork sets it, and it is passed as the start time to every progress
     * notification.
     */
    private var startTimeMillis = 0L

    /**
     * Switches to the IO dispatcher because task creation, the download and the file moves all
     * block on network or disk.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The work must already be registered with exportManager under this work id; otherwise it
        // fails with no output and no notification.
        val device = exportManager.findDevice(id) ?: run {
            Timber.e("Work $id is not registered in export manager")
            return@withContext Result.failure()
        }
        // Set before showInitialNotification so the first foreground notification carries the real
        // start time.
        startTimeMillis = System.currentTimeMillis()
        showInitialNotification()
        // Observers reading the STATE key see the initialization stage until progress tracking
        // overwrites it.
        setProgress(workDataOf(STATE to STATE_INITIALIZATION))

        val taskId = try {
            createTask(device)
        } catch (e: Exception) {
            // Rethrown so that stopping the work propagates as cancellation instead of being
            // reported as a failed export.
            if (e is CancellationException) throw e
            Timber.e(e, "Failed to create export task")
            // Only known cloud errors yield a specific message and ERROR code; any other exception
            // gives 0 and null, which show the generic try-again text.
            val descriptionRes = if (e is ArchiveExportCreateTaskException) {
                e.error.descriptionResId
            } else {
                0
            }
            val error = if (e is ArchiveExportCreateTaskException) {
                e.error.type
            } else {
                null
            }
            showErrorNotification(descriptionRes)
            return@withContext Result.failure(workDataOf(ERROR to error))
        }

        // A failure here has no specific cause to report, so only the generic error notification
        // is shown.
        val client = try {
            ArchiveExportClient(device, taskId)
        } catch (e: Exception) {
            Timber.e(e, "Failed to create export client")
            showErrorNotification()
            return@withContext Result.failure()
        }

        // Runs when the worker is cancelled; NonCancellable lets the server-side cancel request
        // execute even though the surrounding scope is already cancelled, and failures are only
        // logged.
        coroutineContext.invokeOnCancellation {
            launch(NonCancellable) {
                try {
                    client.cancel()
                } catch (e: Exception) {
                    Timber.w(e, "Failed to cancel export task")
                }
            }
        }
        // Progress is polled in a child coroutine concurrently with save; it is cancelled on both
        // exits because withContext would otherwise wait for the endless polling child.
        val trackProgressJob = launch { trackProgress(client) }
        val uri = try {
            save(client)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.e(e, "Failed to download")
            trackProgressJob.cancel()
            showErrorNotification()
            return@withContext Result.failure()
        }
        // Cancelled before the success notification so a late progress update cannot replace it.
        trackProgressJob.cancel()
        showSuccessNotification(uri)
        Result.success(workDataOf(
                RESULT_URI to uri.toString()
        ))
    }

    /**
     * Create task at the retrieved Cloud node.
     * @return task GUID.
     * @throws ArchiveExportCreateTaskException if cloud returned an error.
     */
    private suspend fun createTask(device: Server): String {
        // The base URL host is the node the cloud resolves for the device's nodeKey, so the task
        // is created on the node that serves that device.
        val retrofit = Retrofit.Builder()
                .baseUrl("https://${cloud.getNode(device.nodeKey)}")
                .addConverterFactory(json.asConverterFactory())
                .build()
        val api = retrofit.create<ArchiveExportCloudApi>()
        // A missing key throws IllegalStateException, which doWork's generic catch reports as an
        // unknown error.
        val deviceGuid = checkNotNull(inputData.getString(KEY_DEVICE_GUID))
        val resourceGuid = checkNotNull(inputData.getString(KEY_RESOURCE_GUID))
        val deviceOwner = checkNotNull(inputData.getString(KEY_DEVICE_OWNER))
        // Missing timestamps default to 0 rather than failing.
        val startTimestamp = inputData.getLong(KEY_START_TIMESTAMP, 0)
        val endTimestamp = inputData.getLong(KEY_END_TIMESTAMP, 0)
        val isHardware = inputData.getBoolean(KEY_IS_HARDWARE, false)
        val isSubstream = inputData.getBoolean(KEY_IS_SUBSTREAM, false)
        // Boolean flags are sent as integers, true as 1 and false as 0.
        val request = ArchiveExportCreateTaskRequest(
                deviceGuid = deviceGuid,
                resourceGuid = resourceGuid,
                deviceOwner = deviceOwner,
                startTimestamp = startTimestamp,
                endTimestamp = endTimestamp,
                isHardware = if (isHardware) 1 else 0,
                isPreferSubstream = if (isSubstream) 1 else 0
        )
        // The sid is fetched for the same nodeKey as the base URL so that both refer to one node.
        val nodeSid = cloud.getNodeSid(device.nodeKey)
        val response = api.createTask(nodeSid, request)
        // An Error response is turned into an exception carrying its CreateTaskError, which doWork
        // maps to a message and an output code.
        return when (response) {
            is ArchiveExportCreateTaskResponse.Success -> response.taskId
            is ArchiveExportCreateTaskResponse.Error ->
                throw ArchiveExportCreateTaskException(response.error)
        }
    }

    /**
     * Opts in to the preview flow operators used by the pipeline below.
     */
    @UseExperimental(FlowPreview::class, ExperimentalCoroutinesApi::class)
    private suspend fun trackProgress(client: ArchiveExportClient) {
        // Polls the task every PROGRESS_UPDATE_PERIOD milliseconds; the pipeline retries, falls
        // back on failure, drops stale values, and only forwards changed positive percentages.
        client.getProgressUpdates(PROGRESS_UPDATE_PERIOD)
                .retry(PROGRESS_RETRIES) {
                    // Only IOExceptions are retried, up to three times with a one-second pause
                    // each; any other error goes straight to catch.
                    if (it is IOException) {
                        delay(PROGRESS_RETRY_DELAY)
                        true
                    } else {
                        false
                    }
                }
                .catch {
                    // After retries run out, the download itself continues; only the display
                    // switches to an indeterminate bar and the untracked-download state.
                    Timber.w(it, "Failed to track progress")
                    showIndeterminateNotification()
                    setProgress(workDataOf(STATE to STATE_UNTRACKED_DOWNLOAD))
                }
                .onStart {
                    // Shows an indeterminate bar until the first positive value arrives.
                    showIndeterminateNotification()
                }
                .conflate()
                .distinctUntilChanged()
                .filter { it > 0 }
                .collect { progress ->
                    showProgressNotification(progress)
                    // Values arriving here are positive and differ from the previous one; for
                    // example, server values 0, 0, 5, 5, 12 produce updates for 5 and 12 only.
                    setProgress(workDataOf(
                            STATE to STATE_DOWNLOAD,
                            DATA_DOWNLOAD_PROGRESS to progress
                    ))
                }
    }

    private suspend fun save(client: ArchiveExportClient): Uri {
        // Entries in the external video collection are matched and removed before the file is
        // moved into place.
        val parentContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // Has the form Movies/<folder>/ with a trailing slash; it is used both as the directory
        // under external storage and as the suffix prefix matched in the DATA column.
        val relativePath =
                "${Environment.DIRECTORY_MOVIES}/" +
                        "${applicationContext.getString(R.string.archive_export_folder)}/"
        return if (applicationContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            TODO("Uncomment saveUsingMediaStore() after increasing targetSdkVersion to 29")
        } else {
            // This File-based path is taken whenever either the app's target SDK or the running
            // device is below Q.
            saveUsingFile(client, parentContentUri, relativePath)
        }
    }

    /**
     * Save archive file into the shared storage using [File] API.
     * @param client Export client.
     * @param parentContentUri [MediaStore] collection URI.
     * @param relativePath Relative path according to [parentContentUri].
     * @return [Uri] URI of the created file.
     */
    private suspend fun saveUsingFile(
            client: ArchiveExportClient,
            parentContentUri: Uri,
            relativePath: String
    ): Uri {
        // The result of mkdirs is ignored; an existing directory returns false but still works.
        val parentFile = File(Environment.getExternalStorageDirectory(), relativePath)
        parentFile.mkdirs()
        // The download goes to a timestamp-named temporary file because the final name is known
        // only after the download finishes.
        val tempFile = File(parentFile, System.currentTimeMillis().toString())
        val fileName = try {
            // The client writes into the stream this lambda opens and returns the name to use for
            // the final file.
            client.downloadAndExtractName(DEFAULT_NAME) {
                tempFile.outputStream()
            }
        } catch (e: Exception) {
            // Delete temporary file on error
            tempFile.delete()
            throw e
        }
        val file = File(parentFile, fileName)
        try {
            // Canonical paths resolve ".." and links; for example, a returned name "../x.mp4"
            // resolves to Movies/x.mp4, which lacks the folder prefix and is rejected.
            if (!file.canonicalPath.startsWith(parentFile.canonicalPath + File.separator)) {
                throw IOException("File name is outside of the target folder: $fileName")
            }
            // Delete conflicting entry from media store if exists
            val displayName = "$relativePath$fileName"
            // LIKE '%'||? matches any row whose DATA ends with the relative path and file name, so
            // a stale entry for the target path is removed before the rename.
            contentResolver.delete(
                    parentContentUri,
                    "${MediaStore.MediaColumns.DATA} LIKE '%'||?",
                    arrayOf(displayName)
            )
            // Switch file
            tempFile.renameTo(file)
        } catch (e: Exception) {
            // Delete temporary file on error
            tempFile.delete()
            throw e
        }
        // scanMediaFile registers the file and returns its media URI; on failure the renamed file
        // is deleted so no unregistered copy is left.
        try {
            // Register file in media store
            return applicationContext.scanMediaFile(file.absolutePath, VIDEO_MIME_TYPE)
        } catch (e: Exception) {
            // Delete file on error
            file.delete()
            throw e
        }
    }

    /**
     * Promotes the worker to a foreground service using SERVICE_NOTIFICATION_ID, which the later
     * progress notifications then replace.
     */
    private suspend fun showInitialNotification() {
        setForeground(ForegroundInfo(SERVICE_NOTIFICATION_ID, createProgressNotification(notificationHelper)))
    }

    /**
     * Reuses SERVICE_NOTIFICATION_ID, so it replaces the current foreground notification rather
     * than adding one.
     */
    private fun showIndeterminateNotification() {
        val notification = createProgressNotification(notificationHelper)
        notificationHelper.notify(SERVICE_NOTIFICATION_ID, notification)
    }

    private fun showProgressNotification(progress: Int) {
        val notification = createProgressNotification(notificationHelper, progress)
        notificationHelper.notify(SERVICE_NOTIFICATION_ID, notification)
    }

    /**
     * A null progress means indeterminate with value 0; the cancel action cancels this work id,
     * which triggers the cancellation hook in doWork.
     */
    private fun createProgressNotification(helper: NotificationHelper, progress: Int? = null) =
            helper.newExportArchiveProgressNotification(
                    title = deviceName,
                    body = helper.getString(R.string.archive_export_title),
                    startTimeMillis = startTimeMillis,
                    progress = progress ?: 0,
                    maxProgress = MAX_PROGRESS,
                    isIndeterminate = progress == null,
                    cancelIntent = workManager.createCancelPendingIntent(id)
            )

    private fun showSuccessNotification(uri: Uri) {
        // Both intents use FLAG_UPDATE_CURRENT. The open intent stays distinct through its data;
        // the share intent uses a request code derived from the work id.
        val actionOpen = PendingIntent.getActivity(
                notificationHelper,
                0,
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, VIDEO_MIME_TYPE),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Wraps ACTION_SEND in a chooser with no title; the video URI travels in EXTRA_STREAM.
        val actionShare = PendingIntent.getActivity(
                notificationHelper,
                id.hashCode(),
                Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = VIDEO_MIME_TYPE
                    putExtra(Intent.EXTRA_STREAM, uri)
                }, null),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = notificationHelper.newExportArchiveSuccessNotification(
                title = deviceName,
                body = notificationHelper.getString(R.string.archive_export_success),
                viewIntent = actionOpen,
                shareIntent = actionShare
        )
        // Tagged with the work id and a different id from the foreground notification, so it
        // persists after the worker ends and each export keeps its own.
        notificationHelper.notify(id.toString(), 0, notification)
    }

    /**
     * A value of 0 selects the generic try-again-later description.
     */
    private fun showErrorNotification(@StringRes errorDescriptionRes: Int = 0) {
        val description = if (errorDescriptionRes != 0) {
            notificationHelper.getString(errorDescriptionRes)
        } else {
            notificationHelper.getString(R.string.archive_export_error_description_try_again_later)
        }
        // The chosen description is substituted into the archive_export_error format string.
        val notification = notificationHelper.newExportArchiveErrorNotification(
                title = deviceName,
                body = notificationHelper.getString(R.string.archive_export_error, description)
        )
        notificationHelper.notify(id.toString(), 0, notification)
    }

    /**
     * Maps known errors to the public ERROR codes; Unknown maps to null, so the failure output
     * carries no code.
     */
    private val CreateTaskError.type
        get() = when (this) {
            CreateTaskError.TooManyDeviceTasks -> ERROR_TOO_MANY_DEVICE_TASKS
            CreateTaskError.TooManyUserTasks -> ERROR_TOO_MANY_USER_TASKS
            CreateTaskError.BadInterval -> ERROR_BAD_INTERVAL
            is CreateTaskError.Unknown -> null
        }

    /**
     * Unknown maps to 0, which showErrorNotification treats as the generic message.
     */
    @get:StringRes
    private val CreateTaskError.descriptionResId
        get() = when (this) {
            CreateTaskError.TooManyDeviceTasks ->
                R.string.archive_export_error_description_too_many_device_tasks
            CreateTaskError.TooManyUserTasks ->
                R.string.archive_export_error_description_too_many_user_tasks
            CreateTaskError.BadInterval ->
                R.string.archive_export_error_description_bad_interval
            is CreateTaskError.Unknown -> 0
        }

    companion object {

        // JSON parser
        // Parsing of ::error may fail. Avoid throwing in this case
        private val json =
                Json(JsonConfiguration.Stable.copy(strictMode = false))

        /**
         * Used for media scanning and for both the open and share intents.
         */
        private const val VIDEO_MIME_TYPE = "video/mp4"

        // Input data keys
        private const val KEY_DEVICE_GUID = "key_device_guid"
        private const val KEY_RESOURCE_GUID = "key_resource_guid"
        private const val KEY_DEVICE_OWNER = "key_device_owner"
        private const val KEY_DEVICE_NAME = "key_device_name"
        private const val KEY_START_TIMESTAMP = "key_start_time"
        private const val KEY_END_TIMESTAMP = "key_end_time"
        private const val KEY_IS_HARDWARE = "key_hardware"
        private const val KEY_IS_SUBSTREAM = "key_substream"

        // Task progress states
        const val STATE_INITIALIZATION = "initialization"
        const val STATE_DOWNLOAD = "download"
        const val STATE_UNTRACKED_DOWNLOAD = "untracked_download"

        /**
         * Shared by the foreground notification and every progress update so that they replace one
         * another.
         */
        private const val SERVICE_NOTIFICATION_ID = 42

        /**
         * Progress values are shown against this maximum.
         */
        private const val MAX_PROGRESS = 100

        /**
         * These values are in milliseconds, except PROGRESS_RETRIES, which counts retry attempts.
         */
        private const val PROGRESS_UPDATE_PERIOD = 1000L
        private const val PROGRESS_RETRIES = 3L
        private const val PROGRESS_RETRY_DELAY = 1000L

        /**
         * Passed to the client when downloading; the returned name, not this value, decides the
         * final file.
         */
        private const val DEFAULT_NAME = "archive.mp4"

        /**
         * Public keys for observers reading progress and output data.
         */
        const val STATE = "state"
        const val DATA_DOWNLOAD_PROGRESS = "download_progress"
        const val RESULT_URI = "uri"
        const val ERROR = "error"
        const val ERROR_TOO_MANY_DEVICE_TASKS = "too_many_device_tasks"
        const val ERROR_TOO_MANY_USER_TASKS = "too_many_user_tasks"
        const val ERROR_BAD_INTERVAL = "bad_interval"

        /**
         * Produces the input that doWork, createTask and deviceName read back; the GUIDs, owner
         * and name must be present or the work fails.
         */
        @JvmStatic
        fun createInputData(
                deviceGuid: String,
                deviceOwner: String,
                deviceName: String,
                resourceGuid: String,
                startTimestamp: Long,
                endTimestamp: Long,
                isHardware: Boolean,
                isSubstream: Boolean
        ) = workDataOf(
                KEY_DEVICE_GUID to deviceGuid,
                KEY_DEVICE_OWNER to deviceOwner,
                KEY_DEVICE_NAME to deviceName,
                KEY_RESOURCE_GUID to resourceGuid,
                KEY_START_TIMESTAMP to startTimestamp,
                KEY_END_TIMESTAMP to endTimestamp,
                KEY_IS_HARDWARE to isHardware,
                KEY_IS_SUBSTREAM to isSubstream
        )
    }
}
