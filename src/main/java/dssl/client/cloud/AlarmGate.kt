/*
 * Wraps the alarm endpoints for callers: live updates as a self-restarting flow, searches, storing
 * one alarm status, and batch status updates. One Retrofit instance is built per gate from the
 * authorized session's builder, using a shared Json setup that can decode the polymorphic alarm
 * content. The update flow begins with an initial subscribe, then polls subscribe in a loop,
 * carrying forward the newest token. Any failure restarts the whole sequence after a fixed delay.
 */
package dssl.client.cloud

import dssl.client.extensions.asConverterFactory
import dssl.client.models.AlarmBatchUpdateModel
import dssl.client.models.AlarmBatchUpdateResponse
import dssl.client.models.AlarmContent
import dssl.client.models.AlarmFilterModel
import dssl.client.models.AlarmInitialSubscribeModel
import dssl.client.models.AlarmModel
import dssl.client.models.AlarmPriority
import dssl.client.models.AlarmSearchDirection
import dssl.client.models.AlarmSearchModel
import dssl.client.models.AlarmStatus
import dssl.client.models.AlarmStoreModel
import dssl.client.models.AlarmStoreResponse
import dssl.client.models.AlarmSubscribeModel
import dssl.client.models.AlarmsModel
import dssl.client.models.ImageContent
import dssl.client.models.P2PChannelContent
import dssl.client.models.TrassirChannelContent

import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

class AlarmGate @Inject constructor(private val session: AuthorizedSession) {

    private val api: AlarmApi

    init {
        // The companion Json is already initialized here, because companion members are set up
        // before any instance exists.
        val retrofit = session
            .retrofitBuilder
            .addConverterFactory(json.asConverterFactory())
            .build()
        api = retrofit.create(AlarmApi::class.java)
    }

    /**
     * Each access returns a new cold flow, and each collector runs its own subscribe loop. The
     * loop never completes normally, so collection ends only through cancellation.
     */
    val updates: Flow<AlarmSubscribeData>
        get() = flow {
            // The first call initializes alarm categories and provides a token.
            // Following calls use the token for reading updates of the categories and alarms.
            val initialResponse = api.initialSubscribe(
                body = AlarmInitialSubscribeModel()
            )
            emit(AlarmSubscribeData.Initial(initialResponse))

            // This request is mutated in place with every new token, so each next call resumes
            // from the latest token rather than the initial one.
            val subscribeRequest = AlarmSubscribeModel(token = initialResponse.token)
            var response = api.subscribe(body = subscribeRequest)
            while (true) {
                // A response with a null token is neither emitted nor allowed to advance the
                // token, so the same request is sent again.
                response.token?.let { token ->
                    subscribeRequest.token = token
                    // Responses with no alarms, category diffs or removed categories are dropped,
                    // although their token is still kept.
                    if (response.isNotEmpty) {
                        emit(AlarmSubscribeData.Update(response))
                    }
                }

                response = api.subscribe(body = subscribeRequest)
            }
        }.retryWhen { cause, _ ->
            emit(AlarmSubscribeData.Error(cause))
            // Any thrown cause is emitted as Error before the wait. Returning true then restarts
            // the upstream from initialSubscribe, so a fresh token replaces the old one.
            delay(SUBSCRIBE_RECONNECT_DELAY_MILLIS)
            true
        }

    suspend fun search(
        pivotAlarmId: Long? = null,
        direction: AlarmSearchDirection = AlarmSearchDirection.Down,
        limit: Int? = null,
        fromTimestampMicros: Long? = null,
        toTimestampMicros: Long? = null,
        deviceGuids: Set<String>? = null,
        categoryIds: Set<Long>? = null,
        priorities: Set<AlarmPriority>? = null,
        statuses: Set<AlarmStatus>? = null
    ): AlarmsModel {
        // Every filter passes through unchanged, and null means the caller did not set that
        // filter.
        return api.search(
            AlarmSearchModel(
                pivotAlarmId = pivotAlarmId,
                direction = direction,
                limit = limit,
                fromTimestampMicros = fromTimestampMicros,
                toTimestampMicros = toTimestampMicros,
                deviceGuids = deviceGuids,
                categoryIds = categoryIds,
                priorities = priorities,
                statuses = statuses
            )
        )
    }

