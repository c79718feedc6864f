/*
 * On broadcast, stores -1 under the url_id extra in the surveys preferences and cancels the
 * survey_tag notification whose id is that extra's hashCode.
 */
package dssl.client.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dssl.client.notification.NotificationHelper

internal class SurveyForgetBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_FORGET_URL = "dssl.client.services.survey.action.FORGET_URL"
        const val EXTRA_URL_ID = "url_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_URL_ID)

        val preferences: SharedPreferences = context.getSharedPreferences("surveys", Context.MODE_PRIVATE)
        preferences.edit()
                .putLong(id, -1L)
                .apply()

        val notificationHelper = NotificationHelper(context)
        // The notification id is derived from the extra's hashCode, so the code that posts the
        // notification must use the same value.
        notificationHelper.cancel("survey_tag", id.hashCode())
    }
}
