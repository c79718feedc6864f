/*
 * Background job that sends the current and previous push tokens to the Cloud through the injected
 * session's Retrofit builder. createInputData stores both tokens as work input. doWork reads them
 * back, adds a JSON converter, builds the client and posts the update body. Unlike the revoke job,
 * it has no attempt limit: each error other than cancellation is logged and retried.
 */
package dssl.client.cloud

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.extensions.asConverterFactory
import dssl.client.models.UpdatePushRecipientModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import timber.log.Timber

class UpdatePushRecipientWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val session: AuthorizedSession
) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val KEY_CURRENT_DEVICE_TOKEN = "key_current_device_token"
        private const val KEY_PREVIOUS_DEVICE_TOKEN = "key_previous_device_token"

        fun createInputData(currentToken: String, previousToken: String): Data  {
            val input = Data.Builder().apply {
                arrayOf(
                    KEY_CURRENT_DEVICE_TOKEN to currentToken,
                    KEY_PREVIOUS_DEVICE_TOKEN to previousToken
                ).forEach {
                    put(it.first, it.second)
                }
            }

            return input.build()
        }
    }

    interface Factory : ChildWorkerFactory

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The registry passes empty strings rather than nulls when no token is stored, so these
        // checks fail only on input not built by createInputData.
        val currentToken = checkNotNull(inputData.getString(KEY_CURRENT_DEVICE_TOKEN))
        val previousToken = checkNotNull(inputData.getString(KEY_PREVIOUS_DEVICE_TOKEN))

        // No base URL or client is set here, so the session's builder must already carry a base
        // URL, or build throws.
        val retrofit = session.retrofitBuilder
            .addConverterFactory(Json.asConverterFactory())
            .build()

        val api = retrofit.create(PushRecipientApi::class.java)

        try {
            api.updateRecipient(UpdatePushRecipientModel(currentToken, previousToken))
            Result.success()
        } catch (ex: Exception) {
            // Passed through so cancellation, such as a REPLACE from the registry, ends the work
            // instead of being retried.
            if (ex is CancellationException) throw ex

            Timber.e(ex, "Failed to update push token")
            Result.retry()
        }
    }
}
