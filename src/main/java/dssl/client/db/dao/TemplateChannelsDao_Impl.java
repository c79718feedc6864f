/*
 * Implements TemplateChannelsDao over Room for the template_channels table, whose rows link a
 * template id to a channel id and a position string. The constructor builds four statement
 * adapters once, all on the same database: a replacing insert, an ignoring insert, a delete by id
 * and an update by id. Each public write method picks one adapter and runs it inside its own
 * transaction. getChannelsForTemplate binds its argument at call time but only queries when the
 * returned Maybe is subscribed. removeChannels builds its SQL on each call because its placeholder
 * count depends on the list size.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.TemplateChannelsModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TemplateChannelsDao_Impl implements TemplateChannelsDao {
  /**
   * Database that every adapter and query here runs against; it also supplies the transaction
   * calls that wrap each write.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TemplateChannelsModel> __insertionAdapterOfTemplateChannelsModel;

  /**
   * Binds columns the same way as the replacing adapter but uses INSERT OR IGNORE, so the
   * insertIfEmpty overloads leave an existing conflicting row untouched.
   */
  private final EntityInsertionAdapter<TemplateChannelsModel> __insertionAdapterOfTemplateChannelsModel_1;

  private final EntityDeletionOrUpdateAdapter<TemplateChannelsModel> __deletionAdapterOfTemplateChannelsModel;

  private final EntityDeletionOrUpdateAdapter<TemplateChannelsModel> __updateAdapterOfTemplateChannelsModel;

  public TemplateChannelsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplateChannelsModel = new EntityInsertionAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh id to a model whose id is
        // still 0. A nonzero id replaces the row it conflicts with: id 0 inserts a new row, while
        // id 7 overwrites row 7.
        return "INSERT OR REPLACE INTO `template_channels` (`id`,`template_id`,`channel_id`,`position`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        // Channel id and position are nullable strings, so a null value is bound as SQL NULL
        // instead of being passed to bindString.
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
      }
    };
    this.__insertionAdapterOfTemplateChannelsModel_1 = new EntityInsertionAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // On a conflict the row is skipped rather than replaced, and the insert then reports -1
        // instead of a row id.
        return "INSERT OR IGNORE INTO `template_channels` (`id`,`template_id`,`channel_id`,`position`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
      }
    };
    this.__deletionAdapterOfTemplateChannelsModel = new EntityDeletionOrUpdateAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // Only the id selects the row to delete; the other fields of the passed model play no
        // part.
        return "DELETE FROM `template_channels` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTemplateChannelsModel = new EntityDeletionOrUpdateAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE deletes any row the update would collide with on a unique constraint,
        // instead of letting the update fail.
        return "UPDATE OR REPLACE `template_channels` SET `id` = ?,`template_id` = ?,`channel_id` = ?,`position` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
        // The id is bound both as the new value and as the WHERE key, so an update targets the row
        // with the model's current id and never renumbers it. A model with no matching row changes
        // nothing.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public long insert(final TemplateChannelsModel entity) {
    // Guards against running this blocking write inside a suspending Room transaction. If
    // insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final TemplateChannelsModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities share one transaction. The returned ids follow the input order, and a failure
      // on any entity rolls back the whole batch.
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends TemplateChannelsModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final TemplateChannelsModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the ignoring adapter, so a model that conflicts with a stored row returns -1 and
      // leaves that row as it was.
      long _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final TemplateChannelsModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends TemplateChannelsModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final TemplateChannelsModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateChannelsModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final TemplateChannelsModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and executes the delete once per entity inside the one transaction.
      // Either every listed row is removed or, on an exception, none are.
      __deletionAdapterOfTemplateChannelsModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends TemplateChannelsModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateChannelsModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TemplateChannelsModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateChannelsModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TemplateChannelsModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated in turn under the same transaction, so a failure partway through
      // leaves all rows unchanged.
      __updateAdapterOfTemplateChannelsModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends TemplateChannelsModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateChannelsModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<List<TemplateChannelsModel>> getChannelsForTemplate(final int templateId) {
    final String _sql = "SELECT * FROM template_channels WHERE template_id = ?";
    // The statement is taken from Room's pool with one argument slot and bound now, so every
    // subscription queries the templateId captured at this call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, templateId);
    // fromCallable defers the query until subscription and runs it again on every subscribe. A
    // template with no channels still succeeds with an empty list rather than completing empty,
    // because the callable never returns null.
    return Maybe.fromCallable(new Callable<List<TemplateChannelsModel>>() {
      @Override
      public List<TemplateChannelsModel> call() throws Exception {
        // Closing the cursor in finally releases it even if a column lookup throws for a missing
        // column.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query and reused for every row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final List<TemplateChannelsModel> _result = new ArrayList<TemplateChannelsModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TemplateChannelsModel _item;
            final int _tmpTemplateId;
            _tmpTemplateId = _cursor.getInt(_cursorIndexOfTemplateId);
            final String _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final String _tmpPosition;
            if (_cursor.isNull(_cursorIndexOfPosition)) {
              _tmpPosition = null;
            } else {
              _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
            }
            // The constructor takes no id, so the id is filled in afterwards through setId from
            // the id column.
            _item = new TemplateChannelsModel(_tmpTemplateId,_tmpChannelId,_tmpPosition);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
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

  @Override
  public void removeChannels(final List<String> channels) {
    __db.assertNotSuspendingTransaction();
    // The IN list needs one placeholder per channel. For three channels the statement becomes
    // DELETE FROM template_channels WHERE channel_id IN (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM template_channels WHERE channel_id IN (");
    final int _inputSize = channels.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : channels) {
      // A null entry is bound as NULL, and since channel_id IN (NULL) is never true in SQL, it
      // matches no rows.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The statement is compiled and bound outside the transaction; only its execution is wrapped,
    // so a failing delete is rolled back as a whole.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
