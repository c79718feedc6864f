/*
 * Shows the details of one alarm. A view model, built by a factory that is given the alarm id,
 * drives the screen through LiveData. Its loading state switches a flipper between the main,
 * progress and error panes. Other streams fill a custom title view, a content grid and a status
 * action view. Content taps and status changes go back to the model. Navigation returns as a
 * one-shot event that opens the content screen. The title view is inflated in onActivityCreated,
 * and the view observers read it only when LiveData delivers a value.
 */
package dssl.client.screens.alarms.details

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.db.data.alarms.Alarm
import dssl.client.db.data.alarms.isConfirmable
import dssl.client.extensions.isPortrait
import dssl.client.extensions.Rect
import dssl.client.extensions.copy
import dssl.client.extensions.glide
import dssl.client.models.AlarmStatus
import dssl.client.screens.Screen
import dssl.client.screens.alarms.AlarmLoadingState
import dssl.client.screens.alarms.AlarmViewModelFactory
import dssl.client.screens.alarms.color
import dssl.client.screens.alarms.icon
import dssl.client.screens.alarms.inSentenceAlarmDateTimeFormat
import dssl.client.screens.alarms.content.ScreenAlarmContent
import dssl.client.util.formatDateTime
import dssl.client.widgets.AlarmActionView
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ScreenAlarmDetails : Screen(), AlarmActionView.OnStatusChangeListener, AlarmDetailsAdapter.OnAlarmContentClickListener {

    companion object {

        /**
         * These must match the order of the children inside content_flipper, because
         * displayedChild selects a child by index.
         */
        private const val CHILD_MAIN = 0
        private const val CHILD_PROGRESS = 1
        private const val CHILD_ERROR = 2

        /**
         * Alpha for the priority strip, so processed alarms show at half strength.
         */
        private const val STATUS_PROCESSED_ALPHA = .5f
        private const val STATUS_UNPROCESSED_ALPHA = 1f

        @JvmStatic
        fun newInstance(alarmId: Long) = ScreenAlarmDetails().apply {
            this.alarmId = alarmId
        }

    }

    @Inject
    lateinit var viewModelFactory: AlarmViewModelFactory
    private var alarmId by arguments<Long>()
    private lateinit var compositeTitle: View
    /**
     * The model is created lazily on first access, so viewModelFactory must be injected and given
     * alarmId before then.
     */
    private val model by viewModels<AlarmDetailsViewModel> { viewModelFactory }

    init {
        // Sets the layout and hides the bottom bar for this screen.
        setSectionId(R.layout.screen_details_alarm)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    /**
     * Read again on every access, so the same getter serves both the grid setup and
     * onConfigurationChanged after a rotation.
     */
    private val spanCount: Int
        get() {
            val resources = resources
            val configuration = resources.configuration
            return resources.getInteger(
                if (configuration.isPortrait()) {
                    R.integer.maximum_number_of_alarm_content_cells_portrait
                } else {
                    R.integer.maximum_number_of_alarm_content_cells_landscape
                }
            )
        }

    override fun getCustomTitleView(): View {
        return compositeTitle
    }

    /**
     * Because titles are updated manually, the category observer calls updateScreenTitle itself
     * after changing the text.
     */
    override fun isManualTitleUpdate(): Boolean {
        return true
    }

    override fun onAlarmContentClick(contentIndex: Int) {
        model.alarmContentClicked(contentIndex)
    }

    override fun onAttach(context: Context) {
        // Injection has to run before the factory is touched on the next line.
        TrassirApp.getInstance().appComponent.inject(this)

        // The id must be set here, before onCreate first reaches `model`.
        viewModelFactory.alarmId = alarmId
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is observed with the fragment as owner, not the view. getContentIfNotHandled lets
        // each navigation request run only once, even if LiveData redelivers the event.
        model.navigateToContent.observe(this, Observer { event ->
            event.getContentIfNotHandled()?.let { (alarm, contentIndex) ->
                navigateToContent(alarm, contentIndex)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Retry asks the model to load again, and the loading-state observer below then switches
        // panes.
        requireView().findViewById<Button>(R.id.retry).setOnClickListener {
            model.reloadAlarm()
        }

        model.getAlarmLoadingState().observe(this.viewLifecycleOwner, Observer {
            when (it) {
                is AlarmLoadingState.Found -> {
                    requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_MAIN
                }

                is AlarmLoadingState.DownloadStarted -> {
                    requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_PROGRESS
                    // Falls back to the generic alarm title until alarmCategoryName supplies the
                    // real one.
                    setScreenTitle(getString(R.string.title_alarm))
                }

                is AlarmLoadingState.Error -> {
                    requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_ERROR

                    when (it) {
                        is AlarmLoadingState.Error.Network -> {
                            requireView().findViewById<TextView>(R.id.error).text = it.cause?.message
                            requireView().findViewById<Button>(R.id.retry).visibility = View.VISIBLE
                        }
                        AlarmLoadingState.Error.NotFound -> {
                            requireView().findViewById<TextView>(R.id.error).text = getString(R.string.alarm_not_found)
                            requireView().findViewById<Button>(R.id.retry).visibility = View.GONE
                        }
                    }
                }
            }
        })

        model.alarmCategoryName.observe(this.viewLifecycleOwner, Observer {
            compositeTitle.findViewById<TextView>(R.id.title_view).text = it
            updateScreenTitle()
        })

        // One adapter per view. The span lookup below also queries it for view types.
        val adapter = AlarmDetailsAdapter(glide, this)
        model.alarm.observe(this.viewLifecycleOwner, Observer {
            adapter.setAlarm(it)

            compositeTitle.findViewById<TextView>(R.id.subtitle_view).apply {
                // Timestamps are stored in microseconds, for example 1_500_000 becomes 1500 ms
                // before formatting.
                val dateFormatted = formatDateTime(
                    TimeUnit.MICROSECONDS.toMillis(it.createdTimestampMicros),
                    resources.inSentenceAlarmDateTimeFormat
                )
                text = it.deviceName + " " + dateFormatted

                // The device-type icon is placed at the start edge of the subtitle.
                setCompoundDrawablesRelativeWithIntrinsicBounds(it.deviceType.icon, 0, 0, 0)
            }

            requireView().findViewById<View>(R.id.priority_view).setBackgroundColor(resources.getColor(it.priority.color))

            // Status actions appear only for alarms that isConfirmable accepts.
            requireView().findViewById<AlarmActionView>(R.id.action_view).visibility = if (it.isConfirmable()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        })

        // Status picks come back through onStatusChange, which forwards them to the model.
        requireView().findViewById<AlarmActionView>(R.id.action_view).onStatusChangeListener = this

        model.alarmProcessingInfo.observe(this.viewLifecycleOwner, Observer {
            requireView().findViewById<AlarmActionView>(R.id.action_view).setAlarmReviewInfo(it)
            compositeTitle.run {
                // A processed alarm dims the priority strip and disables the title text, and an
                // unprocessed one restores both.
                if (it.isProcessed) {
                    requireView().findViewById<View>(R.id.priority_view).alpha = STATUS_PROCESSED_ALPHA
                    findViewById<TextView>(R.id.title_view).isEnabled = false
                } else {
                    requireView().findViewById<View>(R.id.priority_view).alpha = STATUS_UNPROCESSED_ALPHA
                    findViewById<TextView>(R.id.title_view).isEnabled = true
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            this.adapter = adapter
            val gridLayoutManager = GridLayoutManager(this.context, spanCount)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                // View type 0 takes the whole row, every other item a single cell
                override fun getSpanSize(position: Int): Int {
                    return when (adapter.getItemViewType(position)) {
                        // This reads the live spanCount, so a full-width row still fills the whole
                        // row after onConfigurationChanged changes the count. With 3 cells, for
                        // example, such a row spans 3.
                        0 -> gridLayoutManager.spanCount
                        else -> 1
                    }
                }
            }

            layoutManager = gridLayoutManager

            // Horizontal items use equal margins on all sides. Vertical items reuse the same Rect
            // with only the bottom margin replaced.
            val horizontalDecoration = Rect(resources.getDimensionPixelSize(R.dimen.margin_common_normal))
            val itemDecoration = AlarmContentItemDecoration(
                horizontalDecoration = horizontalDecoration,
                verticalDecoration = horizontalDecoration.copy(
                    bottom = resources.getDimensionPixelSize(R.dimen.margin_common_small_reduces)
                ),
                stubTopMargin = resources.getDimensionPixelSize(R.dimen.margin_common_very_tiny),
                stubBottomMargin = resources.getDimensionPixelSize(R.dimen.margin_common_very_tiny_plus)
            )
            addItemDecoration(itemDecoration)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast assumes the host is an AppCompatActivity. Inflating from the action bar's
        // themed context gives the title the action bar's styling.
        val activityContext = requireActivity() as AppCompatActivity

        val context = activityContext.supportActionBar?.themedContext

        val inflater = LayoutInflater.from(context)
        // The view is inflated without a parent and handed out only through getCustomTitleView.
        val inflate = inflater.inflate(R.layout.alarm_custom_title, null)
        compositeTitle = inflate
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the span count changes on rotation. The existing adapter, lookup and decoration
        // stay in place.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            val gridLayoutManager = layoutManager as GridLayoutManager
            gridLayoutManager.spanCount = spanCount
        }
    }

    override fun onStatusChange(status: AlarmStatus) {
        // Status changes from the action view go straight to the model.
        model.alarmStatusUpdated(status)
    }

    /**
     * Opens the content screen at the tapped index. The host must be a MainActivity.
     */
    private fun navigateToContent(alarm: Alarm, position: Int) {
        (requireActivity() as MainActivity).setCurrentScreen(ScreenAlarmContent.newInstance(alarm, position), false)
    }

}
