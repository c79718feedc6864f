/*
 * Runs a cloud registration confirmation link through two network stages and reports progress as
 * LiveData. The link's "c" query parameter is the confirmation code, and the same link with its
 * path reset and query removed is the API base URL. A coroutine LiveData, rebuilt each time the
 * trigger is set, first confirms registration to get an account and then polls findHome until it
 * succeeds, emitting a state before each stage. A retry runs the pipeline again but skips
 * confirmation once an account is known, and the get-started action publishes that account.
 */
package dssl.client.screens.cloud.confirmation

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import dssl.client.cloud.CloudApi
import dssl.client.extensions.asConverterFactory
import dssl.client.network.build
import dssl.client.screens.cloud.HomeFindRequest
import dssl.client.screens.cloud.HomeFindResponse
import dssl.client.screens.cloud.RegistrationConfirmationRequest
import dssl.client.screens.cloud.RegistrationConfirmationResponse
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.create

class ConfirmationViewModel @Inject constructor(confirmationUri: Uri) : ViewModel() {

    companion object {
        private const val QUERY_PARAMETER_CODE = "c"
        private const val AFTER_CONFIRMATION_DELAY = 2000L
        private const val FIND_HOME_RETRY_DELAY = 4000L
        private const val FIND_HOME_RETRIES = 6
        private const val AFTER_HOME_NODE_SYNC_DELAY = 2000L
        private const val HTTP_CODE_FORBIDDEN = 403

        private val json = Json(
            JsonConfiguration.Stable.copy(strictMode = false)
        )
    }

    /**
     * Null when the link lacks the parameter; null or empty gives the InvalidLink state and no API
     * is built.
     */
    private val confirmationCode = confirmationUri.getQueryParameter(QUERY_PARAMETER_CODE)

    /**
     * Set only after confirmation succeeds and kept across retries, so a later retry repeats only
     * the home sync stage.
     */
    private var account: String? = null

    private val _openCloudGetStarted = MutableLiveData<String?>()
    val openCloudGetStarted: LiveData<String?>
        get() = _openCloudGetStarted

    /**
     * Starts as Unit so switchMap runs the pipeline once when first observed; each retryClicked
     * sets it again and switchMap swaps in a fresh liveData block.
     */
    private val confirmationTrigger = MutableLiveData<Unit?>(Unit)
    val confirmationState: LiveData<ConfirmationState>

    init {
        confirmationState =
            if (confirmationCode.isNullOrEmpty())
                MutableLiveData(ConfirmationState.Error.InvalidLink)
            else {
                val baseUrl = extractBaseUrl(confirmationUri)
                val api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(json.asConverterFactory())
                    .build(10_000L, 30_000L)
                    .create<CloudApi>()
                confirmationTrigger.switchMap { liveData<ConfirmationState>(viewModelScope.coroutineContext) {
                    if (account == null) {
                        emit(ConfirmationState.Confirmation)
                        try {
                            account = confirmRegistration(api, confirmationCode)
                        } catch (exception: HttpException) {
                            // A 403 from confirmation means AccountNotFound; any other status or
                            // exception becomes NetworkError, and the block ends with account
                            // still null.
                            if (exception.code() == HTTP_CODE_FORBIDDEN)
                                emit(ConfirmationState.Error.AccountNotFound)
                            else
                                emit(ConfirmationState.Error.NetworkError(exception))
                            return@liveData
                        } catch (exception: Exception) {
                            emit(ConfirmationState.Error.NetworkError(exception))
                            return@liveData
                        }
                        delay(AFTER_CONFIRMATION_DELAY)
                    }

                    // Non-null here, because either an earlier run set it or the confirmation just
                    // above did.
                    val syncedAccount = checkNotNull(account)
                    emit(ConfirmationState.HomeNodeSync)
                    try {
                        waitForHomeNodeSync(api, syncedAccount)
                    } catch (exception: Exception) {
                        emit(ConfirmationState.Error.NetworkError(exception))
                        return@liveData
                    }
                    delay(AFTER_HOME_NODE_SYNC_DELAY)

                    emit(ConfirmationState.Success(syncedAccount))
                } }
            }
    }

    fun getStartedClicked() {
        // Publishes null if confirmation has not yet succeeded.
        _openCloudGetStarted.value = account
    }

    fun retryClicked() {
        confirmationTrigger.value = Unit
    }

    private fun extractBaseUrl(confirmationUri: Uri): String {
        return confirmationUri.buildUpon().path("/").clearQuery().toString()
    }

    private suspend fun confirmRegistration(api: CloudApi, code: String): String {
        // A response Error becomes an IllegalStateException carrying its description, which the
        // caller shows as NetworkError.
        return when (val it = api.confirmRegistration(RegistrationConfirmationRequest(code))) {
            is RegistrationConfirmationResponse.Success -> it.account
            is RegistrationConfirmationResponse.Error -> error(it.description)
        }
    }

    private suspend fun waitForHomeNodeSync(api: CloudApi, account: String) {
        val request = HomeFindRequest(account)
        var retry = 0
        // With FIND_HOME_RETRIES at 6, the seventh failure is rethrown, so there are at most seven
        // calls with 4-second waits between them.
        while (true) {
            try {
                when (val it = api.findHome(request)) {
                    is HomeFindResponse.Success -> return
                    is HomeFindResponse.Error -> error(it.description)
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown at once so that clearing the view model or a retry
                // stops polling instead of counting it as a failure.
                if (exception is CancellationException)
                    throw exception
                retry += 1
                if (retry > FIND_HOME_RETRIES)
                    throw exception
                delay(FIND_HOME_RETRY_DELAY)
            }
        }
    }

}
