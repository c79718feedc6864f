/*
 * Declares the alarm endpoints as suspending Retrofit POST calls, each sending one JSON body model
 * and decoding one response model. AlarmGate builds the implementation from this interface and is
 * the only caller shown.
 */
package dssl.client.cloud

import dssl.client.models.AlarmBatchUpdateModel
import dssl.client.models.AlarmBatchUpdateResponse
import dssl.client.models.AlarmInitialSubscribeModel
import dssl.client.models.AlarmInitialSubscribeResponse
import dssl.client.models.AlarmSearchModel
import dssl.client.models.AlarmStoreModel
import dssl.client.models.AlarmStoreResponse
import dssl.client.models.AlarmSubscribeModel
import dssl.client.models.AlarmSubscribeResponse
import dssl.client.models.AlarmsModel

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface AlarmApi {

    /**
     * Both subscribe calls post to the same path and carry the same READ_TIMEOUT header. Only the
     * body type tells the first call, which supplies the starting token, from the later calls that
     * pass the token back.
     */
    @POST("alarms-subscribe")
    @Headers("READ_TIMEOUT: 0")
    suspend fun initialSubscribe(@Body body: AlarmInitialSubscribeModel): AlarmInitialSubscribeResponse

    @POST("alarms-subscribe")
    @Headers("READ_TIMEOUT: 0")
    suspend fun subscribe(@Body body: AlarmSubscribeModel): AlarmSubscribeResponse

    @POST("alarms-search")
    @Headers("READ_TIMEOUT: 30000")
    suspend fun search(@Body body: AlarmSearchModel): AlarmsModel

    @POST("alarms-store")
    suspend fun store(@Body body: AlarmStoreModel): AlarmStoreResponse

    @POST("alarms-update")
    suspend fun batchUpdate(@Body body: AlarmBatchUpdateModel): AlarmBatchUpdateResponse
}
