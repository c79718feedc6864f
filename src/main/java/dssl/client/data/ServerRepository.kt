/*
 * Stores and reads servers, their channels and per-cloud-user offline capabilities (trails and
 * offline passwords) through the DAOs, converting between entity rows and Registrator, Channel and
 * CloudTrassirModel objects. Reads return RxJava streams, and the update streams pass through
 * distinctUntilChanged so repeated identical values are dropped. Writes are wrapped in runDbTask,
 * whose blocks can call the suspending await on Rx results. Saving a server updates the row found
 * by its id or inserts a new one, and cloud saves then link that row to the cloud user through an
 * offline-capability entity.
 */
package dssl.client.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dssl.client.db.dao.ChannelsDao
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao
import dssl.client.db.dao.CloudUsersDao
import dssl.client.db.dao.ServersDao
import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.CloudServerOfflineCapabilityEntity
import dssl.client.db.entity.ServerEntity
import dssl.client.restful.Channel
import dssl.client.restful.CloudTrassir
import dssl.client.restful.CloudTrassirModel
import dssl.client.restful.DeviceFactory
import dssl.client.restful.LocalTrassir
import dssl.client.restful.Registrator
import dssl.client.util.Optional
import dssl.client.util.toOptional
import dssl.client.util.updateServerStatisticsFor

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlinx.coroutines.rx2.await

