package dssl.client.db

import androidx.room.Database
import androidx.room.RoomDatabase
import dssl.client.db.dao.alarms.AlarmsDao
import dssl.client.db.entity.alarms.AlarmLayoutModel
import dssl.client.db.entity.alarms.AlarmModel

@Database(
    entities = [AlarmModel::class, AlarmLayoutModel::class],
    version = 1
)
/**
 * Room database holding alarms and alarm layouts; changing either entity needs a version bump past
 * 1.
 */
abstract class AlarmsDatabase: RoomDatabase() {
    abstract val alarmsDao: AlarmsDao
}
