package dssl.client.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dssl.client.billing.workers.ChildWorkerFactory
import dssl.client.firebase.settings.config.SurveyConfig
import dssl.client.notification.NotificationHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Воркер показывает уведомление с приглашением пройти опрос и, пока не истек срок опроса
 * и не исчерпан лимит показов, планирует следующий показ через заданный интервал.
 */
class SurveyNotificationWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val workManager: WorkManager
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val url = checkNotNull(inputData.getString(ARG_URL))
        val prefs = applicationContext.getSharedPreferences("surveys", Context.MODE_PRIVATE)
        // The counter is keyed by the survey URL. A value of -1 marks the survey as disabled by
        // the user.
        val numberOfPreviousDeliveries = prefs.getLong(url, 0)

        // если данная нотификация навсегда отключена пользователем,
        // то ничего не делаем - даже не перепланируем показ
        if (numberOfPreviousDeliveries == -1L) return Result.success()

        // парсим дату окончания опроса, чтобы сравнить ее с текущей
        val isDue = try {
            // The pattern has no time, so the date parses to midnight at the start of that day in
            // the default time zone. The survey therefore counts as due from the start of the due
            // day.
            dateFormat.parse(inputData.getString(ARG_DUE_DATE)).let { date ->
                date.compareTo(Date()) <= 0
            }
        }
        // если не удалось спарсить дату опроса, то обрабатываем опрос точно так же как и просроченный
        catch (pe: ParseException) {
            Timber.w(pe, "Can't parse due date")
            true
        }

        val maxNotifications = inputData.getLong(ARG_MAX_DISPLAY_COUNT, 0L)

        // Both conditions must hold. With the default max of 0, the notification is never shown.
        if (!isDue && numberOfPreviousDeliveries < maxNotifications) {
            triggerNotification(url)

            // инкрементируем счетчик
            prefs.edit {
                // The counter is written only after the notification has been triggered.
                putLong(url, numberOfPreviousDeliveries + 1)
            }

            val interval = inputData.getLong(ARG_NOTIFICATION_INTERVAL_SEC, 0L)
            val plannedDispatches = numberOfPreviousDeliveries + 1
            // Example: with max 3 and 2 previous deliveries, the third one is shown, the counter
            // becomes 3, and nothing more is scheduled.
            if (plannedDispatches < maxNotifications) {
                // An interval of 0 or less means this show is the last one, even if the limit is
                // not reached yet.
                if (interval > 0L) {
                    // сразу планируем следующую
                    reschedule(url, interval)
                }
            }
        }

        return Result.success()
    }

    private fun triggerNotification(url: String) {
        val title = checkNotNull(inputData.getString(ARG_TITLE))
        val text = checkNotNull(inputData.getString(ARG_TEXT))

        // создаем PendingIntent на открытие страницы опроса
        val surveyIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        // Request code 0 is shared, but the intents differ by their data URI, so each survey still
        // gets its own PendingIntent.
        val surveyPendingIntent = PendingIntent.getActivity(applicationContext, 0, surveyIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // создаем интент для отказа от дальнейших показов этого опроса
        val disableIntent = Intent(applicationContext, SurveyForgetBroadcastReceiver::class.java)
        disableIntent.action = "dssl.client.services.survey.action.FORGET_URL"
        disableIntent.putExtra("url_id", url)

        // у каждого опроса свой requestCode, иначе интенты разных опросов перезаписывают друг друга
        val disablePi =
            PendingIntent.getBroadcast(applicationContext, url.hashCode(), disableIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val helper = NotificationHelper(applicationContext)
        val notification = helper
            .newInformationNotification(title,
                text,
                surveyPendingIntent,
                disablePi)

        // нотифицируем с тегом опросов и id из хэша урла
        helper.notify(SURVEY_TAG, url.hashCode(), notification)
    }

    interface Factory: ChildWorkerFactory

    private fun reschedule(workTag: String, delay: Long) {
        val work = OneTimeWorkRequestBuilder<SurveyNotificationWorker>()
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setInputData(inputData)
                .build()

        // The URL is the unique work name, so APPEND chains the next run after any pending work
        // for the same survey.
        workManager.enqueueUniqueWork(workTag, ExistingWorkPolicy.APPEND, work)
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_TEXT = "text"
        private const val ARG_DUE_DATE = "due_date"
        private const val ARG_NOTIFICATION_INTERVAL_SEC = "interval"
        private const val ARG_MAX_DISPLAY_COUNT = "max_display_count"

        const val SURVEY_TAG = "survey_tag"

        private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)

        fun createInputData(surveyConfig: SurveyConfig) = workDataOf(
                ARG_URL to surveyConfig.url,
                ARG_TITLE to surveyConfig.title,
                ARG_TEXT to surveyConfig.text,
                ARG_DUE_DATE to surveyConfig.dueDate,
                ARG_NOTIFICATION_INTERVAL_SEC to surveyConfig.interval,
                ARG_MAX_DISPLAY_COUNT to surveyConfig.maxDisplayCount
        )
    }
}
