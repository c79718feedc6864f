/*
 * Stores and reads camera placeholder rows in the camera_placeholders table through Room, mapping
 * each CameraPlaceholderModel to the guid, name and user columns. The constructor builds each
 * statement adapter once, and every write method reuses one of them inside a database transaction,
 * so a batch either commits whole or rolls back whole. Replace-style inserts back insert,
 * ignore-style inserts back insertIfEmpty, and delete and update both match rows by guid. Reads go
 * through an RxJava Maybe that runs the query only when it is subscribed.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CameraPlaceholderModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CameraPlaceholdersDao_Impl implements CameraPlaceholdersDao {
  // All adapters and statements are created against this database, and every method opens and ends
  // its transactions on it.
  private final RoomDatabase __db;

  // Backs insert: on a uniqueness conflict SQLite deletes the clashing row and inserts the new
  // one, so the call acts as an upsert.
  private final EntityInsertionAdapter<CameraPlaceholderModel> __insertionAdapterOfCameraPlaceholderModel;

  // Backs insertIfEmpty: when a row conflicts, the stored row is left untouched and the new one is
  // skipped.
  private final EntityInsertionAdapter<CameraPlaceholderModel> __insertionAdapterOfCameraPlaceholderModel_1;

  private final EntityDeletionOrUpdateAdapter<CameraPlaceholderModel> __deletionAdapterOfCameraPlaceholderModel;

  private final EntityDeletionOrUpdateAdapter<CameraPlaceholderModel> __updateAdapterOfCameraPlaceholderModel;

  // One compiled statement for deleteCameraPlaceholders. acquire hands it out and release returns
  // it, so repeated calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCameraPlaceholders;

  public CameraPlaceholdersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCameraPlaceholderModel = new EntityInsertionAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `camera_placeholders` (`guid`,`name`,`user`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CameraPlaceholderModel value) {
        // A null property is bound as SQL NULL instead of being passed to bindString; every
        // nullable column below follows the same pattern.
        if (value.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getUser());
        }
      }
    };
    this.__insertionAdapterOfCameraPlaceholderModel_1 = new EntityInsertionAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `camera_placeholders` (`guid`,`name`,`user`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getUser());
        }
      }
    };
    this.__deletionAdapterOfCameraPlaceholderModel = new EntityDeletionOrUpdateAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched with guid = ?, so removing a model whose guid is null deletes nothing,
        // because NULL never compares equal in SQL.
        return "DELETE FROM `camera_placeholders` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGuid());
        }
      }
    };
    this.__updateAdapterOfCameraPlaceholderModel = new EntityDeletionOrUpdateAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        // The guid is bound both as the new value and as the key in the fourth placeholder, so the
        // row keeps its guid and only name and user change. For example, guid a, name Hall, user
        // admin gives SET guid='a', name='Hall', user='admin' WHERE guid='a'.
        return "UPDATE OR REPLACE `camera_placeholders` SET `guid` = ?,`name` = ?,`user` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getUser());
        }
        if (value.getGuid() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getGuid());
        }
      }
    };
    this.__preparedStmtOfDeleteCameraPlaceholders = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM camera_placeholders";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CameraPlaceholderModel item) {
    // Room check that throws when this thread holds no transaction while a suspending
    // transaction's context is active, because a blocking write there would run outside that
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row.
      long _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnId(item);
      // endTransaction commits only after this mark. An exception thrown before it skips the mark,
      // and the finally block then rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final CameraPlaceholderModel... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the same order as the items, and the whole varargs batch commits or rolls
      // back as one.
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends CameraPlaceholderModel> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final CameraPlaceholderModel item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When a conflicting row already exists, nothing is written and the returned id is -1.
      long _result = __insertionAdapterOfCameraPlaceholderModel_1.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final CameraPlaceholderModel... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends CameraPlaceholderModel> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CameraPlaceholderModel item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the affected-row count, which is dropped here, so a model whose guid
      // matches no row is a silent no-op.
      __deletionAdapterOfCameraPlaceholderModel.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CameraPlaceholderModel... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes share the enclosing transaction, so a failure partway through leaves none of
      // them applied.
      __deletionAdapterOfCameraPlaceholderModel.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends CameraPlaceholderModel> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCameraPlaceholderModel.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CameraPlaceholderModel item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE OR REPLACE keyed on guid. If the new values clash with another row's
      // unique constraint, SQLite removes that other row first.
      __updateAdapterOfCameraPlaceholderModel.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CameraPlaceholderModel... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCameraPlaceholderModel.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends CameraPlaceholderModel> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCameraPlaceholderModel.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveCameraPlaceholders(final Collection<CameraPlaceholderModel> placeholders) {
    __db.beginTransaction();
    try {
      // The interface's default body receives this instance. Any DAO calls it makes open nested
      // transactions, which join this one and commit or roll back together with it.
      CameraPlaceholdersDao.DefaultImpls.saveCameraPlaceholders(CameraPlaceholdersDao_Impl.this, placeholders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCameraPlaceholders() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the finally block after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCameraPlaceholders.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row in the table; the affected count is not passed back to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCameraPlaceholders.release(_stmt);
    }
  }

  @Override
  public Maybe<List<CameraPlaceholderModel>> getCameraPlaceholders() {
    final String _sql = "SELECT * FROM camera_placeholders";
    // The query has zero bind arguments. This pooled query object is shared by every subscription
    // to the returned Maybe.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing runs until subscription, and each subscription runs the query again on the
    // subscriber's thread. call never returns null, so the Maybe always emits a list, which is
    // empty when the table is empty, and never completes without a value.
    return Maybe.fromCallable(new Callable<List<CameraPlaceholderModel>>() {
      @Override
      public List<CameraPlaceholderModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once per query; a missing column throws instead of
          // reading the wrong index.
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          // The list is sized to the cursor's row count, so it never has to grow while it fills.
          final List<CameraPlaceholderModel> _result = new ArrayList<CameraPlaceholderModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CameraPlaceholderModel _item;
            final String _tmpGuid;
            // getString yields null for a NULL column, so any of the three model fields may be
            // null.
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUser;
            _tmpUser = _cursor.getString(_cursorIndexOfUser);
            _item = new CameraPlaceholderModel(_tmpGuid,_tmpName,_tmpUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every path, including when mapping a row throws.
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
