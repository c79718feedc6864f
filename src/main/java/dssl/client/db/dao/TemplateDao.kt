/*
 * Lists all templates and deletes one by id; inserts and updates come from BaseDao.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import dssl.client.db.entity.TemplateModel
import io.reactivex.Maybe

@Dao
interface TemplateDao: BaseDao<TemplateModel> {
    @Query("SELECT * FROM templates")
    fun getAll(): Maybe<List<TemplateModel>>

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM templates WHERE id = :id")
    fun removeTemplate(id: Int)

}
