/*
 * Gives callers one entry point for stored camera placeholders, cloud camera channels and
 * per-channel view statistics. Writes convert network objects to models on the calling thread,
 * then hand the DAO call to the inherited runDbTask. Reads are either an RxJava Maybe or suspend
 * functions that query the DAO directly.
 */
package dssl.client.data

import dssl.client.db.dao.CameraPlaceholdersDao
import dssl.client.db.dao.ChannelStatisticsDao
import dssl.client.db.dao.ChannelsDao
import dssl.client.db.entity.ChannelStatistics
import dssl.client.restful.Channel
import dssl.client.restful.CloudCameraPlaceholder
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class CameraRepository @Inject constructor(
    private val cameraPlaceholdersDao: CameraPlaceholdersDao,
    private val channelsDao: ChannelsDao,
    private val channelStatisticsDao: ChannelStatisticsDao
) : BaseRepository() {

    fun saveCameraPlaceholders(cameraPlaceholders: Collection<CloudCameraPlaceholder>) {
        val items = cameraPlaceholders.map { it.toModel() }
        runDbTask {
            cameraPlaceholdersDao.saveCameraPlaceholders(items)
        }
    }

    fun loadCameraPlaceholders(isCloudEnabled: Boolean): Maybe<List<CloudCameraPlaceholder>> {
        // When cloud is disabled, an empty Maybe completes with no value and the DAO is never
        // queried. Otherwise the query runs on the IO scheduler and each stored row is wrapped
        // back into a CloudCameraPlaceholder.
        return if (isCloudEnabled) {
            cameraPlaceholdersDao.getCameraPlaceholders()
                .subscribeOn(Schedulers.io())
                .map { placeholders -> placeholders.map { CloudCameraPlaceholder(it) } }
        } else {
            Maybe.empty()
        }
    }

    fun deleteCameraPlaceholders() {
        runDbTask {
            cameraPlaceholdersDao.deleteCameraPlaceholders()
        }
    }

    suspend fun isMostViewedChannel(guid: String?): Boolean {
        // Asks the DAO for at most one top entry. A null or empty list leaves statistics null, so
        // the check becomes null == guid: a null guid with no statistics yields true.
        val statistics = channelStatisticsDao.getMostViewedChannels(1)?.firstOrNull()
        return statistics?.guid == guid
    }

    suspend fun getChannelStatistics(guid: String): ChannelStatistics? {
        return channelStatisticsDao.getChannelStatistics(guid)
    }

    fun createChannelStatisticsRecord(guid: String, views: Int) {
        runDbTask {
            channelStatisticsDao.insertIfEmpty(ChannelStatistics(guid, views))
        }
    }

    fun incrementViewCount(guid: String) {
        runDbTask {
            channelStatisticsDao.incrementOrInsert(guid)
        }
    }

    fun saveCloudCameraChannels(cameraChannels: Collection<Channel>) {
        val models = cameraChannels.map { it.toModel() }
        runDbTask {
            channelsDao.saveCloudCameraChannels(models)
        }
    }

    fun deleteCloudCameraChannels() {
        runDbTask {
            channelsDao.deleteCloudCameraChannels()
        }
    }
}
