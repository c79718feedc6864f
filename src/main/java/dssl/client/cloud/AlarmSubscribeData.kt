/*
 * Models the three outcomes an alarm subscription can deliver as one closed set: an initial
 * category list, an incremental update of alarms and category changes, or an error carrying its
 * cause.
 */
package dssl.client.cloud

import dssl.client.models.AlarmInitialSubscribeResponse
import dssl.client.models.AlarmModel
import dssl.client.models.AlarmSubscribeResponse
import dssl.client.models.CategoryDiffModel
import dssl.client.models.CategoryModel

sealed class AlarmSubscribeData {
    data class Update(val alarms: List<AlarmModel>, val categoryDiffs: List<CategoryDiffModel>, val removedCategoryIds: Set<Long>): AlarmSubscribeData() {
        /**
         * Takes the three response fields as they are, so each subscribe response maps directly
         * onto one Update.
         */
        constructor(response: AlarmSubscribeResponse): this(response.alarms, response.categoryDiffs, response.removedCategoryIds)
    }
    data class Initial(val categories: List<CategoryModel>): AlarmSubscribeData() {
        constructor(response: AlarmInitialSubscribeResponse): this(response.categories)
    }
    data class Error(val cause: Throwable): AlarmSubscribeData()
}
