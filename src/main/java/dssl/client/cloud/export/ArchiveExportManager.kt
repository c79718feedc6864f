package dssl.client.cloud.export

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import dssl.client.MainActivity
import dssl.client.network.Tube
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.Server

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Exports an interval of a channel's archive to the phone through [ArchiveExportWorker], one export
 * at a time. The active export's progress is told as [ExportState]; its device keeps its tube
 * connection until the export ends.
 */
@Singleton
class ArchiveExportManager @Inject constructor(
        private val workManager: WorkManager,
        private val cloud: Cloud,
        private val tube: Tube
) {

    sealed class ExportState {
        object Enqueued : ExportState()
        object Initialization : ExportState()
        object UntrackedDownload : ExportState()
        /**
         * A data class, so an unchanged progress equals the last value and is not posted again.
         */
        data class Download(val progress: Int) : ExportState()
        object Success : ExportState()
        object Cancelled : ExportState()

        /**
         * A plain Error is one to try again later.
         */
        open class Error : ExportState() {
            object NoConnection : Error()
            object TooManyDeviceTasks : Error()
            object TooManyUserTasks : Error()
            object BadInterval : Error()
        }
    }

    private class ActiveExport(
            val channelId: ChannelId,
            val workId: UUID,
            val device: Server,
            val state: MutableLiveData<ExportState>
    )

    /**
     * Read without a lock from whatever thread asks.
     */
    @Volatile
    private var active: ActiveExport? = null

    fun isExportAvailable(): Boolean = active == null

    fun hasActiveExport(channelId: ChannelId): Boolean = active?.channelId == channelId

    /**
     * The states of the channel's active export; an empty stream when the channel has none.
     */
    fun getExportStateUpdates(channelId: ChannelId): LiveData<ExportState> {
        val export = active
        // A fresh stream with no value, which never emits.
        return if (export != null && export.channelId == channelId) export.state else MutableLiveData()
    }

    /**
     * The device of the export that the work runs, or null when the work is not the active export.
     */
    fun findDevice(workId: UUID): Server? = active?.takeIf { it.workId == workId }?.device

    /**
     * Enqueues the export of [from]..[to] (microseconds) of the channel. While another export is
     * active the new one is refused with a plain [ExportState.Error]; a channel whose device is not
     * connected gets [ExportState.Error.NoConnection]. Must be called on the main thread.
     */
    fun enqueueExport(
            channelId: ChannelId,
            from: Long,
            to: Long,
            isHardware: Boolean,
            isSubstream: Boolean
    ): LiveData<ExportState> {
        val result = MutableLiveData<ExportState>()
        if (!isExportAvailable()) {
            result.value = ExportState.Error()
            return result
        }
        val device = MainActivity.settings.getStrongConnection(channelId, false)
        if (device == null) {
            result.value = ExportState.Error.NoConnection
            return result
        }

        // A shared device is exported under its owner's account.
        val owner = cloud.findTrassirModel(device)?.account?.takeIf { it.isNotEmpty() } ?: cloud.getUser()
        val request = OneTimeWorkRequest.Builder(ArchiveExportWorker::class.java)
                .setInputData(ArchiveExportWorker.createInputData(
                        channelId.getServerId(),
                        owner,
                        device.getName(),
                        channelId.channel,
                        from,
                        to,
                        isHardware,
                        isSubstream
                ))
                .build()

        // active is set and the device kept before enqueueing, so findDevice already answers when
        // the work starts.
        val export = ActiveExport(channelId, request.id, device, result)
        active = export
        result.value = ExportState.Enqueued
        tube.preserveDevice(device)
        workManager.enqueue(request)
        // observeForever is bound to no lifecycle and must be called on the main thread. The
        // observer removes itself once the work is finished.
        workManager.getWorkInfoByIdLiveData(request.id).observeForever(object : Observer<WorkInfo?> {
            override fun onChanged(info: WorkInfo?) {
                if (info == null) return
                val state = info.toExportState()
                // Equal states are not posted twice.
                if (state != result.value) result.value = state
                if (info.state.isFinished) {
                    workManager.getWorkInfoByIdLiveData(request.id).removeObserver(this)
                    // Runs once, when the work reaches a finished state: success, failure or
                    // cancel.
                    finish(export)
                }
            }
        })
        return result
    }

    /**
     * Cancels the channel's active export; it ends as [ExportState.Cancelled].
     */
    fun cancelExport(channelId: ChannelId) {
        val export = active ?: return
        if (export.channelId == channelId) workManager.cancelWorkById(export.workId)
    }

    private fun finish(export: ActiveExport) {
        // active is cleared only if it is still this export.
        if (active === export) active = null
        // Releases the device kept by preserveDevice.
        tube.abandonDevice(export.device)
    }

    private fun WorkInfo.toExportState(): ExportState = when (state) {
        WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> ExportState.Enqueued
        // Running without a known progress state counts as Initialization.
        WorkInfo.State.RUNNING -> when (progress.getString(ArchiveExportWorker.STATE)) {
            ArchiveExportWorker.STATE_DOWNLOAD ->
                ExportState.Download(progress.getInt(ArchiveExportWorker.DATA_DOWNLOAD_PROGRESS, 0))
            ArchiveExportWorker.STATE_UNTRACKED_DOWNLOAD -> ExportState.UntrackedDownload
            else -> ExportState.Initialization
        }
        WorkInfo.State.SUCCEEDED -> ExportState.Success
        WorkInfo.State.CANCELLED -> ExportState.Cancelled
        WorkInfo.State.FAILED -> when (outputData.getString(ArchiveExportWorker.ERROR)) {
            ArchiveExportWorker.ERROR_TOO_MANY_DEVICE_TASKS -> ExportState.Error.TooManyDeviceTasks
            ArchiveExportWorker.ERROR_TOO_MANY_USER_TASKS -> ExportState.Error.TooManyUserTasks
            ArchiveExportWorker.ERROR_BAD_INTERVAL -> ExportState.Error.BadInterval
            else -> ExportState.Error()
        }
    }
}
