/*
 * Stores offline data for each pairing of cloud user and server (a serialized trails string and an
 * offline password) in the cloud_server_offline_capabilities table, keyed by cloud_user_id plus
 * server_id. Entity inserts, deletes and updates go through adapters built once in the
 * constructor, and each call runs in its own transaction on the shared RoomDatabase. Two targeted
 * updates and two reactive reads instead find the row from a username and a server GUID, through
 * subqueries on cloud_users and servers. The reads return Flowables that query again whenever any
 * of those three tables changes, so callers get new values without polling.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CloudServerOfflineCapabilityEntity;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudServerOfflineCapabilitiesDao_Impl implements CloudServerOfflineCapabilitiesDao {
  // Single database handle shared by every adapter, prepared statement and query in this class;
  // all transactions below begin and end on it.
  private final RoomDatabase __db;

  // Insert with REPLACE conflict handling: a row with the same cloud_user_id and server_id is
  // replaced by the new values; used by every insert overload.
  private final EntityInsertionAdapter<CloudServerOfflineCapabilityEntity> __insertionAdapterOfCloudServerOfflineCapabilityEntity;

  // Same column binding as the REPLACE adapter, but with IGNORE, so an existing row with the same
  // key is kept unchanged; used by every insertIfEmpty overload.
  private final EntityInsertionAdapter<CloudServerOfflineCapabilityEntity> __insertionAdapterOfCloudServerOfflineCapabilityEntity_1;

  // Delete matches only on the cloud_user_id and server_id pair, so the trails and password held
  // by the passed entity play no part.
  private final EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity> __deletionAdapterOfCloudServerOfflineCapabilityEntity;

  private final EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity> __updateAdapterOfCloudServerOfflineCapabilityEntity;

  // Reusable statement for updateSerializedTrails, taken with acquire and handed back with release
  // on each call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSerializedTrails;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOfflinePassword;

  public CloudServerOfflineCapabilitiesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudServerOfflineCapabilityEntity = new EntityInsertionAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `cloud_server_offline_capabilities` (`cloud_user_id`,`server_id`,`serialized_trails`,`offline_password`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        // SQLite bindString does not accept null, so a missing value is bound as SQL NULL instead;
        // the same pattern repeats in every adapter below.
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
      }
    };
    this.__insertionAdapterOfCloudServerOfflineCapabilityEntity_1 = new EntityInsertionAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `cloud_server_offline_capabilities` (`cloud_user_id`,`server_id`,`serialized_trails`,`offline_password`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
      }
    };
    this.__deletionAdapterOfCloudServerOfflineCapabilityEntity = new EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `cloud_server_offline_capabilities` WHERE `cloud_user_id` = ? AND `server_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
      }
    };
    this.__updateAdapterOfCloudServerOfflineCapabilityEntity = new EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        // Slots 1 to 4 carry the new values and slots 5 and 6 the key of the row to match, both
        // from the same entity, so the key never changes; for user 7 and server 3 the binds are 7,
        // 3, trails, password, 7, 3.
        return "UPDATE OR REPLACE `cloud_server_offline_capabilities` SET `cloud_user_id` = ?,`server_id` = ?,`serialized_trails` = ?,`offline_password` = ? WHERE `cloud_user_id` = ? AND `server_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
        stmt.bindLong(5, value.getCloudUserId());
        stmt.bindLong(6, value.getServerId());
      }
    };
    this.__preparedStmtOfUpdateSerializedTrails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders run new value, username, server GUID. A scalar subquery that finds no match
        // yields NULL, and a comparison with NULL is never true, so an unknown user or server
        // updates zero rows instead of raising an error.
        final String _query = "\n"
                + "        UPDATE cloud_server_offline_capabilities SET serialized_trails = ?\n"
                + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
                + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOfflinePassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE cloud_server_offline_capabilities SET offline_password = ?\n"
                + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
                + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
                + "    ";
        return _query;
      }
    };
  }

  // Returns the SQLite rowid of the written row, not the cloud_user_id or server_id key.
  @Override
  public long insert(final CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in input order; the single transaction means a failure on any entity rolls
      // back the whole batch.
      final List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Because the IGNORE adapter is used, the returned id is -1 when a row with the same key already
  // exists and nothing was written.
  @Override
  public long insertIfEmpty(final CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity_1.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity_1.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(
      final Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity_1.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deleting an entity whose key has no row is not an error; zero rows are affected.
  @Override
  public void remove(final CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Uses the UPDATE OR REPLACE adapter, so an entity with no matching row changes nothing; it does
  // not insert.
  @Override
  public void update(final CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Argument order differs from the bind order: trails goes to slot 1 because the SET clause comes
  // before the WHERE clause in the SQL.
  @Override
  public void updateSerializedTrails(final String uiid, final String serverGuid,
      final String trails) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSerializedTrails.acquire();
    int _argIndex = 1;
    // A null trails value clears the column. A null uiid or serverGuid is also bound, but the
    // subquery then matches nothing, so no row is updated.
    if (trails == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trails);
    }
    _argIndex = 2;
    if (uiid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uiid);
    }
    _argIndex = 3;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    // Binding happens before the transaction starts. The finally block ends the transaction first
    // and then returns the statement to its pool, so the statement is released even when the
    // update throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSerializedTrails.release(_stmt);
    }
  }

  @Override
  public void updateOfflinePassword(final String uiid, final String serverGuid,
      final String newPassword) {
    // Same steps as updateSerializedTrails, but aimed at the offline_password column through its
    // own prepared statement.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOfflinePassword.acquire();
    int _argIndex = 1;
    if (newPassword == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newPassword);
    }
    _argIndex = 2;
    if (uiid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uiid);
    }
    _argIndex = 3;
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
      __preparedStmtOfUpdateOfflinePassword.release(_stmt);
    }
  }

  // Lookup is by username and server GUID, not by the numeric ids, so callers do not need the
  // cloud_users or servers ids in hand.
  @Override
  public Flowable<List<String>> getSerializedTrailsUpdates(final String uiid,
      final String serverGuid) {
    final String _sql = "\n"
            + "        SELECT serialized_trails FROM cloud_server_offline_capabilities\n"
            + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
            + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
            + "    ";
    // Query object taken from Room's pool with room for exactly the two placeholders bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uiid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uiid);
    }
    _argIndex = 2;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // All three tables are watched because the subqueries read cloud_users and servers; renaming a
    // user or changing a server row re-runs the query too. The false flag runs each query outside
    // a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"cloud_server_offline_capabilities","cloud_users","servers"}, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An unknown user or server gives an empty list; since the key pair picks out the row, a
          // match normally gives one element.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // A NULL column becomes a null element, so a list holding one null means the row
            // exists without trails, which differs from an empty list.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The Callable can run many times over the Flowable's lifetime, so the pooled query is only
      // handed back once this object is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Mirrors getSerializedTrailsUpdates but emits the offline_password column; the empty list and
  // null element cases follow the same rules.
  @Override
  public Flowable<List<String>> getOfflinePasswordUpdates(final String uiid,
      final String serverGuid) {
    final String _sql = "\n"
            + "        SELECT offline_password FROM cloud_server_offline_capabilities\n"
            + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
            + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uiid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uiid);
    }
    _argIndex = 2;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"cloud_server_offline_capabilities","cloud_users","servers"}, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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
}
