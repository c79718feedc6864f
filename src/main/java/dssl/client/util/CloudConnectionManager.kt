/*
 * Keeps a bounded pool of cloud server connections, CloudTrassir objects, in step with the cloud
 * account. Servers not yet added are first loaded as candidates on an io thread; session events
 * then fill `servers` from the cloud's current model list, ranked by online state, usage
 * statistics, name and guid. Guids passed to forcePutByGuids are pinned and never trimmed, and
 * trimToSize evicts the lowest-ranked unpinned servers. Membership and connection move together:
 * entering a map calls enableServer, leaving it calls disableServer. start must run before loading
 * can happen, because loadCandidates adds to the disposable that start creates.
 */
package dssl.client.util

import dssl.client.MainActivity
import dssl.client.data.ServerRepository
import dssl.client.db.data.ServerStatistics
import dssl.client.eventbus.Subscribe
import dssl.client.eventbus.WorkerThread
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.CloudTrassir
import dssl.client.restful.CloudTrassirModel
import dssl.client.restful.DeviceFactory
import dssl.client.restful.DeviceHealth
import dssl.client.restful.Registrator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.NavigableSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.Comparator

class CloudConnectionManager(
    size: Int,
    private val serverRepository: ServerRepository,
    private val cloud: Cloud,
    private val deviceFactory: DeviceFactory
) {
    init {
        // maxSize caps both the number of managed servers and the number of candidates kept from
        // one load.
        if (size <= 0) throw IllegalArgumentException("Requested size $size is less than or equal to zero.")
    }

    /**
     * Created in subscribeToCloudEvents and disposed in unsubscribeFromCloudEvents, so each start
     * gets a fresh container.
     */
    private lateinit var subscriptions: CompositeDisposable

    /**
     * compareAndSet makes repeated start or finish calls no-ops.
     */
    private val isSubscribed = AtomicBoolean(false)

    /**
     * Managed servers keyed by id; a key in `servers` wins over the same key in `candidates`.
     */
    private val servers = LinkedHashMap<String, CloudTrassir>()
    private val candidates = LinkedHashMap<String, CloudTrassir>()
    /**
     * Pinned guids that trimToSize skips; each forcePutByGuids call replaces the whole set.
     */
    private val forcedGuids = LinkedHashSet<String>()

    /**
     * Non-null from the first load until clear; it is disposed but not nulled on a session event,
     * so loadCandidates stays a no-op after that.
     */
    private var candidatesDisposable: Disposable? = null

    private val maxSize = size

    @Synchronized
    override fun toString(): String =
        "CloudConnectionManager(servers=${servers.keys}, candidates=${candidates.keys}, forcedGuids=$forcedGuids, maxSize=$maxSize)"

    fun start() {
        subscribeToCloudEvents()
    }

    fun finish() {
        unsubscribeFromCloudEvents()
    }

    fun updateServerStatistics(channelId: ChannelId) {
        // Channels of cloud cameras record no server statistics.
        if (channelId.fromCloudCamera) return
        serverRepository.updateServerStatistics(channelId.server)
    }

    @Synchronized
    fun getServerById(serverGuid: String): CloudTrassir? {
        return servers[serverGuid] ?: candidates[serverGuid]
    }

    fun forcePutByGuid(serverGuid: String) {
        forcePutByGuids(setOf(serverGuid))
    }

    @Synchronized
    fun forcePutByGuids(serverGuids: Set<String>) {
        // The pinned set must fit in the pool: with maxSize 3, four guids throw. An empty set just
        // unpins everything.
        if (serverGuids.size > maxSize)
            throw IllegalArgumentException("Forced guids size ${serverGuids.size} exceeds maxSize $maxSize.")
        forcedGuids.clear()
        if (serverGuids.isEmpty()) return
        forcedGuids += serverGuids
        // Pending guids come from candidates first, then from the cloud's model list, keeping the
        // first model per guid.
        putForcedFromCandidates()
        cloud.trassirModels
            .distinctBy { it.guid }
            .let { putForcedFromModels(it) }
    }

    private fun subscribeToCloudEvents() {
        if (!isSubscribed.compareAndSet(false, true)) return

        subscriptions = CompositeDisposable()

        // distinctUntilChanged stops a repeated true from reloading; true loads candidates, false
        // drops every connection.
        subscriptions += cloud.enableUpdates
            .distinctUntilChanged()
            .subscribeBy { isEnabled -> if (isEnabled) loadCandidates() else clear() }

        // Registers the @Subscribe methods below with both event channels.
        SubscriptionWindow.getCloudSubscription().subscribe(this)
        SubscriptionWindow.getRegistratorSubscription().subscribe(this)
    }

    private fun unsubscribeFromCloudEvents() {
        if (!isSubscribed.compareAndSet(true, false)) return
        SubscriptionWindow.getCloudSubscription().unsubscribe(this)
        SubscriptionWindow.getRegistratorSubscription().unsubscribe(this)
        subscriptions.dispose()
    }

    @Synchronized
    private fun trimToSize(size: Int) {
        if (size < 0) throw IllegalArgumentException("Requested trim size $size is less than zero.")
        if (servers.size <= size) return
        val removableServers = servers.filterKeys { !forcedGuids.contains(it) }.values
        val diffSize = servers.size - size
        if (removableServers.size < diffSize)
            throw IllegalStateException("Not enough removable servers to trim servers to requested trim size $size.")
        val serversComparator = createServersComparator()
        // The comparator ranks best first and ends on id, so distinct servers never collapse and
        // pollLast yields the worst.
        val serversPriorityQueue = removableServers.toSortedSet(serversComparator) as NavigableSet<CloudTrassir>
        while (servers.size > size) {
            val server = serversPriorityQueue.pollLast()
            remove(server.id)
        }
    }

    @Synchronized
    private fun put(server: CloudTrassir) {
        val id = server.id

        if (servers.containsKey(id)) {
            // A second instance for an id that is already managed is disconnected and the existing
            // one kept.
            if (server !== servers[id])
                disableServer(server)
            return
        }

        // A matching candidate is promoted; if it is a different instance, that old candidate is
        // disconnected.
        candidates.remove(id)?.let {
            if (it !== server) disableServer(it)
        }

        servers[id] = server
        // The trim may evict the server just inserted if it ranks lowest and is unpinned, hence
        // the lookup before enabling.
        trimToSize(maxSize)

        servers[id]?.let { enableServer(it) }
    }

    @Synchronized
    private fun remove(serverGuid: String) {
        servers.remove(serverGuid)?.let { disableServer(it) }
    }

    @Synchronized
    private fun removeCandidate(serverGuid: String) {
        candidates.remove(serverGuid)?.let { disableServer(it) }
    }

    @Synchronized
    private fun clear() {
        // Snapshot taken before the maps are emptied, so the old servers can still be disconnected
        // afterwards.
        val oldServers = servers.values + candidates.values
        candidatesDisposable?.dispose()
        candidatesDisposable = null
        servers.clear()
        candidates.clear()
        forcedGuids.clear()
        oldServers.forEach { disableServer(it) }
    }

    @Synchronized
    private fun loadCandidates() {
        if (candidatesDisposable != null) return

        // Loads servers not yet added for the user off the caller's thread, ranks them and keeps
        // the best maxSize; errors are only logged.
        candidatesDisposable = serverRepository
            .getNotAddedCloudServersForUser(cloud.user)
            .subscribeOn(Schedulers.io())
            .map { list ->
                list.asSequence()
                    .map { CloudTrassirModel(it) }
                    .sortedWith(createModelsComparator())
                    .take(maxSize)
                    .toList()
            }
            .onTerminateDetach()
            .subscribeBy(
                onError = { Timber.e(it) },
                onSuccess = { models -> setCandidates(models) }
            )
            .addTo(subscriptions)
    }

    @Synchronized
    private fun setCandidates(newCandidatesModels: List<CloudTrassirModel>) {
        // Once servers are managed, a late candidate result is ignored before any objects are
        // created.
        if (servers.isNotEmpty()) return
        val newCandidates = newCandidatesModels.map { deviceFactory.createCloudTrassir(it) }
        candidates.putAll(newCandidates.associateBy { it.id })
        // Pinned candidates are promoted first; enableServer then skips those that are already
        // enabled.
        putForcedFromCandidates()
        newCandidates.forEach { enableServer(it) }
    }

    @Synchronized
    private fun isCandidate(server: CloudTrassir): Boolean {
        // Identity check, so another instance with the same id is not treated as the candidate.
        return server === candidates[server.id]
    }

    private fun enableServer(server: CloudTrassir) {
        if (!server.enable) server.enable()
    }

    private fun disableServer(server: CloudTrassir) {
        if (server.enable) server.disable()
        // Unsubscribes even when the server is already disabled.
        server.unsubscribe()
    }

    @Synchronized
    private fun getPendingForcedGuids() =
        forcedGuids.filter { !MainActivity.settings.isCloudTrassirAdded(it) && !servers.containsKey(it) }

    @Synchronized
    private fun putForcedFromCandidates() {
        // Lazy, so settings are only read when there are candidates.
        val pendingForcedGuids by lazy { getPendingForcedGuids() }

        if (candidates.isNotEmpty() && pendingForcedGuids.isNotEmpty()) {
            candidates.filterKeys { pendingForcedGuids.contains(it) }.values
                .also {
                    // Makes room first. Example: maxSize 4, 4 servers and 2 pinned candidates
                    // trims to 2, then both are put without evicting each other.
                    trimToSize(maxSize - it.size)
                    it.forEach { server -> put(server) }
                }
        }
    }

    @Synchronized
    private fun putForcedFromModels(models: List<CloudTrassirModel>) {
        val pendingForcedGuids by lazy { getPendingForcedGuids() }

        if (models.isNotEmpty() && pendingForcedGuids.isNotEmpty()) {
            models.filter { pendingForcedGuids.contains(it.guid) }.also {
                // Same room-making as above, but creates fresh objects from the models.
                trimToSize(maxSize - it.size)
                it.map { deviceFactory.createCloudTrassir(it) }.forEach { server -> put(server) }
            }
        }
    }

    @Subscribe(tagged = [Subscribe.Tags.Complete])
    fun cloudSessionAvailableComplete(event: SessionAvailableEvent) {
        // Reacts only to this cloud's session, and only once its device list has been refreshed.
        if (event.server === cloud && cloud.areUpdatedDevices) {
            val modelsGUIDs = cloud.trassirModels.distinctBy { it.guid }

            synchronized(this) {
                // The device list now decides membership, so a pending candidate load is
                // cancelled.
                candidatesDisposable?.dispose()

                (servers.keys - modelsGUIDs.map { it.guid }).forEach { remove(it) }

                // Pinned models go in first, so they count against the room left for the ranked
                // ones.
                putForcedFromModels(modelsGUIDs)

                // Keep only connected servers that are neither added nor already managed
                val top = modelsGUIDs
                    .asSequence()
                    .filterNot {
                        (MainActivity.settings.isCloudTrassirAdded(it.guid) || servers.containsKey(it.guid))
                                || it.health?.health_connection_state != DeviceHealth.HealthConnectionState.CONNECTED
                    }
                    .sortedWith(createModelsComparator())
                    .take(maxSize - servers.size)

                // Candidates outside the top are dropped, and only top models lacking a candidate
                // are created. Example: top A,B,C with candidates B,D drops D, creates A and C,
                // then appends B.
                val topServers =
                    if (candidates.isEmpty())
                        top
                            .map { deviceFactory.createCloudTrassir(it) }
                    else
                        top
                            .toList()
                            .also { models ->
                                (candidates.keys - models.map { it.guid }).forEach { removeCandidate(it) }
                            }
                            .asSequence()
                            .filterNot { candidates.containsKey(it.guid) }
                            .map { deviceFactory.createCloudTrassir(it) }
                            .let { (it + candidates.values.toList()).asSequence() }

                // Each put trims, so the pool never exceeds maxSize.
                topServers.forEach { put(it) }
            }
        }
    }

    @WorkerThread
    @Subscribe(tagged = [Subscribe.Tags.Finish])
    fun onComplete(event: SessionAvailableEvent) {
        // A candidate whose session completes while online is promoted into `servers`; an offline
        // one stays a candidate.
        val server = event.server as? CloudTrassir ?: return
        if (!isCandidate(server)) return
        if (server.isOnline()) put(server)
    }

    @WorkerThread
    @Subscribe(tagged = [Subscribe.Tags.Produced, Subscribe.Tags.Create])
    fun onServerCreated(registrator: Registrator) {
        // A cloud server that has been created or produced as a registrator leaves both maps and
        // is disconnected.
        val registratorCloud = registrator as? CloudTrassir ?: return
        removeCandidate(registratorCloud.id)
        remove(registratorCloud.id)
    }

    companion object {
        /**
         * timeStamp is in seconds. Higher frequencyFor ranks first, then higher frequencyUse.
         */
        private fun createServerStatisticsComparator(timeStamp: Long = System.currentTimeMillis() / 1000):
                Comparator<ServerStatistics> {
            return compareByDescending<ServerStatistics> {
                it.frequencyFor(
                    timeStamp
                )
            }
                .thenByDescending { it.frequencyUse }
        }

        private fun createServersComparator(): Comparator<CloudTrassir> {
            val c = createServerStatisticsComparator()
            // Online servers rank first, then by statistics, then by ascending id as the final
            // tie-break.
            return compareByDescending<CloudTrassir> { it.isOnline() }
                .thenComparator { a: CloudTrassir, b: CloudTrassir ->
                    c.compare(
                        a.serverStatistics,
                        b.serverStatistics
                    )
                }
                .thenBy { it.id }
        }

        private fun createModelsComparator(): Comparator<CloudTrassirModel> {
            val c = createServerStatisticsComparator()
            // Ranks by statistics, then natural order of names, then guid, so the order is total
            // for distinct guids.
            return Comparator { a: CloudTrassirModel, b: CloudTrassirModel ->
                c.compare(
                    a.serverStatistics,
                    b.serverStatistics
                )
            }
                .thenComparator { a: CloudTrassirModel, b: CloudTrassirModel ->
                    StringUtils.NaturalOrderComparator().compare(
                        a.name,
                        b.name
                    )
                }
                .thenComparator { a: CloudTrassirModel, b: CloudTrassirModel ->
                    compareValues(
                        a.guid,
                        b.guid
                    )
                }
        }
    }
}
