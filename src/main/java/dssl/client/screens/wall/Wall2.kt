/*
 * Shows a grid of camera channels split into group headers, with search, an empty-wall status
 * panel and navigation into video, group and settings screens. onViewCreated builds the
 * WallAdapter and grid, and onResume starts a loading timer, starts adapter updates and subscribes
 * to its click and update events. Update events drive showStatusByEvent, which stops the loading
 * timer and shows or hides the status panel. onPause disposes those subscriptions and saves the
 * search query and scroll position into the shared screen history. onViewCreated,
 * onCreateOptionsMenu and restoreState read that history back when the screen returns.
 */
package dssl.client.screens.wall

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings.ACTION_SETTINGS
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.widget.RxSearchView

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.HeaderGridSpacingItemDecoration
import dssl.client.common.SnapToStartScroller
import dssl.client.common.delegates.arguments
import dssl.client.common.delegates.argumentsOrNull
import dssl.client.common.listeners.FadeOutListener
import dssl.client.dialogs.PromoTariffEndingDialog
import dssl.client.dialogs.PromoTariffEndingDialogListener
import dssl.client.extensions.isPortrait
import dssl.client.extensions.getHomeApi
import dssl.client.extensions.toSpannableString
import dssl.client.firebase.settings.config.promoEndsPopup
import dssl.client.firebase.settings.config.PopupVariant
import dssl.client.restful.ChannelId
import dssl.client.screens.Screen
import dssl.client.screens.ScreenSetup
import dssl.client.screens.ScreenVideoPager
import dssl.client.screens.archive.ScreenArchive
import dssl.client.screens.cloud.InfoMessage

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.layout_screen_wall2.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class Wall2 : Screen(), View.OnClickListener, SearchView.OnCloseListener {

    /**
     * Each value picks the image, title and optional message shown by showStatus when the adapter
     * has no items; a spanRes of 0 means the status has no message line.
     */
    enum class Status(
        @DrawableRes
        private val imageRes: Int,
        @StringRes
        private val titleRes: Int,
        @StringRes
        private val spanRes: Int
    ) {
        NO_CAMERAS(
            R.drawable.empty_wall_no_cameras,
            R.string.empty_wall_no_cameras_title,
            R.string.empty_wall_no_cameras_message
        ),
        CONNECTION_ERROR(
            R.drawable.empty_wall_connection_error,
            R.string.empty_wall_connection_error_title,
            R.string.empty_wall_connection_error_message
        ),
        INAPPLICABLE_FILTER(
            R.drawable.empty_wall_filter,
            R.string.empty_wall_filter_title,
            0
        ),
        INTERNET_MISSING(
            R.drawable.empty_wall_no_network,
            R.string.empty_wall_internet_missing_title,
            R.string.empty_wall_internet_missing_message
        );

        data class Payload(
            @DrawableRes
            val imageRes: Int,
            @StringRes
            val titleRes: Int,
            val span: SpannableString?
        )

        /**
         * Builds what showStatus binds to the panel: with spanRes 0 (INAPPLICABLE_FILTER) the span
         * is null and the extra text is cleared, otherwise the message string and the click action
         * go through toSpannableString.
         */
        fun getActionablePayload(context: Context, action: () -> Unit): Payload = Payload(
            imageRes,
            titleRes,
            spanRes
                .takeIf { it != 0 }
                ?.let { context.getString(it).toSpannableString(action) }
        )
    }

    companion object {

        /**
         * The root wall uses the default column resources, while showGroup passes the grouped
         * column resources and keeps the default collapsed row count; values are set through the
         * delegated properties declared below.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            group: WallAdapter.Group? = null,
            @IntegerRes
            columnCountPortrait: Int = R.integer.wall_cols_portrait,
            @IntegerRes
            columnCountLandscape: Int = R.integer.wall_cols_landscape,
            @IntegerRes
            collapsedRowCount: Int = R.integer.max_collapsed_rows
        ): Wall2 = Wall2().apply {
            predefinedGroup = group
            columnCountPortraitRes = columnCountPortrait
            columnCountLandscapeRes = columnCountLandscape
            collapsedRowCountRes = collapsedRowCount
        }

        const val TAG_ROOT_WALL = "root_wall"

        /**
         * No-op action paired with INAPPLICABLE_FILTER, whose payload has no span to click anyway.
         */
        private val EMPTY_FUNCTION = {}
    }

    /**
     * screenSection is set at construction so onViewCreated can compare it with
     * MainActivity.currentScreenSection before deciding to restore state.
     */
    init {
        screenSection = MainActivity.ScreenSectionWall
        setSectionId(R.layout.layout_screen_wall2)
    }

    /**
     * Shared navigation history that holds the displayed group, the search query, the saved wall
     * position and the video pager and archive states across screens.
     */
    private val screenHistory = MainActivity.screen_history

    private val cloud = TrassirApp.getInstance().appComponent.cloud

    private lateinit var wallAdapter: WallAdapter

    private var predefinedGroup: WallAdapter.Group? by argumentsOrNull()

    @get:IntegerRes
    private var columnCountPortraitRes: Int by arguments(0)

    @get:IntegerRes
    private var columnCountLandscapeRes: Int by arguments(0)

    @get:IntegerRes
    private var collapsedRowCountRes: Int by arguments(0)

    private var searchView: SearchView? = null
    private var searchSubscription: Disposable? = null

    private var cloudSessionUpdates: Disposable? = null

    /**
     * Assigned in onCreateOptionsMenu; onClick reads it, so a search subscription can only start
     * after the menu has been created.
     */
    private lateinit var searchQueryUpdates: Observable<CharSequence>

    private var compositeDisposable = CompositeDisposable()

    private var statusLayout: View? = null

    /**
     * Re-read on every access, so after rotation it returns the count for the new orientation; for
     * example, with 2 portrait columns and 3 collapsed rows the adapter is limited to 6 items per
     * group.
     */
    private val adapterColumnCount: Int
        get() = resources
            .getInteger(if (resources.configuration.isPortrait()) columnCountPortraitRes else columnCountLandscapeRes)

    private val maxCollapsedRowCount: Int
        get() = resources.getInteger(collapsedRowCountRes)

    override fun getScreenTitle(): String =
        predefinedGroup?.toLocalizedString(resources) ?: getString(R.string.title_section_wall)

    /**
     * The dialog's button listener is set whenever the dialog attaches, including when the
     * fragment manager re-creates it after a configuration change.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        if (childFragment is PromoTariffEndingDialog) {
            childFragment.buttonListener =
                PromoTariffEndingDialogListener(cloud, navRoot, requireActivity() as LifecycleOwner)
        }
        super.onAttachFragment(childFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Records which group is on screen (null for the root wall) so that restoreState on the
        // root wall can reopen it later.
        screenHistory.displayedGroup = predefinedGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The item limit per collapsed group is columns × collapsed rows, and the name filter
        // starts from the saved query so the list matches the search text restored in
        // onCreateOptionsMenu.
        wallAdapter = WallAdapter(requireContext(), predefinedGroup, adapterColumnCount * maxCollapsedRowCount)
            .apply { setNameFilter(screenHistory.search_query ?: "") }

        view.recycler_view.run {
            setHasFixedSize(true)
            layoutManager = createLayoutManager()
            val spacing = resources.getDimensionPixelSize(R.dimen.wall_item_spacing)
            addItemDecoration(HeaderGridSpacingItemDecoration(spacing))
            adapter = wallAdapter
        }

        // State is only restored when this screen's section is the one currently selected in the
        // activity.
        if (MainActivity.currentScreenSection == screenSection) restoreState()

        // Runs once the view is resumed; a failed request is logged and the check is dropped, and
        // the promo dialog opens only when the server returns the promo warning key and the remote
        // setting asks for it at app startup.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            val api = cloud.getHomeApi()

            val infoMessages = try {
                api.getInfoMessages(cloud.getCurrentSid())
            } catch (e: Exception) {
                Timber.i(e, "Unable to fetch user info messages")
                return@launchWhenResumed
            }
            if (infoMessages.messages.containsKey(InfoMessage.PromoEndWarning.message)) {
                if (remoteConfig.promoEndsPopup == PopupVariant.AppStartup) {
                    PromoTariffEndingDialog().show(childFragmentManager, "promo")
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rotation changes the column count, so both the per-group item limit and the grid's span
        // count are rebuilt.
        wallAdapter.maxItemsInGroup = maxCollapsedRowCount * adapterColumnCount

        requireView().recycler_view.layoutManager = createLayoutManager()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.channels_filter, menu)

        // Query changes skip the value emitted at subscription and are debounced by 200 ms on the
        // main thread; the view starts collapsed when the saved query is empty and expanded
        // otherwise.
        searchView = (menu.findItem(R.id.action_channels_search).actionView as SearchView).apply {
            searchQueryUpdates = RxSearchView
                .queryTextChanges(this)
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            maxWidth = Integer.MAX_VALUE
            setQueryHint(getString(R.string.search_hint))
            setQuery(screenHistory.search_query, false)
            setOnSearchClickListener(this@Wall2)
            setOnCloseListener(this@Wall2)
            isIconified = screenHistory.searchQueryIsEmpty()
            clearFocus()
        }

        // Add camera stays enabled only while the session id is non-empty; the subscription lives
        // until onDestroyOptionsMenu disposes it.
        cloudSessionUpdates = cloud
            .sidUpdates
            .subscribeBy(
                onError = Timber::i,
                onNext = { sid -> menu.findItem(R.id.item_add_camera)?.let { it.isEnabled = sid.isNotEmpty() } }
            )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_add_camera -> showAddDeviceFragment(ScreenSetup.SettingsScreen.ADD_CAMERA)
            R.id.item_add_server -> showAddDeviceFragment(ScreenSetup.SettingsScreen.ADD_SERVER)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * onPause disposes both the search subscription and the event subscriptions, so they are
     * rebuilt here; an expanded search view is re-subscribed by calling onClick with it.
     */
    override fun onResume() {
        super.onResume()

        startLoading()

        wallAdapter.startUpdates()

        searchView?.takeIf { !it.isIconified }?.let { onClick(it) }

        // A disposed CompositeDisposable immediately disposes anything added to it, so a fresh one
        // is needed after each pause.
        if (compositeDisposable.isDisposed) compositeDisposable = CompositeDisposable()
        compositeDisposable += wallAdapter.channelClickEvents.subscribeBy(
            onError = { Timber.w(it) },
            onNext = ::onWallClickEvent
        )
        // Update events are observed on an IO thread; showStatusByEvent therefore moves its view
        // changes to the main thread with coroutines or post.
        compositeDisposable += wallAdapter
            .updateEvents
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = { Timber.w(it) },
                onNext = ::showStatusByEvent
            )
    }

    /**
     * Subscriptions are disposed before suspend saves the query and scroll position, so no event
     * handler runs in between.
     */
    override fun onPause() {
        compositeDisposable.dispose()

        suspend()

        super.onPause()
    }

    override fun onDestroyOptionsMenu() {
        cloudSessionUpdates?.dispose()
        cloudSessionUpdates = null
        super.onDestroyOptionsMenu()
    }

    /**
     * Back first collapses an open search after clearing its query and consumes the press; only
     * with search closed does it fall through to the base screen.
     */
    override fun performInnerBackPressed(): Boolean = (searchView)
        ?.takeIf { !it.isIconified }
        ?.let {
            it.setQuery("", false)
            it.isIconified = true
            true
        }
        ?: super.performInnerBackPressed()

    /**
     * The screen counts as root only while the base check passes and the search view is collapsed
     * or not yet created.
     */
    override fun isRootScreen(): Boolean = super.isRootScreen() && (searchView)?.isIconified ?: true

    override fun resetState() {
        screenHistory.displayedGroup = null
    }

    override fun reassign() {
        requireView().recycler_view.smoothScrollToPosition(0)
        restoreState()
    }

    /**
     * Only the search view registers this listener; opening search switches to an Up button and
     * replaces any earlier query subscription so exactly one filters the list, scrolling to the
     * top on each debounced query.
     */
    override fun onClick(v: View) {
        if (v !is SearchView) return

        setNavigationButtonAsUp()

        disposeSearchSubscription()
        searchSubscription = searchQueryUpdates
            .map { query -> query.toString() }
            .subscribe { query ->
                wallAdapter.setNameFilter(query)
                requireView().recycler_view.smoothScrollToPosition(0)
            }
    }

    /**
     * A group wall keeps its Up button, and only the root wall returns to the Home button;
     * returning false lets SearchView carry out its own close handling.
     */
    override fun onClose(): Boolean {
        if (predefinedGroup == null) setNavigationButtonAsHome()

        disposeSearchSubscription()

        wallAdapter.setNameFilter("")

        return false
    }

    /**
     * Clearing wall_position to -1 (RecyclerView.NO_POSITION) stops showStatusByEvent from jumping
     * back to the saved position. For example, with items 4..11 fully visible and the channel at
     * 15, the list smooth-scrolls and snaps 15 to the start.
     */
    fun scrollToChannel(channelId: ChannelId, flattenedPosition: Int) {
        screenHistory.wall_position = -1

        val channelPosition = wallAdapter.getChannelIdPosition(channelId, flattenedPosition)
        val gridLayoutManager = requireView().recycler_view.layoutManager as GridLayoutManager
        val visibleRange = gridLayoutManager
            .findFirstCompletelyVisibleItemPosition()..gridLayoutManager.findLastCompletelyVisibleItemPosition()
        if (channelPosition != RecyclerView.NO_POSITION && channelPosition !in visibleRange) {
            requireView().recycler_view.layoutManager?.startSmoothScroll(SnapToStartScroller(requireContext()).apply { targetPosition = channelPosition })
        }
    }

    /**
     * The span count is fixed when the layout manager is built, so a new one is created for every
     * orientation change.
     */
    private fun createLayoutManager(): GridLayoutManager = GridLayoutManager(requireContext(), adapterColumnCount)
        .apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // View type 0 spans the whole row, every other item takes a single cell
                override fun getSpanSize(position: Int): Int = when (wallAdapter.getItemViewType(position)) {
                    0 -> adapterColumnCount
                    else -> 1
                }
            }
        }

    /**
     * The first DataUpdate that arrives while the loading timer is still running cancels it and
     * scrolls back to the position saved in suspend; an update count of 0 shows the filter status.
     * showStatus itself does nothing while the adapter still has items.
     */
    private fun showStatusByEvent(event: WallAdapter.Event) {
        if (event is WallAdapter.Event.DataUpdate) {
            loadingJob?.apply {
                if (isActive) {
                    cancel()

                    val targetPosition = screenHistory.wall_position
                    val layoutManager = requireView().recycler_view.layoutManager
                        ?: throw IllegalArgumentException("Required value was null.")
                    if (targetPosition != RecyclerView.NO_POSITION) {
                        // This handler runs on an IO thread, so the scroll is dispatched to the
                        // main thread.
                        GlobalScope.launch(Dispatchers.Main) {
                            layoutManager.scrollToPosition(targetPosition)
                        }
                    }
                }
            }

            if (event.count == 0) showStatus(Status.INAPPLICABLE_FILTER)
            else hideStatus()
        } else if (event is WallAdapter.Event.NoInternetNoData) {
            showNoInternetStatus()
        } else if (event is WallAdapter.Event.InternetAvailabilityChanged) {
            Timber.i("Internet availability changed")
        } else if (event is WallAdapter.Event.AllConnectionsComplete && event.totalChannels == 0) {
            if (event.withError) showStatus(Status.CONNECTION_ERROR)
            else showNoCamerasStatus()
        }
    }

    /**
     * A saved video pager takes priority: it reopens the archive if one was saved for this
     * section, otherwise the video pager at its index. Without one, only the root wall reopens the
     * saved group, and it does so without slide animations.
     */
    private fun restoreState() {
        val videoPagerState = screenHistory.wallVideoPagerState
        if (videoPagerState != null) {
            if (screenHistory.archiveStates[screenSection] != null) ScreenArchive.restoreArchive()
            else showVideo(videoPagerState.channelIds.toList(), videoPagerState.index)
        } else screenHistory.displayedGroup?.takeIf { predefinedGroup == null }?.let {
            showGroup(it, true)
        }
    }

    /**
     * Shared by startLoading, showStatus, showStatusByEvent and suspend; cancelling it ends the
     * timeline below early.
     */
    private var loadingJob: Job? = null

    /**
     * Timeline: at 250 ms the progress layout appears and the status panel is hidden, at 5.25 s
     * the info text appears, and at 15.25 s the connection error is shown. Every path, including
     * cancellation, fades the progress layout out if the fragment is still added.
     */
    private fun startLoading() {
        // A timer that is still running is kept rather than restarted, so resuming twice does not
        // reset its delays.
        if (loadingJob?.isActive == true) return
        loadingJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                delay(250)
                statusLayout?.visibility = View.INVISIBLE
                requireView().progress_layout.visibility = View.VISIBLE
                delay(5000)
                requireView().loading_wall_info.visibility = View.VISIBLE
                delay(10000)
                showConnectionErrorStatus()
            } finally {
                if (isAdded) {
                    requireView().progress_layout.animate()
                        .alpha(0f)
                        .setListener(FadeOutListener(requireView().progress_layout, View.INVISIBLE))
                        .start()
                }
            }
        }
    }

    private fun disposeSearchSubscription() {
        searchSubscription?.dispose()
        searchSubscription = null
    }

    /**
     * The last fully visible item is saved as the wall position that the next DataUpdate in
     * showStatusByEvent scrolls back to.
     */
    private fun suspend() {
        loadingJob?.cancel()

        wallAdapter.stopUpdates()

        disposeSearchSubscription()

        val screenHistory = screenHistory
        searchView?.let { screenHistory.search_query = it.query.toString() }

        val gridLayoutManager = requireView().recycler_view.layoutManager as GridLayoutManager
        screenHistory.wall_position = gridLayoutManager.findLastCompletelyVisibleItemPosition()
    }

    /**
     * The pager receives every channel id in adapter order, and the start index comes from the
     * clicked channel's flattened position within its group.
     */
    private fun onWallClickEvent(event: WallAdapter.ClickEvent) {
        hideSoftKeyboard()

        if (event is WallAdapter.ClickEvent.ChannelSelected) {
            val channels = wallAdapter.channelList
            val channelsFlat = channels.map { it.id }
            val index = wallAdapter.getFlattenedPosition(event.channel.id, event.group)
            showVideo(channelsFlat, index)
        } else if (event is WallAdapter.ClickEvent.GroupSelected) {
            showGroup(event.group)
        }
    }

    private fun showAddDeviceFragment(screen: ScreenSetup.SettingsScreen) = navRoot.navigateToSettings(screen)

    /**
     * The pager's third argument is true only on the root wall with an empty search query.
     */
    private fun showVideo(channels: List<ChannelId>, startPosition: Int) {
        val fragment = ScreenVideoPager.newInstance(
            channels.toTypedArray(),
            startPosition,
            predefinedGroup == null && searchView?.query.isNullOrEmpty()
        )
        val navigationParams = Screen.NavigationParams().apply {
            replaceScreen = false
        }
        (requireActivity() as MainActivity).setCurrentScreen(fragment, navigationParams)
    }

    /**
     * Opens a new Wall2 for the group using the grouped column counts; when restoring, the enter
     * and exit animations are turned off but the pop animations stay.
     */
    private fun showGroup(group: WallAdapter.Group, restoring: Boolean = false) {
        val wall = newInstance(
            group,
            R.integer.wall_cols_portrait_grouped,
            R.integer.wall_cols_landscape_grouped
        ).apply {
            enableTransitions()
        }

        val navigationParams = Screen.NavigationParams().apply {
            enterAnimation = if (restoring) 0 else R.anim.fragment_slide_left_enter
            exitAnimation = if (restoring) 0 else R.anim.fragment_slide_left_exit
            popEnterAnimation = R.anim.fragment_slide_right_enter
            popExitAnimation = R.anim.fragment_slide_right_exit
        }

        (requireActivity() as MainActivity).setCurrentScreen(wall, navigationParams)
    }

    private fun showConnectionErrorStatus() = showStatus(Status.CONNECTION_ERROR)

    private fun showNoInternetStatus() = showStatus(Status.INTERNET_MISSING)

    private fun showNoCamerasStatus() = showStatus(Status.NO_CAMERAS)

    /**
     * Cancels the loading timer first so that it cannot replace this status later. The action
     * selects the click target of the message: the setup screen for no cameras or a connection
     * error, and the system settings for missing internet.
     */
    private fun showStatus(status: Status) {
        loadingJob?.cancel()

        if (wallAdapter.itemCount != 0) return

        val action = when (status) {
            Status.NO_CAMERAS, Status.CONNECTION_ERROR -> ::openTrassirSettings
            Status.INAPPLICABLE_FILTER -> EMPTY_FUNCTION
            Status.INTERNET_MISSING -> ::openSettings
        }

        val payload = status.getActionablePayload(requireContext(), action)

        // Callers include the IO-thread event handler, so all view work is moved to the main
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            // The stub is inflated again when no status layout exists yet or when the current view
            // has no status image, such as after the view has been re-created.
            if (statusLayout == null || requireView().findViewById<ImageView>(R.id.status_image) == null) {
                statusLayout = requireView().status_wall_stub.inflate()
            }
            statusLayout?.visibility = View.VISIBLE

            with(requireView()) {
                findViewById<ImageView>(R.id.status_image)
                    .setImageResource(payload.imageRes)
                findViewById<TextView>(R.id.status_title)
                    .setText(payload.titleRes)
                findViewById<TextView>(R.id.status_extra)
                    .run {
                        text = payload.span
                        movementMethod = LinkMovementMethod.getInstance()
                        highlightColor = Color.TRANSPARENT
                    }
            }
        }
    }

    /**
     * Posting to the status view runs the change on its UI thread and does nothing if the panel
     * was never inflated.
     */
    private fun hideStatus() = statusLayout?.post {
        statusLayout?.visibility = View.INVISIBLE
    }

    /**
     * Opens the system settings screen with request code 0.
     */
    private fun openSettings() = startActivityForResult(Intent(ACTION_SETTINGS), 0)

    private fun openTrassirSettings() = (requireActivity() as MainActivity).showSetupScreen()
}
