/*
 * Represents a server reached through the cloud. It is built from a stored entity, a model or a
 * JSON object, and Rx subscriptions keep its fingerprint, statistics, offline password and trails
 * current. A change of cloud user replaces the per-user subscriptions. Cloud enable and session
 * events move the availability state and retry the session. Connections go through the tube on a
 * background thread, and `unsubscribe` releases every subscription.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.TrassirApp
import dssl.client.data.Trail
import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity
import dssl.client.eventbus.Subscribe
import dssl.client.events.SessionAvailableEvent
import dssl.client.network.handlers.JsonResponseHandler
import dssl.client.util.Utils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.json.JSONObject
import timber.log.Timber

class CloudTrassir : Registrator {
    var fingerprint = ""
        private set
    var serverStatistics: ServerStatistics = ServerStatistics()
        private set
    /**
     * The setter only writes to the repository for the current cloud user; `_offlinePassword`
     * changes later, when the repository emits through the subscription made in `fetchUserFields`.
     */
    var offlinePassword: String?
        get() = _offlinePassword
        set(value) {
            serverRepository.updateOfflinePassword(cloud.getUser(), id, value)
        }
    private var connectionKey: String
    private val serverRepository = TrassirApp.getInstance().appComponent.serverRepository

    private val cloud = Cloud.getInstance()

    private var _offlinePassword: String? = null

    private val cloudUserSubscriptions = CompositeDisposable()
    /**
     * `cloudUserSubscriptions` is nested inside `subscriptions`, so disposing `subscriptions` also
     * disposes the per-user set, while clearing the per-user set leaves the repository and cloud
     * subscriptions running.
     */
    private val subscriptions = CompositeDisposable(cloudUserSubscriptions)

    var trails: List<Trail> = emptyList()
        private set

    /**
     *
     * From DB
     */
    constructor(entity: ServerEntity) : super(entity) {
        // All three constructors start the same way: an enabled server is marked DISABLED_CLOUD at
        // once when cloud connections are turned off.
        if (enable) {
            if (cloud.isDisabledConnection) {
                setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
            }
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()
        // Throws IllegalArgumentException when the stored entity has no connection key.
        connectionKey = requireNotNull(entity.serverConnectionKey)
        useCloudLogin = entity.isUseCloudLogin
        fingerprint = entity.fingerprint ?: ""
        serverStatistics = entity.serverStatistics
    }

    /**
     * From CloudTrassirModel
     */
    constructor(model: CloudTrassirModel) : super(model) {
        if (enable) {
            if (cloud.isDisabledConnection) {
                setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
            }
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()
        connectionKey = model.connectionKey
        // Servers built from a cloud model always use cloud login.
        useCloudLogin = true
        hub = model.hub
        nodeKey = model.nodeKey
        serverStatistics = model.serverStatistics
    }

    constructor(server: JSONObject) : super(server) {
        if (enable) {
            if (cloud.isDisabledConnection) {
                setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
            }
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()

        // When the JSON has no key, one is built from `localId` and the cloud address; cloud login
        // defaults to true.
        connectionKey = server.optString(ATTRIBUTE_SERVER_CONNECTION_KEY, Utils.createConnectionKey(localId, cloud.address))
        useCloudLogin = server.optBoolean(ATTRIBUTE_SERVER_CLOUD_CONNECT, true)
    }

    override fun setConnectionKey(key: String) {
        connectionKey = key
    }

    override fun connectionKey(): String {
        return connectionKey
    }

    override fun connect() {
        // Connects only when ready and not already connecting; otherwise a disabled cloud is
        // reported as DISABLED_CLOUD with an Enable-tagged event.
        if (readyForConnect() && !isActiveConnectingNow) {
            MainActivity.runOnBackgroundThread({ connectWithTube() }, "Tube")
        } else {
            if (cloud.isDisabledConnection) {
                setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
                eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Enable)
            }
        }
    }

    override fun shutdown() {
        super.shutdown()
        // Besides the base shutdown, the server is also detached from the tube.
        tube.get().disconnectFromDevice(this)
    }

    override fun isReadyForRenewSession(): Boolean {
        return super.isReadyForRenewSession() && readyForConnect()
    }

    override fun renewSession(handler: JsonResponseHandler?) {
        // A known address with a positive `acceptorId` uses the base renewal, and a negative
        // `acceptorId` reconnects through the tube. Zero, or a positive id without an address,
        // does nothing.
        if (!address.isNullOrEmpty() && acceptorId > 0) {
            super.renewSession(handler)
        } else if (acceptorId < 0 && isReadyForRenewSession()) {
            lastConnectionLog = null
            last_error = null
            attemptConnectionCount++

            setAvailabilty(Server.AvailabilityState.CONNECTING)
            MainActivity.runOnBackgroundThread({ connectWithTube() }, "Tube")
        }
    }

    override fun readyForConnect(): Boolean {
        // With the cloud offline but enabled, trails are required, and cloud login also needs a
        // stored offline password. For example, non-empty trails with cloud login and a null
        // offline password give false.
        if (cloud.isOnline) return true
        if (cloud.isDisabledConnection) return false
        return trails.isNotEmpty() && !(useCloudLogin && offlinePassword == null)
    }

    override fun getUser(): String = if (!useCloudLogin) user else cloud.getUser()

    /**
     * Cloud login builds a token instead: node SID "abc" and offline password "p" give
     * "CLOUDPLAINSID abc\nOFFLINE p", and a null SID leaves just the prefix and its space.
     */
    override fun getPassword(): String {
        if (!useCloudLogin) return password

        StringBuilder().let {
            it.append("CLOUDPLAINSID ")

            val sid = cloud.getNodeSid(nodeKey)
            sid?.let { nodeSid -> it.append(nodeSid) }

            offlinePassword?.let { offline ->
                it.append("\nOFFLINE $offline")
            }

            return it.toString()
        }
    }

    private fun fetchDataFromDb() {
        subscriptions += serverRepository.getFingerprintUpdates(id).subscribeBy(
                onError = { Timber.e(it) },
                onNext = { fingerprint = it })
        subscriptions += serverRepository.getServerStatisticsUpdates(id).subscribeBy(
                onError = { Timber.e(it) },
                onNext = { serverStatistics = it })
    }

    private fun fetchUserFields(user: String) {
        // Drops the previous user's subscriptions so that their password and trails cannot
        // overwrite the new user's values.
        cloudUserSubscriptions.clear()
        cloudUserSubscriptions += serverRepository.getOfflinePasswordUpdates(user, id).subscribeBy { _offlinePassword = it.value }
        cloudUserSubscriptions += serverRepository.getTrailsUpdates(user, id).subscribeBy { trails = it }
    }

    private fun subscribeToCloudUpdates() {
        // Repeated emissions of the same user do not rebuild the per-user subscriptions.
        val userUpdates = cloud.userUpdates.distinctUntilChanged()
        subscriptions += userUpdates.subscribeBy(
                onError = { Timber.e(it) },
                onNext = { fetchUserFields(it) })
        subscriptions += cloud.enableUpdates.subscribeBy(
                onError = { Timber.e(it) },
                onNext = { if (it) onCloudEnabled() else onCloudDisabled() })
        subscriptions += cloud.sessionUpdates.subscribeBy(
                onError = { Timber.e(it) },
                onNext = { onCloudAvailabilityChange() })
    }

    fun unsubscribe() {
        // After dispose, any disposable later added to the composite is disposed immediately.
        subscriptions.dispose()
    }

    private fun onCloudAvailabilityChange() {
        // A cloud session change marks an inactive cloud-login server NOT_AVAILABLE before renewal
        // is tried.
        if (enable && useCloudLogin && isInactiveConnection) setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE)
        if (isReadyForRenewSession()) renewSession(null)
    }

    private fun onCloudEnabled() {
        // Lifts the DISABLED_CLOUD state so that a renewal can follow.
        if (enable && availability === Server.AvailabilityState.DISABLED_CLOUD) setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE)
        if (isReadyForRenewSession()) renewSession(null)
    }

    private fun onCloudDisabled() {
        // Checks this server's own disabled state, so an already disabled server is not shut down
        // twice.
        if (isDisabledConnection) return

        shutdown()
        setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
        eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Finish)
    }

    override fun getRegistratorType(): String = "cloud_trassir"

    companion object {
        private const val ATTRIBUTE_SERVER_CLOUD_CONNECT = "use_cloud_connect"
        private const val ATTRIBUTE_SERVER_CONNECTION_KEY = "server_connection_key"
    }

}