    /**
     * Asks for one alarm starting at pivot alarmId + 1 with the default Down direction, and
     * accepts it only on an exact id match. For example, asking for 42 sends pivot 43; if alarm 41
     * comes back, the result is null. An empty list, or a list of more than one alarm, also gives
     * null.
     */
    suspend fun searchAlarm(alarmId: Long): AlarmModel? =
        search(pivotAlarmId = alarmId + 1, limit = 1)
            .alarms
            .singleOrNull()
            ?.let { alarm ->
                if (alarm.id == alarmId) {
                    alarm
                } else {
                    null
                }
            }

    /**
     * Both defaults are computed at call time. The offset is the default zone's raw offset, which
     * excludes daylight saving; for example, 10_800_000 ms becomes 180 minutes. The key is sent as
     * the idempotency key.
     */
    suspend fun store(
        alarmId: Long,
        primaryAccount: String,
        status: AlarmStatus,
        createdTimestampMicros: Long = currentTimestampMicros,
        utcOffsetMinutes: Long = TimeUnit.MILLISECONDS
            .toMinutes(TimeZone.getDefault().rawOffset.toLong()),
        key: String? = null
    ): AlarmStoreResponse {
        return api.store(
            AlarmStoreModel(
                alarmId = alarmId,
                primaryAccount = primaryAccount,
                createdTimestampMicros = createdTimestampMicros,
                status = status,
                utcOffsetMinutes = utcOffsetMinutes,
                idempotencyKey = key
            )
        )
    }

    /**
     * Updates a status of alarms at [timestampMicros].
     */
    suspend fun batchUpdateStatus(
        status: AlarmStatus,
        timestampMicros: Long = currentTimestampMicros,
        pivotAlarmId: Long? = null,
        categoryIds: Set<Long>? = null,
        statuses: Set<AlarmStatus>? = null,
        alarmIds: Set<Long>? = null
    ): AlarmBatchUpdateResponse {
        // The filter is built from whichever optional criteria are given, and unset criteria stay
        // null.
        return api.batchUpdate(
            AlarmBatchUpdateModel(
                status = status,
                timestampMicros = timestampMicros,
                filter = AlarmFilterModel(
                    pivotAlarmId = pivotAlarmId,
                    categoryIds = categoryIds,
                    statuses = statuses,
                    alarmIds = alarmIds
                )
            )
        )
    }

    /**
     * Updates a status of specified alarms.
     */
    suspend fun batchUpdateStatus(
        status: AlarmStatus,
        timestampMicros: Long = currentTimestampMicros,
        alarmIds: Set<Long>
    ): AlarmBatchUpdateResponse {
        // This overload sends the same request shape as the one above, but the filter narrows only
        // by the required alarm id set.
        return api.batchUpdate(
            AlarmBatchUpdateModel(
                status = status,
                timestampMicros = timestampMicros,
                filter = AlarmFilterModel(alarmIds = alarmIds)
            )
        )
    }

    /**
     * Signing out acts on the shared session that this gate's Retrofit builder came from.
     */
    fun signOut() {
        session.signOut()
    }

    companion object {
        /**
         * Read anew on each access, with only millisecond precision; for example, 1_500 ms becomes
         * 1_500_000 µs.
         */
        val currentTimestampMicros: Long
            get() = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())

        /**
         * The wait after a subscribe failure before the flow restarts, which is 30 seconds.
         */
        private const val SUBSCRIBE_RECONNECT_DELAY_MILLIS = 30_000L

        /**
         * Properties left at their default values are not encoded, and strict mode is turned off
         * for parsing.
         */
        private val json = Json(
            configuration = JsonConfiguration.Stable.copy(
                encodeDefaults = false,
                strictMode = false
            ),
            context = SerializersModule {
                // Only these three subclasses can be decoded as AlarmContent, so any new content
                // type must be registered here.
                polymorphic(AlarmContent::class) {
                    ImageContent::class with ImageContent::class.serializer()
                    TrassirChannelContent::class with TrassirChannelContent::class.serializer()
                    P2PChannelContent::class with P2PChannelContent::class.serializer()
                }
            }
        )
    }
}
