/*
 * Shows the alarms of one category as a list, with a refresh progress bar, an error banner and a
 * menu action that confirms all alarms. The category id lives in the fragment arguments and is
 * copied into the injected view-model factory in onAttach, before the view model is first read.
 * The view model then supplies the alarm list, two loading states, the category name used as the
 * screen title, and navigation events. Row and thumbnail clicks go to the view model, which
 * answers through those events, and this screen then opens the details or content screen. A
 * refresh is requested on each start.
 */
package dssl.client.screens.alarms.list

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.observe
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.tmurakami.aackt.lifecycle.subscribeChanges
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.cloud.LoadingState
import dssl.client.common.SpacingItemDecoration
import dssl.client.common.delegates.arguments
import dssl.client.common.helpers.ErrorBannerHelper
import dssl.client.db.data.alarms.Alarm
import dssl.client.screens.Screen
import dssl.client.screens.alarms.content.ScreenAlarmContent
import dssl.client.screens.alarms.details.ScreenAlarmDetails
import kotlinx.android.synthetic.main.screen_alarms.*
import javax.inject.Inject

class ScreenAlarms : Screen(), AlarmsAdapter.OnAlarmClickListener {

    @Inject
    lateinit var viewModelFactory: AlarmsViewModelFactory
    /**
     * Created lazily on first access, so the factory must already carry alarmCategoryId by then;
     * onAttach sets it before onCreate first reads model.
     */
    private val model: AlarmsViewModel by viewModels { viewModelFactory }

    /**
     * Empty until the view model delivers a name, so the title starts blank.
     */
    private var alarmCategoryName: String = ""

    /**
     * Stored in the fragment arguments, so it survives recreation of the fragment; newInstance
     * writes it.
     */
    private var alarmCategoryId: Long by arguments()

    private lateinit var errorBannerHelper: ErrorBannerHelper

    init {
        setSectionId(R.layout.screen_alarms)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    companion object {
        @JvmStatic
        fun newInstance(alarmCategoryId: Long): ScreenAlarms {
            return ScreenAlarms().apply {
                this.alarmCategoryId = alarmCategoryId
            }
        }
    }

    override fun onAttach(context: Context) {
        TrassirApp.getInstance().appComponent.inject(this)
        // Injection has to come first because viewModelFactory is lateinit and would throw if read
        // earlier.
        viewModelFactory.alarmCategoryId = alarmCategoryId
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These observers use the fragment as owner, not the view lifecycle, so they stay
        // registered while the view is rebuilt; a null from getContentIfNotHandled skips
        // navigation.
        model.navigateToDetails.observe(this) {
            it.getContentIfNotHandled()?.let(::navigateToDetails)
        }
        model.navigateToContent.observe(this) {
            it.getContentIfNotHandled()?.let { (alarm, index) ->
                navigateToContent(alarm, index)
            }
        }
        model.alarmCategoryName.observe(this) {
            alarmCategoryName = it
            updateScreenTitle()
        }
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = AlarmsAdapter(this)
        // Bound to viewLifecycleOwner so updates stop when the view is destroyed.
        model.alarms.observe(viewLifecycleOwner, adapter::submitList)
        with(alarms) {
            this.adapter = adapter
            addItemDecoration(
                SpacingItemDecoration(
                    verticalSpacing = resources.getDimensionPixelSize(R.dimen.margin_common_very_tiny_plus)
                )
            )
        }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            private val layoutManager: LinearLayoutManager
                get() = alarms.layoutManager as LinearLayoutManager

            // Keep the list pinned to the top when new items arrive while the top is visible
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Example: three alarms inserted at position 0 while item 0 is fully visible
                // scroll the list back to 0, so the new rows show; if the first fully visible item
                // is 5, the scroll position is kept.
                val isNewItems = positionStart == 0
                val isFirstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                if (isNewItems && isFirstItemVisible) {
                    alarms.scrollToPosition(0)
                }
            }
        })

        val banner = errorBanner
        errorBannerHelper = ErrorBannerHelper(banner)

        val refreshRetryModel = ErrorBannerHelper.Model(
            rightButtonText = getString(R.string.retry),
            rightButtonListener = model::refreshAlarms
        )
        // Both loading states share one banner, so a non-failed state from either subscription
        // hides the banner, even one the other showed. If the cause is null, the template inserts
        // the text null.
        model.refreshAlarmsLoadingState.subscribeChanges(viewLifecycleOwner, Observer { state ->
            refreshLoadingProgress.apply {
                // The progress bar is visible only in the Started state; every other state hides
                // it.
                visibility = if (state == LoadingState.Started) View.VISIBLE else View.GONE
            }
            if (state is LoadingState.Failed) {
                errorBannerHelper.showError(
                    refreshRetryModel.copy(
                        message = "Refresh failed: \"${state.cause?.message}\""
                    )
                )
            } else {
                errorBannerHelper.hideError()
            }
        })

        val retryModel = ErrorBannerHelper.Model(
            rightButtonText = getString(R.string.retry),
            rightButtonListener = model::retryLoading
        )
        // The adapter gets every state, so it can show loading or failure rows itself while the
        // banner offers a retry.
        model.alarmsLoadingState.subscribeChanges(viewLifecycleOwner, Observer { state ->
            adapter.setLoadingState(state)
            if (state is LoadingState.Failed) {
                errorBannerHelper.showError(
                    retryModel.copy(
                        message = "Loading failed: \"${state.cause?.message}\""
                    )
                )
            } else {
                errorBannerHelper.hideError()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        model.refreshAlarms()
    }

    override fun onStop() {
        // errorBannerHelper is only set in onViewCreated, so this relies on the view having been
        // created before the screen stops.
        errorBannerHelper.clearError()
        super.onStop()
    }

    override fun getScreenTitle(): String {
        return alarmCategoryName
    }

    override fun onAlarmClick(alarm: Alarm) {
        model.alarmClicked(alarm)
    }

    override fun onAlarmThumbnailGroupClick(alarm: Alarm, thumbnailGroupIndex: Int) {
        model.alarmThumbnailGroupClicked(alarm, thumbnailGroupIndex)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alarm_categories_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_confirm_all -> {
                // Returning true marks the item as handled; other items fall through to the
                // default handling.
                model.confirmAllAlarms()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun navigateToDetails(alarmId: Long) {
        val nextScreen = ScreenAlarmDetails.newInstance(alarmId)
        (activity as MainActivity).setCurrentScreen(nextScreen, false)
    }

    private fun navigateToContent(alarm: Alarm, alarmThumbnailGroupIndex: Int) {
        val nextScreen = ScreenAlarmContent.newInstance(alarm, alarmThumbnailGroupIndex)
        (activity as MainActivity).setCurrentScreen(nextScreen, false)
    }
}
