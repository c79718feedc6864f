/*
 * Reads and maintains channel rows. Cloud camera channels are told apart by the FROM_CLOUD_CAMERA
 * server guid, while other channels join servers_model by their server guid. The lost flag works
 * as a mark and sweep: a server's channels are marked lost, and those still marked on a later
 * pass, or missing from a given guid list, are deleted.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dssl.client.db.entity.ChannelModel
import io.reactivex.Maybe

@Dao
interface ChannelsDao: BaseDao<ChannelModel> {
    @Query("SELECT * FROM channels_model")
    fun getAll(): Maybe<List<ChannelModel>>

    @Query("SELECT * FROM channels_model WHERE serverGuid = '${ChannelModel.FROM_CLOUD_CAMERA}'")
    fun getCloudCameraChannels(): Maybe<List<ChannelModel>>

    @Query("DELETE FROM channels_model WHERE serverGuid = '${ChannelModel.FROM_CLOUD_CAMERA}'")
    fun deleteCloudCameraChannels()

    /**
     * Delete and insert share one transaction, so the stored cloud camera channels are replaced as
     * a whole and readers never see a half-written set.
     */
    @Transaction
    fun saveCloudCameraChannels(models: Collection<ChannelModel>) {
        deleteCloudCameraChannels()
        insert(models)
    }

    /**
     * Drops the cloud Trassir channels of real servers and keeps the cloud camera rows.
     */
    @Query("DELETE FROM channels_model WHERE serverGuid <> '${ChannelModel.FROM_CLOUD_CAMERA}' AND cloudTrassirChannel = 1")
    fun removeCloudTrassirChannels()

    @Query("""
            SELECT chs.* FROM channels_model AS chs
            INNER JOIN servers_model AS srvrs ON chs.serverGuid = guid
            WHERE srvrs.deleted = 0 AND srvrs.enabled = 1
        """)
    fun getEnabledServersChannels(): Maybe<List<ChannelModel>>

    /**
     * Cloud camera channels are filtered by user but server channels are not, and UNION drops rows
     * that appear in both parts.
     */
    @Query("""
            SELECT * FROM channels_model WHERE serverGuid = '${ChannelModel.FROM_CLOUD_CAMERA}' AND user = :user
            UNION
            SELECT chs.* FROM channels_model AS chs
            INNER JOIN servers_model AS srvrs ON chs.serverGuid = guid
            WHERE srvrs.deleted = 0 AND srvrs.enabled = 1
        """)
    fun getEnabledServersAndCloudCameraChannels(user: String): Maybe<List<ChannelModel>>

    @Query("UPDATE channels_model SET lost = 1 WHERE serverGuid = :guid")
    fun setAllChannelsLost(guid: String)

    /**
     * An empty guid list deletes every lost channel of the server.
     */
    @Query("DELETE FROM channels_model WHERE serverGuid = :serverGuid AND lost = 1 AND guid NOT IN (:guid)")
    fun removeFromServer(serverGuid: String, guid: Collection<String>)

    @Query("DELETE FROM channels_model WHERE serverGuid = :guid")
    fun removeServerChannels(guid: String)

    @Query("DELETE FROM channels_model WHERE lost=1 AND serverGuid = :serverGuid")
    fun removeUnusedChannels(serverGuid: String)

    /**
     * Counts join rows, so a channel used by two camera items adds 2 to the count.
     */
    @Query("""SELECT COUNT(*) FROM channels_model AS ch
    INNER JOIN camera_items_model as itms ON ch.guid = itms.channel WHERE ch.serverGuid = :serverGuid""")
    fun getUsedChannelCount(serverGuid: String): Int

    /**
     * The order matters: channels left lost by the previous call are deleted, then all remaining
     * ones are marked lost. For example, if A is lost and B is not, A is removed and B becomes
     * lost.
     */
    fun preserveTemplateChannels(serverGuid: String) {
        removeUnusedChannels(serverGuid)
        setAllChannelsLost(serverGuid)
    }

    @Query("DELETE FROM channels_model WHERE serverGuid = :guid AND cloudTrassirChannel = 0")
    fun deleteLostForServerId(guid: String)

}
