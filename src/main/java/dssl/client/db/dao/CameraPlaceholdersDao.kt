/*
 * Keeps camera placeholder rows; saving replaces the whole table inside one transaction, so the
 * delete and the insert commit together.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dssl.client.db.entity.CameraPlaceholderModel
import io.reactivex.Maybe

@Dao
interface CameraPlaceholdersDao: BaseDao<CameraPlaceholderModel> {
    /**
     * Emits an empty list when the table has no rows.
     */
    @Query("SELECT * FROM camera_placeholders")
    fun getCameraPlaceholders(): Maybe<List<CameraPlaceholderModel>>

    @Query("DELETE FROM camera_placeholders")
    fun deleteCameraPlaceholders()

    @Transaction
    fun saveCameraPlaceholders(models: Collection<CameraPlaceholderModel>) {
        deleteCameraPlaceholders()
        insert(models)
    }
}
