/*
 * Sets up, checks and clears the SQLite schema behind an alarms store through Room.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and validates seven
 * tables and two views, then hands that callback to the configured helper factory.
 * createInvalidationTracker tells Room which tables are observed and which base tables each view
 * reads, so writes to the underlying tables reach observers of the views. clearAllTables empties
 * every table in one transaction, and getAlarmsDao lazily builds a single DAO bound to this
 * database. The DDL in createAllTables, the expected shapes in onValidateSchema and the table
 * lists in the other methods describe one schema and must be changed together.
 */
package dssl.client.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dssl.client.db.dao.alarms.AlarmsDao;
import dssl.client.db.dao.alarms.AlarmsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies the open-helper, invalidation-tracker, clear-all and DAO hooks of the abstract
 * database; Room calls createOpenHelper and createInvalidationTracker while initialising the
 * instance from its configuration.
 */
@SuppressWarnings("unchecked")
public final class AlarmsDatabase_Impl extends AlarmsDatabase {
  /**
   * Null until the first getAlarmsDao call. It is volatile so that a DAO assigned inside the
   * synchronized block is seen by threads taking the unlocked fast path.
   */
  private volatile AlarmsDao _alarmsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. RoomOpenHelper compares the first hash string with
    // the identity hash stored in room_master_table on open; on a version change it runs
    // migrations or, when destructive fallback applies, calls dropAllTables and then
    // createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Category ids are supplied by the caller rather than generated, because id is a plain
        // INTEGER NOT NULL primary key. last_alarm_id may be null and has no foreign key, so
        // nothing forces it to point at an existing alarm.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `unread` INTEGER NOT NULL, `unprocessed` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `last_alarm_id` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `alarms` (`id` INTEGER NOT NULL, `category_id` INTEGER NOT NULL, `primary_account` TEXT NOT NULL, `created_ts` INTEGER NOT NULL, `utc_offset_min` INTEGER NOT NULL, `device_guid` TEXT NOT NULL, `device_name` TEXT, `device_type` TEXT, `description` TEXT, `priority` TEXT, `confirmable` INTEGER NOT NULL, `status` TEXT NOT NULL, `reviewer` TEXT, `review_ts` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`category_id`) REFERENCES `categories`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Indexes the child column of the foreign key so cascades and per-category lookups do not
        // scan the whole alarms table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_alarms_category_id` ON `alarms` (`category_id`)");
        // Content rows are keyed by a text id and hang off one alarm. The cascade chains, so
        // deleting a category removes its alarms and then their image rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_contents` (`id` TEXT NOT NULL, `alarm_id` INTEGER NOT NULL, `preview_url` TEXT, `thumbnail_url` TEXT, `image_url` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`alarm_id`) REFERENCES `alarms`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_image_contents_alarm_id` ON `image_contents` (`alarm_id`)");
        // Same cascade to alarms as image_contents. Here the server and channel identifiers are
        // required, while name and the URLs may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trassir_channel_contents` (`id` TEXT NOT NULL, `alarm_id` INTEGER NOT NULL, `preview_url` TEXT, `thumbnail_url` TEXT, `server_guid` TEXT NOT NULL, `channel_guid` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`alarm_id`) REFERENCES `alarms`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_trassir_channel_contents_alarm_id` ON `trassir_channel_contents` (`alarm_id`)");
        // Mirrors the previous channel table but has no server column. The hub column may be null
        // and channel_guid is required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `p2p_channel_contents` (`id` TEXT NOT NULL, `alarm_id` INTEGER NOT NULL, `preview_url` TEXT, `thumbnail_url` TEXT, `channel_guid` TEXT NOT NULL, `hub` TEXT, `name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`alarm_id`) REFERENCES `alarms`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_p2p_channel_contents_alarm_id` ON `p2p_channel_contents` (`alarm_id`)");
        // Keyed by alarm_id, so each alarm holds at most one pending update. There is no foreign
        // key, so deleting an alarm does not remove its pending row. The work_id index serves
        // lookups by work id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_alarm_updates` (`alarm_id` INTEGER NOT NULL, `work_id` TEXT NOT NULL, `status` TEXT NOT NULL, `reviewer` TEXT NOT NULL, `review_ts` INTEGER NOT NULL, PRIMARY KEY(`alarm_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_alarm_updates_work_id` ON `pending_alarm_updates` (`work_id`)");
        // One pending batch update per category because category_id is the primary key. All
        // columns are NOT NULL and there is no foreign key to categories.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_alarm_batch_updates` (`category_id` INTEGER NOT NULL, `filter` TEXT NOT NULL, `work_id` TEXT NOT NULL, `status` TEXT NOT NULL, `reviewer` TEXT NOT NULL, `review_ts` INTEGER NOT NULL, PRIMARY KEY(`category_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_alarm_batch_updates_work_id` ON `pending_alarm_batch_updates` (`work_id`)");
        // For each category, keeps the alarm with the largest id. Example: alarms 5 and 9 in
        // category 1 and alarm 7 in category 2 give rows 9 and 7. There is no IF NOT EXISTS, so
        // this relies on running against a fresh file or after dropAllTables has removed the view.
        _db.execSQL("CREATE VIEW `last_alarms` AS SELECT a.id, a.category_id, a.created_ts, a.utc_offset_min, a.device_name, a.description FROM alarms AS a\n        JOIN (SELECT category_id, MAX(id) AS id FROM alarms GROUP BY category_id) AS la\n        ON a.id == la.id");
        // The LEFT JOIN keeps every alarm exactly once, because pending_alarm_updates has at most
        // one row per alarm_id. COALESCE prefers the pending values. For example, an alarm with
        // status A and a pending row with status B shows B, and without a pending row it shows A.
        // Since the pending columns are NOT NULL, a present pending row supplies all three values.
        _db.execSQL("CREATE VIEW `alarms_with_pending_updates` AS SELECT id, category_id, primary_account, created_ts, utc_offset_min,\n               device_guid, device_name, device_type, description, priority, confirmable,\n               COALESCE(p.status, a.status) AS status,\n               COALESCE(p.reviewer, a.reviewer) AS reviewer,\n               COALESCE(p.review_ts, a.review_ts) AS review_ts\n        FROM alarms AS a\n        LEFT JOIN pending_alarm_updates AS p\n        ON a.id == p.alarm_id");
        // Room keeps the schema identity in this table. The hash written below must equal the
        // first hash string passed to RoomOpenHelper, or the next open treats the file as having a
        // different schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b70ca3e2c510389bb73c9d44bae4b4ab')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs during destructive migration. Tables and both views are removed so that
        // createAllTables, whose CREATE VIEW statements lack IF NOT EXISTS, can run again without
        // failing.
        _db.execSQL("DROP TABLE IF EXISTS `categories`");
        _db.execSQL("DROP TABLE IF EXISTS `alarms`");
        _db.execSQL("DROP TABLE IF EXISTS `image_contents`");
        _db.execSQL("DROP TABLE IF EXISTS `trassir_channel_contents`");
        _db.execSQL("DROP TABLE IF EXISTS `p2p_channel_contents`");
        _db.execSQL("DROP TABLE IF EXISTS `pending_alarm_updates`");
        _db.execSQL("DROP TABLE IF EXISTS `pending_alarm_batch_updates`");
        _db.execSQL("DROP VIEW IF EXISTS `last_alarms`");
        _db.execSQL("DROP VIEW IF EXISTS `alarms_with_pending_updates`");
        // mCallbacks is null when no callbacks were registered on the builder, so each forwarding
        // loop guards against that before iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database before initialising the tracker and calling callbacks, so work
        // they start runs against this connection.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the invalidation tracker on this connection before user callbacks run, so they
        // can already observe table changes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration and removes FTS sync triggers, which Room recreates for FTS
        // tables; the empty shadow-table map in createInvalidationTracker shows this schema
        // declares none.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCategories = new HashMap<String, TableInfo.Column>(7);
        // The arguments are column name, declared type, not-null flag, position in the primary key
        // (1 for the first key column, 0 for none) and default value. Here id is key position 1
        // and has no default.
        _columnsCategories.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("unprocessed", new TableInfo.Column("unprocessed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("muted", new TableInfo.Column("muted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("last_alarm_id", new TableInfo.Column("last_alarm_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Categories declares no foreign keys or indices, so the live table must have none either
        // for equals to pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        final TableInfo _existingCategories = TableInfo.read(_db, "categories");
        // TableInfo.read returns what SQLite reports for the named table. equals compares name,
        // columns, foreign keys and indices, so any change to the CREATE statement needs the
        // matching change here.
        if (! _infoCategories.equals(_existingCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "categories(dssl.client.db.entity.alarms.CategoryEntity).\n"
                  + " Expected:\n" + _infoCategories + "\n"
                  + " Found:\n" + _existingCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsAlarms = new HashMap<String, TableInfo.Column>(14);
        _columnsAlarms.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("primary_account", new TableInfo.Column("primary_account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("created_ts", new TableInfo.Column("created_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("utc_offset_min", new TableInfo.Column("utc_offset_min", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("device_guid", new TableInfo.Column("device_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("device_type", new TableInfo.Column("device_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("priority", new TableInfo.Column("priority", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("confirmable", new TableInfo.Column("confirmable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("reviewer", new TableInfo.Column("reviewer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarms.put("review_ts", new TableInfo.Column("review_ts", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarms = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns. Both actions are CASCADE, matching the clause in the CREATE
        // TABLE for alarms.
        _foreignKeysAlarms.add(new TableInfo.ForeignKey("categories", "CASCADE", "CASCADE", Arrays.asList("category_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAlarms = new HashSet<TableInfo.Index>(1);
        // The index name, non-unique flag and column list must match the CREATE INDEX statement
        // exactly, or validation fails.
        _indicesAlarms.add(new TableInfo.Index("index_alarms_category_id", false, Arrays.asList("category_id")));
        final TableInfo _infoAlarms = new TableInfo("alarms", _columnsAlarms, _foreignKeysAlarms, _indicesAlarms);
        final TableInfo _existingAlarms = TableInfo.read(_db, "alarms");
        if (! _infoAlarms.equals(_existingAlarms)) {
          return new RoomOpenHelper.ValidationResult(false, "alarms(dssl.client.db.entity.alarms.AlarmEntity).\n"
                  + " Expected:\n" + _infoAlarms + "\n"
                  + " Found:\n" + _existingAlarms);
        }
        final HashMap<String, TableInfo.Column> _columnsImageContents = new HashMap<String, TableInfo.Column>(5);
        // A text primary key, unlike the integer keys of categories and alarms.
        _columnsImageContents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageContents.put("alarm_id", new TableInfo.Column("alarm_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageContents.put("preview_url", new TableInfo.Column("preview_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageContents.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageContents.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImageContents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysImageContents.add(new TableInfo.ForeignKey("alarms", "CASCADE", "CASCADE", Arrays.asList("alarm_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesImageContents = new HashSet<TableInfo.Index>(1);
        _indicesImageContents.add(new TableInfo.Index("index_image_contents_alarm_id", false, Arrays.asList("alarm_id")));
        final TableInfo _infoImageContents = new TableInfo("image_contents", _columnsImageContents, _foreignKeysImageContents, _indicesImageContents);
        final TableInfo _existingImageContents = TableInfo.read(_db, "image_contents");
        if (! _infoImageContents.equals(_existingImageContents)) {
          return new RoomOpenHelper.ValidationResult(false, "image_contents(dssl.client.db.entity.alarms.ImageContentEntity).\n"
                  + " Expected:\n" + _infoImageContents + "\n"
                  + " Found:\n" + _existingImageContents);
        }
        final HashMap<String, TableInfo.Column> _columnsTrassirChannelContents = new HashMap<String, TableInfo.Column>(7);
        _columnsTrassirChannelContents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("alarm_id", new TableInfo.Column("alarm_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("preview_url", new TableInfo.Column("preview_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("server_guid", new TableInfo.Column("server_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("channel_guid", new TableInfo.Column("channel_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrassirChannelContents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrassirChannelContents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTrassirChannelContents.add(new TableInfo.ForeignKey("alarms", "CASCADE", "CASCADE", Arrays.asList("alarm_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTrassirChannelContents = new HashSet<TableInfo.Index>(1);
        _indicesTrassirChannelContents.add(new TableInfo.Index("index_trassir_channel_contents_alarm_id", false, Arrays.asList("alarm_id")));
        final TableInfo _infoTrassirChannelContents = new TableInfo("trassir_channel_contents", _columnsTrassirChannelContents, _foreignKeysTrassirChannelContents, _indicesTrassirChannelContents);
        final TableInfo _existingTrassirChannelContents = TableInfo.read(_db, "trassir_channel_contents");
        if (! _infoTrassirChannelContents.equals(_existingTrassirChannelContents)) {
          return new RoomOpenHelper.ValidationResult(false, "trassir_channel_contents(dssl.client.db.entity.alarms.TrassirChannelContentEntity).\n"
                  + " Expected:\n" + _infoTrassirChannelContents + "\n"
                  + " Found:\n" + _existingTrassirChannelContents);
        }
        final HashMap<String, TableInfo.Column> _columnsP2pChannelContents = new HashMap<String, TableInfo.Column>(7);
        _columnsP2pChannelContents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("alarm_id", new TableInfo.Column("alarm_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("preview_url", new TableInfo.Column("preview_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("channel_guid", new TableInfo.Column("channel_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("hub", new TableInfo.Column("hub", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsP2pChannelContents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysP2pChannelContents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysP2pChannelContents.add(new TableInfo.ForeignKey("alarms", "CASCADE", "CASCADE", Arrays.asList("alarm_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesP2pChannelContents = new HashSet<TableInfo.Index>(1);
        _indicesP2pChannelContents.add(new TableInfo.Index("index_p2p_channel_contents_alarm_id", false, Arrays.asList("alarm_id")));
        final TableInfo _infoP2pChannelContents = new TableInfo("p2p_channel_contents", _columnsP2pChannelContents, _foreignKeysP2pChannelContents, _indicesP2pChannelContents);
        final TableInfo _existingP2pChannelContents = TableInfo.read(_db, "p2p_channel_contents");
        if (! _infoP2pChannelContents.equals(_existingP2pChannelContents)) {
          return new RoomOpenHelper.ValidationResult(false, "p2p_channel_contents(dssl.client.db.entity.alarms.P2PChannelContentEntity).\n"
                  + " Expected:\n" + _infoP2pChannelContents + "\n"
                  + " Found:\n" + _existingP2pChannelContents);
        }
        final HashMap<String, TableInfo.Column> _columnsPendingAlarmUpdates = new HashMap<String, TableInfo.Column>(5);
        // alarm_id is both the only key column and free of any foreign key, matching the CREATE
        // TABLE for pending_alarm_updates.
        _columnsPendingAlarmUpdates.put("alarm_id", new TableInfo.Column("alarm_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmUpdates.put("work_id", new TableInfo.Column("work_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmUpdates.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmUpdates.put("reviewer", new TableInfo.Column("reviewer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmUpdates.put("review_ts", new TableInfo.Column("review_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingAlarmUpdates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingAlarmUpdates = new HashSet<TableInfo.Index>(1);
        _indicesPendingAlarmUpdates.add(new TableInfo.Index("index_pending_alarm_updates_work_id", false, Arrays.asList("work_id")));
        final TableInfo _infoPendingAlarmUpdates = new TableInfo("pending_alarm_updates", _columnsPendingAlarmUpdates, _foreignKeysPendingAlarmUpdates, _indicesPendingAlarmUpdates);
        final TableInfo _existingPendingAlarmUpdates = TableInfo.read(_db, "pending_alarm_updates");
        if (! _infoPendingAlarmUpdates.equals(_existingPendingAlarmUpdates)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_alarm_updates(dssl.client.db.entity.alarms.PendingAlarmUpdateEntity).\n"
                  + " Expected:\n" + _infoPendingAlarmUpdates + "\n"
                  + " Found:\n" + _existingPendingAlarmUpdates);
        }
        final HashMap<String, TableInfo.Column> _columnsPendingAlarmBatchUpdates = new HashMap<String, TableInfo.Column>(6);
        _columnsPendingAlarmBatchUpdates.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmBatchUpdates.put("filter", new TableInfo.Column("filter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmBatchUpdates.put("work_id", new TableInfo.Column("work_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmBatchUpdates.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmBatchUpdates.put("reviewer", new TableInfo.Column("reviewer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAlarmBatchUpdates.put("review_ts", new TableInfo.Column("review_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingAlarmBatchUpdates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingAlarmBatchUpdates = new HashSet<TableInfo.Index>(1);
        _indicesPendingAlarmBatchUpdates.add(new TableInfo.Index("index_pending_alarm_batch_updates_work_id", false, Arrays.asList("work_id")));
        final TableInfo _infoPendingAlarmBatchUpdates = new TableInfo("pending_alarm_batch_updates", _columnsPendingAlarmBatchUpdates, _foreignKeysPendingAlarmBatchUpdates, _indicesPendingAlarmBatchUpdates);
        final TableInfo _existingPendingAlarmBatchUpdates = TableInfo.read(_db, "pending_alarm_batch_updates");
        if (! _infoPendingAlarmBatchUpdates.equals(_existingPendingAlarmBatchUpdates)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_alarm_batch_updates(dssl.client.db.entity.alarms.PendingAlarmBatchUpdateEntity).\n"
                  + " Expected:\n" + _infoPendingAlarmBatchUpdates + "\n"
                  + " Found:\n" + _existingPendingAlarmBatchUpdates);
        }
        // ViewInfo compares the stored SQL text of the view, so this string must match the CREATE
        // VIEW in createAllTables exactly, including newlines and spaces.
        final ViewInfo _infoLastAlarms = new ViewInfo("last_alarms", "CREATE VIEW `last_alarms` AS SELECT a.id, a.category_id, a.created_ts, a.utc_offset_min, a.device_name, a.description FROM alarms AS a\n        JOIN (SELECT category_id, MAX(id) AS id FROM alarms GROUP BY category_id) AS la\n        ON a.id == la.id");
        final ViewInfo _existingLastAlarms = ViewInfo.read(_db, "last_alarms");
        if (! _infoLastAlarms.equals(_existingLastAlarms)) {
          return new RoomOpenHelper.ValidationResult(false, "last_alarms(dssl.client.db.entity.alarms.LastAlarmView).\n"
                  + " Expected:\n" + _infoLastAlarms + "\n"
                  + " Found:\n" + _existingLastAlarms);
        }
        // The same exact-text rule applies here. Editing the view's SQL in only one of the two
        // places makes every open fail validation.
        final ViewInfo _infoAlarmsWithPendingUpdates = new ViewInfo("alarms_with_pending_updates", "CREATE VIEW `alarms_with_pending_updates` AS SELECT id, category_id, primary_account, created_ts, utc_offset_min,\n               device_guid, device_name, device_type, description, priority, confirmable,\n               COALESCE(p.status, a.status) AS status,\n               COALESCE(p.reviewer, a.reviewer) AS reviewer,\n               COALESCE(p.review_ts, a.review_ts) AS review_ts\n        FROM alarms AS a\n        LEFT JOIN pending_alarm_updates AS p\n        ON a.id == p.alarm_id");
        final ViewInfo _existingAlarmsWithPendingUpdates = ViewInfo.read(_db, "alarms_with_pending_updates");
        if (! _infoAlarmsWithPendingUpdates.equals(_existingAlarmsWithPendingUpdates)) {
          return new RoomOpenHelper.ValidationResult(false, "alarms_with_pending_updates(dssl.client.db.entity.alarms.AlarmWithPendingUpdatesView).\n"
                  + " Expected:\n" + _infoAlarmsWithPendingUpdates + "\n"
                  + " Found:\n" + _existingAlarmsWithPendingUpdates);
        }
        // Reached only when all seven tables and both views match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b70ca3e2c510389bb73c9d44bae4b4ab", "dd1fc440fdcf1bfa46eb3f370c2288c3");
    // Combines the app context and database name from the configuration with the open callback
    // built above. The callback is what drives creation, migration, opening and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory held in the configuration, so the builder decides which
    // SQLite helper implementation is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table here has an FTS shadow table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Maps each view to the base tables it reads. A write to alarms invalidates observers of both
    // views, while a write to pending_alarm_updates only affects alarms_with_pending_updates.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(2);
    HashSet<String> _tables = new HashSet<String>(1);
    _tables.add("alarms");
    _viewTables.put("last_alarms", _tables);
    _tables = new HashSet<String>(2);
    _tables.add("alarms");
    _tables.add("pending_alarm_updates");
    _viewTables.put("alarms_with_pending_updates", _tables);
    // Lists every observed table; a table missing here would never notify observers when it
    // changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "categories","alarms","image_contents","trassir_channel_contents","p2p_channel_contents","pending_alarm_updates","pending_alarm_batch_updates");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring checks to commit lets the deletes below run in any order without a
        // parent-before-child failure midway.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting categories first already cascades to alarms and their content rows. The remaining
      // deletes clear whatever the cascades left, including the pending tables, which have no
      // foreign keys.
      _db.execSQL("DELETE FROM `categories`");
      _db.execSQL("DELETE FROM `alarms`");
      _db.execSQL("DELETE FROM `image_contents`");
      _db.execSQL("DELETE FROM `trassir_channel_contents`");
      _db.execSQL("DELETE FROM `p2p_channel_contents`");
      _db.execSQL("DELETE FROM `pending_alarm_updates`");
      _db.execSQL("DELETE FROM `pending_alarm_batch_updates`");
      super.setTransactionSuccessful();
    } finally {
      // Commits when setTransactionSuccessful was reached and rolls back otherwise. Either way,
      // the cleanup below still runs.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log back into the main file. The returned cursor
      // is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open. In that case the freed pages are not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AlarmsDao getAlarmsDao() {
    // Fast path without locking once the DAO exists.
    if (_alarmsDao != null) {
      return _alarmsDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads racing past the first check build only
        // one DAO.
        if(_alarmsDao == null) {
          _alarmsDao = new AlarmsDao_Impl(this);
        }
        return _alarmsDao;
      }
    }
  }
}
