package dssl.client.cloud

import dssl.client.models.RevokePushRecipientModel
import dssl.client.models.UpdatePushRecipientModel

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Service interface for managing push notification delivery.
 */
interface PushRecipientApi {

    /**
     * Notifies the Cloud to update push notification recipient token.
     *
     * @param body Data to send in HTTP request body.
     */
    @POST("update-recipient")
    suspend fun updateRecipient(@Body body: UpdatePushRecipientModel)

    /**
     * Notifies the server to revoke push notification recipient token.
     *
     * @param body Data to send in HTTP request body.
     */
    @POST("update-recipient")
    suspend fun revokeRecipient(@Body body: RevokePushRecipientModel)
}
