/*
 * Declares the cloud REST endpoints as Retrofit suspend functions for info messages, home lookup,
 * camera search, add and edit, and account registration with confirmation. Most calls identify the
 * session through a sid query parameter, while findHome, register and confirmRegistration send
 * only a request body. Failures reach callers as exceptions thrown from the suspended call.
 */
package dssl.client.cloud

import dssl.client.models.DeviceType
import dssl.client.screens.cloud.CloudRegistrationModel
import dssl.client.screens.cloud.CloudRegistrationResultModel
import dssl.client.screens.cloud.HomeFindRequest
import dssl.client.screens.cloud.HomeFindResponse
import dssl.client.screens.cloud.InfoMessagesResponse
import dssl.client.screens.cloud.RegistrationConfirmationRequest
import dssl.client.screens.cloud.RegistrationConfirmationResponse
import dssl.client.screens.cloud.UpdateInfoMessageRequest
import dssl.client.screens.setup.models.AddCameraRequest
import dssl.client.screens.setup.models.AddCameraResponse
import dssl.client.screens.setup.models.EditCameraRequest
import dssl.client.screens.setup.models.SearchCameraResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CloudApi {
    @GET("info-messages")
    suspend fun getInfoMessages(@Query("sid") sid: String?): InfoMessagesResponse

    /**
     * A null sid is left out of the query string by Retrofit; the call returns nothing, so success
     * is only the absence of an exception.
     */
    @POST("update-info-message")
    suspend fun updateInfoMessage(@Query("sid") sid: String?, @Body body: UpdateInfoMessageRequest?)

    @POST("home-find")
    suspend fun findHome(@Body body: HomeFindRequest?): HomeFindResponse

    @GET("device-search")
    suspend fun searchCamera(
        @Query("sid") sid: String,
        @Query("device_id") id: String
    ): SearchCameraResponse

    /**
     * device_type defaults to PushCamera, so callers adding a push camera can omit it.
     */
    @POST("device-add")
    suspend fun addCamera(
        @Query("sid") sid: String,
        @Query("device_type") type: DeviceType = DeviceType.PushCamera,
        @Body body: AddCameraRequest
    ): AddCameraResponse

    /**
     * Returns Unit; the edit has succeeded only if the call completes without throwing.
     */
    @POST("device-edit")
    suspend fun editCamera(
        @Query("sid") sid: String,
        @Query("device_guid") guid: String,
        @Body body: EditCameraRequest
    )

    @POST("register")
    suspend fun register(@Body body: CloudRegistrationModel): CloudRegistrationResultModel

    @POST("confirm-async")
    suspend fun confirmRegistration(@Body body: RegistrationConfirmationRequest): RegistrationConfirmationResponse
}
