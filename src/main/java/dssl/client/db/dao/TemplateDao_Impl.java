/*
 * Implements TemplateDao over Room for the templates table, whose rows carry an id, a name and a
 * pattern string. The constructor creates a replacing insert adapter, an ignoring insert adapter,
 * a delete-by-id adapter and an update-by-id adapter, plus one shared delete statement for
 * removeTemplate, all tied to the same database. Each write method runs in its own transaction
 * that commits only if the statement returns normally. getAll returns a Maybe that reads the whole
 * table each time it is subscribed.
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

import dssl.client.db.entity.TemplateModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TemplateDao_Impl implements TemplateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TemplateModel> __insertionAdapterOfTemplateModel;

  private final EntityInsertionAdapter<TemplateModel> __insertionAdapterOfTemplateModel_1;

  private final EntityDeletionOrUpdateAdapter<TemplateModel> __deletionAdapterOfTemplateModel;

  private final EntityDeletionOrUpdateAdapter<TemplateModel> __updateAdapterOfTemplateModel;

  /**
   * Compiled delete statement reused across removeTemplate calls; it is handed out through acquire
   * and must come back through release.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveTemplate;

  public TemplateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplateModel = new EntityInsertionAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        // The id is bound as given, with no nullif, so a model id of 0 is written as 0 rather than
        // left for SQLite to choose. A later template that also carries id 0 replaces the first.
        return "INSERT OR REPLACE INTO `templates` (`id`,`name`,`pattern`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
      }
    };
    this.__insertionAdapterOfTemplateModel_1 = new EntityInsertionAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        // Skips the row on conflict, so insertIfEmpty keeps the stored template and returns -1 for
        // it.
        return "INSERT OR IGNORE INTO `templates` (`id`,`name`,`pattern`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
      }
    };
    this.__deletionAdapterOfTemplateModel = new EntityDeletionOrUpdateAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `templates` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        // Only the id identifies the row to delete; name and pattern are ignored.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTemplateModel = new EntityDeletionOrUpdateAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `templates` SET `id` = ?,`name` = ?,`pattern` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
        // The id fills both SET and WHERE, so an update rewrites the name and pattern of the row
        // with the model's id and never changes the id itself.
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfRemoveTemplate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM templates WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final TemplateModel entity) {
    // Blocking write: the transaction commits only if insertAndReturnId returns, and otherwise
    // endTransaction rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateModel.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final TemplateModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole array. The id list matches the input order, and one
      // failure undoes every insert in the call.
      List<Long> _result = __insertionAdapterOfTemplateModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends TemplateModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final TemplateModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An existing template with the same key is kept, and this call then returns -1.
      long _result = __insertionAdapterOfTemplateModel_1.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final TemplateModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel_1.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends TemplateModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel_1.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final TemplateModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final TemplateModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each template is deleted by its id under the one transaction, so the batch is removed
      // entirely or not at all.
      __deletionAdapterOfTemplateModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends TemplateModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TemplateModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TemplateModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // UPDATE OR REPLACE runs once per template in the same transaction, and any row it would
      // collide with on a unique constraint is deleted.
      __updateAdapterOfTemplateModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends TemplateModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeTemplate(final int templateId) {
    __db.assertNotSuspendingTransaction();
    // The statement is reused between calls, so its single argument is rebound with this
    // templateId each time before it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveTemplate.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, templateId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, even on failure, so the next
      // removeTemplate call can reuse the compiled statement.
      __preparedStmtOfRemoveTemplate.release(_stmt);
    }
  }

  @Override
  public Maybe<List<TemplateModel>> getAll() {
    final String _sql = "SELECT * FROM templates";
    // The query has no arguments, so it is acquired from the pool with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each subscription re-reads the whole table; an empty table still succeeds with an empty list
    // instead of completing empty.
    return Maybe.fromCallable(new Callable<List<TemplateModel>>() {
      @Override
      public List<TemplateModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
          final List<TemplateModel> _result = new ArrayList<TemplateModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TemplateModel _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPattern;
            if (_cursor.isNull(_cursorIndexOfPattern)) {
              _tmpPattern = null;
            } else {
              _tmpPattern = _cursor.getString(_cursorIndexOfPattern);
            }
            // The id is passed to the constructor together with name and pattern, so no setter
            // call follows.
            _item = new TemplateModel(_tmpId,_tmpName,_tmpPattern);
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
