/*
 * Stores and reads rows of the `channels` table through one RoomDatabase, converting each
 * ChannelModel to sixteen columns and back. The constructor builds, once per instance, the insert,
 * delete and update adapters and the shared statements that the write methods reuse. Each write
 * method runs inside its own transaction, so a failure part way rolls back everything that call
 * did. The list readers return a Maybe whose query runs when subscribed, while the count query
 * runs on the calling thread. Rows are keyed by the pair guid and server_guid, and several
 * statements filter on origin 2 or set and purge resource_type 31.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.ChannelModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set in the constructor, so the instance keeps no mutable state beyond
 * what the adapters and shared statements cache internally.
 */
@SuppressWarnings("unchecked")
public final class ChannelsDao_Impl implements ChannelsDao {
  /**
   * Database on which every statement, transaction and query in this class runs.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter that replaces an existing row on a key conflict; every insert overload uses it.
   */
  private final EntityInsertionAdapter<ChannelModel> __insertionAdapterOfChannelModel;

  /**
   * Insert adapter that skips the row on a key conflict; every insertIfEmpty overload uses it.
   */
  private final EntityInsertionAdapter<ChannelModel> __insertionAdapterOfChannelModel_1;

  /**
   * Deletes by the composite key guid plus server_guid; the remove overloads use it.
   */
  private final EntityDeletionOrUpdateAdapter<ChannelModel> __deletionAdapterOfChannelModel;

  /**
   * Rewrites all sixteen columns of the row matching guid plus server_guid; the update overloads
   * use it.
   */
  private final EntityDeletionOrUpdateAdapter<ChannelModel> __updateAdapterOfChannelModel;

