/*
 * Declares the Room queries run against the servers table, on top of the insert, update and remove
 * methods BaseDao supplies for ServerEntity. Single-row lookups return Maybe, which completes
 * empty when no row matches. The Flowable queries are re-run by Room and emit again whenever the
 * servers table changes, so callers see later writes such as updateFingerprint.
 */
package dssl.client.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface ServersDao extends BaseDao<ServerEntity> {

    @Query("select * from servers where guid = :guid and is_cloud = :isLocal")
    Single<List<ServerEntity>> getCloudServers(String guid, boolean isLocal);

    @Query("select * from servers where guid = :guid and is_local = 1 and port = :port limit 1")
    Maybe<ServerEntity> getLocalServer(String guid, int port);

    @Query("select * from servers where id = :id limit 1")
    Maybe<ServerEntity> getServer(int id);

    @Query("select * from servers where host_name = :address and guid = :guid limit 1")
    Maybe<ServerEntity> getServer(String address, String guid);

    @Query("update servers set cfgfp = :fingerprint where guid = :guid")
    void updateFingerprint(String guid, String fingerprint);

    @Query("select cfgfp from servers where guid = :guid")
    Flowable<String> getFingerprintUpdates(String guid);

    @Query("update servers set guid = :guid where id = :id")
    void updateServerGuid(int id, String guid);

    @Query("select * from servers where was_added = 1")
    Maybe<List<ServerEntity>> getAddedServers();

    /**
     * Local servers that were ever opened or added survive; only rows with both flags at 0 are
     * deleted.
     */
    @Query("delete from servers where is_local = 1 and was_opened = 0 and was_added = 0")
    void removeUnusedLocalServers();

    @Query("delete from servers where id = :id")
    void deleteServer(int id);

    @Query("update servers set was_added = 0 where id = :id")
    void removeFromAdded(int id);

    /**
     * Only the five statistics columns are read, and Room maps them into ServerStatistics by
     * column name.
     */
    @Query("select guid, cpu_usage, ram_usage, disk_usage, fps from servers where guid = :guid limit 1")
    Flowable<ServerStatistics> getServerStatisticsUpdates(String guid);

    @Query("select * from servers where guid = :guid and is_cloud = 1 and was_added = 1")
    Single<List<ServerEntity>> getTrailedCloudServers(String guid);

}
