/*
 * Declares the app's Room database: abstract accessors, one per DAO, and the migrations that carry
 * the SQLite schema from version 1 to 7 through raw SQL. Version 1 can reach 3 either through 2,
 * which briefly creates a trails table, or in one step; both routes share createCloudServerTables,
 * so they end with identical tables. Each migration must leave tables and indexes that match what
 * Room expects for that version, or opening the database fails. getInstance returns the database
 * held by the application's component instead of building one here.
 */
package dssl.client.db;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dssl.client.TrassirApp;
import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.ChannelStatisticsDao;
import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.PurchaseDao;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateDao;

public abstract class MainDatabase extends RoomDatabase {
  /**
   * One trails row per server, keyed by server_guid.
   */
  public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      database.execSQL("CREATE TABLE `trails` (" +
          "`server_guid` TEXT NOT NULL, " +
          "`trail` TEXT NOT NULL, " +
          "`account` TEXT, " +
          "PRIMARY KEY(`server_guid`)" +
          ")");
    }
  };

  public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // The trails rows are dropped without being copied anywhere.
      database.execSQL("DROP TABLE `trails`");

      createCloudServerTables(database);
    }
  };

  /**
   * Lets Room go from 1 to 3 in a single step instead of creating trails in 1→2 and dropping it in
   * 2→3.
   */
  public static final Migration MIGRATION_1_3 = new Migration(1, 3) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      createCloudServerTables(database);
    }
  };

  public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // Rebuild the servers indices and index the offline capabilities by server.
      database.execSQL("DROP INDEX `index_servers_server_guid_registrator_type`");
      database.execSQL("CREATE INDEX `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
      // If existing rows already share an address and sdk_port, creating this unique index fails
      // and the migration throws; rows whose sdk_port is NULL never clash, because SQLite treats
      // NULLs as distinct in unique indexes.
      database.execSQL("CREATE UNIQUE INDEX `index_servers_address_sdk_port` ON `servers` (`address`, `sdk_port`)");
      database.execSQL("CREATE INDEX `index_cloud_server_offline_capabilities_server_id` ON `cloud_server_offline_capabilities` (`server_id`)");

      // Create channels table.
      database.execSQL("CREATE TABLE `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
      database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");

      // Create templates table.
      database.execSQL("CREATE TABLE `templates` (" +
          "`id` INTEGER PRIMARY KEY NOT NULL, " +
          "`name` TEXT NOT NULL," +
          "`pattern` TEXT NOT NULL)");

      // Create template_channels table.
      database.execSQL("CREATE TABLE `template_channels` (" +
          "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
          "`template_id` INTEGER NOT NULL, " +
          "`channel_id` TEXT NOT NULL, " +
          "`position` TEXT NOT NULL, " +
          "FOREIGN KEY(`template_id`) REFERENCES `templates`(`id`) ON DELETE CASCADE)");
    }
  };

  public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // Add the 'origin' column for channels table
      database.execSQL("CREATE TABLE `new_channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
      // The SELECT list matches new_channels by position; each existing channel gets origin 0.
      database.execSQL("INSERT INTO `new_channels` SELECT `guid`, `name`, 0, `have_mainstream`, `have_substream`, `codec`, `remote_name`, `remote_guid`, `server_guid`, `ratio_type`, `ratio_value`, `is_merged`, `have_voice_comm`, `is_removed`, `resource_type` FROM `channels`");
      // Dropping the old table also drops its index, so after the rename the index is created
      // again on the new table.
      database.execSQL("DROP TABLE `channels`");
      database.execSQL("ALTER TABLE `new_channels` RENAME TO `channels`");
      database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");

      // Create camera placeholders table.
      database.execSQL("CREATE TABLE `camera_placeholders` (`guid` TEXT PRIMARY KEY NOT NULL, `name` TEXT NOT NULL, `user` TEXT NOT NULL)");

      // Add new columns to servers table.
      database.execSQL("ALTER TABLE `servers` ADD COLUMN `last_view_time_stamp` INTEGER DEFAULT 0 NOT NULL");
      database.execSQL("ALTER TABLE `servers` ADD COLUMN `frequency_use` REAL DEFAULT 0.0 NOT NULL");
    }
  };

  public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // The channels table is rebuilt empty with the extra parent_name column; existing channel
      // rows are not carried over.
      database.execSQL("DROP TABLE `channels`");
      database.execSQL("CREATE TABLE `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `parent_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
      database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");
    }
  };

  public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // One row per channel guid, holding its view count.
      database.execSQL(
          "CREATE TABLE `channel_statistics` ("
              + "`guid` TEXT NOT NULL, "
              + "`viewCount` INTEGER NOT NULL, "
              + "PRIMARY KEY(`guid`)"
              + ")"
      );
      database.execSQL("CREATE INDEX `index_channel_guid` ON `channel_statistics` (`guid`)");
    }
  };

  /**
   * Room supplies the implementations of these abstract DAO accessors.
   */
  public abstract TemplateDao getTemplateDao();

  public abstract CloudUsersDao getCloudUsersDao();

  public abstract ServersDao getServersDao();

  public abstract CloudServerOfflineCapabilitiesDao getCloudServerOfflineCapabilitiesDao();

  public abstract ChannelsDao getChannelsDao();

  public abstract TemplateChannelsDao getTemplateChannelsDao();

  public abstract PurchaseDao getPurchaseDao();

  public abstract ChannelStatisticsDao getChannelStatisticsDao();

  public abstract CameraPlaceholdersDao getCamerasDao();

  public static MainDatabase getInstance() {
    // Works only once the application instance and its component exist.
    return TrassirApp.Companion.getInstance().getAppComponent().getDatabase();
  }

  /**
   * Called by both 2→3 and 1→3, so either route ends with the same cloud user, server and offline
   * capability tables.
   */
  private static void createCloudServerTables(SupportSQLiteDatabase database) {
    // Usernames are kept unique by the index below; with AUTOINCREMENT, ids of deleted users are
    // not handed out again.
    database.execSQL("CREATE TABLE `cloud_users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL)");
    database.execSQL("CREATE UNIQUE INDEX `index_cloud_users_username` ON `cloud_users` (`username`)");
    // Only sdk_port, video_port, fingerprint and server_connection_key may be NULL; the flag
    // columns are stored as INTEGER.
    database.execSQL("CREATE TABLE `servers` (" +
        "`id` INTEGER PRIMARY KEY NOT NULL, " +
        "`server_guid` TEXT NOT NULL, " +
        "`registrator_type` TEXT NOT NULL, " +
        "`name` TEXT NOT NULL, " +
        "`connection_name` TEXT NOT NULL, " +
        "`address` TEXT NOT NULL, " +
        "`sdk_port` INTEGER, " +
        "`video_port` INTEGER, " +
        "`user` TEXT NOT NULL, " +
        "`password` TEXT NOT NULL, " +
        "`fingerprint` TEXT, " +
        "`server_connection_key` TEXT, " +
        "`show_network_channels` INTEGER NOT NULL, " +
        "`use_cloud_login` INTEGER NOT NULL, " +
        "`is_enabled` INTEGER NOT NULL, " +
        "`is_added` INTEGER NOT NULL" +
        ")"
    );
    database.execSQL("CREATE UNIQUE INDEX `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
    // One row per cloud user and server pair; deleting either the user or the server removes the
    // row through the cascading foreign keys.
    database.execSQL("CREATE TABLE `cloud_server_offline_capabilities` (" +
        "`cloud_user_id` INTEGER NOT NULL, " +
        "`server_id` INTEGER NOT NULL, " +
        "`serialized_trails` TEXT, " +
        "`offline_password` TEXT, " +
        "PRIMARY KEY(`cloud_user_id`, `server_id`), " +
        "FOREIGN KEY(`cloud_user_id`) REFERENCES `cloud_users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, " +
        "FOREIGN KEY(`server_id`) REFERENCES `servers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE" +
        ")");
  }
}
