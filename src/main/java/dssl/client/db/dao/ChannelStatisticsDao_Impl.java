/*
 * Keeps per-channel view counters in the channel_statistics table, one row per guid with an
 * integer viewCount, and reads them back through Kotlin coroutine entry points. Each blocking
 * write method wraps one adapter call in a transaction: replace-style insert, ignore-style
 * insertIfEmpty, and delete and update matched by guid. incrementOrInsert runs the interface's
 * default body inside a suspending transaction, so any calls that body makes on this instance
 * share that transaction. The suspend methods are declared to return Object because they may
 * return the coroutine suspension marker instead of a value.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.ChannelStatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelStatisticsDao_Impl implements ChannelStatisticsDao {
  private final RoomDatabase __db;

  // Backs insert. A conflicting row is deleted and replaced, which also overwrites its viewCount
  // with the value the model carries.
  private final EntityInsertionAdapter<ChannelStatistics> __insertionAdapterOfChannelStatistics;

  // Backs insertIfEmpty. An existing row keeps its count, the new row is dropped, and its returned
  // id is -1.
  private final EntityInsertionAdapter<ChannelStatistics> __insertionAdapterOfChannelStatistics_1;

  private final EntityDeletionOrUpdateAdapter<ChannelStatistics> __deletionAdapterOfChannelStatistics;

  private final EntityDeletionOrUpdateAdapter<ChannelStatistics> __updateAdapterOfChannelStatistics;

  private final SharedSQLiteStatement __preparedStmtOfIncrementChannelViewCount;

  public ChannelStatisticsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelStatistics = new EntityInsertionAdapter<ChannelStatistics>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `channel_statistics` (`guid`,`viewCount`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelStatistics value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        // viewCount is bound as a number with no null check, unlike guid.
        stmt.bindLong(2, value.getViewCount());
      }
    };
    this.__insertionAdapterOfChannelStatistics_1 = new EntityInsertionAdapter<ChannelStatistics>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `channel_statistics` (`guid`,`viewCount`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelStatistics value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        stmt.bindLong(2, value.getViewCount());
      }
    };
    this.__deletionAdapterOfChannelStatistics = new EntityDeletionOrUpdateAdapter<ChannelStatistics>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `channel_statistics` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelStatistics value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
      }
    };
    this.__updateAdapterOfChannelStatistics = new EntityDeletionOrUpdateAdapter<ChannelStatistics>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `channel_statistics` SET `guid` = ?,`viewCount` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelStatistics value) {
        // guid fills both the SET value and the WHERE key, so update rewrites only viewCount. For
        // example, guid c1 with viewCount 7 sets row c1 to 7, while a guid that has no row changes
        // nothing.
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        stmt.bindLong(2, value.getViewCount());
        if (value.getGuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGuid());
        }
      }
    };
    this.__preparedStmtOfIncrementChannelViewCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The increment is done in SQL, so reading and writing the stored value happens in one
        // statement. A row at 4 becomes 5, and a guid with no row stays absent, with 0 rows
        // changed.
        final String _query = "UPDATE channel_statistics SET viewCount = viewCount + 1 WHERE guid = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ChannelStatistics item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfChannelStatistics.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final ChannelStatistics... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelStatistics.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends ChannelStatistics> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelStatistics.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final ChannelStatistics item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when a row with the same key already exists, so a caller can tell an insert
      // from a skip.
      long _result = __insertionAdapterOfChannelStatistics_1.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final ChannelStatistics... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelStatistics_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends ChannelStatistics> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelStatistics_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final ChannelStatistics item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The deleted-row count from handle is discarded; a null or unknown guid removes nothing.
      __deletionAdapterOfChannelStatistics.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final ChannelStatistics... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelStatistics.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends ChannelStatistics> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelStatistics.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ChannelStatistics item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelStatistics.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ChannelStatistics... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates share one transaction, so an exception on any item rolls back the earlier
      // ones.
      __updateAdapterOfChannelStatistics.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends ChannelStatistics> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelStatistics.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object incrementOrInsert(final String guid, final Continuation<? super Unit> $completion) {
    // withTransaction suspends until a transaction is held, then runs the interface's default body
    // with this instance and the continuation. Calls that body makes on this instance join the
    // transaction, and they commit together or not at all.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChannelStatisticsDao.DefaultImpls.incrementOrInsert(ChannelStatisticsDao_Impl.this, guid, __cont), $completion);
  }

  @Override
  public Object incrementChannelViewCount(final String guid, final Continuation<? super Integer> $completion) {
    // true sends the callable to Room's transaction executor, or keeps it in the current
    // suspending transaction's context when called from inside one.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementChannelViewCount.acquire();
        int _argIndex = 1;
        // A null guid binds NULL, and guid = NULL matches no row, so the result is then 0.
        if (guid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, guid);
        }
        __db.beginTransaction();
        try {
          // executeUpdateDelete reports how many rows matched; 0 means no row exists yet for that
          // guid.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // The statement is released after the transaction ends, on every path, so it can be
          // handed out again.
          __preparedStmtOfIncrementChannelViewCount.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getMostViewedChannels(final int limit,
      final Continuation<? super List<ChannelStatistics>> $completion) {
    // Rows with a zero count are skipped, and at most limit of the rest come back, highest count
    // first. For example, counts a=5, b=0, c=2, d=9 with limit 2 give d, then a. Rows with equal
    // counts come in no fixed order, and in SQLite a negative limit removes the cap.
    final String _sql = "\n        SELECT * \n        FROM channel_statistics \n        WHERE viewCount != 0 \n        ORDER BY viewCount DESC LIMIT ?\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // false means no transaction is opened; the read runs on Room's query executor.
    return CoroutinesRoom.execute(__db, false, new Callable<List<ChannelStatistics>>() {
      @Override
      public List<ChannelStatistics> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
          final List<ChannelStatistics> _result = new ArrayList<ChannelStatistics>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChannelStatistics _item;
            final String _tmpGuid;
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final int _tmpViewCount;
            // A NULL viewCount would read as 0 through getInt.
            _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
            _item = new ChannelStatistics(_tmpGuid,_tmpViewCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The callable runs once per call, so the pooled query is released here together with
          // the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getChannelStatistics(final String guid,
      final Continuation<? super ChannelStatistics> $completion) {
    final String _sql = "SELECT * FROM channel_statistics WHERE guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<ChannelStatistics>() {
      @Override
      public ChannelStatistics call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
          final ChannelStatistics _result;
          // Only the first row is read. When no row matches, including for a null guid, the
          // coroutine resumes with null.
          if(_cursor.moveToFirst()) {
            final String _tmpGuid;
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final int _tmpViewCount;
            _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
            _result = new ChannelStatistics(_tmpGuid,_tmpViewCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
