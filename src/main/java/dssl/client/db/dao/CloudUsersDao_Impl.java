/*
 * Stores and looks up CloudUserEntity rows in the cloud_users table through Room. The constructor
 * builds four statement adapters on one RoomDatabase: a replacing insert, an ignoring insert, a
 * delete by id and an update by id. Every write method wraps one adapter call in its own
 * transaction, so a batch of entities is written as a whole or rolled back as a whole. getUser
 * binds its name argument right away. It runs the SELECT only when the returned Maybe is
 * subscribed, on the subscribing thread, and hands the pooled query back to Room only when the
 * callable is garbage-collected.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CloudUserEntity;

import io.reactivex.Maybe;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class CloudUsersDao_Impl implements CloudUsersDao {
  private final RoomDatabase __db;

  /**
   * Backs insert with INSERT OR REPLACE, so a row that clashes with the new one on a unique key is
   * deleted and the new row is written in its place.
   */
  private final EntityInsertionAdapter<CloudUserEntity> __insertionAdapterOfCloudUserEntity;

  /**
   * Backs insertIfEmpty with INSERT OR IGNORE, so on a clash the stored row is kept and the new
   * one is dropped.
   */
  private final EntityInsertionAdapter<CloudUserEntity> __insertionAdapterOfCloudUserEntity_1;

  private final EntityDeletionOrUpdateAdapter<CloudUserEntity> __deletionAdapterOfCloudUserEntity;

  private final EntityDeletionOrUpdateAdapter<CloudUserEntity> __updateAdapterOfCloudUserEntity;

  public CloudUsersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudUserEntity = new EntityInsertionAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so 0 means no id was given. An id of 0 becomes
        // NULL, which SQLite fills with a new rowid when id is an INTEGER PRIMARY KEY, while an id
        // of 7 is written as 7.
        return "INSERT OR REPLACE INTO `cloud_users` (`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
      }
    };
    this.__insertionAdapterOfCloudUserEntity_1 = new EntityInsertionAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `cloud_users` (`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
      }
    };
    this.__deletionAdapterOfCloudUserEntity = new EntityDeletionOrUpdateAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `cloud_users` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfCloudUserEntity = new EntityDeletionOrUpdateAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // id is set to the same value it is matched on, so an update never moves a row to another
        // id. OR REPLACE only comes into play if the new username clashes with a unique index.
        return "UPDATE OR REPLACE `cloud_users` SET `id` = ?,`username` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        // Binds the WHERE id. An unbound parameter would be NULL and would match no row.
        stmt.bindLong(3, value.getId());
      }
    };
  }

  @Override
  public long insert(CloudUserEntity item) {
    // Room's check that this blocking call is not made inside a suspending transaction runs before
    // any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
      // rolls the write back. On success this is the SQLite rowid of the written row.
      long _result = __insertionAdapterOfCloudUserEntity.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(CloudUserEntity... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one id per item, in item order. Because all the items share one transaction,
      // either all of them commit or none do.
      List<Long> _result = __insertionAdapterOfCloudUserEntity.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Collection<? extends CloudUserEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudUserEntity.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(CloudUserEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Gives -1 when the row was ignored because of a clash, for example an entity whose id is
      // already stored. This lets callers tell a skipped insert from a new row.
      long _result = __insertionAdapterOfCloudUserEntity_1.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(CloudUserEntity... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudUserEntity_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Collection<? extends CloudUserEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudUserEntity_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(CloudUserEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by id only, without comparing the username. An entity whose id is not stored
      // deletes nothing and raises no error.
      __deletionAdapterOfCloudUserEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(CloudUserEntity... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudUserEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Collection<? extends CloudUserEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudUserEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CloudUserEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudUserEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CloudUserEntity... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudUserEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Collection<? extends CloudUserEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudUserEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<CloudUserEntity> getUser(String userName) {
    final String _sql = "SELECT * FROM cloud_users WHERE username = ?";
    // The query object comes from Room's pool with room for one argument. It is bound now, before
    // any subscription, so every subscription reuses this same binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userName);
    }
    return Maybe.fromCallable(new Callable<CloudUserEntity>() {
      @Override
      public CloudUserEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final CloudUserEntity _result;
          // Only the first matching row is read. If several rows share the username, the rest are
          // ignored.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            _result = new CloudUserEntity(_tmpId,_tmpUsername);
          } else {
            // Returning null makes Maybe.fromCallable complete empty rather than emit, so no match
            // reaches the subscriber as onComplete with no value.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage-collected, because it
        // must stay bound for each later subscription.
        _statement.release();
      }
    });
  }
}
