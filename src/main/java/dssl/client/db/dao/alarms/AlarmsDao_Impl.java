/*
 * Maps the alarm DAO's calls onto SQLite statements through Room. Entity adapters bind object
 * fields to the positional parameters of fixed INSERT and UPDATE statements, shared statements run
 * the fixed-size deletes, and queries read cursors back through AlarmConverters. Writes commit
 * only if every row succeeds. Reads return once, page through a DataSource, or re-run as LiveData
 * or a Flowable whenever the tables they name change. Alarm reads come from the
 * alarms_with_pending_updates view and fill each alarm's three content lists in a second pass, one
 * IN query per content table.
 */
package dssl.client.db.dao.alarms;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.paging.DataSource.Factory;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.data.alarms.Alarm;
import dssl.client.db.data.alarms.AlarmCategory;
import dssl.client.db.data.alarms.AlarmProcessingInfo;
import dssl.client.db.data.alarms.AlarmReviewInfo;
import dssl.client.db.data.alarms.AlarmStatusUpdate;
import dssl.client.db.data.alarms.LastAlarm;
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter;
import dssl.client.db.entity.alarms.AlarmConverters;
import dssl.client.db.entity.alarms.AlarmEntity;
import dssl.client.db.entity.alarms.AlarmWithPendingUpdatesView;
import dssl.client.db.entity.alarms.CategoryEntity;
import dssl.client.db.entity.alarms.ImageContentEntity;
import dssl.client.db.entity.alarms.P2PChannelContentEntity;
import dssl.client.db.entity.alarms.PendingAlarmBatchUpdateEntity;
import dssl.client.db.entity.alarms.PendingAlarmUpdateEntity;
import dssl.client.db.entity.alarms.TrassirChannelContentEntity;
import dssl.client.models.AlarmModel;
import dssl.client.models.AlarmPriority;
import dssl.client.models.AlarmStatus;
import dssl.client.models.CategoryDiffModel;
import dssl.client.models.CategoryModel;
import dssl.client.models.DeviceType;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Implements AlarmsDao over the tables and views that AlarmsDatabase_Impl creates. Its queries name
 * the columns of that schema (created_ts, confirmable, reviewer, review_ts, ...); suspend calls run
 * through CoroutinesRoom, and the open @Transaction methods of AlarmsDao run inside withTransaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmsDao_Impl extends AlarmsDao {
  // Every adapter, shared statement and query is bound to this database, and transactions are
  // begun and ended on it directly.
  private final RoomDatabase __db;

  // Inserts categories with INSERT OR IGNORE: a row that clashes with an existing key is skipped
  // without error and the stored row stays as it was.
  private final EntityInsertionAdapter<CategoryEntity> __insertionAdapterOfCategoryEntity;

  // Inserts alarms with INSERT OR ABORT: a clash throws, and since the insert runs in a
  // transaction that is then never marked successful, no alarm of that list is kept.
  private final EntityInsertionAdapter<AlarmEntity> __insertionAdapterOfAlarmEntity;

  // One converter instance turns DeviceType, AlarmPriority, AlarmStatus and
  // PendingAlarmBatchUpdateFilter into the strings stored in their columns and back again.
  private final AlarmConverters __alarmConverters = new AlarmConverters();

  // The three content adapters insert with OR ABORT; every row carries the alarm_id that the
  // relationship fetches later group by.
  private final EntityInsertionAdapter<ImageContentEntity> __insertionAdapterOfImageContentEntity;

  private final EntityInsertionAdapter<TrassirChannelContentEntity> __insertionAdapterOfTrassirChannelContentEntity;

  private final EntityInsertionAdapter<P2PChannelContentEntity> __insertionAdapterOfP2PChannelContentEntity;

  // Two adapters share the pending_alarm_updates columns and differ only in conflict rule. This
  // one ignores a clashing row and is used by insertPendingAlarmUpdatesIfNotExist.
  private final EntityInsertionAdapter<PendingAlarmUpdateEntity> __insertionAdapterOfPendingAlarmUpdateEntity;

  // The REPLACE twin: a clashing row is deleted and the new one written, so the latest entry wins.
  // It is used by insertPendingAlarmUpdate and insertPendingAlarmUpdates.
  private final EntityInsertionAdapter<PendingAlarmUpdateEntity> __insertionAdapterOfPendingAlarmUpdateEntity_1;

  // Batch updates also replace on a clash, so a second batch with the same key overwrites the
  // first.
  private final EntityInsertionAdapter<PendingAlarmBatchUpdateEntity> __insertionAdapterOfPendingAlarmBatchUpdateEntity;

  // Rewrites every category column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<CategoryEntity> __updateAdapterOfCategoryEntity;

  // Updates alarms from AlarmStatusUpdate objects and touches only status, reviewer and review_ts;
  // the other alarm columns keep their values.
  private final EntityDeletionOrUpdateAdapter<AlarmStatusUpdate> __updateAdapterOfAlarmStatusUpdateAsAlarmEntity;

  // Statements with a fixed parameter count are kept as shared statements and reused through
  // acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAbsentAlarmsForCategoryFromId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAlarmsForCategory;

  private final SharedSQLiteStatement __preparedStmtOfDeletePendingAlarmUpdates;

  private final SharedSQLiteStatement __preparedStmtOfDeletePendingAlarmBatchUpdates;

  // Builds every adapter and shared statement once, for the life of this DAO.
  public AlarmsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategoryEntity = new EntityInsertionAdapter<CategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // The parameter order is the column order listed here; bind must fill positions 1 to 7 in
        // the same order.
        return "INSERT OR IGNORE INTO `categories` (`id`,`name`,`description`,`unread`,`unprocessed`,`muted`,`last_alarm_id`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CategoryEntity value) {
        stmt.bindLong(1, value.getId());
        // A null name or description is stored as NULL, not as an empty string.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        stmt.bindLong(4, value.getUnreadCount());
        stmt.bindLong(5, value.getUnprocessedCount());
        final int _tmp;
        // muted is stored as 1 or 0; every reader turns a non-zero value back into true.
        _tmp = value.isMuted() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // last_alarm_id is a nullable Long. A category without a last alarm keeps NULL here, and
        // the inner join of getAlarmCategories then leaves that category out.
        if (value.getLastAlarmId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLastAlarmId());
        }
      }
    };
    this.__insertionAdapterOfAlarmEntity = new EntityInsertionAdapter<AlarmEntity>(__db) {
      @Override
      public String createQuery() {
        // Fourteen columns in this order. confirmable, status, reviewer and review_ts come from
        // the nested AlarmProcessingInfo and AlarmReviewInfo, not from fields of the alarm itself.
        return "INSERT OR ABORT INTO `alarms` (`id`,`category_id`,`primary_account`,`created_ts`,`utc_offset_min`,`device_guid`,`device_name`,`device_type`,`description`,`priority`,`confirmable`,`status`,`reviewer`,`review_ts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlarmEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCategoryId());
        if (value.getPrimaryAccount() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPrimaryAccount());
        }
        // Timestamps and the UTC offset are stored exactly as the entity holds them, with no unit
        // conversion.
        stmt.bindLong(4, value.getCreatedTimestampMicros());
        stmt.bindLong(5, value.getUtcOffsetMinutes());
        if (value.getDeviceGuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDeviceGuid());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDeviceName());
        }
        final String _tmp;
        // Whatever string the converter returns is stored; a null result is stored as NULL.
        _tmp = __alarmConverters.fromDeviceType(value.getDeviceType());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDescription());
        }
        final String _tmp_1;
        _tmp_1 = __alarmConverters.fromAlarmPriority(value.getPriority());
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_1);
        }
        // The nested objects are flattened. No processing info sets all four of its columns to
        // NULL; processing info without review info sets only reviewer and review_ts to NULL.
        // Example: confirmable true with no review info binds 1, the status string, NULL, NULL.
        final AlarmProcessingInfo _tmpProcessingInfo = value.getProcessingInfo();
        if(_tmpProcessingInfo != null) {
          final int _tmp_2;
          _tmp_2 = _tmpProcessingInfo.isConfirmable() ? 1 : 0;
          stmt.bindLong(11, _tmp_2);
          final String _tmp_3;
          _tmp_3 = __alarmConverters.fromAlarmStatus(_tmpProcessingInfo.getStatus());
          if (_tmp_3 == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmp_3);
          }
          final AlarmReviewInfo _tmpReviewInfo = _tmpProcessingInfo.getReviewInfo();
          if(_tmpReviewInfo != null) {
            if (_tmpReviewInfo.getReviewer() == null) {
              stmt.bindNull(13);
            } else {
              stmt.bindString(13, _tmpReviewInfo.getReviewer());
            }
            stmt.bindLong(14, _tmpReviewInfo.getReviewTimestampMicros());
          } else {
            stmt.bindNull(13);
            stmt.bindNull(14);
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
      }
    };
    this.__insertionAdapterOfImageContentEntity = new EntityInsertionAdapter<ImageContentEntity>(__db) {
      @Override
      public String createQuery() {
        // Content ids are strings and may be NULL; alarm_id is a plain long, so every content row
        // names an alarm.
        return "INSERT OR ABORT INTO `image_contents` (`id`,`alarm_id`,`preview_url`,`thumbnail_url`,`image_url`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageContentEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // This column is the key that __fetchRelationshipimageContents… matches rows on when
        // alarms are read.
        stmt.bindLong(2, value.getAlarmId());
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPreviewUrl());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageUrl());
        }
      }
    };
    this.__insertionAdapterOfTrassirChannelContentEntity = new EntityInsertionAdapter<TrassirChannelContentEntity>(__db) {
      @Override
      public String createQuery() {
        // Same shape as image_contents, with server_guid, channel_guid and name in place of
        // image_url.
        return "INSERT OR ABORT INTO `trassir_channel_contents` (`id`,`alarm_id`,`preview_url`,`thumbnail_url`,`server_guid`,`channel_guid`,`name`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrassirChannelContentEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getAlarmId());
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPreviewUrl());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getServerGuid());
        }
        if (value.getChannelGuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getChannelGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
      }
    };
    this.__insertionAdapterOfP2PChannelContentEntity = new EntityInsertionAdapter<P2PChannelContentEntity>(__db) {
      @Override
      public String createQuery() {
        // The p2p table keeps hub where the previous table keeps server_guid; the other columns
        // match.
        return "INSERT OR ABORT INTO `p2p_channel_contents` (`id`,`alarm_id`,`preview_url`,`thumbnail_url`,`channel_guid`,`hub`,`name`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, P2PChannelContentEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getAlarmId());
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPreviewUrl());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getChannelGuid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChannelGuid());
        }
        if (value.getHub() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHub());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
      }
    };
    this.__insertionAdapterOfPendingAlarmUpdateEntity = new EntityInsertionAdapter<PendingAlarmUpdateEntity>(__db) {
      @Override
      public String createQuery() {
        // The conflict rule here is IGNORE; the otherwise identical adapter that follows uses
        // REPLACE.
        return "INSERT OR IGNORE INTO `pending_alarm_updates` (`alarm_id`,`work_id`,`status`,`reviewer`,`review_ts`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingAlarmUpdateEntity value) {
        stmt.bindLong(1, value.getAlarmId());
        if (value.getWorkId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWorkId());
        }
        final String _tmp;
        _tmp = __alarmConverters.fromAlarmStatus(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // Missing review info binds reviewer and review_ts as NULL, which the readers map back to
        // a null AlarmReviewInfo.
        final AlarmReviewInfo _tmpReviewInfo = value.getReviewInfo();
        if(_tmpReviewInfo != null) {
          if (_tmpReviewInfo.getReviewer() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpReviewInfo.getReviewer());
          }
          stmt.bindLong(5, _tmpReviewInfo.getReviewTimestampMicros());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
        }
      }
    };
    this.__insertionAdapterOfPendingAlarmUpdateEntity_1 = new EntityInsertionAdapter<PendingAlarmUpdateEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE removes any row that clashes with the new one before writing it, so no error is
        // raised for an existing key.
        return "INSERT OR REPLACE INTO `pending_alarm_updates` (`alarm_id`,`work_id`,`status`,`reviewer`,`review_ts`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingAlarmUpdateEntity value) {
        stmt.bindLong(1, value.getAlarmId());
        if (value.getWorkId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWorkId());
        }
        final String _tmp;
        _tmp = __alarmConverters.fromAlarmStatus(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final AlarmReviewInfo _tmpReviewInfo = value.getReviewInfo();
        if(_tmpReviewInfo != null) {
          if (_tmpReviewInfo.getReviewer() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpReviewInfo.getReviewer());
          }
          stmt.bindLong(5, _tmpReviewInfo.getReviewTimestampMicros());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
        }
      }
    };
    this.__insertionAdapterOfPendingAlarmBatchUpdateEntity = new EntityInsertionAdapter<PendingAlarmBatchUpdateEntity>(__db) {
      @Override
      public String createQuery() {
        // category_id and filter lead the column list; the filter enum goes through the same
        // converter pair as the other enums.
        return "INSERT OR REPLACE INTO `pending_alarm_batch_updates` (`category_id`,`filter`,`work_id`,`status`,`reviewer`,`review_ts`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingAlarmBatchUpdateEntity value) {
        stmt.bindLong(1, value.getCategoryId());
        final String _tmp;
        _tmp = __alarmConverters.fromPendingAlarmBatchUpdateFilter(value.getFilter());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getWorkId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWorkId());
        }
        final String _tmp_1;
        _tmp_1 = __alarmConverters.fromAlarmStatus(value.getStatus());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final AlarmReviewInfo _tmpReviewInfo = value.getReviewInfo();
        if(_tmpReviewInfo != null) {
          if (_tmpReviewInfo.getReviewer() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpReviewInfo.getReviewer());
          }
          stmt.bindLong(6, _tmpReviewInfo.getReviewTimestampMicros());
        } else {
          stmt.bindNull(5);
          stmt.bindNull(6);
        }
      }
    };
    this.__updateAdapterOfCategoryEntity = new EntityDeletionOrUpdateAdapter<CategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // id is both set and matched: position 1 writes the id back and position 8 selects the
        // row, so the same value is bound twice.
        return "UPDATE OR ABORT `categories` SET `id` = ?,`name` = ?,`description` = ?,`unread` = ?,`unprocessed` = ?,`muted` = ?,`last_alarm_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CategoryEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        stmt.bindLong(4, value.getUnreadCount());
        stmt.bindLong(5, value.getUnprocessedCount());
        final int _tmp;
        _tmp = value.isMuted() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getLastAlarmId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLastAlarmId());
        }
        // The WHERE parameter; an entity whose id has no row changes nothing and raises no error.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__updateAdapterOfAlarmStatusUpdateAsAlarmEntity = new EntityDeletionOrUpdateAdapter<AlarmStatusUpdate>(__db) {
      @Override
      public String createQuery() {
        // Five parameters: the id, status, reviewer, review_ts, then the id again to match.
        return "UPDATE OR ABORT `alarms` SET `id` = ?,`status` = ?,`reviewer` = ?,`review_ts` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlarmStatusUpdate value) {
        stmt.bindLong(1, value.getId());
        final String _tmp;
        _tmp = __alarmConverters.fromAlarmStatus(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Missing review info clears reviewer and review_ts on the row instead of leaving the old
        // values.
        final AlarmReviewInfo _tmpReviewInfo = value.getReviewInfo();
        if(_tmpReviewInfo != null) {
          if (_tmpReviewInfo.getReviewer() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpReviewInfo.getReviewer());
          }
          stmt.bindLong(4, _tmpReviewInfo.getReviewTimestampMicros());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
        }
        // The id to match; binding it also as parameter 1 leaves the row's id unchanged.
        stmt.bindLong(5, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAbsentAlarmsForCategoryFromId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes a category's alarms whose id is at or below the given id. Example: with ids 5, 9
        // and 12 in the category and alarmId 9, only 12 remains.
        final String _query = "DELETE FROM alarms WHERE category_id == ? AND id <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlarmsForCategory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every alarm of one category, whatever its id.
        final String _query = "DELETE FROM alarms WHERE category_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePendingAlarmUpdates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Drops the pending updates recorded under one work id.
        final String _query = "DELETE FROM pending_alarm_updates WHERE work_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePendingAlarmBatchUpdates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The batch counterpart, also keyed by work id.
        final String _query = "DELETE FROM pending_alarm_batch_updates WHERE work_id == ?";
        return _query;
      }
    };
  }

  // The true flag runs this as a write transaction through CoroutinesRoom; the explicit begin and
  // end put the whole list in that one transaction.
  @Override
  protected Object insertOrIgnoreCategoryEntities(final List<CategoryEntity> categoryEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns normally; if it throws,
        // endTransaction in finally rolls back every row of the list, so a partial batch is never
        // kept.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCategoryEntity.insert(categoryEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // One clashing alarm aborts the whole list, because of the OR ABORT rule and the single
  // transaction.
  @Override
  protected Object insertAlarmEntities(final List<AlarmEntity> alarmEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAlarmEntity.insert(alarmEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Image rows for many alarms go in together; an empty list just opens and commits an empty
  // transaction.
  @Override
  protected Object insertImageContentEntities(final List<ImageContentEntity> imageContentEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfImageContentEntity.insert(imageContentEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Same pattern as the image insert, for the second content table.
  @Override
  protected Object insertTrassirChannelContentEntities(final List<TrassirChannelContentEntity> trassirChannelContentEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTrassirChannelContentEntity.insert(trassirChannelContentEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Same pattern again, for p2p_channel_contents.
  @Override
  protected Object insertP2PChannelContentEntities(final List<P2PChannelContentEntity> p2PChannelContentEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfP2PChannelContentEntity.insert(p2PChannelContentEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Uses the IGNORE adapter, so entries that already exist keep their stored status and work id.
  @Override
  protected Object insertPendingAlarmUpdatesIfNotExist(final List<PendingAlarmUpdateEntity> pendingAlarmUpdates,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPendingAlarmUpdateEntity.insert(pendingAlarmUpdates);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Single-row form of the REPLACE insert; afterwards the row that clashed is gone.
  @Override
  protected Object insertPendingAlarmUpdate(final PendingAlarmUpdateEntity pendingAlarmUpdate,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPendingAlarmUpdateEntity_1.insert(pendingAlarmUpdate);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // List form with REPLACE: when the list itself holds entries with the same key, the one written
  // last stays.
  @Override
  protected Object insertPendingAlarmUpdates(final List<PendingAlarmUpdateEntity> pendingAlarmUpdates,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPendingAlarmUpdateEntity_1.insert(pendingAlarmUpdates);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // A batch update replaces any row it clashes with.
  @Override
  protected Object insertPendingAlarmBatchUpdate(final PendingAlarmBatchUpdateEntity pendingAlarmBatchUpdate,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPendingAlarmBatchUpdateEntity.insert(pendingAlarmBatchUpdate);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // handleMultiple runs the UPDATE once per entity inside the one transaction; entities with no
  // matching row are passed over.
  @Override
  protected Object updateCategoryEntities(final List<CategoryEntity> categoryEntities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCategoryEntity.handleMultiple(categoryEntities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Partial alarm updates for many alarms at once; an id with no alarm row changes nothing.
  @Override
  protected Object updateAlarmStatuses(final List<AlarmStatusUpdate> alarmStatusUpdates,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfAlarmStatusUpdateAsAlarmEntity.handleMultiple(alarmStatusUpdates);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Runs AlarmsDao's own body for this method inside withTransaction, so every DAO call it makes
  // commits together or not at all; the body is handed the inner continuation __cont, not the
  // caller's.
  @Override
  public Object insertCategoryPlaceholderIfNotExists(final long categoryId,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.insertCategoryPlaceholderIfNotExists(categoryId, __cont);
      }
    }, continuation);
  }

  // replaceCategories from AlarmsDao, wrapped in one transaction, so readers never see the
  // categories half replaced.
  @Override
  public Object replaceCategories(final List<CategoryModel> categories,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.replaceCategories(categories, __cont);
      }
    }, continuation);
  }

  // Same wrapping for updateCategories: all the diffs are applied in one transaction.
  @Override
  public Object updateCategories(final List<CategoryDiffModel> categoryDiffs,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.updateCategories(categoryDiffs, __cont);
      }
    }, continuation);
  }

  // Same wrapping for insertAlarms, making all of its DAO calls one unit.
  @Override
  public Object insertAlarms(final List<AlarmModel> alarms,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.insertAlarms(alarms, __cont);
      }
    }, continuation);
  }

  // replaceAlarmsForCategory runs in one transaction; readers see either the old alarms of the
  // category or the new ones.
  @Override
  public Object replaceAlarmsForCategory(final long categoryId, final List<AlarmModel> alarms,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.replaceAlarmsForCategory(categoryId, alarms, __cont);
      }
    }, continuation);
  }

  // Records a pending change for one alarm inside a transaction, so all DAO calls of the AlarmsDao
  // body land together.
  @Override
  public Object addPendingAlarmUpdate(final long alarmId, final String workId,
      final AlarmStatus newStatus, final AlarmReviewInfo newReviewInfo,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.addPendingAlarmUpdate(alarmId, workId, newStatus, newReviewInfo, __cont);
      }
    }, continuation);
  }

  // Applies the pending updates of one work id as a single transaction.
  @Override
  public Object applyPendingAlarmUpdates(final String workId,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.applyPendingAlarmUpdates(workId, __cont);
      }
    }, continuation);
  }

  // Adds a batch update for a category in one transaction with whatever other DAO calls the
  // AlarmsDao body makes.
  @Override
  public Object addPendingAlarmBatchUpdate(final long categoryId,
      final PendingAlarmBatchUpdateFilter filter, final String workId, final AlarmStatus newStatus,
      final AlarmReviewInfo newReviewInfo, final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.addPendingAlarmBatchUpdate(categoryId, filter, workId, newStatus, newReviewInfo, __cont);
      }
    }, continuation);
  }

  // The cleanup for one work id, as one transaction.
  @Override
  protected Object deleteAllPendingAlarmUpdates(final String workId,
      final Continuation<? super Unit> continuation) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AlarmsDao_Impl.super.deleteAllPendingAlarmUpdates(workId, __cont);
      }
    }, continuation);
  }

  // Parameters are bound before the transaction opens; the statement is released in finally, so
  // the next caller can acquire it even after a failure.
  @Override
  protected Object deleteAbsentAlarmsForCategoryFromId(final long categoryId, final long alarmId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the shared statement and release gives it back; between the two it
        // must not be used by another call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAbsentAlarmsForCategoryFromId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, categoryId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, alarmId);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAbsentAlarmsForCategoryFromId.release(_stmt);
        }
      }
    }, continuation);
  }

  // Same acquire, bind, run and release sequence, with a single category parameter.
  @Override
  public Object deleteAlarmsForCategory(final long categoryId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlarmsForCategory.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, categoryId);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAlarmsForCategory.release(_stmt);
        }
      }
    }, continuation);
  }

  // A null workId is bound as NULL; since work_id == NULL is never true in SQL, nothing is deleted
  // then.
  @Override
  protected Object deletePendingAlarmUpdates(final String workId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePendingAlarmUpdates.acquire();
        int _argIndex = 1;
        if (workId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, workId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeletePendingAlarmUpdates.release(_stmt);
        }
      }
    }, continuation);
  }

  // Same shape as deletePendingAlarmUpdates for the batch table, including the null case.
  @Override
  protected Object deletePendingAlarmBatchUpdates(final String workId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePendingAlarmBatchUpdates.acquire();
        int _argIndex = 1;
        if (workId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, workId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeletePendingAlarmBatchUpdates.release(_stmt);
        }
      }
    }, continuation);
  }

  // Pages through one category's alarms, newest first; each page is a LIMIT/OFFSET run of the
  // query below.
  @Override
  public DataSource.Factory<Integer, Alarm> getAlarmsForCategory(final long categoryId) {
    // Rows come from the alarms_with_pending_updates view rather than the alarms table, and the
    // inner join with categories drops alarms whose category row is missing.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            alrs.id,\n"
            + "            alrs.category_id,\n"
            + "            alrs.primary_account,\n"
            + "            alrs.created_ts,\n"
            + "            alrs.utc_offset_min,\n"
            + "            alrs.device_guid,\n"
            + "            alrs.device_name,\n"
            + "            alrs.device_type,\n"
            + "            alrs.description,\n"
            + "            alrs.priority,\n"
            + "            alrs.confirmable,\n"
            + "            alrs.status,\n"
            + "            alrs.reviewer,\n"
            + "            alrs.review_ts,\n"
            + "            cat.name as category_name\n"
            + "\t\tFROM alarms_with_pending_updates AS alrs\n"
            + "\t\tINNER JOIN categories AS cat\n"
            + "\t\tON alrs.category_id == cat.id\n"
            + "\t\tWHERE alrs.category_id == ?\n"
            + "\t\tORDER BY created_ts DESC\n"
            + "    ";
    // The statement is bound once here and shared by every DataSource the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return new DataSource.Factory<Integer, Alarm>() {
      @Override
      public LimitOffsetDataSource<Alarm> create() {
        // false means no transaction. A change to any of the five named tables invalidates the
        // data source, so a page reloads when content rows change as well as alarms.
        return new LimitOffsetDataSource<Alarm>(__db, _statement, false , "image_contents", "trassir_channel_contents", "p2p_channel_contents", "alarms_with_pending_updates", "categories") {
          @Override
          protected List<Alarm> convertRows(Cursor cursor) {
            // getColumnIndexOrThrow: a column missing from the result throws, unlike the raw-query
            // converter, which falls back to defaults.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
            final int _cursorIndexOfPrimaryAccount = CursorUtil.getColumnIndexOrThrow(cursor, "primary_account");
            final int _cursorIndexOfCreatedTimestampMicros = CursorUtil.getColumnIndexOrThrow(cursor, "created_ts");
            final int _cursorIndexOfUtcOffsetMinutes = CursorUtil.getColumnIndexOrThrow(cursor, "utc_offset_min");
            final int _cursorIndexOfDeviceGuid = CursorUtil.getColumnIndexOrThrow(cursor, "device_guid");
            final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(cursor, "device_name");
            final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(cursor, "device_type");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
            final int _cursorIndexOfIsConfirmable = CursorUtil.getColumnIndexOrThrow(cursor, "confirmable");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(cursor, "reviewer");
            final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(cursor, "review_ts");
            // Keyed by alarm id, one list per alarm of this page, filled by the relationship
            // fetches before any Alarm is built.
            final LongSparseArray<ArrayList<ImageContentEntity>> _collectionImages = new LongSparseArray<ArrayList<ImageContentEntity>>();
            final LongSparseArray<ArrayList<TrassirChannelContentEntity>> _collectionTrassirChannels = new LongSparseArray<ArrayList<TrassirChannelContentEntity>>();
            final LongSparseArray<ArrayList<P2PChannelContentEntity>> _collectionP2pChannels = new LongSparseArray<ArrayList<P2PChannelContentEntity>>();
            // The first pass over the page only registers each alarm id with an empty list in all
            // three maps; a repeated id reuses its list.
            while (cursor.moveToNext()) {
              final long _tmpKey = cursor.getLong(_cursorIndexOfId);
              ArrayList<ImageContentEntity> _tmpImagesCollection = _collectionImages.get(_tmpKey);
              if (_tmpImagesCollection == null) {
                _tmpImagesCollection = new ArrayList<ImageContentEntity>();
                _collectionImages.put(_tmpKey, _tmpImagesCollection);
              }
              final long _tmpKey_1 = cursor.getLong(_cursorIndexOfId);
              ArrayList<TrassirChannelContentEntity> _tmpTrassirChannelsCollection = _collectionTrassirChannels.get(_tmpKey_1);
              if (_tmpTrassirChannelsCollection == null) {
                _tmpTrassirChannelsCollection = new ArrayList<TrassirChannelContentEntity>();
                _collectionTrassirChannels.put(_tmpKey_1, _tmpTrassirChannelsCollection);
              }
              final long _tmpKey_2 = cursor.getLong(_cursorIndexOfId);
              ArrayList<P2PChannelContentEntity> _tmpP2pChannelsCollection = _collectionP2pChannels.get(_tmpKey_2);
              if (_tmpP2pChannelsCollection == null) {
                _tmpP2pChannelsCollection = new ArrayList<P2PChannelContentEntity>();
                _collectionP2pChannels.put(_tmpKey_2, _tmpP2pChannelsCollection);
              }
            }
            // Rewinds to before the first row so that the second moveToNext loop starts at row 0.
            cursor.moveToPosition(-1);
            // Each fetch runs an IN query for all collected ids and appends the matching content
            // rows into the lists already in the maps.
            __fetchRelationshipimageContentsAsdsslClientDbEntityAlarmsImageContentEntity(_collectionImages);
            __fetchRelationshiptrassirChannelContentsAsdsslClientDbEntityAlarmsTrassirChannelContentEntity(_collectionTrassirChannels);
            __fetchRelationshipp2pChannelContentsAsdsslClientDbEntityAlarmsP2PChannelContentEntity(_collectionP2pChannels);
            final List<Alarm> _res = new ArrayList<Alarm>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Alarm _item;
              final AlarmWithPendingUpdatesView _tmpAlarmData;
              // alarmData is null only when all fourteen alarm columns are NULL; otherwise every
              // field is read, and NULL text columns become null strings.
              if (! (cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfCategoryId) && cursor.isNull(_cursorIndexOfPrimaryAccount) && cursor.isNull(_cursorIndexOfCreatedTimestampMicros) && cursor.isNull(_cursorIndexOfUtcOffsetMinutes) && cursor.isNull(_cursorIndexOfDeviceGuid) && cursor.isNull(_cursorIndexOfDeviceName) && cursor.isNull(_cursorIndexOfDeviceType) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfPriority) && cursor.isNull(_cursorIndexOfIsConfirmable) && cursor.isNull(_cursorIndexOfStatus) && cursor.isNull(_cursorIndexOfReviewer) && cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                final long _tmpId;
                _tmpId = cursor.getLong(_cursorIndexOfId);
                final long _tmpCategoryId;
                _tmpCategoryId = cursor.getLong(_cursorIndexOfCategoryId);
                final String _tmpPrimaryAccount;
                _tmpPrimaryAccount = cursor.getString(_cursorIndexOfPrimaryAccount);
                final long _tmpCreatedTimestampMicros;
                _tmpCreatedTimestampMicros = cursor.getLong(_cursorIndexOfCreatedTimestampMicros);
                final long _tmpUtcOffsetMinutes;
                _tmpUtcOffsetMinutes = cursor.getLong(_cursorIndexOfUtcOffsetMinutes);
                final String _tmpDeviceGuid;
                _tmpDeviceGuid = cursor.getString(_cursorIndexOfDeviceGuid);
                final String _tmpDeviceName;
                _tmpDeviceName = cursor.getString(_cursorIndexOfDeviceName);
                final DeviceType _tmpDeviceType;
                final String _tmp;
                _tmp = cursor.getString(_cursorIndexOfDeviceType);
                _tmpDeviceType = __alarmConverters.toDeviceType(_tmp);
                final String _tmpDescription;
                _tmpDescription = cursor.getString(_cursorIndexOfDescription);
                final AlarmPriority _tmpPriority;
                final String _tmp_1;
                _tmp_1 = cursor.getString(_cursorIndexOfPriority);
                _tmpPriority = __alarmConverters.toAlarmPriority(_tmp_1);
                final AlarmProcessingInfo _tmpProcessingInfo;
                // AlarmProcessingInfo is built unless all four of its columns are NULL. Example:
                // confirmable 0, a status, and NULL reviewer and review_ts give (false, converted
                // status, null review info).
                if (! (cursor.isNull(_cursorIndexOfIsConfirmable) && cursor.isNull(_cursorIndexOfStatus) && cursor.isNull(_cursorIndexOfReviewer) && cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                  final boolean _tmpIsConfirmable;
                  final int _tmp_2;
                  _tmp_2 = cursor.getInt(_cursorIndexOfIsConfirmable);
                  _tmpIsConfirmable = _tmp_2 != 0;
                  final AlarmStatus _tmpStatus;
                  final String _tmp_3;
                  _tmp_3 = cursor.getString(_cursorIndexOfStatus);
                  _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_3);
                  final AlarmReviewInfo _tmpReviewInfo;
                  // AlarmReviewInfo is built as soon as either reviewer or review_ts is non-NULL.
                  if (! (cursor.isNull(_cursorIndexOfReviewer) && cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                    final String _tmpReviewer;
                    _tmpReviewer = cursor.getString(_cursorIndexOfReviewer);
                    final long _tmpReviewTimestampMicros;
                    _tmpReviewTimestampMicros = cursor.getLong(_cursorIndexOfReviewTimestampMicros);
                    _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
                  }  else  {
                    _tmpReviewInfo = null;
                  }
                  _tmpProcessingInfo = new AlarmProcessingInfo(_tmpIsConfirmable,_tmpStatus,_tmpReviewInfo);
                }  else  {
                  _tmpProcessingInfo = null;
                }
                _tmpAlarmData = new AlarmWithPendingUpdatesView(_tmpId,_tmpCategoryId,_tmpPrimaryAccount,_tmpCreatedTimestampMicros,_tmpUtcOffsetMinutes,_tmpDeviceGuid,_tmpDeviceName,_tmpDeviceType,_tmpDescription,_tmpPriority,_tmpProcessingInfo);
              }  else  {
                _tmpAlarmData = null;
              }
              // An id missing from the map gets a new empty list, so an Alarm never holds a null
              // content list.
              ArrayList<ImageContentEntity> _tmpImagesCollection_1 = null;
              final long _tmpKey_3 = cursor.getLong(_cursorIndexOfId);
              _tmpImagesCollection_1 = _collectionImages.get(_tmpKey_3);
              if (_tmpImagesCollection_1 == null) {
                _tmpImagesCollection_1 = new ArrayList<ImageContentEntity>();
              }
              ArrayList<TrassirChannelContentEntity> _tmpTrassirChannelsCollection_1 = null;
              final long _tmpKey_4 = cursor.getLong(_cursorIndexOfId);
              _tmpTrassirChannelsCollection_1 = _collectionTrassirChannels.get(_tmpKey_4);
              if (_tmpTrassirChannelsCollection_1 == null) {
                _tmpTrassirChannelsCollection_1 = new ArrayList<TrassirChannelContentEntity>();
              }
              ArrayList<P2PChannelContentEntity> _tmpP2pChannelsCollection_1 = null;
              final long _tmpKey_5 = cursor.getLong(_cursorIndexOfId);
              _tmpP2pChannelsCollection_1 = _collectionP2pChannels.get(_tmpKey_5);
              if (_tmpP2pChannelsCollection_1 == null) {
                _tmpP2pChannelsCollection_1 = new ArrayList<P2PChannelContentEntity>();
              }
              // Each Alarm combines the view row with its three content lists.
              _item = new Alarm(_tmpAlarmData,_tmpImagesCollection_1,_tmpTrassirChannelsCollection_1,_tmpP2pChannelsCollection_1);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  // Loads one alarm with its contents, or null when no row has that id.
  @Override
  public Object getAlarm(final long alarmId, final Continuation<? super Alarm> continuation) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            alrs.id,\n"
            + "            alrs.category_id,\n"
            + "            alrs.primary_account,\n"
            + "            alrs.created_ts,\n"
            + "            alrs.utc_offset_min,\n"
            + "            alrs.device_guid,\n"
            + "            alrs.device_name,\n"
            + "            alrs.device_type,\n"
            + "            alrs.description,\n"
            + "            alrs.priority,\n"
            + "            alrs.confirmable,\n"
            + "            alrs.status,\n"
            + "            alrs.reviewer,\n"
            + "            alrs.review_ts,\n"
            + "            cat.name as category_name\n"
            + "\t\tFROM alarms_with_pending_updates as alrs\n"
            + "\t\tINNER JOIN categories AS cat\n"
            + "\t\tON alrs.category_id == cat.id\n"
            + "\t\tWHERE alrs.id == ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alarmId);
    // false: a plain read outside any transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<Alarm>() {
      @Override
      public Alarm call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfPrimaryAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "primary_account");
          final int _cursorIndexOfCreatedTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "created_ts");
          final int _cursorIndexOfUtcOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "utc_offset_min");
          final int _cursorIndexOfDeviceGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "device_guid");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsConfirmable = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmable");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final LongSparseArray<ArrayList<ImageContentEntity>> _collectionImages = new LongSparseArray<ArrayList<ImageContentEntity>>();
          final LongSparseArray<ArrayList<TrassirChannelContentEntity>> _collectionTrassirChannels = new LongSparseArray<ArrayList<TrassirChannelContentEntity>>();
          final LongSparseArray<ArrayList<P2PChannelContentEntity>> _collectionP2pChannels = new LongSparseArray<ArrayList<P2PChannelContentEntity>>();
          // Same two-pass scheme as the paged query: collect ids, fetch contents, then read the
          // row.
          while (_cursor.moveToNext()) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<ImageContentEntity> _tmpImagesCollection = _collectionImages.get(_tmpKey);
            if (_tmpImagesCollection == null) {
              _tmpImagesCollection = new ArrayList<ImageContentEntity>();
              _collectionImages.put(_tmpKey, _tmpImagesCollection);
            }
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<TrassirChannelContentEntity> _tmpTrassirChannelsCollection = _collectionTrassirChannels.get(_tmpKey_1);
            if (_tmpTrassirChannelsCollection == null) {
              _tmpTrassirChannelsCollection = new ArrayList<TrassirChannelContentEntity>();
              _collectionTrassirChannels.put(_tmpKey_1, _tmpTrassirChannelsCollection);
            }
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<P2PChannelContentEntity> _tmpP2pChannelsCollection = _collectionP2pChannels.get(_tmpKey_2);
            if (_tmpP2pChannelsCollection == null) {
              _tmpP2pChannelsCollection = new ArrayList<P2PChannelContentEntity>();
              _collectionP2pChannels.put(_tmpKey_2, _tmpP2pChannelsCollection);
            }
          }
          _cursor.moveToPosition(-1);
          __fetchRelationshipimageContentsAsdsslClientDbEntityAlarmsImageContentEntity(_collectionImages);
          __fetchRelationshiptrassirChannelContentsAsdsslClientDbEntityAlarmsTrassirChannelContentEntity(_collectionTrassirChannels);
          __fetchRelationshipp2pChannelContentsAsdsslClientDbEntityAlarmsP2PChannelContentEntity(_collectionP2pChannels);
          final Alarm _result;
          // Only the first row is read; with no row the result is null.
          if(_cursor.moveToFirst()) {
            final AlarmWithPendingUpdatesView _tmpAlarmData;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCategoryId) && _cursor.isNull(_cursorIndexOfPrimaryAccount) && _cursor.isNull(_cursorIndexOfCreatedTimestampMicros) && _cursor.isNull(_cursorIndexOfUtcOffsetMinutes) && _cursor.isNull(_cursorIndexOfDeviceGuid) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeviceType) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfIsConfirmable) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final long _tmpCategoryId;
              _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
              final String _tmpPrimaryAccount;
              _tmpPrimaryAccount = _cursor.getString(_cursorIndexOfPrimaryAccount);
              final long _tmpCreatedTimestampMicros;
              _tmpCreatedTimestampMicros = _cursor.getLong(_cursorIndexOfCreatedTimestampMicros);
              final long _tmpUtcOffsetMinutes;
              _tmpUtcOffsetMinutes = _cursor.getLong(_cursorIndexOfUtcOffsetMinutes);
              final String _tmpDeviceGuid;
              _tmpDeviceGuid = _cursor.getString(_cursorIndexOfDeviceGuid);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final DeviceType _tmpDeviceType;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfDeviceType);
              _tmpDeviceType = __alarmConverters.toDeviceType(_tmp);
              final String _tmpDescription;
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              final AlarmPriority _tmpPriority;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfPriority);
              _tmpPriority = __alarmConverters.toAlarmPriority(_tmp_1);
              final AlarmProcessingInfo _tmpProcessingInfo;
              if (! (_cursor.isNull(_cursorIndexOfIsConfirmable) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                final boolean _tmpIsConfirmable;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsConfirmable);
                _tmpIsConfirmable = _tmp_2 != 0;
                final AlarmStatus _tmpStatus;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
                _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_3);
                final AlarmReviewInfo _tmpReviewInfo;
                if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                  final String _tmpReviewer;
                  _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
                  final long _tmpReviewTimestampMicros;
                  _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
                  _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
                }  else  {
                  _tmpReviewInfo = null;
                }
                _tmpProcessingInfo = new AlarmProcessingInfo(_tmpIsConfirmable,_tmpStatus,_tmpReviewInfo);
              }  else  {
                _tmpProcessingInfo = null;
              }
              _tmpAlarmData = new AlarmWithPendingUpdatesView(_tmpId,_tmpCategoryId,_tmpPrimaryAccount,_tmpCreatedTimestampMicros,_tmpUtcOffsetMinutes,_tmpDeviceGuid,_tmpDeviceName,_tmpDeviceType,_tmpDescription,_tmpPriority,_tmpProcessingInfo);
            }  else  {
              _tmpAlarmData = null;
            }
            ArrayList<ImageContentEntity> _tmpImagesCollection_1 = null;
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
            _tmpImagesCollection_1 = _collectionImages.get(_tmpKey_3);
            if (_tmpImagesCollection_1 == null) {
              _tmpImagesCollection_1 = new ArrayList<ImageContentEntity>();
            }
            ArrayList<TrassirChannelContentEntity> _tmpTrassirChannelsCollection_1 = null;
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfId);
            _tmpTrassirChannelsCollection_1 = _collectionTrassirChannels.get(_tmpKey_4);
            if (_tmpTrassirChannelsCollection_1 == null) {
              _tmpTrassirChannelsCollection_1 = new ArrayList<TrassirChannelContentEntity>();
            }
            ArrayList<P2PChannelContentEntity> _tmpP2pChannelsCollection_1 = null;
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfId);
            _tmpP2pChannelsCollection_1 = _collectionP2pChannels.get(_tmpKey_5);
            if (_tmpP2pChannelsCollection_1 == null) {
              _tmpP2pChannelsCollection_1 = new ArrayList<P2PChannelContentEntity>();
            }
            _result = new Alarm(_tmpAlarmData,_tmpImagesCollection_1,_tmpTrassirChannelsCollection_1,_tmpP2pChannelsCollection_1);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement is released after its one use; the LiveData and Flowable queries keep
          // theirs until finalize because they run again.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // The category list with each category's last alarm, queried again whenever categories or the
  // view change.
  @Override
  public LiveData<List<AlarmCategory>> getAlarmCategories() {
    // Only categories whose last_alarm_id matches a row of the view appear. Those whose last alarm
    // is 'new', or 'read' and confirmable, come first; inside each group newer last alarms lead.
    // Example: a confirmable read alarm sorts ahead of any non-confirmable read one.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            cat.id,\n"
            + "            cat.name,\n"
            + "            cat.unprocessed,\n"
            + "            cat.muted,\n"
            + "            lastAlarm.id AS last_alarm_id,\n"
            + "            lastAlarm.created_ts AS last_alarm_created_ts,\n"
            + "            lastAlarm.device_name AS last_alarm_device_name,\n"
            + "            lastAlarm.description AS last_alarm_description\n"
            + "        FROM categories AS cat\n"
            + "        INNER JOIN alarms_with_pending_updates AS lastAlarm ON cat.last_alarm_id == lastAlarm.id\n"
            + "        ORDER BY\n"
            + "            case WHEN lastAlarm.status = 'new' OR (lastAlarm.confirmable = 1 AND lastAlarm.status = 'read') THEN 0 ELSE 1 END,\n"
            + "            lastAlarm.created_ts DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table names decide when the LiveData recomputes; false runs each recompute without a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"categories","alarms_with_pending_updates"}, false, new Callable<List<AlarmCategory>>() {
      @Override
      public List<AlarmCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUnprocessedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unprocessed");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "last_alarm_id");
          final int _cursorIndexOfCreatedTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "last_alarm_created_ts");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_alarm_device_name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "last_alarm_description");
          final List<AlarmCategory> _result = new ArrayList<AlarmCategory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AlarmCategory _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpUnprocessedCount;
            _tmpUnprocessedCount = _cursor.getInt(_cursorIndexOfUnprocessedCount);
            final boolean _tmpIsMuted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp != 0;
            final LastAlarm _tmpLastAlarm;
            // The join requires last_alarm_id to equal an id of the view, so that column is never
            // NULL here and LastAlarm is always built.
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfCreatedTimestampMicros) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDescription))) {
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final long _tmpCreatedTimestampMicros;
              _tmpCreatedTimestampMicros = _cursor.getLong(_cursorIndexOfCreatedTimestampMicros);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final String _tmpDescription;
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              _tmpLastAlarm = new LastAlarm(_tmpId_1,_tmpCreatedTimestampMicros,_tmpDeviceName,_tmpDescription);
            }  else  {
              _tmpLastAlarm = null;
            }
            _item = new AlarmCategory(_tmpId,_tmpName,_tmpUnprocessedCount,_tmpIsMuted,_tmpLastAlarm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object lives as long as the LiveData and is released only when this callable is
      // finalized, because every recompute reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the category's name, or null when no category has that id, and again after every change
  // to categories.
  @Override
  public LiveData<String> getAlarmCategoryName(final long categoryId) {
    final String _sql = "SELECT cat.name AS category_name FROM categories AS cat WHERE cat.id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"categories"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            // Column 0 is category_name, the only column selected.
            _result = _cursor.getString(0);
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

  // Reads the alarms table, not the pending-updates view, and recomputes only when alarms changes;
  // it emits null when the alarm row is missing.
  @Override
  public LiveData<AlarmProcessingInfo> getAlarmProcessingInfo(final long alarmId) {
    final String _sql = "SELECT confirmable, status, reviewer, review_ts FROM alarms WHERE id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alarmId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"alarms"}, false, new Callable<AlarmProcessingInfo>() {
      @Override
      public AlarmProcessingInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIsConfirmable = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmable");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final AlarmProcessingInfo _result;
          if(_cursor.moveToFirst()) {
            final boolean _tmpIsConfirmable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsConfirmable);
            _tmpIsConfirmable = _tmp != 0;
            final AlarmStatus _tmpStatus;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_1);
            final AlarmReviewInfo _tmpReviewInfo;
            if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final String _tmpReviewer;
              _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
              final long _tmpReviewTimestampMicros;
              _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
              _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
            }  else  {
              _tmpReviewInfo = null;
            }
            _result = new AlarmProcessingInfo(_tmpIsConfirmable,_tmpStatus,_tmpReviewInfo);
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

  @Override
  public Flowable<Integer> getTotalUnprocessedCount() {
    // SUM adds 1 for each row where the condition holds, and COALESCE turns the NULL sum of an
    // empty table into 0. Example: statuses new, confirmable read and non-confirmable read give 2.
    final String _sql = "SELECT COALESCE(SUM(status = 'new' OR (confirmable = 1 AND status = 'read')), 0) FROM alarms";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flowable runs the count again after every change to alarms.
    return RxRoom.createFlowable(__db, false, new String[]{"alarms"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // An aggregate without GROUP BY gives exactly one row, and COALESCE keeps it non-NULL,
            // so the emitted value is always an Integer of 0 or more.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  // One placeholder per id; a null element is bound as NULL and matches no row.
  @Override
  protected Object getAlarmsWithPendingUpdatesByIds(final List<Long> ids,
      final Continuation<? super List<AlarmWithPendingUpdatesView>> continuation) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM alarms_with_pending_updates WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count so that every position gets bound.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Reads the view directly, one AlarmWithPendingUpdatesView per row, without content lists.
    return CoroutinesRoom.execute(__db, false, new Callable<List<AlarmWithPendingUpdatesView>>() {
      @Override
      public List<AlarmWithPendingUpdatesView> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfPrimaryAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "primary_account");
          final int _cursorIndexOfCreatedTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "created_ts");
          final int _cursorIndexOfUtcOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "utc_offset_min");
          final int _cursorIndexOfDeviceGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "device_guid");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsConfirmable = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmable");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final List<AlarmWithPendingUpdatesView> _result = new ArrayList<AlarmWithPendingUpdatesView>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AlarmWithPendingUpdatesView _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final String _tmpPrimaryAccount;
            _tmpPrimaryAccount = _cursor.getString(_cursorIndexOfPrimaryAccount);
            final long _tmpCreatedTimestampMicros;
            _tmpCreatedTimestampMicros = _cursor.getLong(_cursorIndexOfCreatedTimestampMicros);
            final long _tmpUtcOffsetMinutes;
            _tmpUtcOffsetMinutes = _cursor.getLong(_cursorIndexOfUtcOffsetMinutes);
            final String _tmpDeviceGuid;
            _tmpDeviceGuid = _cursor.getString(_cursorIndexOfDeviceGuid);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            final DeviceType _tmpDeviceType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDeviceType);
            _tmpDeviceType = __alarmConverters.toDeviceType(_tmp);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final AlarmPriority _tmpPriority;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPriority);
            _tmpPriority = __alarmConverters.toAlarmPriority(_tmp_1);
            final AlarmProcessingInfo _tmpProcessingInfo;
            if (! (_cursor.isNull(_cursorIndexOfIsConfirmable) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final boolean _tmpIsConfirmable;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsConfirmable);
              _tmpIsConfirmable = _tmp_2 != 0;
              final AlarmStatus _tmpStatus;
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
              _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_3);
              final AlarmReviewInfo _tmpReviewInfo;
              if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
                final String _tmpReviewer;
                _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
                final long _tmpReviewTimestampMicros;
                _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
                _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
              }  else  {
                _tmpReviewInfo = null;
              }
              _tmpProcessingInfo = new AlarmProcessingInfo(_tmpIsConfirmable,_tmpStatus,_tmpReviewInfo);
            }  else  {
              _tmpProcessingInfo = null;
            }
            _item_1 = new AlarmWithPendingUpdatesView(_tmpId,_tmpCategoryId,_tmpPrimaryAccount,_tmpCreatedTimestampMicros,_tmpUtcOffsetMinutes,_tmpDeviceGuid,_tmpDeviceName,_tmpDeviceType,_tmpDescription,_tmpPriority,_tmpProcessingInfo);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Pending updates for a set of alarm ids, bound the same way as the view lookup above.
  @Override
  protected Object getPendingAlarmUpdatesByIds(final List<Long> alarmIds,
      final Continuation<? super List<PendingAlarmUpdateEntity>> continuation) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM pending_alarm_updates WHERE alarm_id IN (");
    final int _inputSize = alarmIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : alarmIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return CoroutinesRoom.execute(__db, false, new Callable<List<PendingAlarmUpdateEntity>>() {
      @Override
      public List<PendingAlarmUpdateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_id");
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "work_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final List<PendingAlarmUpdateEntity> _result = new ArrayList<PendingAlarmUpdateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingAlarmUpdateEntity _item_1;
            final long _tmpAlarmId;
            _tmpAlarmId = _cursor.getLong(_cursorIndexOfAlarmId);
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final AlarmStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __alarmConverters.toAlarmStatus(_tmp);
            final AlarmReviewInfo _tmpReviewInfo;
            if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final String _tmpReviewer;
              _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
              final long _tmpReviewTimestampMicros;
              _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
              _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
            }  else  {
              _tmpReviewInfo = null;
            }
            // A row whose reviewer and review_ts are both NULL yields an entity with null review
            // info.
            _item_1 = new PendingAlarmUpdateEntity(_tmpAlarmId,_tmpWorkId,_tmpStatus,_tmpReviewInfo);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // All pending updates recorded under one work id; a null workId matches nothing, as with the
  // delete.
  @Override
  protected Object getPendingAlarmUpdates(final String workId,
      final Continuation<? super List<PendingAlarmUpdateEntity>> continuation) {
    final String _sql = "SELECT * FROM pending_alarm_updates WHERE work_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workId);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<List<PendingAlarmUpdateEntity>>() {
      @Override
      public List<PendingAlarmUpdateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_id");
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "work_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final List<PendingAlarmUpdateEntity> _result = new ArrayList<PendingAlarmUpdateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingAlarmUpdateEntity _item;
            final long _tmpAlarmId;
            _tmpAlarmId = _cursor.getLong(_cursorIndexOfAlarmId);
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final AlarmStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __alarmConverters.toAlarmStatus(_tmp);
            final AlarmReviewInfo _tmpReviewInfo;
            if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final String _tmpReviewer;
              _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
              final long _tmpReviewTimestampMicros;
              _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
              _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
            }  else  {
              _tmpReviewInfo = null;
            }
            _item = new PendingAlarmUpdateEntity(_tmpAlarmId,_tmpWorkId,_tmpStatus,_tmpReviewInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the first row for the category, or null when it has none.
  @Override
  protected Object getPendingAlarmBatchUpdate(final long categoryId,
      final Continuation<? super PendingAlarmBatchUpdateEntity> continuation) {
    final String _sql = "SELECT category_id, filter, work_id, status, reviewer, review_ts FROM pending_alarm_batch_updates WHERE category_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return CoroutinesRoom.execute(__db, false, new Callable<PendingAlarmBatchUpdateEntity>() {
      @Override
      public PendingAlarmBatchUpdateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "work_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final PendingAlarmBatchUpdateEntity _result;
          if(_cursor.moveToFirst()) {
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final PendingAlarmBatchUpdateFilter _tmpFilter;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfFilter);
            // The stored filter string goes back through the converter; a NULL column is passed to
            // it as null.
            _tmpFilter = __alarmConverters.toPendingAlarmBatchUpdateFilter(_tmp);
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final AlarmStatus _tmpStatus;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_1);
            final AlarmReviewInfo _tmpReviewInfo;
            if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final String _tmpReviewer;
              _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
              final long _tmpReviewTimestampMicros;
              _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
              _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
            }  else  {
              _tmpReviewInfo = null;
            }
            _result = new PendingAlarmBatchUpdateEntity(_tmpCategoryId,_tmpFilter,_tmpWorkId,_tmpStatus,_tmpReviewInfo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Every batch update, in no set order since the query has no ORDER BY.
  @Override
  protected Object getPendingAlarmBatchUpdates(final Continuation<? super List<PendingAlarmBatchUpdateEntity>> continuation) {
    final String _sql = "SELECT category_id, filter, work_id, status, reviewer, review_ts FROM pending_alarm_batch_updates";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<PendingAlarmBatchUpdateEntity>>() {
      @Override
      public List<PendingAlarmBatchUpdateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "work_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReviewer = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewer");
          final int _cursorIndexOfReviewTimestampMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "review_ts");
          final List<PendingAlarmBatchUpdateEntity> _result = new ArrayList<PendingAlarmBatchUpdateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingAlarmBatchUpdateEntity _item;
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final PendingAlarmBatchUpdateFilter _tmpFilter;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfFilter);
            _tmpFilter = __alarmConverters.toPendingAlarmBatchUpdateFilter(_tmp);
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final AlarmStatus _tmpStatus;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_1);
            final AlarmReviewInfo _tmpReviewInfo;
            if (! (_cursor.isNull(_cursorIndexOfReviewer) && _cursor.isNull(_cursorIndexOfReviewTimestampMicros))) {
              final String _tmpReviewer;
              _tmpReviewer = _cursor.getString(_cursorIndexOfReviewer);
              final long _tmpReviewTimestampMicros;
              _tmpReviewTimestampMicros = _cursor.getLong(_cursorIndexOfReviewTimestampMicros);
              _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
            }  else  {
              _tmpReviewInfo = null;
            }
            _item = new PendingAlarmBatchUpdateEntity(_tmpCategoryId,_tmpFilter,_tmpWorkId,_tmpStatus,_tmpReviewInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Reads inside a transaction (the true flag plus an explicit begin) even though it writes
  // nothing; the transaction is marked successful only after all rows are read.
  @Override
  protected Object getCategoryEntitiesByIds(final List<Long> ids,
      final Continuation<? super List<CategoryEntity>> continuation) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM categories WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return CoroutinesRoom.execute(__db, true, new Callable<List<CategoryEntity>>() {
      @Override
      public List<CategoryEntity> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
            final int _cursorIndexOfUnprocessedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unprocessed");
            final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
            final int _cursorIndexOfLastAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_alarm_id");
            final List<CategoryEntity> _result = new ArrayList<CategoryEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final CategoryEntity _item_1;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              _tmpName = _cursor.getString(_cursorIndexOfName);
              final String _tmpDescription;
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              final int _tmpUnreadCount;
              _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
              final int _tmpUnprocessedCount;
              _tmpUnprocessedCount = _cursor.getInt(_cursorIndexOfUnprocessedCount);
              final boolean _tmpIsMuted;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsMuted);
              _tmpIsMuted = _tmp != 0;
              final Long _tmpLastAlarmId;
              // A NULL last_alarm_id stays a null Long, matching how the insert binds it.
              if (_cursor.isNull(_cursorIndexOfLastAlarmId)) {
                _tmpLastAlarmId = null;
              } else {
                _tmpLastAlarmId = _cursor.getLong(_cursorIndexOfLastAlarmId);
              }
              _item_1 = new CategoryEntity(_tmpId,_tmpName,_tmpDescription,_tmpUnreadCount,_tmpUnprocessedCount,_tmpIsMuted,_tmpLastAlarmId);
              _result.add(_item_1);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // All category ids; a NULL id would come back as a null element.
  @Override
  protected Object getCategoryIds(final Continuation<? super List<Long>> continuation) {
    final String _sql = "SELECT id FROM categories";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Id of the category's newest alarm by created_ts, or null when the category has none.
  @Override
  public Object getLastAlarmIdForCategory(final long categoryId,
      final Continuation<? super Long> continuation) {
    final String _sql = "SELECT id FROM alarms WHERE category_id == ? ORDER BY created_ts DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return CoroutinesRoom.execute(__db, false, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Deletes every category not in the list. The SQL is built and compiled on each call because the
  // placeholder count follows the list size; an empty list gives NOT IN (), which is true for
  // every row, so all categories are deleted.
  @Override
  protected Object deleteAbsentCategories(final List<Long> ids,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM categories WHERE id NOT IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes the listed categories; any Collection works, since only its size and iteration order
  // are used.
  @Override
  public Object deleteCategoriesByIds(final Collection<Long> ids,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM categories WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Runs a query built by the caller and maps each row through the lenient converter below, which
  // fills missing columns with defaults.
  @Override
  protected Object getAlarmEntities(final SupportSQLiteQuery query,
      final Continuation<? super List<AlarmEntity>> continuation) {
    final SupportSQLiteQuery _internalQuery = query;
    return CoroutinesRoom.execute(__db, false, new Callable<List<AlarmEntity>>() {
      @Override
      public List<AlarmEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _internalQuery, false, null);
        try {
          final List<AlarmEntity> _result = new ArrayList<AlarmEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AlarmEntity _item;
            _item = __entityCursorConverter_dsslClientDbEntityAlarmsAlarmEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, continuation);
  }

  // Appends image rows to the lists in _map whose key equals the row's alarm_id; an empty map
  // returns without running any query.
  private void __fetchRelationshipimageContentsAsdsslClientDbEntityAlarmsImageContentEntity(final LongSparseArray<ArrayList<ImageContentEntity>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // check if the size is too big, if so divide;
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Too many keys for one statement are split into chunks of MAX_BIND_PARAMETER_CNT and
      // fetched recursively. Example with a limit of 999 and 2100 keys: chunks of 999, 999 and
      // 102.
      LongSparseArray<ArrayList<ImageContentEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<ImageContentEntity>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        // valueAt puts the caller's own list objects into the chunk map, so rows appended by a
        // chunk fetch land in the lists the caller holds.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipimageContentsAsdsslClientDbEntityAlarmsImageContentEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ImageContentEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // The last, shorter chunk is fetched here; when the key count is an exact multiple of the
      // limit, nothing is left and no query runs.
      if(_tmpIndex > 0) {
        __fetchRelationshipimageContentsAsdsslClientDbEntityAlarmsImageContentEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`alarm_id`,`preview_url`,`thumbnail_url`,`image_url` FROM `image_contents` WHERE `alarm_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the sparse array's order, which is ascending by alarm id.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing; without an alarm_id column no row could be
      // matched, so the lists stay empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndex(_cursor, "preview_url");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndex(_cursor, "thumbnail_url");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndex(_cursor, "image_url");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A row whose alarm_id is not a key of this map is skipped.
        ArrayList<ImageContentEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ImageContentEntity _item_1;
          final String _tmpId;
          // Each missing column falls back to null or 0 instead of failing.
          if (_cursorIndexOfId == -1) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final long _tmpAlarmId;
          if (_cursorIndexOfAlarmId == -1) {
            _tmpAlarmId = 0;
          } else {
            _tmpAlarmId = _cursor.getLong(_cursorIndexOfAlarmId);
          }
          final String _tmpPreviewUrl;
          if (_cursorIndexOfPreviewUrl == -1) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbnailUrl;
          if (_cursorIndexOfThumbnailUrl == -1) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
          }
          final String _tmpImageUrl;
          if (_cursorIndexOfImageUrl == -1) {
            _tmpImageUrl = null;
          } else {
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
          }
          _item_1 = new ImageContentEntity(_tmpId,_tmpAlarmId,_tmpPreviewUrl,_tmpThumbnailUrl,_tmpImageUrl);
          // The row joins its alarm's list in the order the cursor returns it; this query has no
          // ORDER BY.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same chunk-and-append scheme as the image fetch, for the second content table with its seven
  // columns.
  private void __fetchRelationshiptrassirChannelContentsAsdsslClientDbEntityAlarmsTrassirChannelContentEntity(final LongSparseArray<ArrayList<TrassirChannelContentEntity>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // check if the size is too big, if so divide;
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<TrassirChannelContentEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<TrassirChannelContentEntity>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiptrassirChannelContentsAsdsslClientDbEntityAlarmsTrassirChannelContentEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TrassirChannelContentEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiptrassirChannelContentsAsdsslClientDbEntityAlarmsTrassirChannelContentEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`alarm_id`,`preview_url`,`thumbnail_url`,`server_guid`,`channel_guid`,`name` FROM `trassir_channel_contents` WHERE `alarm_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndex(_cursor, "preview_url");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndex(_cursor, "thumbnail_url");
      final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndex(_cursor, "server_guid");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndex(_cursor, "channel_guid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        ArrayList<TrassirChannelContentEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final TrassirChannelContentEntity _item_1;
          final String _tmpId;
          if (_cursorIndexOfId == -1) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final long _tmpAlarmId;
          if (_cursorIndexOfAlarmId == -1) {
            _tmpAlarmId = 0;
          } else {
            _tmpAlarmId = _cursor.getLong(_cursorIndexOfAlarmId);
          }
          final String _tmpPreviewUrl;
          if (_cursorIndexOfPreviewUrl == -1) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbnailUrl;
          if (_cursorIndexOfThumbnailUrl == -1) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
          }
          final String _tmpServerGuid;
          if (_cursorIndexOfServerGuid == -1) {
            _tmpServerGuid = null;
          } else {
            _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
          }
          final String _tmpChannelGuid;
          if (_cursorIndexOfChannelGuid == -1) {
            _tmpChannelGuid = null;
          } else {
            _tmpChannelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
          }
          final String _tmpName;
          if (_cursorIndexOfName == -1) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          _item_1 = new TrassirChannelContentEntity(_tmpId,_tmpAlarmId,_tmpPreviewUrl,_tmpThumbnailUrl,_tmpServerGuid,_tmpChannelGuid,_tmpName);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same scheme again, for p2p_channel_contents.
  private void __fetchRelationshipp2pChannelContentsAsdsslClientDbEntityAlarmsP2PChannelContentEntity(final LongSparseArray<ArrayList<P2PChannelContentEntity>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // check if the size is too big, if so divide;
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<P2PChannelContentEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<P2PChannelContentEntity>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipp2pChannelContentsAsdsslClientDbEntityAlarmsP2PChannelContentEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<P2PChannelContentEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipp2pChannelContentsAsdsslClientDbEntityAlarmsP2PChannelContentEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`alarm_id`,`preview_url`,`thumbnail_url`,`channel_guid`,`hub`,`name` FROM `p2p_channel_contents` WHERE `alarm_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndex(_cursor, "alarm_id");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndex(_cursor, "preview_url");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndex(_cursor, "thumbnail_url");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndex(_cursor, "channel_guid");
      final int _cursorIndexOfHub = CursorUtil.getColumnIndex(_cursor, "hub");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        ArrayList<P2PChannelContentEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final P2PChannelContentEntity _item_1;
          final String _tmpId;
          if (_cursorIndexOfId == -1) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final long _tmpAlarmId;
          if (_cursorIndexOfAlarmId == -1) {
            _tmpAlarmId = 0;
          } else {
            _tmpAlarmId = _cursor.getLong(_cursorIndexOfAlarmId);
          }
          final String _tmpPreviewUrl;
          if (_cursorIndexOfPreviewUrl == -1) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbnailUrl;
          if (_cursorIndexOfThumbnailUrl == -1) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
          }
          final String _tmpChannelGuid;
          if (_cursorIndexOfChannelGuid == -1) {
            _tmpChannelGuid = null;
          } else {
            _tmpChannelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
          }
          final String _tmpHub;
          if (_cursorIndexOfHub == -1) {
            _tmpHub = null;
          } else {
            _tmpHub = _cursor.getString(_cursorIndexOfHub);
          }
          final String _tmpName;
          if (_cursorIndexOfName == -1) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          _item_1 = new P2PChannelContentEntity(_tmpId,_tmpAlarmId,_tmpPreviewUrl,_tmpThumbnailUrl,_tmpChannelGuid,_tmpHub,_tmpName);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Builds an AlarmEntity from any cursor: missing columns become 0, null or false, so a query
  // that selects only some columns still maps.
  private AlarmEntity __entityCursorConverter_dsslClientDbEntityAlarmsAlarmEntity(Cursor cursor) {
    final AlarmEntity _entity;
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfCategoryId = cursor.getColumnIndex("category_id");
    final int _cursorIndexOfPrimaryAccount = cursor.getColumnIndex("primary_account");
    final int _cursorIndexOfCreatedTimestampMicros = cursor.getColumnIndex("created_ts");
    final int _cursorIndexOfUtcOffsetMinutes = cursor.getColumnIndex("utc_offset_min");
    final int _cursorIndexOfDeviceGuid = cursor.getColumnIndex("device_guid");
    final int _cursorIndexOfDeviceName = cursor.getColumnIndex("device_name");
    final int _cursorIndexOfDeviceType = cursor.getColumnIndex("device_type");
    final int _cursorIndexOfDescription = cursor.getColumnIndex("description");
    final int _cursorIndexOfPriority = cursor.getColumnIndex("priority");
    final int _cursorIndexOfIsConfirmable = cursor.getColumnIndex("confirmable");
    final int _cursorIndexOfStatus = cursor.getColumnIndex("status");
    final int _cursorIndexOfReviewer = cursor.getColumnIndex("reviewer");
    final int _cursorIndexOfReviewTimestampMicros = cursor.getColumnIndex("review_ts");
    final long _tmpId;
    if (_cursorIndexOfId == -1) {
      _tmpId = 0;
    } else {
      _tmpId = cursor.getLong(_cursorIndexOfId);
    }
    final long _tmpCategoryId;
    if (_cursorIndexOfCategoryId == -1) {
      _tmpCategoryId = 0;
    } else {
      _tmpCategoryId = cursor.getLong(_cursorIndexOfCategoryId);
    }
    final String _tmpPrimaryAccount;
    if (_cursorIndexOfPrimaryAccount == -1) {
      _tmpPrimaryAccount = null;
    } else {
      _tmpPrimaryAccount = cursor.getString(_cursorIndexOfPrimaryAccount);
    }
    final long _tmpCreatedTimestampMicros;
    if (_cursorIndexOfCreatedTimestampMicros == -1) {
      _tmpCreatedTimestampMicros = 0;
    } else {
      _tmpCreatedTimestampMicros = cursor.getLong(_cursorIndexOfCreatedTimestampMicros);
    }
    final long _tmpUtcOffsetMinutes;
    if (_cursorIndexOfUtcOffsetMinutes == -1) {
      _tmpUtcOffsetMinutes = 0;
    } else {
      _tmpUtcOffsetMinutes = cursor.getLong(_cursorIndexOfUtcOffsetMinutes);
    }
    final String _tmpDeviceGuid;
    if (_cursorIndexOfDeviceGuid == -1) {
      _tmpDeviceGuid = null;
    } else {
      _tmpDeviceGuid = cursor.getString(_cursorIndexOfDeviceGuid);
    }
    final String _tmpDeviceName;
    if (_cursorIndexOfDeviceName == -1) {
      _tmpDeviceName = null;
    } else {
      _tmpDeviceName = cursor.getString(_cursorIndexOfDeviceName);
    }
    final DeviceType _tmpDeviceType;
    if (_cursorIndexOfDeviceType == -1) {
      _tmpDeviceType = null;
    } else {
      final String _tmp;
      _tmp = cursor.getString(_cursorIndexOfDeviceType);
      _tmpDeviceType = __alarmConverters.toDeviceType(_tmp);
    }
    final String _tmpDescription;
    if (_cursorIndexOfDescription == -1) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final AlarmPriority _tmpPriority;
    if (_cursorIndexOfPriority == -1) {
      _tmpPriority = null;
    } else {
      final String _tmp_1;
      _tmp_1 = cursor.getString(_cursorIndexOfPriority);
      _tmpPriority = __alarmConverters.toAlarmPriority(_tmp_1);
    }
    final AlarmProcessingInfo _tmpProcessingInfo;
    // Processing info is built when at least one of its four columns is present and non-NULL.
    // Example: a cursor with only id and status gives confirmable false, the converted status and
    // no review info.
    if (! (( _cursorIndexOfIsConfirmable == -1 || cursor.isNull(_cursorIndexOfIsConfirmable)) && ( _cursorIndexOfStatus == -1 || cursor.isNull(_cursorIndexOfStatus)) && ( _cursorIndexOfReviewer == -1 || cursor.isNull(_cursorIndexOfReviewer)) && ( _cursorIndexOfReviewTimestampMicros == -1 || cursor.isNull(_cursorIndexOfReviewTimestampMicros)))) {
      final boolean _tmpIsConfirmable;
      if (_cursorIndexOfIsConfirmable == -1) {
        _tmpIsConfirmable = false;
      } else {
        final int _tmp_2;
        _tmp_2 = cursor.getInt(_cursorIndexOfIsConfirmable);
        _tmpIsConfirmable = _tmp_2 != 0;
      }
      final AlarmStatus _tmpStatus;
      if (_cursorIndexOfStatus == -1) {
        _tmpStatus = null;
      } else {
        final String _tmp_3;
        _tmp_3 = cursor.getString(_cursorIndexOfStatus);
        _tmpStatus = __alarmConverters.toAlarmStatus(_tmp_3);
      }
      final AlarmReviewInfo _tmpReviewInfo;
      // Review info needs reviewer or review_ts present and non-NULL; a missing review_ts column
      // becomes 0.
      if (! (( _cursorIndexOfReviewer == -1 || cursor.isNull(_cursorIndexOfReviewer)) && ( _cursorIndexOfReviewTimestampMicros == -1 || cursor.isNull(_cursorIndexOfReviewTimestampMicros)))) {
        final String _tmpReviewer;
        if (_cursorIndexOfReviewer == -1) {
          _tmpReviewer = null;
        } else {
          _tmpReviewer = cursor.getString(_cursorIndexOfReviewer);
        }
        final long _tmpReviewTimestampMicros;
        if (_cursorIndexOfReviewTimestampMicros == -1) {
          _tmpReviewTimestampMicros = 0;
        } else {
          _tmpReviewTimestampMicros = cursor.getLong(_cursorIndexOfReviewTimestampMicros);
        }
        _tmpReviewInfo = new AlarmReviewInfo(_tmpReviewer,_tmpReviewTimestampMicros);
      }  else  {
        _tmpReviewInfo = null;
      }
      _tmpProcessingInfo = new AlarmProcessingInfo(_tmpIsConfirmable,_tmpStatus,_tmpReviewInfo);
    }  else  {
      _tmpProcessingInfo = null;
    }
    // Fields whose column was absent hold the defaults chosen above, so the entity may differ from
    // the stored row.
    _entity = new AlarmEntity(_tmpId,_tmpCategoryId,_tmpPrimaryAccount,_tmpCreatedTimestampMicros,_tmpUtcOffsetMinutes,_tmpDeviceGuid,_tmpDeviceName,_tmpDeviceType,_tmpDescription,_tmpPriority,_tmpProcessingInfo);
    return _entity;
  }
}
