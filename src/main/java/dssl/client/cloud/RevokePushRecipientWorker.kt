package dssl.client.cloud

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.extensions.asConverterFactory
import dssl.client.models.RevokePushRecipientModel
import dssl.client.network.trustTrassir

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import retrofit2.Retrofit

import timber.log.Timber

class RevokePushRecipientWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val KEY_NODE = "key_node"
        private const val KEY_SID = "key_sid"
        private const val KEY_CURRENT_DEVICE_TOKEN = "key_current_device_token"
        private const val MAX_RETRY_COUNT = 3

        fun createInputData(node: String, sid: String, currentToken: String): Data  {
            val input = Data.Builder().apply {
                arrayOf(
                    KEY_NODE to node,
                    KEY_SID to sid,
                    KEY_CURRENT_DEVICE_TOKEN to currentToken
                ).forEach {
                    put(it.first, it.second)
                }
            }

            return input.build()
        }
    }

    interface Factory : ChildWorkerFactory

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // These run before the try, so a missing key throws IllegalStateException out of doWork
        // instead of becoming a retry.
        val node = checkNotNull(inputData.getString(KEY_NODE))
        val sid = checkNotNull(inputData.getString(KEY_SID))
        val currentToken = checkNotNull(inputData.getString(KEY_CURRENT_DEVICE_TOKEN))

        val retrofit = Retrofit.Builder()
            .addConverterFactory(Json.asConverterFactory())
            .client(OkHttpClient.Builder().trustTrassir().build())
            .baseUrl("https://$node/")
            .build()

        val api = retrofit.create(PushRecipientApi::class.java)

        try {
            api.revokeRecipient(RevokePushRecipientModel(sid, currentToken))
            Result.success()
        } catch (ex: Exception) {
            // Rethrown so that cancelling the work, for example when the registry's REPLACE
            // enqueues newer work, is not turned into a retry.
            if (ex is CancellationException) throw ex

            Timber.e(ex, "Failed to revoke push token")
            when {
                // runAttemptCount starts at 0, so runs with counts 0 to 3 return retry and the run
                // with count 4 returns failure.
                runAttemptCount > MAX_RETRY_COUNT -> Result.failure()
                else -> Result.retry()
            }
        }
    }
}
