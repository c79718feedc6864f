package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import dssl.client.db.entity.TemplateChannelsModel
import io.reactivex.Maybe

@Dao
interface TemplateChannelsDao: BaseDao<TemplateChannelsModel> {
    @Query("SELECT * FROM template_channels WHERE template_id = :templateId")
    fun getChannelsForTemplate(templateId: Int): Maybe<List<TemplateChannelsModel>>

    /**
     * Rows are matched by channel id; an empty list deletes nothing.
     */
    @Query("DELETE FROM template_channels WHERE channel_id IN (:channelList)")
    fun removeChannels(channelList: List<String>)

}
