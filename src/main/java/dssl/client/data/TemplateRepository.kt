/*
 * Keeps templates and their channel lists in two tables, a template table and a template-channel
 * table, and rebuilds full Template objects by joining the two on read. Every write is wrapped in
 * runDbTask. Saves split each Template into a template row and its channel rows through toModel,
 * writing the template first and then its channels.
 */
package dssl.client.data

import dssl.client.db.dao.TemplateChannelsDao
import dssl.client.db.dao.TemplateDao
import dssl.client.restful.Template

import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class TemplateRepository @Inject constructor(
        private val templateDao: TemplateDao,
        private val templateChannelsDao: TemplateChannelsDao
) : BaseRepository() {

    /**
     * Runs the query on the io scheduler, then fetches each template's channels with blockingGet
     * on that same thread, one query per template.
     */
    fun loadAllTemplates(): Maybe<List<Template>> {
        return templateDao.getAll()
                .subscribeOn(Schedulers.io())
                .map { templates -> templates.map { Template(it, templateChannelsDao.getChannelsForTemplate(it.id).blockingGet()) } }
    }

    fun saveTemplates(templates: List<Template>) {
        runDbTask {
            // Each toModel result is a pair: first is the template row, second is that template's
            // channel rows, which are flattened so every channel goes in one insert.
            val models = templates.map { it.toModel() }
            templateDao.insert(models.map { it.first })
            templateChannelsDao.insert(models.flatMap { it.second })
        }
    }

    fun saveTemplate(template: Template) {
        runDbTask {
            val model = template.toModel()
            templateDao.insert(model.first)
            templateChannelsDao.insert(model.second)
        }
    }

    fun removeTemplate(template: Template) {
        runDbTask {
            // Only the localId is passed, so the stored row is found by that id alone.
            templateDao.removeTemplate(template.localId)
        }
    }

    /**
     * Removes rows matching the given channel ids from the template-channel table, whichever
     * template they belong to.
     */
    fun deleteChannelsFromAllTemplates(channels: List<String>) {
        runDbTask {
            templateChannelsDao.removeChannels(channels)
        }
    }
}
