/*
 * Shows an alarm's contents as swipeable pages, one per image or archive video channel, under an
 * action bar for changing the alarm's status. newInstance flattens the alarm's content groups into
 * one array and stores it with the alarm id and start page. onAttach injects the view-model
 * factory and gives it the id before the view model is first touched in onViewCreated. onCreate
 * builds the pager from the array. The view model's alarm data then sets the action bar's
 * visibility, the title and the review info, and status changes from the bar go back to the view
 * model.
 */
package dssl.client.screens.alarms.content

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels

import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.isConfirmable
import dssl.client.models.AlarmStatus
import dssl.client.screens.Screen
import dssl.client.screens.ScreenImageDownloader
import dssl.client.screens.ScreenPager
import dssl.client.screens.alarms.AlarmViewModelFactory
import dssl.client.screens.archive.ScreenArchive
import dssl.client.widgets.AlarmActionView

import javax.inject.Inject

import androidx.lifecycle.Observer

/**
 * Полный экран просмотра контента оповещений: изображение и видео
 */
class ScreenAlarmContent : ScreenPager(), AlarmActionView.OnStatusChangeListener {

    /**
     * Set only by newInstance; onAttach copies it into the view-model factory.
     */
    private var alarmId: Long by arguments()

    /**
     * Page order in the pager follows the order of this array.
     */
    private var alarmContents: Array<AlarmContent> by arguments()

    /**
     * Page shown first; it must be a valid index into alarmContents.
     */
    private var startIndex: Int by arguments()

    @Inject
    lateinit var viewModelFactory: AlarmViewModelFactory
    /**
     * The view model is created lazily on first access, so the factory must already be injected
     * and hold the alarm id by then.
     */
    private val model: AlarmContentViewModel by viewModels { viewModelFactory }

    init {
        setSectionId(R.layout.alarm_content)
        addFlag(ScreenFlag.NO_BOTTOM_BAR)
    }

    /**
     * The screen goes full screen only in landscape.
     */
    override fun isFullscreen(): Boolean = isLandscapeOrientation()

    override fun isSupportOrientationChanges(): Boolean = true

    override fun onAttach(context: Context) {
        TrassirApp.getInstance().appComponent.inject(this)
        // This must run before the view model is first created, because the factory needs the id
        // to build it.
        viewModelFactory.alarmId = alarmId
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The builder only stores the contents here; the pager base calls build later to create
        // the adapter.
        prepareToCreateView(ContentAdapterBuilder().setAlarmContents(alarmContents), startIndex)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Status changes picked in the action bar reach onStatusChange and are then forwarded to
        // the view model.
        requireView().findViewById<AlarmActionView>(R.id.actionView)
            .onStatusChangeListener = this

        // Подписываемся на изменение БД оповещения
        model.alarm.observe(viewLifecycleOwner, Observer { alarm ->
            requireView().findViewById<AlarmActionView>(R.id.actionView).isVisible =
                alarm.isConfirmable()

            // A missing device name gives an empty title. The title is set here because
            // isManualTitleUpdate returns true.
            setScreenTitle(alarm.deviceName.orEmpty())
        })

        model.alarmProcessingInfo.observe(viewLifecycleOwner, Observer { response ->
            requireView().findViewById<AlarmActionView>(R.id.actionView)
                .setAlarmReviewInfo(response)
        })

    }

    override fun onStatusChange(status: AlarmStatus) {
        model.alarmStatusUpdated(status)
    }

    override fun isManualTitleUpdate() = true

    /**
     * Билдер для адаптера экрана контентов оповещения
     */
    private inner class ContentAdapterBuilder : PagerAdapterBuilder() {

        private lateinit var alarmContents: Array<AlarmContent>

        fun setAlarmContents(alarmContents: Array<AlarmContent>) = apply {
            this.alarmContents = alarmContents
        }

        override fun build() = ContentAdapter(fragmentManager, alarmContents)

    }

    /**
     * Адаптер для страниц
     */
    private inner class ContentAdapter(
            fragmentManager: FragmentManager,
            private val alarmContents: Array<AlarmContent>
    ) : PagerAdapter(fragmentManager) {

        /**
         * A new child screen is created on each call; the position must be below getCount.
         */
        override fun getItem(position: Int): Screen {
            return createScreen(alarmContents[position]).apply {
                addFlag(ScreenFlag.PARENT_DRIVEN)
            }
        }

        override fun getCount() = alarmContents.size

        private fun createScreen(content: AlarmContent): Screen =
            when (content) {
                is AlarmContent.Image ->
                    ScreenImageDownloader.newInstance(content.imageUrl, content.thumbnailUrl)

                is AlarmContent.Channel -> {
                    ScreenArchive.newInstance(content.channelId, content.serverTimestampInMillis, false)
                }
            }
    }

    companion object {

        @JvmStatic
        fun newInstance(alarm: Alarm, startIndex: Int) =
                ScreenAlarmContent().apply {
                    alarmId = alarm.id

                    // Groups are flattened in order, so the start index counts across all of them:
                    // groups [a, b] and [c] give pages a, b, c, and index 2 opens c.
                    alarmContents = alarm.contents.flatten().map {
                        it.toAlarmContent(alarm)
                    }.toTypedArray()

                    this.startIndex = startIndex
                }
    }

}
