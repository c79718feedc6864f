/*
 * Reads and writes the offline password and the serialized trails stored for each cloud user and
 * server. Each update changes one column of an existing row and writes nothing when no row
 * matches, so the row must first be inserted through BaseDao.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import dssl.client.db.entity.CloudServerOfflineCapabilityEntity
import io.reactivex.Flowable

@Dao
interface CloudServerOfflineCapabilitiesDao : BaseDao<CloudServerOfflineCapabilityEntity> {
    @Query("""
        UPDATE cloud_servers_offline_capability 
        SET offline_password = :offlinePassword
        WHERE cloud_user_guid = :cloudUser AND server_guid = :serverGuid
        """)
    /**
     * A null password stores NULL in the column.
     */
    fun updateOfflinePassword(cloudUser: String, serverGuid: String, offlinePassword: String?)

    @Query("""
        UPDATE cloud_servers_offline_capability 
        SET trails_serialized = :serializedTrails
        WHERE cloud_user_guid = :cloudUser AND server_guid = :serverGuid
        """)
    fun updateSerializedTrails(cloudUser: String, serverGuid: String, serializedTrails: String?)


    @Query("""
        SELECT offline_password FROM cloud_servers_offline_capability 
        WHERE cloud_user_guid = :cloudUser AND server_guid = :serverGuid
        """)
    /**
     * Room re-emits the list whenever the table changes, and the list is empty when no row
     * matches.
     */
    fun getOfflinePasswordUpdates(cloudUser: String, serverGuid: String): Flowable<List<String>>

    @Query("""
        SELECT trails_serialized FROM cloud_servers_offline_capability 
        WHERE cloud_user_guid = :cloudUser AND server_guid = :serverGuid
        """)
    fun getSerializedTrailsUpdates(cloudUser: String, serverGuid: String): Flowable<List<String>>
}
