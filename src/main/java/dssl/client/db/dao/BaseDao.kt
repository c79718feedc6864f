/*
 * Generic Room DAO that other DAOs extend to insert, update or delete one row, several rows or a
 * collection.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

@Dao
interface BaseDao<T : Any> {
    /**
     * On a key conflict the old row is replaced, and the returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(model: T): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg models: T): List<Long>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(models: Collection<T>): List<Long>

    /**
     * On a key conflict the row is skipped, and its returned id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(model: T): Long
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(vararg models: T): List<Long>
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(models: Collection<T>): List<Long>

    @Update
    fun update(model: T)
    @Update
    fun update(vararg models: T)
    @Update
    fun update(model: Collection<T>)

    @Delete
    fun remove(model: T)
    @Delete
    fun remove(vararg models: T)
    @Delete
    fun remove(models: Collection<T>)
}
