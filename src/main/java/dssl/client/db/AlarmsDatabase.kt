/*
 * Declares the Room alarms database, with seven entity tables, two views over them and one DAO;
 * Room generates the concrete subclass at build time.
 */
package dssl.client.db

import androidx.room.Database
import androidx.room.RoomDatabase
import dssl.client.db.dao.alarms.AlarmsDao
import dssl.client.db.entity.alarms.AlarmEntity
import dssl.client.db.entity.alarms.AlarmWithPendingUpdatesView
import dssl.client.db.entity.alarms.CategoryEntity
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.LastAlarmView
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.PendingAlarmBatchUpdateEntity
import dssl.client.db.entity.alarms.PendingAlarmUpdateEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity

/**
 * Classes listed under views become SQL views rather than tables, so they are read through queries
 * and not written directly.
 */
@Database(
    entities = [
        CategoryEntity::class,
        AlarmEntity::class,
        ImageContentEntity::class,
        TrassirChannelContentEntity::class,
        P2PChannelContentEntity::class,
        PendingAlarmUpdateEntity::class,
        PendingAlarmBatchUpdateEntity::class
    ],
    views = [LastAlarmView::class, AlarmWithPendingUpdatesView::class],
    version = 1
)
/**
 * Room database holding alarm categories, alarms, their contents and pending status updates;
 * changing any entity or view needs a version bump past 1.
 */
abstract class AlarmsDatabase: RoomDatabase() {
    /**
     * Room supplies this property's implementation in the generated subclass.
     */
    abstract val alarmsDao: AlarmsDao
}
