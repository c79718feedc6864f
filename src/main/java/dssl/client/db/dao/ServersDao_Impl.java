/*
 * Stores server records in the SQLite table servers through Room and reads them back as
 * ServerEntity objects. The constructor builds two insertion adapters that differ only in conflict
 * policy, a delete adapter and an update adapter that both match on id, and five reusable
 * single-statement writes. Each public write method wraps one of these in its own transaction on
 * the shared database. Read methods bind their arguments into a pooled query at call time and
 * return RxJava sources. The callable behind each source runs the query on subscription, maps rows
 * column by column, and releases the pooled query only when the callable is finalized. The two
 * Flowable reads query again after every change Room reports on servers, so they behave as live
 * views of a single row.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every public method does one of two things: it runs one write inside its own transaction on
 * __db, or it returns an RxJava source that queries __db when subscribed. Between calls the
 * instance keeps nothing except the adapters and prepared statement objects created in the
 * constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ServersDao_Impl implements ServersDao {
  // The one database that every adapter, shared statement and query in this class is tied to. It
  // supplies the transactions and the cursors. For the Flowable reads it also supplies the change
  // notifications on the servers table that trigger a new query.
  private final RoomDatabase __db;

  // Backs every insert overload. Its SQL uses INSERT OR REPLACE. If a new row collides with an
  // existing row on a key or unique column, SQLite deletes the existing row and stores the new
  // one. Every stored column is overwritten rather than merged with the old values.
  private final EntityInsertionAdapter<ServerEntity> __insertionAdapterOfServerEntity;

  // Backs every insertIfEmpty overload. It uses the same columns and binding as the replace
  // adapter, but INSERT OR IGNORE keeps a colliding existing row unchanged and silently skips the
  // new one, without raising an error.
  private final EntityInsertionAdapter<ServerEntity> __insertionAdapterOfServerEntity_1;

  // Backs remove. It matches rows by id alone, so only getId of the passed entity matters. A stale
  // copy of an entity still deletes whatever row currently has that id.
  private final EntityDeletionOrUpdateAdapter<ServerEntity> __deletionAdapterOfServerEntity;

  // Backs update. It rewrites all eighteen columns of the row whose id equals the entity's id,
  // using the entity's current values, including nulls.
  private final EntityDeletionOrUpdateAdapter<ServerEntity> __updateAdapterOfServerEntity;

  // Each SharedSQLiteStatement here compiles its SQL once and lends out the compiled statement
  // through acquire. The caller must bind, execute and then release it. Until it is released,
  // every other caller gets a freshly compiled copy instead of the cached one.
  private final SharedSQLiteStatement __preparedStmtOfUpdateServerGuid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFingerprint;

  private final SharedSQLiteStatement __preparedStmtOfRemoveFromAdded;

  private final SharedSQLiteStatement __preparedStmtOfDeleteServer;

  private final SharedSQLiteStatement __preparedStmtOfRemoveUnusedLocalServers;

  public ServersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds parameters 1 to 18 in the same order as the column list in createQuery. Adding or
    // reordering a column means changing both places. The same list and order also appear in the
    // ignore adapter, the update adapter and every read method.
    this.__insertionAdapterOfServerEntity = new EntityInsertionAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `servers` (`id`,`server_guid`,`registrator_type`,`name`,`connection_name`,`address`,`sdk_port`,`video_port`,`user`,`password`,`fingerprint`,`server_connection_key`,`show_network_channels`,`use_cloud_login`,`is_enabled`,`is_added`,`last_view_time_stamp`,`frequency_use`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        // The id is bound exactly as the entity holds it; the database does not assign it. An
        // entity carrying an id already present in the table therefore collides with that row, and
        // the conflict clause decides the outcome.
        stmt.bindLong(1, value.getId());
        // Text columns all follow one pattern: a null getter result binds SQL NULL, otherwise the
        // string is bound. The explicit branch is needed because bindString does not accept a null
        // value.
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        // Ports are nullable Integer values. Only a non-null port is unboxed and bound as a long,
        // so a missing port is stored as NULL rather than as 0.
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. The
        // read methods turn any non-zero value back into true.
        final int _tmp;
        _tmp = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        // The two statistics columns come from one embedded ServerStatistics object. When it is
        // null, both columns are bound NULL. Otherwise the timestamp is bound as a long and the
        // frequency as a double; for example, statistics of 42 and 0.5 store 42 and 0.5.
        final ServerStatistics _tmpServerStatistics = value.getServerStatistics();
        if (_tmpServerStatistics != null) {
          stmt.bindLong(17, _tmpServerStatistics.getLastViewTimeStamp());
          stmt.bindDouble(18, _tmpServerStatistics.getFrequencyUse());
        } else {
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    // Binding here matches the replace adapter position by position; only the conflict clause in
    // createQuery differs. Any change to columns or binding must be made in both adapters, or the
    // two insert paths will store different data.
    this.__insertionAdapterOfServerEntity_1 = new EntityInsertionAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `servers` (`id`,`server_guid`,`registrator_type`,`name`,`connection_name`,`address`,`sdk_port`,`video_port`,`user`,`password`,`fingerprint`,`server_connection_key`,`show_network_channels`,`use_cloud_login`,`is_enabled`,`is_added`,`last_view_time_stamp`,`frequency_use`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        final int _tmp;
        _tmp = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        final ServerStatistics _tmpServerStatistics = value.getServerStatistics();
        if (_tmpServerStatistics != null) {
          stmt.bindLong(17, _tmpServerStatistics.getLastViewTimeStamp());
          stmt.bindDouble(18, _tmpServerStatistics.getFrequencyUse());
        } else {
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    // Deletion needs only the id, bound as parameter 1. If no row has that id, the statement
    // deletes zero rows and does not raise an error.
    this.__deletionAdapterOfServerEntity = new EntityDeletionOrUpdateAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `servers` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update statement has nineteen parameters. Parameters 1 to 18 set every column in the
    // same order as the inserts, and parameter 19 is the id used in the WHERE clause.
    this.__updateAdapterOfServerEntity = new EntityDeletionOrUpdateAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE means that if the new values collide with another row on a unique
        // constraint, SQLite deletes that other row instead of failing the update.
        return "UPDATE OR REPLACE `servers` SET `id` = ?,`server_guid` = ?,`registrator_type` = ?,`name` = ?,`connection_name` = ?,`address` = ?,`sdk_port` = ?,`video_port` = ?,`user` = ?,`password` = ?,`fingerprint` = ?,`server_connection_key` = ?,`show_network_channels` = ?,`use_cloud_login` = ?,`is_enabled` = ?,`is_added` = ?,`last_view_time_stamp` = ?,`frequency_use` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        final int _tmp;
        _tmp = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        final ServerStatistics _tmpServerStatistics = value.getServerStatistics();
        if (_tmpServerStatistics != null) {
          stmt.bindLong(17, _tmpServerStatistics.getLastViewTimeStamp());
          stmt.bindDouble(18, _tmpServerStatistics.getFrequencyUse());
        } else {
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // Parameter 19 repeats the id for the WHERE clause. Because parameter 1 sets id to the
        // same value, the key never changes. For example, an entity with id 7 produces SET id = 7
        // … WHERE id = 7. If no row 7 exists, nothing is written and no row is created.
        stmt.bindLong(19, value.getId());
      }
    };
    // Changes only server_guid of the one row chosen by id. The guid is parameter 1 and the id is
    // parameter 2.
    this.__preparedStmtOfUpdateServerGuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE servers SET server_guid = ? WHERE id = ?";
        return _query;
      }
    };
    // Selects rows by guid, and only those whose registrator_type is cloud_trassir. A row of
    // another type that shares the same guid keeps its fingerprint.
    this.__preparedStmtOfUpdateFingerprint = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE servers SET fingerprint = ? WHERE server_guid = ? AND   registrator_type = 'cloud_trassir'";
        return _query;
      }
    };
    // Clears both is_enabled and is_added but keeps the row, so all other columns survive and the
    // row drops out of getAddedServers. For a row of type registrator, this also makes it a
    // candidate for removeUnusedLocalServers.
    this.__preparedStmtOfRemoveFromAdded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE servers SET is_enabled = 0, is_added = 0 WHERE id = ?";
        return _query;
      }
    };
    // Same effect as the deletion adapter, but it takes a bare id instead of an entity.
    this.__preparedStmtOfDeleteServer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM servers WHERE id = ?";
        return _query;
      }
    };
    // Deletes local rows, meaning type registrator, that are not added and whose guid no
    // template_channels row references. A reference is a channel_id containing SID- followed by
    // the guid anywhere. For guid AB, a channel_id of x-SID-AB-1 matches, but so does x-SID-ABC,
    // because LIKE tests for a substring, ignores ASCII case, and treats % or _ inside the guid as
    // wildcards. If server_guid is NULL, the pattern is NULL, no channel matches, and the row is
    // deleted.
    this.__preparedStmtOfRemoveUnusedLocalServers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM servers WHERE registrator_type = 'registrator' AND is_added = 0 AND NOT EXISTS (   SELECT * FROM template_channels    WHERE channel_id LIKE '%SID-'||server_guid||'%')";
        return _query;
      }
    };
  }

  // Inserts or replaces one server and returns the row id SQLite reports for the write. The call
  // runs in its own transaction. setTransactionSuccessful is reached only if the insert did not
  // throw, so on failure endTransaction rolls the write back.
  @Override
  public long insert(final ServerEntity server) {
    // Room's check that this blocking call is not being made from a coroutine context that
    // inherited a suspending transaction. If it is, the check throws before any database work
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfServerEntity.insertAndReturnId(server);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Varargs form. All rows are written in one transaction, so one failing row also undoes the
  // earlier ones. The returned ids follow the order of the arguments.
  @Override
  public List<Long> insert(final ServerEntity... servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfServerEntity.insertAndReturnIdsList(servers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Collection form with the same all-or-nothing transaction. The ids follow the collection's
  // iteration order, and an empty collection gives an empty list.
  @Override
  public List<Long> insert(final Collection<? extends ServerEntity> servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfServerEntity.insertAndReturnIdsList(servers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Uses the OR IGNORE adapter. If the row collides with an existing one, the stored row stays
  // unchanged and the call still returns normally instead of failing. The caller cannot tell from
  // an exception whether anything was written.
  @Override
  public long insertIfEmpty(final ServerEntity server) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfServerEntity_1.insertAndReturnId(server);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Varargs OR IGNORE insert inside one transaction. Colliding entries are skipped one by one
  // while the rest are written, so one duplicate does not stop the others.
  @Override
  public List<Long> insertIfEmpty(final ServerEntity... servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfServerEntity_1.insertAndReturnIdsList(servers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Collection form of insertIfEmpty. It has the same per-row skipping and one enclosing
  // transaction; the ids follow the collection's iteration order.
  @Override
  public List<Long> insertIfEmpty(final Collection<? extends ServerEntity> servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfServerEntity_1.insertAndReturnIdsList(servers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose id matches the entity. The count of deleted rows returned by handle is
  // discarded, so removing a row that does not exist gives no signal.
  @Override
  public void remove(final ServerEntity server) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handle(server);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each entity's row by id inside one transaction. If an exception occurs part-way, every
  // row stays in place.
  @Override
  public void remove(final ServerEntity... servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handleMultiple(servers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Collection form of remove. An empty collection opens and commits a transaction that changes
  // nothing.
  @Override
  public void remove(final Collection<? extends ServerEntity> servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handleMultiple(servers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of the stored row with the entity's values, nulls included. Fields the
  // caller left unset on the entity are cleared rather than kept, so callers usually pass an
  // entity first read from the table.
  @Override
  public void update(final ServerEntity server) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfServerEntity.handle(server);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Varargs update inside one transaction. An exception on any entity rolls back the updates
  // already applied to the others.
  @Override
  public void update(final ServerEntity... servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfServerEntity.handleMultiple(servers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Collection form of update with the same single transaction. The number of rows changed is not
  // returned.
  @Override
  public void update(final Collection<? extends ServerEntity> servers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfServerEntity.handleMultiple(servers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The statement is acquired and bound before the transaction starts. It is released in finally
  // after endTransaction, so the shared compiled statement becomes available again even when the
  // update throws. The number of changed rows is discarded, so an unknown serverId goes
  // unreported.
  @Override
  public void updateServerGuid(final int serverId, final String serverGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateServerGuid.acquire();
    int _argIndex = 1;
    // A null guid is bound as SQL NULL, which clears server_guid for that row rather than leaving
    // it as it was.
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, serverId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateServerGuid.release(_stmt);
    }
  }

  // The bind order is the reverse of the parameter order. The SQL's first placeholder is the new
  // fingerprint and the second is the guid, while this method takes the guid first.
  @Override
  public void updateFingerprint(final String serverGuid, final String newFingerprint) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFingerprint.acquire();
    int _argIndex = 1;
    if (newFingerprint == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newFingerprint);
    }
    _argIndex = 2;
    // With a null guid, the test server_guid = NULL is never true in SQL, so no row is updated.
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFingerprint.release(_stmt);
    }
  }

  // Marks one server as neither enabled nor added, without deleting it. deleteServer and
  // removeUnusedLocalServers are the paths that actually remove rows.
  @Override
  public void removeFromAdded(final int serId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFromAdded.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, serId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveFromAdded.release(_stmt);
    }
  }

  // Deletes by raw id in its own transaction. A missing id deletes nothing and raises no error.
  @Override
  public void deleteServer(final int mid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteServer.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, mid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteServer.release(_stmt);
    }
  }

  // Takes no arguments, so the statement runs right after acquire with nothing to bind. All the
  // deletion rules live in the SQL built in the constructor.
  @Override
  public void removeUnusedLocalServers() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUnusedLocalServers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveUnusedLocalServers.release(_stmt);
    }
  }

  // Returns the cloud servers that have a cloud_server_offline_capabilities row for the named
  // cloud user with non-null serialized_trails. The user's id comes from a scalar subquery on
  // cloud_users. An unknown or null username makes that subquery NULL, nothing equals NULL, and
  // the Single emits an empty list. Because of the inner join, a server with two matching
  // capability rows for that user appears twice in the result.
  @Override
  public Single<List<ServerEntity>> getTrailedCloudServers(final String username) {
    final String _sql = "SELECT s.* FROM servers AS s INNER JOIN cloud_server_offline_capabilities AS c ON s.id = c.server_id WHERE s.registrator_type = 'cloud_trassir' AND   c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?) AND   c.serialized_trails IS NOT NULL";
    // Takes a pooled query object sized for one argument and binds it once here. Every
    // subscription to the returned Single runs the query again with this same username.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    // createSingle runs the callable on each subscription. This callable never returns null, so
    // the Single always succeeds with a list, possibly empty, unless the query itself throws.
    return RxRoom.createSingle(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        // Queries the database directly, without copying the cursor into memory and without a
        // cancellation signal. The cursor is closed in finally even if mapping a row fails.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, so the s.* projection may list
          // columns in any order. A missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          // Pre-sizes the list with the row count, then walks the cursor from before the first
          // row. A query with no rows leaves the list empty.
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServerEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            // A NULL port column reads back as null, keeping the difference between having no port
            // and having port 0.
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            // Flags decode as true for any non-zero value, which matches the 1 and 0 written by
            // the adapters.
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            // A ServerStatistics is always built on read, even for rows whose two statistics
            // columns hold NULL. Callers therefore get a non-null object holding whatever the
            // cursor returns for NULL.
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            _item = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized. Until then it stays
      // valid for repeated subscriptions, for as long as the returned Single is reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Uses the same join as getTrailedCloudServers but filters on the server's is_added flag instead
  // of serialized_trails. The boolean is bound as 1 or 0, so only rows storing exactly that value
  // match. An unknown or null user name again yields an empty list.
  @Override
  public Single<List<ServerEntity>> getCloudServers(final String closedUserName,
      final boolean isAdded) {
    final String _sql = "SELECT s.* FROM servers AS s INNER JOIN cloud_server_offline_capabilities AS c ON s.id = c.server_id WHERE s.registrator_type = 'cloud_trassir' AND   c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?) AND   s.is_added = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (closedUserName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, closedUserName);
    }
    _argIndex = 2;
    final int _tmp;
    _tmp = isAdded ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    return RxRoom.createSingle(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          // Each row is mapped to a ServerEntity exactly as in getTrailedCloudServers. A column
          // change must be copied into every method here that builds a full entity.
          while (_cursor.moveToNext()) {
            final ServerEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            // Constructor arguments follow the table's column order, with the last two columns
            // folded into one ServerStatistics.
            _item = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists every row with is_added = 1, cloud and local alike. Maybe.fromCallable completes without
  // a value only when the callable returns null. This callable always returns a list, so the Maybe
  // emits a list, empty when nothing is added. The query runs on subscription and does not watch
  // for later changes.
  @Override
  public Maybe<List<ServerEntity>> getAddedServers() {
    final String _sql = "SELECT * FROM servers WHERE is_added = 1";
    // Zero bind arguments: the query text is complete and is pooled only so the object can be
    // reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServerEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            _item = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed whether mapping succeeded or threw, so an exception inside the
          // loop does not leak it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one server by guid and registrator type. A null argument is bound as NULL, which no
  // row equals. In that case, and whenever no row matches, the callable returns null and the Maybe
  // completes empty.
  @Override
  public Maybe<ServerEntity> getServer(final String mServerGuid, final String registratorType) {
    final String _sql = "SELECT * FROM servers WHERE server_guid = ? AND registrator_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mServerGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mServerGuid);
    }
    _argIndex = 2;
    if (registratorType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, registratorType);
    }
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final ServerEntity _result;
          // Only the first row is mapped. If several rows share this guid and type, which one
          // comes first is not fixed, because the SQL has no ORDER BY.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            _result = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
          } else {
            // No matching row gives null, which the Maybe turns into completion without a value
            // rather than an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one server by id. An unknown id produces a null result, and Maybe.fromCallable turns
  // that into completion without a value.
  @Override
  public Maybe<ServerEntity> getServer(final int serverId) {
    final String _sql = "SELECT * FROM servers WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serverId);
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final ServerEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            _result = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds a local server, meaning type registrator, by address and SDK port. The port is always
  // bound as a number, so rows whose sdk_port is NULL never match. A null address likewise matches
  // nothing.
  @Override
  public Maybe<ServerEntity> getLocalServer(final String address, final int port) {
    final String _sql = "SELECT * FROM servers WHERE registrator_type = 'registrator' AND   address = ? AND   sdk_port = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, port);
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
          final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
          final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
          final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final ServerEntity _result;
          // Maps only the first match, as the other single-row lookups do. Duplicate address and
          // port pairs are not detected here.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpServerGuid;
            if (_cursor.isNull(_cursorIndexOfServerGuid)) {
              _tmpServerGuid = null;
            } else {
              _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            }
            final String _tmpRegistratorType;
            if (_cursor.isNull(_cursorIndexOfRegistratorType)) {
              _tmpRegistratorType = null;
            } else {
              _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpConnectionName;
            if (_cursor.isNull(_cursorIndexOfConnectionName)) {
              _tmpConnectionName = null;
            } else {
              _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final Integer _tmpSdkPort;
            if (_cursor.isNull(_cursorIndexOfSdkPort)) {
              _tmpSdkPort = null;
            } else {
              _tmpSdkPort = _cursor.getInt(_cursorIndexOfSdkPort);
            }
            final Integer _tmpVideoPort;
            if (_cursor.isNull(_cursorIndexOfVideoPort)) {
              _tmpVideoPort = null;
            } else {
              _tmpVideoPort = _cursor.getInt(_cursorIndexOfVideoPort);
            }
            final String _tmpUser;
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser = null;
            } else {
              _tmpUser = _cursor.getString(_cursorIndexOfUser);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFingerprint;
            if (_cursor.isNull(_cursorIndexOfFingerprint)) {
              _tmpFingerprint = null;
            } else {
              _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            }
            final String _tmpServerConnectionKey;
            if (_cursor.isNull(_cursorIndexOfServerConnectionKey)) {
              _tmpServerConnectionKey = null;
            } else {
              _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
            }
            final boolean _tmpShowNetworkChannels;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowNetworkChannels);
            _tmpShowNetworkChannels = _tmp != 0;
            final boolean _tmpUseCloudLogin;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseCloudLogin);
            _tmpUseCloudLogin = _tmp_1 != 0;
            final boolean _tmpIsEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp_2 != 0;
            final boolean _tmpIsAdded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAdded);
            _tmpIsAdded = _tmp_3 != 0;
            final ServerStatistics _tmpServerStatistics;
            final long _tmpLastViewTimeStamp;
            _tmpLastViewTimeStamp = _cursor.getLong(_cursorIndexOfLastViewTimeStamp);
            final double _tmpFrequencyUse;
            _tmpFrequencyUse = _cursor.getDouble(_cursorIndexOfFrequencyUse);
            _tmpServerStatistics = new ServerStatistics(_tmpLastViewTimeStamp,_tmpFrequencyUse);
            _result = new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the fingerprint of the cloud_trassir row with this guid. It emits first on subscription
  // and again after each change Room reports for the servers table, including changes to unrelated
  // rows, so the same value can be emitted several times in a row.
  @Override
  public Flowable<String> getFingerprintUpdates(final String serverGuid) {
    final String _sql = "SELECT fingerprint FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // The false argument runs the query outside a transaction. The table list tells Room which
    // invalidations trigger a new query. A null result, from a missing row or a NULL fingerprint,
    // produces no emission, because RxRoom wraps the callable in a Maybe.
    return RxRoom.createFlowable(__db, false, new String[]{"servers"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // Only one column is selected, so index 0 is read directly instead of being looked up
            // by name.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            // No row with this guid and type gives null, which, as noted above, results in no
            // emission rather than an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live view of the two statistics columns of the cloud_trassir row with this guid, read again
  // whenever servers changes. It emits nothing while no such row exists.
  @Override
  public Flowable<ServerStatistics> getServerStatisticsUpdates(final String serverGuid) {
    final String _sql = "SELECT last_view_time_stamp, frequency_use FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"servers"}, new Callable<ServerStatistics>() {
      @Override
      public ServerStatistics call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
          final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
          final ServerStatistics _result;
          if (_cursor.moveToFirst()) {
            // The object is built straight from the cursor. NULL statistics columns therefore come
            // back as whatever getLong and getDouble return for NULL, not as a null
            // ServerStatistics, so this Flowable keeps emitting for such a row.
            _result = new ServerStatistics(_cursor.getLong(_cursorIndexOfLastViewTimeStamp),_cursor.getDouble(_cursorIndexOfFrequencyUse));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the other reads, releasing the pooled query is tied to finalization of the callable.
      // The callable lives as long as the Flowable that holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