  /**
   * Each SharedSQLiteStatement compiles its SQL lazily and hands out a cached statement on
   * acquire. Callers must release it in finally, or later callers compile fresh copies.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCloudCameraChannels;

  /**
   * Deletes one server's rows whose resource_type is 31, which is the value setAllChannelsLost
   * writes.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLostForServerId;

  private final SharedSQLiteStatement __preparedStmtOfRemoveServerChannels;

  private final SharedSQLiteStatement __preparedStmtOfRemoveCloudTrassirChannels;

  /**
   * Sets resource_type to 31 on every row of one server and leaves the other columns untouched.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetAllChannelsLost;

  /**
   * Deletes a server's rows that no template_channels entry references through the LIKE pattern
   * that getUsedChannelCount also uses.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveUnusedChannels;

  /**
   * Only builds the adapter and statement objects. No SQL is compiled or run here, because each
   * createQuery is called only when its statement is first acquired.
   */
  public ChannelsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelModel = new EntityInsertionAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any row with the same key and inserts the new one, so every column is
        // overwritten rather than merged. The sixteen placeholders are filled in column order by
        // bind below.
        return "INSERT OR REPLACE INTO `channels` (`guid`,`name`,`origin`,`have_mainstream`,`have_substream`,`codec`,`remote_name`,`parent_name`,`server_guid`,`remote_guid`,`ratio_type`,`ratio_value`,`is_merged`,`have_voice_comm`,`is_removed`,`resource_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds by position, so the order here must match the column list in createQuery. A null
      // string binds SQL NULL, not the text null.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // origin is stored as a plain integer; queries in this class compare it with 2.
        stmt.bindLong(3, value.getOrigin());
        final int _tmp;
        // Booleans are stored as 1 or 0, and the readers turn any nonzero value back into true.
        _tmp = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        // Bound as a double, but the readers fetch this column with getFloat.
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp_2;
        _tmp_2 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        // resource_type is stored as a plain integer; 31 is the value the flag and purge
        // statements use.
        stmt.bindLong(16, value.getResourceType());
      }
    };
    this.__insertionAdapterOfChannelModel_1 = new EntityInsertionAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // Uses the same columns and bindings as the replacing adapter; only the conflict clause
        // differs. An existing row with the same key is kept unchanged and the new row is dropped.
        return "INSERT OR IGNORE INTO `channels` (`guid`,`name`,`origin`,`have_mainstream`,`have_substream`,`codec`,`remote_name`,`parent_name`,`server_guid`,`remote_guid`,`ratio_type`,`ratio_value`,`is_merged`,`have_voice_comm`,`is_removed`,`resource_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Must bind in the same order as the replacing adapter, because both statements list their
      // columns in the same order.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getOrigin());
        final int _tmp;
        _tmp = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp_2;
        _tmp_2 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        stmt.bindLong(16, value.getResourceType());
      }
    };
    this.__deletionAdapterOfChannelModel = new EntityDeletionOrUpdateAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // A null guid or server_guid makes the SQL equality false, so such a model deletes
        // nothing.
        return "DELETE FROM `channels` WHERE `guid` = ? AND `server_guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
      }
    };
    this.__updateAdapterOfChannelModel = new EntityDeletionOrUpdateAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets a uniqueness conflict caused by the new values delete the conflicting
        // row instead of failing. guid and server_guid are set to the same values the WHERE clause
        // matches, so the key never changes. A model with no matching row updates nothing.
        return "UPDATE OR REPLACE `channels` SET `guid` = ?,`name` = ?,`origin` = ?,`have_mainstream` = ?,`have_substream` = ?,`codec` = ?,`remote_name` = ?,`parent_name` = ?,`server_guid` = ?,`remote_guid` = ?,`ratio_type` = ?,`ratio_value` = ?,`is_merged` = ?,`have_voice_comm` = ?,`is_removed` = ?,`resource_type` = ? WHERE `guid` = ? AND `server_guid` = ?";
      }

      // Positions 1 to 16 fill SET in column order and positions 17 and 18 fill WHERE, so guid and
      // server_guid are each bound twice.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getOrigin());
        final int _tmp;
        _tmp = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp_2;
        _tmp_2 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        stmt.bindLong(16, value.getResourceType());
        // The key is bound again for the WHERE clause; a null value here matches no row, just as
        // in delete.
        if (value.getGuid() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getGuid());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getServerGuid());
        }
      }
    };
    this.__preparedStmtOfDeleteCloudCameraChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes exactly the rows that getCloudCameraChannels returns and that
        // getEnabledServersChannels excludes, since all three test origin against 2.
        final String _query = "DELETE FROM channels WHERE origin == 2";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLostForServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only rows of the bound server whose resource_type is already 31, for example
        // after setAllChannelsLost.
        final String _query = "DELETE FROM channels WHERE server_guid = ? AND resource_type = 31";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveServerChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every row of one server, whatever its origin or resource_type.
        final String _query = "DELETE FROM channels WHERE server_guid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveCloudTrassirChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes channels whose server_guid belongs to any servers row with the quoted
        // registrator_type. The subquery is evaluated on each execution, so the rows removed
        // depend on the servers table at that moment.
        final String _query = "\n"
                + "        DELETE\n"
                + "        FROM channels\n"
                + "        WHERE server_guid\n"
                + "        IN (\n"
                + "            SELECT servers.server_guid\n"
                + "            FROM servers\n"
                + "            WHERE servers.registrator_type = 'cloud_trassir'\n"
                + "        )\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfSetAllChannelsLost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only flags the rows, so they stay readable; deleteLostForServerId later removes the
        // flagged rows of the same server.
        final String _query = "UPDATE channels SET resource_type = 31 WHERE server_guid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveUnusedChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row survives only if some channel_id matches guid, then any text, then SID- and
        // server_guid, then any text. Example: guid cam1 on server srvA gives cam1%SID-srvA%,
        // which matches cam1_SID-srvA but not xcam1SID-srvA, because the pattern has no leading
        // wildcard. SQLite LIKE ignores ASCII case, and any % or _ inside the values also acts as
        // a wildcard.
        final String _query = "\n"
                + "            DELETE\n"
                + "            FROM channels\n"
                + "            WHERE server_guid = ?\n"
                + "            AND NOT EXISTS (\n"
                + "                SELECT *\n"
                + "                FROM template_channels\n"
                + "                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'\n"
                + "            )\n"
                + "            ";
        return _query;
      }
    };
  }

  /**
   * Checks first that this blocking call is not made while a suspending transaction is running. It
   * then runs the replacing insert in its own transaction and returns the SQLite rowid of the row
   * written.
   */
  @Override
  public long insert(final ChannelModel model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // setTransactionSuccessful is reached only if the insert did not throw; otherwise
      // endTransaction rolls the insert back.
      long _result = __insertionAdapterOfChannelModel.insertAndReturnId(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts all models in one transaction and returns their rowids in argument order. An exception
   * on any element also undoes the earlier inserts. An empty array returns an empty list.
   */
  @Override
  public List<Long> insert(final ChannelModel... model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModel.insertAndReturnIdsList(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Collection form of the varargs insert, with the same all-or-nothing behaviour; the ids follow
   * the collection's iteration order.
   */
  @Override
  public List<Long> insert(final Collection<? extends ChannelModel> model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModel.insertAndReturnIdsList(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Keeps any existing row with the same key. In that case the result is -1, because Android
   * reports -1 for an insert that changes no row; otherwise it is the new rowid.
   */
  @Override
  public long insertIfEmpty(final ChannelModel model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfChannelModel_1.insertAndReturnId(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Each skipped model adds -1 at its own position, so the list length always equals the argument
   * count.
   */
  @Override
  public List<Long> insertIfEmpty(final ChannelModel... model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModel_1.insertAndReturnIdsList(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Collection form, with the same -1 rule for each element and one shared transaction.
   */
  @Override
  public List<Long> insertIfEmpty(final Collection<? extends ChannelModel> model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModel_1.insertAndReturnIdsList(model);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row keyed by the model's guid and server_guid. The model's other fields are
   * ignored, and a missing row is not an error.
   */
  @Override
  public void remove(final ChannelModel model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelModel.handle(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All deletes run in one transaction, so a failure part way undoes the earlier ones.
   */
  @Override
  public void remove(final ChannelModel... model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelModel.handleMultiple(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Collection form of the batched delete, with the same single transaction.
   */
  @Override
  public void remove(final Collection<? extends ChannelModel> model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelModel.handleMultiple(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites every column of the row that has the model's key, so fields left at defaults in the
   * model replace the stored values.
   */
  @Override
  public void update(final ChannelModel model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelModel.handle(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Batched updates share one transaction, and models whose key matches no row are skipped without
   * error.
   */
  @Override
  public void update(final ChannelModel... model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelModel.handleMultiple(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Collection form of the batched update.
   */
  @Override
  public void update(final Collection<? extends ChannelModel> model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelModel.handleMultiple(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the interface's default body in one transaction, so all of its statements commit or roll
   * back together. Any DAO method it calls on this instance opens a nested transaction inside this
   * one. Unlike the other writers, it does not call assertNotSuspendingTransaction.
   */
  @Override
  public void saveCloudCameraChannels(Collection<ChannelModel> models) {
    __db.beginTransaction();
    try {
      ChannelsDao.DefaultImpls.saveCloudCameraChannels(ChannelsDao_Impl.this, models);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the interface's default body in one transaction in the same way, here for a single
   * server guid.
   */
  @Override
  public void preserveTemplateChannels(String serverGuid) {
    __db.beginTransaction();
    try {
      ChannelsDao.DefaultImpls.preserveTemplateChannels(ChannelsDao_Impl.this, serverGuid);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The shared statement is acquired before the transaction and released after it ends, so it is
   * never held across calls.
   */
  @Override
  public void deleteCloudCameraChannels() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCloudCameraChannels.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCloudCameraChannels.release(_stmt);
    }
  }

  /**
   * The parameter named token is bound as the server_guid, and a null value matches no row.
   * Binding happens before the transaction starts because it only sets values on the statement.
   */
  @Override
  public void deleteLostForServerId(String token) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLostForServerId.acquire();
    if (token == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, token);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLostForServerId.release(_stmt);
    }
  }

  /**
   * Deletes every channel of the given server; a null guid deletes nothing, since server_guid =
   * NULL is never true.
   */
  @Override
  public void removeServerChannels(String guid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveServerChannels.acquire();
    if (guid == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, guid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveServerChannels.release(_stmt);
    }
  }

  /**
   * Takes no argument, because the servers table decides at execution time which rows are removed.
   */
  @Override
  public void removeCloudTrassirChannels() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveCloudTrassirChannels.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveCloudTrassirChannels.release(_stmt);
    }
  }

  /**
   * A single UPDATE flags all matching rows, so the change applies to every one of them or to
   * none.
   */
  @Override
  public void setAllChannelsLost(String serverGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllChannelsLost.acquire();
    if (serverGuid == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, serverGuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAllChannelsLost.release(_stmt);
    }
  }

  /**
   * Binds only the server guid, and a null value deletes nothing. Running this after
   * getUsedChannelCount for the same server removes exactly the rows that the count left out.
   */
  @Override
  public void removeUnusedChannels(String serverGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUnusedChannels.acquire();
    if (serverGuid == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, serverGuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveUnusedChannels.release(_stmt);
    }
  }

  /**
   * Builds and holds the query now but runs it only when the Maybe is subscribed, on whatever
   * scheduler the caller chooses. Each subscription reruns it and emits a fresh list, which may be
   * empty; the Maybe never completes without a value.
   */
  @Override
  public Maybe<List<ChannelModel>> getAll() {
    final String _sql = "SELECT * FROM channels";
    // Takes no bound arguments. The acquired RoomSQLiteQuery is reused by every subscription and
    // returned to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name, so the column order of SELECT * does not
          // matter. A missing column throws before any row is read.
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfHaveMainstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_mainstream");
          final int _cursorIndexOfHaveSubstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_substream");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfRemoteName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_name");
          final int _cursorIndexOfParentDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_name");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRemoteGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_guid");
          final int _cursorIndexOfAspectRatioType = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_type");
          final int _cursorIndexOfAspectRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_value");
          final int _cursorIndexOfIsMerged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_merged");
          final int _cursorIndexOfHaveVoiceComm = CursorUtil.getColumnIndexOrThrow(_cursor, "have_voice_comm");
          final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_type");
          // getCount sizes the list in advance to the number of rows.
          final List<ChannelModel> _result = new ArrayList<ChannelModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChannelModel _item;
            final String _tmpGuid;
            // getString returns null for SQL NULL, so nullable fields stay null in the model.
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpOrigin;
            // getInt returns 0 for SQL NULL, so a null origin reads as 0.
            _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            final boolean _tmpHaveMainstream;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHaveMainstream);
            // Any nonzero stored value reads as true, which matches the 1 or 0 the adapters write.
            _tmpHaveMainstream = _tmp != 0;
            final boolean _tmpHaveSubstream;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHaveSubstream);
            _tmpHaveSubstream = _tmp_1 != 0;
            final String _tmpCodec;
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            final String _tmpParentGuid;
            _tmpParentGuid = _cursor.getString(_cursorIndexOfParentDeviceName);
            final String _tmpServerGuid;
            _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            final String _tmpRemoteGuid;
            _tmpRemoteGuid = _cursor.getString(_cursorIndexOfRemoteGuid);
            final String _tmpAspectRatioType;
            _tmpAspectRatioType = _cursor.getString(_cursorIndexOfAspectRatioType);
            final float _tmpAspectRatio;
            // Read as a float although written with bindDouble, so the value comes back at float
            // precision.
            _tmpAspectRatio = _cursor.getFloat(_cursorIndexOfAspectRatio);
            final boolean _tmpIsMerged;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMerged);
            _tmpIsMerged = _tmp_2 != 0;
            final boolean _tmpHaveVoiceComm;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHaveVoiceComm);
            _tmpHaveVoiceComm = _tmp_3 != 0;
            final boolean _tmpIsRemoved;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
            _tmpIsRemoved = _tmp_4 != 0;
            final int _tmpResourceType;
            _tmpResourceType = _cursor.getInt(_cursorIndexOfResourceType);
            // The argument order must match ChannelModel's constructor; the local named
            // _tmpParentGuid holds the parent_name column.
            _item = new ChannelModel(_tmpGuid,_tmpName,_tmpOrigin,_tmpHaveMainstream,_tmpHaveSubstream,_tmpCodec,_tmpRemoteName,_tmpParentGuid,_tmpServerGuid,_tmpRemoteGuid,_tmpAspectRatioType,_tmpAspectRatio,_tmpIsMerged,_tmpHaveVoiceComm,_tmpIsRemoved,_tmpResourceType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a lookup or conversion throws; the
          // exception then reaches the subscriber as an error.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this Callable is garbage-collected, because the
      // Maybe may be subscribed more than once.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Selects channels whose origin is not 2 and whose server_guid matches a servers row with
   * is_enabled 1. Rows with a null server_guid never satisfy the EXISTS test.
   */
  @Override
  public Maybe<List<ChannelModel>> getEnabledServersChannels() {
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM channels\n"
            + "        WHERE origin != 2\n"
            + "        AND EXISTS (\n"
            + "            SELECT *\n"
            + "            FROM servers\n"
            + "            WHERE servers.server_guid = channels.server_guid\n"
            + "            AND servers.is_enabled = 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        // Maps rows exactly as getAll does; only the selected rows differ.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfHaveMainstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_mainstream");
          final int _cursorIndexOfHaveSubstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_substream");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfRemoteName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_name");
          final int _cursorIndexOfParentDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_name");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRemoteGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_guid");
          final int _cursorIndexOfAspectRatioType = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_type");
          final int _cursorIndexOfAspectRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_value");
          final int _cursorIndexOfIsMerged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_merged");
          final int _cursorIndexOfHaveVoiceComm = CursorUtil.getColumnIndexOrThrow(_cursor, "have_voice_comm");
          final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_type");
          final List<ChannelModel> _result = new ArrayList<ChannelModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChannelModel _item;
            final String _tmpGuid;
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpOrigin;
            _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            final boolean _tmpHaveMainstream;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHaveMainstream);
            _tmpHaveMainstream = _tmp != 0;
            final boolean _tmpHaveSubstream;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHaveSubstream);
            _tmpHaveSubstream = _tmp_1 != 0;
            final String _tmpCodec;
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            final String _tmpParentGuid;
            _tmpParentGuid = _cursor.getString(_cursorIndexOfParentDeviceName);
            final String _tmpServerGuid;
            _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            final String _tmpRemoteGuid;
            _tmpRemoteGuid = _cursor.getString(_cursorIndexOfRemoteGuid);
            final String _tmpAspectRatioType;
            _tmpAspectRatioType = _cursor.getString(_cursorIndexOfAspectRatioType);
            final float _tmpAspectRatio;
            _tmpAspectRatio = _cursor.getFloat(_cursorIndexOfAspectRatio);
            final boolean _tmpIsMerged;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMerged);
            _tmpIsMerged = _tmp_2 != 0;
            final boolean _tmpHaveVoiceComm;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHaveVoiceComm);
            _tmpHaveVoiceComm = _tmp_3 != 0;
            final boolean _tmpIsRemoved;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
            _tmpIsRemoved = _tmp_4 != 0;
            final int _tmpResourceType;
            _tmpResourceType = _cursor.getInt(_cursorIndexOfResourceType);
            _item = new ChannelModel(_tmpGuid,_tmpName,_tmpOrigin,_tmpHaveMainstream,_tmpHaveSubstream,_tmpCodec,_tmpRemoteName,_tmpParentGuid,_tmpServerGuid,_tmpRemoteGuid,_tmpAspectRatioType,_tmpAspectRatio,_tmpIsMerged,_tmpHaveVoiceComm,_tmpIsRemoved,_tmpResourceType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement once this Callable is collected, as in getAll.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads the rows with origin 2, which is the same set deleteCloudCameraChannels removes.
   */
  @Override
  public Maybe<List<ChannelModel>> getCloudCameraChannels() {
    final String _sql = "SELECT * FROM channels WHERE origin == 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        // Maps rows exactly as getAll does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfHaveMainstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_mainstream");
          final int _cursorIndexOfHaveSubstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_substream");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfRemoteName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_name");
          final int _cursorIndexOfParentDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_name");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRemoteGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_guid");
          final int _cursorIndexOfAspectRatioType = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_type");
          final int _cursorIndexOfAspectRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_value");
          final int _cursorIndexOfIsMerged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_merged");
          final int _cursorIndexOfHaveVoiceComm = CursorUtil.getColumnIndexOrThrow(_cursor, "have_voice_comm");
          final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_type");
          final List<ChannelModel> _result = new ArrayList<ChannelModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChannelModel _item;
            final String _tmpGuid;
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpOrigin;
            _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            final boolean _tmpHaveMainstream;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHaveMainstream);
            _tmpHaveMainstream = _tmp != 0;
            final boolean _tmpHaveSubstream;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHaveSubstream);
            _tmpHaveSubstream = _tmp_1 != 0;
            final String _tmpCodec;
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            final String _tmpParentGuid;
            _tmpParentGuid = _cursor.getString(_cursorIndexOfParentDeviceName);
            final String _tmpServerGuid;
            _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            final String _tmpRemoteGuid;
            _tmpRemoteGuid = _cursor.getString(_cursorIndexOfRemoteGuid);
            final String _tmpAspectRatioType;
            _tmpAspectRatioType = _cursor.getString(_cursorIndexOfAspectRatioType);
            final float _tmpAspectRatio;
            _tmpAspectRatio = _cursor.getFloat(_cursorIndexOfAspectRatio);
            final boolean _tmpIsMerged;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMerged);
            _tmpIsMerged = _tmp_2 != 0;
            final boolean _tmpHaveVoiceComm;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHaveVoiceComm);
            _tmpHaveVoiceComm = _tmp_3 != 0;
            final boolean _tmpIsRemoved;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
            _tmpIsRemoved = _tmp_4 != 0;
            final int _tmpResourceType;
            _tmpResourceType = _cursor.getInt(_cursorIndexOfResourceType);
            _item = new ChannelModel(_tmpGuid,_tmpName,_tmpOrigin,_tmpHaveMainstream,_tmpHaveSubstream,_tmpCodec,_tmpRemoteName,_tmpParentGuid,_tmpServerGuid,_tmpRemoteGuid,_tmpAspectRatioType,_tmpAspectRatio,_tmpIsMerged,_tmpHaveVoiceComm,_tmpIsRemoved,_tmpResourceType);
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
  public Maybe<List<ChannelModel>> getEnabledServersAndCloudCameraChannels(String cloudUsername) {
    // A row qualifies if its origin is 2, or if its server is enabled and the server's username is
    // the argument, NULL or empty. The LEFT JOINs keep servers with no offline-capability row or
    // no linked user, which gives username NULL, and the IS NULL test admits them. A server joined
    // to several users appears several times in the subquery, but IN still returns each channel
    // only once.
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM channels as c\n"
            + "        WHERE c.origin == 2\n"
            + "        OR c.server_guid IN (\n"
            + "            SELECT server_guid FROM servers\n"
            + "            LEFT JOIN cloud_server_offline_capabilities as oc on servers.id = oc.server_id\n"
            + "            LEFT JOIN cloud_users on oc.cloud_user_id = cloud_users.id\n"
            + "            WHERE is_enabled = 1\n"
            + "            AND (username = ? or username is NULL or username = '')\n"
            + "        )\n"
            + "    ";
    // One placeholder, bound once here; every subscription reuses that binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // When cloudUsername is null, username = ? is never true, so only servers with a NULL or empty
    // username pass the second branch.
    if (cloudUsername == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, cloudUsername);
    }
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        // Maps rows exactly as getAll does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfHaveMainstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_mainstream");
          final int _cursorIndexOfHaveSubstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_substream");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfRemoteName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_name");
          final int _cursorIndexOfParentDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_name");
          final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
          final int _cursorIndexOfRemoteGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_guid");
          final int _cursorIndexOfAspectRatioType = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_type");
          final int _cursorIndexOfAspectRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_value");
          final int _cursorIndexOfIsMerged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_merged");
          final int _cursorIndexOfHaveVoiceComm = CursorUtil.getColumnIndexOrThrow(_cursor, "have_voice_comm");
          final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_type");
          final List<ChannelModel> _result = new ArrayList<ChannelModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChannelModel _item;
            final String _tmpGuid;
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpOrigin;
            _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
            final boolean _tmpHaveMainstream;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHaveMainstream);
            _tmpHaveMainstream = _tmp != 0;
            final boolean _tmpHaveSubstream;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHaveSubstream);
            _tmpHaveSubstream = _tmp_1 != 0;
            final String _tmpCodec;
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            final String _tmpParentGuid;
            _tmpParentGuid = _cursor.getString(_cursorIndexOfParentDeviceName);
            final String _tmpServerGuid;
            _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
            final String _tmpRemoteGuid;
            _tmpRemoteGuid = _cursor.getString(_cursorIndexOfRemoteGuid);
            final String _tmpAspectRatioType;
            _tmpAspectRatioType = _cursor.getString(_cursorIndexOfAspectRatioType);
            final float _tmpAspectRatio;
            _tmpAspectRatio = _cursor.getFloat(_cursorIndexOfAspectRatio);
            final boolean _tmpIsMerged;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsMerged);
            _tmpIsMerged = _tmp_2 != 0;
            final boolean _tmpHaveVoiceComm;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHaveVoiceComm);
            _tmpHaveVoiceComm = _tmp_3 != 0;
            final boolean _tmpIsRemoved;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRemoved);
            _tmpIsRemoved = _tmp_4 != 0;
            final int _tmpResourceType;
            _tmpResourceType = _cursor.getInt(_cursorIndexOfResourceType);
            _item = new ChannelModel(_tmpGuid,_tmpName,_tmpOrigin,_tmpHaveMainstream,_tmpHaveSubstream,_tmpCodec,_tmpRemoteName,_tmpParentGuid,_tmpServerGuid,_tmpRemoteGuid,_tmpAspectRatioType,_tmpAspectRatio,_tmpIsMerged,_tmpHaveVoiceComm,_tmpIsRemoved,_tmpResourceType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement once this Callable is collected, as in getAll.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Counts the server's rows that some template_channels.channel_id references through the LIKE
   * pattern, and runs synchronously on the calling thread. Its WHERE clause is the exact negation
   * of removeUnusedChannels, because EXISTS is only true or false. For the same server, this count
   * plus the rows that call deletes therefore equals all of the server's rows.
   */
  @Override
  public int getUsedChannelCount(String serverGuid) {
    final String _sql = "\n"
            + "            SELECT COUNT(*)\n"
            + "            FROM channels\n"
            + "            WHERE server_guid = ?\n"
            + "            AND EXISTS (\n"
            + "                SELECT *\n"
            + "                FROM template_channels\n"
            + "                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'\n"
            + "            )\n"
            + "            ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (serverGuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, serverGuid);
    }
    // The check runs after binding but before the query, and no transaction is opened for this
    // single read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback is reached only if the cursor comes back
      // empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released right after use, because nothing here outlives this call.
      _statement.release();
    }
  }

  /**
   * The SQL is rebuilt on each call because the IN list needs one placeholder per element. For
   * example, three guids give DELETE FROM channels WHERE server_guid = ? AND guid IN (?,?,?), with
   * serverGuid at position 1 and the guids at positions 2 to 4.
   */
  @Override
  public void removeFromServer(String serverGuid, Collection<String> guid) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM channels WHERE server_guid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND guid IN (");
    // size is called on guid, so guid must not be null. An empty collection yields IN (), which
    // SQLite accepts as matching nothing.
    final int _inputSize = guid.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled directly instead of through a SharedSQLiteStatement, because the SQL text varies
    // with the collection size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    _argIndex = 2;
    // Bound in iteration order, each element using one host parameter. A null element binds NULL
    // and matches no row, and duplicate guids do no harm.
    for (String _item : guid) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // All values are bound before the transaction begins, and the single DELETE inside it applies
    // fully or not at all.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
