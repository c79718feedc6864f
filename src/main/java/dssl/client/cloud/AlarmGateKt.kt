/*
 * Tells whether a subscribe response carries any alarms, category diffs or removed category ids.
 */
@file:JvmName("AlarmGateKt")

package dssl.client.cloud

import dssl.client.models.AlarmSubscribeResponse

internal val AlarmSubscribeResponse.isNotEmpty: Boolean
    get() {
        return alarms.isNotEmpty() ||
                categoryDiffs.isNotEmpty() ||
                removedCategoryIds.isNotEmpty()
    }
