/*
 * Defines the concrete Room database behind MainDatabase: nine tables, schema version 7, and one
 * lazily built DAO per table group. On first open, the RoomOpenHelper delegate creates the tables,
 * indices and foreign keys. On every open it turns on foreign-key enforcement and starts the
 * invalidation tracker. When an existing file is opened, onValidateSchema compares each live table
 * against the expected layout. clearAllTables empties every table in one transaction and then
 * compacts the file. DAO getters build their implementation on first use and hand the same
 * instance back afterwards.
 */
package dssl.client.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.CameraPlaceholdersDao_Impl;
import dssl.client.db.dao.ChannelStatisticsDao;
import dssl.client.db.dao.ChannelStatisticsDao_Impl;
import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.ChannelsDao_Impl;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao_Impl;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.CloudUsersDao_Impl;
import dssl.client.db.dao.PurchaseDao;
import dssl.client.db.dao.PurchaseDao_Impl;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.dao.ServersDao_Impl;
import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateChannelsDao_Impl;
import dssl.client.db.dao.TemplateDao;
import dssl.client.db.dao.TemplateDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The warnings are silenced because the Room helper types used below include deprecated and
 * raw-typed APIs; suppressing them changes nothing at runtime.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MainDatabase_Impl extends MainDatabase {
  // Each of the nine volatile DAO fields stays null until its getter first runs. After that, every
  // caller gets the same instance for the life of this database object.
  private volatile PurchaseDao _purchaseDao;

  private volatile CloudUsersDao _cloudUsersDao;

  private volatile ServersDao _serversDao;

  private volatile CameraPlaceholdersDao _cameraPlaceholdersDao;

  private volatile ChannelsDao _channelsDao;

  private volatile ChannelStatisticsDao _channelStatisticsDao;

  private volatile TemplateDao _templateDao;

  private volatile TemplateChannelsDao _templateChannelsDao;

  private volatile CloudServerOfflineCapabilitiesDao _cloudServerOfflineCapabilitiesDao;

  // Room calls this once while building the database, and every connection comes from the helper
  // it returns. The callback wraps the delegate below, so create, open, migrate and validate all
  // pass through the delegate's methods.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 7 passed to the delegate is the schema version. The first string passed after the
    // delegate must equal the value written into room_master_table in createAllTables. If a stored
    // value differs, Room rejects the file instead of opening it with a mismatched schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      // Runs only when the database file is new, or after dropAllTables during a destructive
      // migration. IF NOT EXISTS keeps each statement harmless if a table is already there.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // order_id is a TEXT primary key, so a second insert with the same order_id is a conflict
        // rather than a new row. Every other purchase column may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `unconfirmed_purchases` (`order_id` TEXT NOT NULL, `package_name` TEXT, `product_id` TEXT, `purchase_time` TEXT, `purchase_state` TEXT, `developer_payload` TEXT, `purchase_token` TEXT, PRIMARY KEY(`order_id`))");
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted user. Offline-capability
        // rows point at these ids, so a reused id could be misread as the old user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL)");
        // The unique index allows only one cloud_users row per username; inserting a duplicate
        // name fails with a constraint error.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cloud_users_username` ON `cloud_users` (`username`)");
        // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid, and SQLite may
        // reuse the id of a deleted server for a later insert. sdk_port, video_port, fingerprint
        // and server_connection_key are the only nullable columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `servers` (`id` INTEGER NOT NULL, `server_guid` TEXT NOT NULL, `registrator_type` TEXT NOT NULL, `name` TEXT NOT NULL, `connection_name` TEXT NOT NULL, `address` TEXT NOT NULL, `sdk_port` INTEGER, `video_port` INTEGER, `user` TEXT NOT NULL, `password` TEXT NOT NULL, `fingerprint` TEXT, `server_connection_key` TEXT, `show_network_channels` INTEGER NOT NULL, `use_cloud_login` INTEGER NOT NULL, `is_enabled` INTEGER NOT NULL, `is_added` INTEGER NOT NULL, `last_view_time_stamp` INTEGER NOT NULL, `frequency_use` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
        // SQLite treats NULLs as distinct in unique indices. Two servers with the same address and
        // a NULL sdk_port are both accepted; the same address with sdk_port 8080 twice is
        // rejected.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_servers_address_sdk_port` ON `servers` (`address`, `sdk_port`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camera_placeholders` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `user` TEXT NOT NULL, PRIMARY KEY(`guid`))");
        // One row per (cloud user, server) pair. Deleting either the user or the server removes
        // the row through ON DELETE CASCADE, but only while foreign keys are on, which onOpen
        // sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_server_offline_capabilities` (`cloud_user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `serialized_trails` TEXT, `offline_password` TEXT, PRIMARY KEY(`cloud_user_id`, `server_id`), FOREIGN KEY(`cloud_user_id`) REFERENCES `cloud_users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`server_id`) REFERENCES `servers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // cloud_user_id leads the primary key, so the key cannot serve searches by server_id
        // alone. This index serves those searches, including the cascade lookup when a server is
        // deleted.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_server_offline_capabilities_server_id` ON `cloud_server_offline_capabilities` (`server_id`)");
        // The key is the pair (guid, server_guid), so one guid may appear once per server.
        // Inserting guid "a" for servers "s1" and "s2" gives two rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `parent_name` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
        // server_guid is the second primary-key column, so lookups by server alone need this
        // separate index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_server_guid` ON `channels` (`server_guid`)");
        // viewCount keeps its camel-case spelling, and onValidateSchema expects exactly that
        // column name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channel_statistics` (`guid` TEXT NOT NULL, `viewCount` INTEGER NOT NULL, PRIMARY KEY(`guid`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_statistics_guid` ON `channel_statistics` (`guid`)");
        // Template ids have no AUTOINCREMENT, so they follow the same rowid rules as server ids.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `templates` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `pattern` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Deleting a template removes its template_channels rows by cascade. channel_id is plain
        // TEXT with no foreign key, so channel rows and template entries are not tied together by
        // the database.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `template_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `template_id` INTEGER NOT NULL, `channel_id` TEXT NOT NULL, `position` TEXT NOT NULL, FOREIGN KEY(`template_id`) REFERENCES `templates`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Room reads this bookkeeping table on later opens to check the stored schema hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single bookkeeping row, rewritten each time the tables are
        // created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '814a537aebcd27b51705a22d242496b7')");
      }

      // Called by Room for a destructive migration; all data in these tables is lost, and
      // createAllTables then runs again.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not dropped here; createAllTables overwrites its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `unconfirmed_purchases`");
        _db.execSQL("DROP TABLE IF EXISTS `cloud_users`");
        _db.execSQL("DROP TABLE IF EXISTS `servers`");
        _db.execSQL("DROP TABLE IF EXISTS `camera_placeholders`");
        _db.execSQL("DROP TABLE IF EXISTS `cloud_server_offline_capabilities`");
        _db.execSQL("DROP TABLE IF EXISTS `channels`");
        _db.execSQL("DROP TABLE IF EXISTS `channel_statistics`");
        _db.execSQL("DROP TABLE IF EXISTS `templates`");
        _db.execSQL("DROP TABLE IF EXISTS `template_channels`");
        // mCallbacks holds the callbacks registered when the database was built and may be null.
        // Each callback is told about the destructive migration after the tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file and only passes the event on to the registered
      // callbacks in order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation, migration or validation has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored before anything else, because the tracker setup and the
        // callbacks below may use the database object.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change-tracking state in this connection, so table writes can be reported to
        // the InvalidationTracker built in createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before any migration step; it removes the full-text-search sync triggers Room
      // maintains so migrations can change tables freely.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Called when an existing file is opened without needing creation. For each table, in
      // creation order, it builds the expected TableInfo from columns, foreign keys and indices,
      // then reads the live one. The first table that differs returns a failed result, and no
      // later tables are checked.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, declared type, NOT NULL flag, primary-key position and
        // default value. A position of 0 means the column is not part of the key; 1 and up give
        // its place in a composite key.
        final HashMap<String, TableInfo.Column> _columnsUnconfirmedPurchases = new HashMap<String, TableInfo.Column>(7);
        _columnsUnconfirmedPurchases.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("purchase_time", new TableInfo.Column("purchase_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("purchase_state", new TableInfo.Column("purchase_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("developer_payload", new TableInfo.Column("developer_payload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnconfirmedPurchases.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnconfirmedPurchases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnconfirmedPurchases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnconfirmedPurchases = new TableInfo("unconfirmed_purchases", _columnsUnconfirmedPurchases, _foreignKeysUnconfirmedPurchases, _indicesUnconfirmedPurchases);
        // TableInfo.read asks SQLite for the table's columns, foreign keys and indices as they
        // exist on disk right now.
        final TableInfo _existingUnconfirmedPurchases = TableInfo.read(_db, "unconfirmed_purchases");
        // equals compares columns, foreign keys and indices together. A missing column, a changed
        // type or a dropped index each makes this table fail.
        if (!_infoUnconfirmedPurchases.equals(_existingUnconfirmedPurchases)) {
          // The failure text names the table and its entity, then prints the expected and found
          // layouts, so the differing part can be spotted by comparing the two.
          return new RoomOpenHelper.ValidationResult(false, "unconfirmed_purchases(dssl.client.billing.Purchase).\n"
                  + " Expected:\n" + _infoUnconfirmedPurchases + "\n"
                  + " Found:\n" + _existingUnconfirmedPurchases);
        }
        final HashMap<String, TableInfo.Column> _columnsCloudUsers = new HashMap<String, TableInfo.Column>(2);
        _columnsCloudUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudUsers.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudUsers = new HashSet<TableInfo.Index>(1);
        // The true flag marks the index as unique. It must match the UNIQUE keyword in
        // createAllTables, or validation fails even though the column lists match.
        _indicesCloudUsers.add(new TableInfo.Index("index_cloud_users_username", true, Arrays.asList("username")));
        final TableInfo _infoCloudUsers = new TableInfo("cloud_users", _columnsCloudUsers, _foreignKeysCloudUsers, _indicesCloudUsers);
        final TableInfo _existingCloudUsers = TableInfo.read(_db, "cloud_users");
        if (!_infoCloudUsers.equals(_existingCloudUsers)) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_users(dssl.client.db.entity.CloudUserEntity).\n"
                  + " Expected:\n" + _infoCloudUsers + "\n"
                  + " Found:\n" + _existingCloudUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsServers = new HashMap<String, TableInfo.Column>(18);
        _columnsServers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("server_guid", new TableInfo.Column("server_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("registrator_type", new TableInfo.Column("registrator_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("connection_name", new TableInfo.Column("connection_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // false here matches the nullable sdk_port column in the CREATE statement; declaring it
        // NOT NULL in one place only would fail validation.
        _columnsServers.put("sdk_port", new TableInfo.Column("sdk_port", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("video_port", new TableInfo.Column("video_port", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("user", new TableInfo.Column("user", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("server_connection_key", new TableInfo.Column("server_connection_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("show_network_channels", new TableInfo.Column("show_network_channels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("use_cloud_login", new TableInfo.Column("use_cloud_login", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("is_added", new TableInfo.Column("is_added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("last_view_time_stamp", new TableInfo.Column("last_view_time_stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServers.put("frequency_use", new TableInfo.Column("frequency_use", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServers = new HashSet<TableInfo.Index>(2);
        _indicesServers.add(new TableInfo.Index("index_servers_server_guid_registrator_type", false, Arrays.asList("server_guid", "registrator_type")));
        _indicesServers.add(new TableInfo.Index("index_servers_address_sdk_port", true, Arrays.asList("address", "sdk_port")));
        final TableInfo _infoServers = new TableInfo("servers", _columnsServers, _foreignKeysServers, _indicesServers);
        final TableInfo _existingServers = TableInfo.read(_db, "servers");
        if (!_infoServers.equals(_existingServers)) {
          return new RoomOpenHelper.ValidationResult(false, "servers(dssl.client.db.entity.ServerEntity).\n"
                  + " Expected:\n" + _infoServers + "\n"
                  + " Found:\n" + _existingServers);
        }
        final HashMap<String, TableInfo.Column> _columnsCameraPlaceholders = new HashMap<String, TableInfo.Column>(3);
        _columnsCameraPlaceholders.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCameraPlaceholders.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCameraPlaceholders.put("user", new TableInfo.Column("user", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCameraPlaceholders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCameraPlaceholders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCameraPlaceholders = new TableInfo("camera_placeholders", _columnsCameraPlaceholders, _foreignKeysCameraPlaceholders, _indicesCameraPlaceholders);
        final TableInfo _existingCameraPlaceholders = TableInfo.read(_db, "camera_placeholders");
        if (!_infoCameraPlaceholders.equals(_existingCameraPlaceholders)) {
          return new RoomOpenHelper.ValidationResult(false, "camera_placeholders(dssl.client.db.entity.CameraPlaceholderModel).\n"
                  + " Expected:\n" + _infoCameraPlaceholders + "\n"
                  + " Found:\n" + _existingCameraPlaceholders);
        }
        final HashMap<String, TableInfo.Column> _columnsCloudServerOfflineCapabilities = new HashMap<String, TableInfo.Column>(4);
        // cloud_user_id is position 1 and server_id is position 2, matching the order in PRIMARY
        // KEY(cloud_user_id, server_id).
        _columnsCloudServerOfflineCapabilities.put("cloud_user_id", new TableInfo.Column("cloud_user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudServerOfflineCapabilities.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudServerOfflineCapabilities.put("serialized_trails", new TableInfo.Column("serialized_trails", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudServerOfflineCapabilities.put("offline_password", new TableInfo.Column("offline_password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudServerOfflineCapabilities = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. The order must match the clause in
        // createAllTables.
        _foreignKeysCloudServerOfflineCapabilities.add(new TableInfo.ForeignKey("cloud_users", "CASCADE", "NO ACTION", Arrays.asList("cloud_user_id"), Arrays.asList("id")));
        _foreignKeysCloudServerOfflineCapabilities.add(new TableInfo.ForeignKey("servers", "CASCADE", "NO ACTION", Arrays.asList("server_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCloudServerOfflineCapabilities = new HashSet<TableInfo.Index>(1);
        _indicesCloudServerOfflineCapabilities.add(new TableInfo.Index("index_cloud_server_offline_capabilities_server_id", false, Arrays.asList("server_id")));
        final TableInfo _infoCloudServerOfflineCapabilities = new TableInfo("cloud_server_offline_capabilities", _columnsCloudServerOfflineCapabilities, _foreignKeysCloudServerOfflineCapabilities, _indicesCloudServerOfflineCapabilities);
        final TableInfo _existingCloudServerOfflineCapabilities = TableInfo.read(_db, "cloud_server_offline_capabilities");
        if (!_infoCloudServerOfflineCapabilities.equals(_existingCloudServerOfflineCapabilities)) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_server_offline_capabilities(dssl.client.db.entity.CloudServerOfflineCapabilityEntity).\n"
                  + " Expected:\n" + _infoCloudServerOfflineCapabilities + "\n"
                  + " Found:\n" + _existingCloudServerOfflineCapabilities);
        }
        final HashMap<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(16);
        _columnsChannels.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("origin", new TableInfo.Column("origin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("have_mainstream", new TableInfo.Column("have_mainstream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("have_substream", new TableInfo.Column("have_substream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("codec", new TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("remote_name", new TableInfo.Column("remote_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("parent_name", new TableInfo.Column("parent_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 places server_guid second in the composite key, after guid at position 1.
        _columnsChannels.put("server_guid", new TableInfo.Column("server_guid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("remote_guid", new TableInfo.Column("remote_guid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("ratio_type", new TableInfo.Column("ratio_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("ratio_value", new TableInfo.Column("ratio_value", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("is_merged", new TableInfo.Column("is_merged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("have_voice_comm", new TableInfo.Column("have_voice_comm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("is_removed", new TableInfo.Column("is_removed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("resource_type", new TableInfo.Column("resource_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(1);
        _indicesChannels.add(new TableInfo.Index("index_channels_server_guid", false, Arrays.asList("server_guid")));
        final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
        final TableInfo _existingChannels = TableInfo.read(_db, "channels");
        if (!_infoChannels.equals(_existingChannels)) {
          return new RoomOpenHelper.ValidationResult(false, "channels(dssl.client.db.entity.ChannelModel).\n"
                  + " Expected:\n" + _infoChannels + "\n"
                  + " Found:\n" + _existingChannels);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelStatistics = new HashMap<String, TableInfo.Column>(2);
        _columnsChannelStatistics.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelStatistics.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelStatistics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannelStatistics = new HashSet<TableInfo.Index>(1);
        // The expected set includes the non-unique index on guid even though guid is already the
        // primary key, because the CREATE statements make both.
        _indicesChannelStatistics.add(new TableInfo.Index("index_channel_statistics_guid", false, Arrays.asList("guid")));
        final TableInfo _infoChannelStatistics = new TableInfo("channel_statistics", _columnsChannelStatistics, _foreignKeysChannelStatistics, _indicesChannelStatistics);
        final TableInfo _existingChannelStatistics = TableInfo.read(_db, "channel_statistics");
        if (!_infoChannelStatistics.equals(_existingChannelStatistics)) {
          return new RoomOpenHelper.ValidationResult(false, "channel_statistics(dssl.client.db.entity.ChannelStatistics).\n"
                  + " Expected:\n" + _infoChannelStatistics + "\n"
                  + " Found:\n" + _existingChannelStatistics);
        }
        final HashMap<String, TableInfo.Column> _columnsTemplates = new HashMap<String, TableInfo.Column>(3);
        _columnsTemplates.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplates.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplates.put("pattern", new TableInfo.Column("pattern", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemplates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplates = new TableInfo("templates", _columnsTemplates, _foreignKeysTemplates, _indicesTemplates);
        final TableInfo _existingTemplates = TableInfo.read(_db, "templates");
        if (!_infoTemplates.equals(_existingTemplates)) {
          return new RoomOpenHelper.ValidationResult(false, "templates(dssl.client.db.entity.TemplateModel).\n"
                  + " Expected:\n" + _infoTemplates + "\n"
                  + " Found:\n" + _existingTemplates);
        }
        final HashMap<String, TableInfo.Column> _columnsTemplateChannels = new HashMap<String, TableInfo.Column>(4);
        _columnsTemplateChannels.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplateChannels.put("template_id", new TableInfo.Column("template_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplateChannels.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplateChannels.put("position", new TableInfo.Column("position", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplateChannels = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTemplateChannels.add(new TableInfo.ForeignKey("templates", "CASCADE", "NO ACTION", Arrays.asList("template_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTemplateChannels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplateChannels = new TableInfo("template_channels", _columnsTemplateChannels, _foreignKeysTemplateChannels, _indicesTemplateChannels);
        final TableInfo _existingTemplateChannels = TableInfo.read(_db, "template_channels");
        if (!_infoTemplateChannels.equals(_existingTemplateChannels)) {
          return new RoomOpenHelper.ValidationResult(false, "template_channels(dssl.client.db.entity.TemplateChannelsModel).\n"
                  + " Expected:\n" + _infoTemplateChannels + "\n"
                  + " Found:\n" + _existingTemplateChannels);
        }
        // Reached only when all nine tables matched, which lets Room finish opening and call
        // onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "814a537aebcd27b51705a22d242496b7", "ac12093472424d6f52a9dccf1ebd3c72");
    // The open-helper configuration carries the app context, the database file name from the
    // builder, and the callback that drives the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the Room builder, so the actual SQLite helper implementation is
    // chosen there rather than in this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Returns the tracker that maps table writes to observers of these nine tables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema declares no full-text shadow tables and no views;
    // only plain table names are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "unconfirmed_purchases","cloud_users","servers","camera_placeholders","cloud_server_offline_capabilities","channels","channel_statistics","templates","template_channels");
  }

  // Deletes every row but keeps the schema. Because this blocks on disk I/O and a VACUUM, it
  // refuses to run on the main thread.
  @Override
  public void clearAllTables() {
    // Throws when called from the main thread, before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deferred foreign-key checks are used only from Lollipop on; older devices turn enforcement
    // off entirely instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // SQLite ignores foreign_keys changes inside a transaction, so enforcement is turned off
        // before beginTransaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // With checks deferred, constraint violations are counted and judged only at commit, so
        // the order of the DELETE statements below cannot fail partway through.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // unconfirmed_purchases, camera_placeholders and channel_statistics have no foreign keys and
      // are simply emptied.
      _db.execSQL("DELETE FROM `unconfirmed_purchases`");
      // Where foreign keys are on, deleting cloud_users and servers also cascades into
      // cloud_server_offline_capabilities, so that table may already be empty when its own DELETE
      // runs.
      _db.execSQL("DELETE FROM `cloud_users`");
      _db.execSQL("DELETE FROM `servers`");
      _db.execSQL("DELETE FROM `camera_placeholders`");
      _db.execSQL("DELETE FROM `cloud_server_offline_capabilities`");
      _db.execSQL("DELETE FROM `channels`");
      _db.execSQL("DELETE FROM `channel_statistics`");
      // Where foreign keys are on, deleting templates cascades into template_channels before that
      // table's own DELETE.
      _db.execSQL("DELETE FROM `templates`");
      _db.execSQL("DELETE FROM `template_channels`");
      // Marks the deletions to commit. If any statement threw, this line is skipped and
      // endTransaction rolls everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failure, so the transaction opened above is always closed.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint copies logged pages back into the main file before it is compacted;
      // the cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is rejected inside a transaction. If the caller is still inside an outer
      // transaction, the compaction is skipped and the rows stay deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked lazy creation. The unlocked read returns an existing instance cheaply.
  // Otherwise the monitor on this database is taken and the field checked again, so two racing
  // threads build only one PurchaseDao_Impl.
  @Override
  public PurchaseDao getPurchaseDao() {
    // volatile makes a DAO assigned under the lock by another thread visible here without locking.
    if (_purchaseDao != null) {
      return _purchaseDao;
    } else {
      synchronized(this) {
        // The second check covers a thread that built the DAO between this thread's first check
        // and its entering the lock.
        if(_purchaseDao == null) {
          _purchaseDao = new PurchaseDao_Impl(this);
        }
        return _purchaseDao;
      }
    }
  }

  // Same pattern; all nine getters lock on this database object, so a first-time build in one
  // getter briefly blocks first-time builds in the others.
  @Override
  public CloudUsersDao getCloudUsersDao() {
    if (_cloudUsersDao != null) {
      return _cloudUsersDao;
    } else {
      synchronized(this) {
        if(_cloudUsersDao == null) {
          _cloudUsersDao = new CloudUsersDao_Impl(this);
        }
        return _cloudUsersDao;
      }
    }
  }

  @Override
  public ServersDao getServersDao() {
    if (_serversDao != null) {
      return _serversDao;
    } else {
      synchronized(this) {
        if(_serversDao == null) {
          _serversDao = new ServersDao_Impl(this);
        }
        return _serversDao;
      }
    }
  }

  // The getter is named getCamerasDao but returns the CameraPlaceholdersDao, cached in
  // _cameraPlaceholdersDao.
  @Override
  public CameraPlaceholdersDao getCamerasDao() {
    if (_cameraPlaceholdersDao != null) {
      return _cameraPlaceholdersDao;
    } else {
      synchronized(this) {
        if(_cameraPlaceholdersDao == null) {
          _cameraPlaceholdersDao = new CameraPlaceholdersDao_Impl(this);
        }
        return _cameraPlaceholdersDao;
      }
    }
  }

  @Override
  public ChannelsDao getChannelsDao() {
    if (_channelsDao != null) {
      return _channelsDao;
    } else {
      synchronized(this) {
        if(_channelsDao == null) {
          _channelsDao = new ChannelsDao_Impl(this);
        }
        return _channelsDao;
      }
    }
  }

  // The statistics DAO is built on first call and then shared by every caller.
  @Override
  public ChannelStatisticsDao getChannelStatisticsDao() {
    if (_channelStatisticsDao != null) {
      return _channelStatisticsDao;
    } else {
      synchronized(this) {
        if(_channelStatisticsDao == null) {
          _channelStatisticsDao = new ChannelStatisticsDao_Impl(this);
        }
        return _channelStatisticsDao;
      }
    }
  }

  @Override
  public TemplateDao getTemplateDao() {
    if (_templateDao != null) {
      return _templateDao;
    } else {
      synchronized(this) {
        if(_templateDao == null) {
          _templateDao = new TemplateDao_Impl(this);
        }
        return _templateDao;
      }
    }
  }

  // The template-channels DAO is built separately from getTemplateDao, so either may exist without
  // the other.
  @Override
  public TemplateChannelsDao getTemplateChannelsDao() {
    if (_templateChannelsDao != null) {
      return _templateChannelsDao;
    } else {
      synchronized(this) {
        if(_templateChannelsDao == null) {
          _templateChannelsDao = new TemplateChannelsDao_Impl(this);
        }
        return _templateChannelsDao;
      }
    }
  }

  // Last of the nine getters; like the rest it passes this database to the DAO's constructor.
  @Override
  public CloudServerOfflineCapabilitiesDao getCloudServerOfflineCapabilitiesDao() {
    if (_cloudServerOfflineCapabilitiesDao != null) {
      return _cloudServerOfflineCapabilitiesDao;
    } else {
      synchronized(this) {
        if(_cloudServerOfflineCapabilitiesDao == null) {
          _cloudServerOfflineCapabilitiesDao = new CloudServerOfflineCapabilitiesDao_Impl(this);
        }
        return _cloudServerOfflineCapabilitiesDao;
      }
    }
  }
}
