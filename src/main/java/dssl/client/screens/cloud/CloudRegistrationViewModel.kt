/*
 * Runs a cloud account registration for the given form data and exposes its progress as LiveData.
 * registrationTrigger starts out holding a value, so the first attempt begins once
 * registrationStatus gains an observer. Each later trigger value makes switchMap start a fresh
 * attempt, which emits InProgress and then a success or error status. A mediator forwards every
 * status and, on Success, stores the new email credentials in cloud. doneClicked then enables
 * cloud and signals navigation, while retryClicked fires the trigger again.
 */
package dssl.client.screens.cloud

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import dssl.client.cloud.CloudApi
import dssl.client.extensions.asConverterFactory
import dssl.client.models.CloudRegisterError
import dssl.client.network.build
import dssl.client.restful.Cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import retrofit2.Retrofit

class CloudRegistrationViewModel(
    private val userData: CloudRegistrationUserData,
    private val cloud: Cloud
) : ViewModel() {

    companion object {
        /**
         * Strict parsing makes a response with unknown keys fail, and the catch below reports that
         * as CloudRegisterError.Other.
         */
        private val json = Json(JsonConfiguration.Stable.copy(strictMode = true))
    }

    private val _navigateBackToCloud = MutableLiveData<Unit>()
    val navigateBackToCloud: LiveData<Unit>
        get() = _navigateBackToCloud

    /**
     * The host comes from the user's region, so each view model gets a client fixed to that one
     * region.
     */
    private val api: CloudApi = Retrofit.Builder()
        .baseUrl("https://${Cloud.getSubDomainByRegion(userData.region)}.cloudhost.example/")
        .addConverterFactory(json.asConverterFactory())
        .build(10000L, 30000L)
        .create(CloudApi::class.java)

    private val registrationTrigger = MutableLiveData(Unit)

    val registrationStatus: LiveData<CloudRegistrationStatus> =
        registrationTrigger.switchMap {
            // The default timeout keeps an attempt running while observers leave only briefly;
            // a replaced or long-unobserved attempt is cancelled after it.
            liveData(viewModelScope.coroutineContext) {
                emit(CloudRegistrationStatus.InProgress)
                // Any exception while building the body or calling the server becomes
                // Error(Other), and return@liveData ends the attempt before the result is mapped.
                val result: CloudRegistrationResultModel = try {
                    val body = userData.toModel()
                    api.register(body)
                } catch (e: Exception) {
                    emit(CloudRegistrationStatus.Error(CloudRegisterError.Other))
                    return@liveData
                }
                emit(result.toStatus())
            }
        }.let { status ->
            MediatorLiveData<CloudRegistrationStatus>().apply {
                // Credentials are stored on each Success emission, after the status has been
                // published to observers.
                addSource(status) { newStatus ->
                    value = newStatus
                    // On successful registration, sign in with the new account
                    if (newStatus is CloudRegistrationStatus.Success) {
                        with(cloud) {
                            setCredentials(userData.email, userData.password)
                            authenticationMethod = Cloud.AuthenticationMethod.EMAIL
                            saveToPreferences()
                            isSilentLogin = false
                        }
                    }
                }
            }
        }

    fun doneClicked() {
        cloud.shouldIgnoreInvalidLogin = true
        cloud.enable()
        _navigateBackToCloud.value = Unit
    }

    /**
     * Setting the trigger again, even to the same Unit, fires switchMap and starts a new attempt.
     */
    fun retryClicked() {
        registrationTrigger.value = Unit
    }

}

private fun CloudRegistrationResultModel.toStatus(): CloudRegistrationStatus =
    when (this) {

        CloudRegistrationResultModel.Success -> CloudRegistrationStatus.Success

        is CloudRegistrationResultModel.Error -> CloudRegistrationStatus.Error(description)
    }

/**
 * The language sent to the server is derived from the region, not taken from the form.
 */
private fun CloudRegistrationUserData.toModel(): CloudRegistrationModel =
    CloudRegistrationModel(
        name,
        email,
        password,
        Cloud.getUserLanguageByRegion(region),
        region,
        isLegalEntity
    )