class ServerRepository @Inject constructor(
        private val cloudUsersDao: CloudUsersDao,
        private val serversDao: ServersDao,
        private val channelsDao: ChannelsDao,
        private val cloudServerOfflineCapabilitiesDao: CloudServerOfflineCapabilitiesDao,
        private val deviceFactory: DeviceFactory) : BaseRepository() {

    /**
     * Built lazily on the first trails decode and then shared by every later emission of
     * getTrailsUpdates.
     */
    private val trailsGson by lazy { Gson() }

    fun loadAddedServers(): Maybe<List<Registrator>> {
        // Rows for which createRegistrator returns null are dropped by mapNotNull, so the result
        // can hold fewer servers than the table.
        return serversDao.getAddedServers()
                .subscribeOn(Schedulers.io())
                .map { list -> list.mapNotNull { deviceFactory.createRegistrator(it) } }
    }

    fun getAllTrailedServersForUser(cloudUser: String): Flowable<CloudTrassirModel> {
        // Turns the one emitted list into one emission per server, each wrapped as a
        // CloudTrassirModel, so subscribers receive servers individually rather than as a list.
        return serversDao.getTrailedCloudServers(cloudUser)
                .subscribeOn(Schedulers.io())
                .flatMapPublisher { Flowable.fromIterable(it) }
                .map(::CloudTrassirModel)
    }

    fun getNotAddedCloudServersForUser(cloudUser: String): Single<List<ServerEntity>> =
            serversDao.getCloudServers(cloudUser, false)

    fun getCloudServer(serverGuid: String): Maybe<ServerEntity> =
            serversDao.getServer(serverGuid, Registrator.TYPE_SERVER_CLOUD)

    fun getLocalServer(address: String, sdkPort: Int): Maybe<ServerEntity> =
            serversDao.getLocalServer(address, sdkPort)

    fun saveAllServers(serverArray: List<Registrator>) {
        // The entity mapping runs on the calling thread before the task, and only the insert
        // itself happens inside runDbTask.
        val list = serverArray.map(::ServerEntity)
        runDbTask {
            serversDao.insert(list)
        }
    }

    fun updateServerStatistics(serverGuid: String) {
        // Captured at call time in whole seconds, so a 1_700_000_000_999 ms clock gives
        // 1_700_000_000 even if the task runs later.
        val timeStamp = System.currentTimeMillis() / 1000
        runDbTask {
            // When no cloud row exists, await yields null and run is skipped, so nothing is
            // written.
            serversDao.getServer(serverGuid, Registrator.TYPE_SERVER_CLOUD).await()?.run {
                updateServerStatisticsFor(timeStamp)
                serversDao.update(this)
            }
        }
    }

    fun removeServer(server: Registrator) = runDbTask {
        // Cloud servers are only taken off the added list while their row stays, local servers are
        // deleted outright, and any other Registrator subtype matches neither branch and is left
        // untouched.
        when (server) {
            is CloudTrassir -> serversDao.removeFromAdded(server.localId)
            is LocalTrassir -> serversDao.deleteServer(server.localId)
        }
    }

    fun removeUnusedLocalServers() = runDbTask {
        serversDao.removeUnusedLocalServers()
    }

    fun removeFromAdded(server: Registrator) = runDbTask {
        serversDao.removeFromAdded(server.localId)
    }

    fun isServerUsedInTemplates(serverGuid: String): Boolean =
            channelsDao.getUsedChannelCount(serverGuid) > 0

    fun getTrailsUpdates(cloudUser: String, serverGuid: String): Flowable<List<Trail>> =
            cloudServerOfflineCapabilitiesDao
                    .getSerializedTrailsUpdates(cloudUser, serverGuid)
                    .map { it.singleOrNull().toOptional() }
                    .distinctUntilChanged()
                    .map { trails ->
                        val serializedTrails = trails.value // unwrap from Optional
                        // A null or missing row yields an empty list rather than null.
                        serializedTrails?.let {
                            // The anonymous TypeToken subclass keeps the generic List<Trail> type
                            // at runtime, so Gson builds Trail elements rather than generic maps.
                            trailsGson.fromJson<List<Trail>>(it, object : TypeToken<List<Trail>>() {}.type)
                        } ?: emptyList()
                    }

    fun getOfflinePasswordUpdates(cloudUser: String, serverGuid: String): Flowable<Optional<String?>> =
            cloudServerOfflineCapabilitiesDao
                    .getOfflinePasswordUpdates(cloudUser, serverGuid)
                    .map { it.singleOrNull().toOptional() }
                    .distinctUntilChanged()

    fun getFingerprintUpdates(serverGuid: String): Flowable<String> =
            serversDao.getFingerprintUpdates(serverGuid)
                    .distinctUntilChanged()

    fun getServerStatisticsUpdates(serverGuid: String): Flowable<ServerStatistics> =
            serversDao.getServerStatisticsUpdates(serverGuid)
                    .distinctUntilChanged()

    fun updateServerGuid(server: Registrator, newServerGuid: String) = runDbTask {
        serversDao.updateServerGuid(server.localId, newServerGuid)
    }

    fun updateSerializedTrails(cloudUser: String, serverGuid: String, serializedTrails: String?) = runDbTask {
        cloudServerOfflineCapabilitiesDao
                .updateSerializedTrails(cloudUser, serverGuid, serializedTrails)
    }

    fun updateOfflinePassword(cloudUser: String, serverGuid: String, offlinePassword: String?) = runDbTask {
        cloudServerOfflineCapabilitiesDao.updateOfflinePassword(cloudUser, serverGuid, offlinePassword)
    }

    fun updateFingerprint(serverGuid: String, fingerprint: String) = runDbTask {
        serversDao.updateFingerprint(serverGuid, fingerprint)
    }

    fun saveChannels(channels: Collection<Channel>) =
            saveAllChannels(channels.filterNot { it.id.fromCloudCamera })

    fun saveAllChannels(channels: Collection<Channel>) {
        val models = channels.map(Channel::toModel)
        runDbTask { channelsDao.insert(models) }
    }

    fun loadAllChannels(isCloudEnabled: Boolean, cloudUser: String): Maybe<List<Channel>> =
            (if (isCloudEnabled)
                channelsDao.getEnabledServersAndCloudCameraChannels(cloudUser)
            else
                channelsDao.getEnabledServersChannels())
                    .subscribeOn(Schedulers.io())
                    .map { channels -> channels.map(Channel::fromModel) }

    fun deleteLostChannelsForServer(server: Registrator) = runDbTask {
        channelsDao.deleteLostForServerId(server.id)
    }

    fun preserveTemplateChannels(serverGuid: String) = runDbTask {
        channelsDao.preserveTemplateChannels(serverGuid)
    }

    fun deleteChannelsForServer(serverGuid: String) = runDbTask { channelsDao.removeServerChannels(serverGuid) }

    fun deleteSomeChannelsForServer(serverGuid: String, guids: List<String>) = runDbTask { channelsDao.removeFromServer(serverGuid, guids) }

    fun deleteCloudTrassirChannels() = runDbTask { channelsDao.removeCloudTrassirChannels() }

    fun moveChannelsToLost(serverGuid: String) = runDbTask { channelsDao.setAllChannelsLost(serverGuid) }

    private fun <T> saveServer(server: T, cloudUser: String? = null,
                               createServerEntity: (T) -> ServerEntity,
                               updateServerEntity: (ServerEntity, T) -> ServerEntity,
                               getServerEntity: suspend (T) -> ServerEntity?) = runDbTask {
        // The supplied lookup decides between update and insert, so the caller controls which key
        // identifies an existing server.
        val serverEntity = getServerEntity.invoke(server)
        // an existing entity is linked as it was loaded, not the updated copy
        val entityToLinkSessions: ServerEntity = if (serverEntity != null) {
            val updatedEntity = updateServerEntity.invoke(serverEntity, server)
            serversDao.update(updatedEntity)
            serverEntity
        } else {
            val entityToLinkSessions = createServerEntity.invoke(server)
            serversDao.insert(entityToLinkSessions)
            entityToLinkSessions
        }

        // Without a cloud user the server row is still saved, but no offline-capability link is
        // created.
        if (cloudUser != null) {
            cloudUsersDao.getUser(cloudUser).await()
                    ?.let {
                        val sessionEntity = CloudServerOfflineCapabilityEntity(it, entityToLinkSessions)
                        cloudServerOfflineCapabilitiesDao.insertIfEmpty(sessionEntity)
                    }
        }
    }

    fun saveServer(model: CloudTrassirModel, cloudUser: String) = runDbTask {
        // Looks up by model.id, whereas the Registrator overload below looks up by localId.
        val serverEntity = serversDao.getServer(model.id).await()
        // an existing entity is linked as it was loaded, not the updated copy
        val entityToLinkSessions: ServerEntity = if (serverEntity != null) {
            val updatedEntity = serverEntity.update(model)
            serversDao.update(updatedEntity)
            serverEntity
        } else {
            val entityToLinkSessions = ServerEntity(model)
            serversDao.insert(entityToLinkSessions)
            entityToLinkSessions
        }

        // If the cloud user row is missing, the server is still saved or updated but no link row
        // is added; an existing link is not replaced because insertIfEmpty is used.
        cloudUsersDao.getUser(cloudUser).await()
                ?.let {
                    val sessionEntity = CloudServerOfflineCapabilityEntity(it, entityToLinkSessions)
                    cloudServerOfflineCapabilitiesDao.insertIfEmpty(sessionEntity)
                }
    }

    /**
     * Only the server row is written here; unlike the cloud overload, no cloud user is linked.
     */
    fun saveServer(server: Registrator) = runDbTask {
        val serverEntity = serversDao.getServer(server.localId).await()
        if (serverEntity != null) {
            val entityToLinkSessions = serverEntity.update(server)
            serversDao.update(entityToLinkSessions)
        } else {
            val entityToLinkSessions = ServerEntity(server)
            serversDao.insert(entityToLinkSessions)
        }
    }
}
