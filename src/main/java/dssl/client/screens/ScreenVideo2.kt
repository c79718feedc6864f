/*
 * Shows one channel's video, picked by a ChannelId argument, in a VideoView2 and runs that view
 * through the fragment lifecycle. onStart finds the channel if needed, subscribes to button events
 * and starts playback; onResume and onPause toggle updates; onStop disposes subscriptions and
 * stops the video. If the view has no channel yet, the screen finds the channel's server, waiting
 * on cloud session updates when needed, then loads the channel asynchronously and updates the
 * title. As a pager page it plays and stops on enable and disable. Drag-to-dismiss hands its
 * checks to the view and ends by navigating back.
 */
package dssl.client.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.data.CameraRepository
import dssl.client.events.SessionAvailableEvent
import dssl.client.extensions.launchAtMain
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.Registrator
import dssl.client.restful.Server
import dssl.client.screens.cloudchannel.ScreenChannelSetup
import dssl.client.screens.cloudchannel.history.HealthHistoryTableView
import dssl.client.util.CloudConnectionManager
import dssl.client.video.ReceiveScreenshotHandler
import dssl.client.video.v2.videoview.VideoView2
import dssl.client.video.v2.videoview.VideoViewContract
import dssl.client.widgets.DragDismissContainer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

import kotlin.jvm.JvmStatic

class ScreenVideo2 : NestedScreen(), DragDismissDelegate, DragDismissChild, InteractivePage {

    /**
     * Dependencies are injected here at construction and again in onAttach; setSectionId registers
     * the layout id for this screen.
     */
    init {
        TrassirApp.getInstance().appComponent.inject(this)
        setSectionId(R.layout.layout_screen_video)
    }

    /**
     * Set once a channel is known; while it is null, getScreenTitle falls back to the generic
     * full-screen video title.
     */
    private var channelName: String? = null
    /**
     * Background channel lookup started by findChannel; onStop and onPageDisabled cancel it.
     */
    private var findChannelJob: Job? = null
    /**
     * Present while the page is visible or selected; disposed in onStop and on deselection.
     */
    private var buttonObserver: DisposableObserver<VideoViewContract.VideoButtons.Event>? = null
    private var dismissRoot: DragDismissContainer? = null

    /**
     * Recreated in every onStart because a disposed CompositeDisposable immediately disposes
     * anything added later; waitForChannel calls clear(), which also drops the session-update
     * subscription added in onStart.
     */
    private lateinit var subscriptions: CompositeDisposable

    /**
     * Backed by the fragment arguments and assigned only through newInstance.
     */
    internal var channelId: ChannelId by arguments()
        private set

    @Inject
    lateinit var cameraRepository: CameraRepository

    @Inject
    lateinit var cloud: Cloud

    val ccm: CloudConnectionManager = TrassirApp.getInstance().appComponent.cloudConnectionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    /**
     * The favourite icon mirrors the stored state; the cloud settings item is shown only for cloud
     * cameras while the cloud is online, with the health icon for partners. The menu is
     * invalidated whenever a session becomes AVAILABLE, so this runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.screen_video_menu, menu)
        val fav_btn = menu.findItem(R.id.fav_btn)
        fav_btn.setIcon(if (Channel.isFavourite(channelId)) R.drawable.favourite_filled else R.drawable.favorite)
        val cloudChannelSettings = menu.findItem(R.id.cloud_channel_settings_menu_btn)
        if (cloudChannelSettings != null && channelId.fromCloudCamera) {
            if (cloud.isOnline) {
                cloudChannelSettings.isVisible = true
                if (cloud.isPartner) {
                    cloudChannelSettings.setIcon(R.drawable.cloud_settings_health_pic)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fav_btn -> {
                // The new state is the inverse of the current one; it is stored and the icon
                // changed only if settings holds the channel, but the click counts as handled
                // either way.
                val favourite = !Channel.isFavourite(channelId)
                MainActivity.settings.getChannel(channelId)?.let {
                    it.setFavourite(favourite)
                    item.setIcon(if (favourite) R.drawable.favourite_filled else R.drawable.favorite)
                }
                true
            }
            R.id.cloud_channel_settings_menu_btn -> {
                // Partner on a phone gets the health history table, partner on a tablet gets
                // channel setup opened at HEALTH_HISTORY, and anyone else gets the default setup.
                val screen = if (cloud.isPartner && !MainActivity.isTablet()) {
                    HealthHistoryTableView.newInstance(channelId)
                } else if (cloud.isPartner) {
                    ScreenChannelSetup.newInstance(
                        channelId,
                        ScreenChannelSetup.ChannelSettingsScreens.HEALTH_HISTORY
                    )
                } else {
                    ScreenChannelSetup.newInstance(channelId)
                }
                navigateToScreen(screen)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onAttach(context: Context) {
        TrassirApp.getInstance().appComponent.inject(this)

        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        // Can be null when the channel has not loaded yet; the view then has no channel id, and
        // onStart or onPageEnabled calls findChannel.
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)

        if (channel != null) {
            view.findViewById<VideoView2>(R.id.video_view)?.setChannel(channel)

            channelName = channel.name
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)
        videoView.container = (view as ViewGroup)
        // Only the page the user can see starts as selected; onPageSelected updates this later.
        videoView.isSelected = userVisibleHint

        // If the root is not a DragDismissContainer, the cast yields null and drag-dismiss wiring
        // is skipped.
        dismissRoot = view as? DragDismissContainer
        dismissRoot?.dragDismissDelegate = this
        dismissRoot?.dragDismissChild = requireView().findViewById<VideoView2>(R.id.video_view)

        // Only channels that do not come from a cloud camera pass their server guid to the
        // connection manager.
        if (!channelId.fromCloudCamera) ccm.forcePutByGuid(channelId.server)
    }

    override fun onStart() {
        super.onStart()
        subscriptions = CompositeDisposable()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        // Invisible pages defer the lookup until onPageEnabled.
        if (userVisibleHint && videoView.channelId == null) findChannel()

        // "always" hides the buttons at once, "never" leaves them shown, and any other value
        // starts the hide timer.
        if (MainActivity.settings.app.hide_buttons_timeout == "always") {
            videoView.hideButtons(false)
        } else if (MainActivity.settings.app.hide_buttons_timeout != "never") {
            startHideButtonsTimer()
        }

        setKeepScreenOnIfEnabled(true)

        if (userVisibleHint) {
            buttonObserver = subscribeToButtonEvents()

            videoView.play()
        }

        // Rebuilding the menu on AVAILABLE lets onCreateOptionsMenu re-evaluate cloud.isOnline for
        // the settings item.
        subscriptions += cloud.sessionUpdates
            .subscribe { event: SessionAvailableEvent ->
                if (event.serverAvailabilityState == Server.AvailabilityState.AVAILABLE) {
                    requireActivity().invalidateOptionsMenu()
                }
            }
    }

    override fun onResume() {
        super.onResume()
        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.startUpdates()
    }

    override fun hideButtons() {
        super.hideButtons()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.hideButtons()
    }

    override fun showButtons() {
        super.showButtons()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.showButtons()
    }

    override fun onPause() {
        super.onPause()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.stopUpdates()
    }

    override fun onStop() {
        super.onStop()

        // Cleanup mirrors onStart: subscriptions, any pending lookup and the button observer are
        // released before the video stops.
        subscriptions.dispose()
        findChannelJob?.cancel()
        buttonObserver?.dispose()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.stop()
    }

    override fun onDestroyView() {
        // Clears the container's references so it holds nothing of this fragment after its view is
        // gone.
        dismissRoot?.dragDismissDelegate = null
        dismissRoot?.dragDismissChild = null

        super.onDestroyView()
    }

    override fun getScreenTitle(): String {
        return channelName ?: getString(R.string.title_section_fullscreenvideo)
    }

    override fun performInnerBackPressed(): Boolean {
        return !requireView().findViewById<VideoView2>(R.id.video_view).backPressed()
    }

    override fun isFullscreen(): Boolean {
        return isLandscapeOrientation
    }

    /**
     * Resolves the channel if the view still has none, then plays whether or not the lookup has
     * finished.
     */
    override fun onPageEnabled() {
        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        if (videoView.channelId == null) {
            findChannel()
        }

        videoView.play()
    }

    override fun onPageDisabled() {
        // Cancels a pending lookup so it cannot touch the view after the page stops.
        findChannelJob?.cancel()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        videoView.stop()
        // Zooms out so the page starts unzoomed when it is enabled again.
        videoView.zoomOut(false)
    }

    override fun onPageSelected(selected: Boolean) {
        if (selected) {
            buttonObserver = subscribeToButtonEvents()
        } else {
            buttonObserver?.dispose()
        }

        // Runs on both selection and deselection, so each change adds one view.
        increaseChannelViews()

        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)
        videoView.isSelected = selected
    }

    override fun isSupportOrientationChanges(): Boolean {
        return true
    }

    fun setOnControlModeChangeListener(listener: VideoView2.OnControlModeChangeListener) {
        requireView().findViewById<VideoView2>(R.id.video_view)
            .onControlModeChangeListener = listener
    }

    /**
     * Events are observed on the io scheduler, so onNext and makeScreenshot run off the main
     * thread.
     */
    private fun subscribeToButtonEvents(): ButtonEventObserver {
        return requireView().findViewById<VideoView2>(R.id.video_view)
            .getButtonEvents()
            .observeOn(Schedulers.io())
            .subscribeWith(ButtonEventObserver())
    }


    /**
     * Acts only on Screenshot events and logs the rest; an error is logged and ends the stream
     * until the next subscription.
     */
    private inner class ButtonEventObserver :
        DisposableObserver<VideoViewContract.VideoButtons.Event>() {

        public override fun onNext(event: VideoViewContract.VideoButtons.Event) {
            when (event) {
                VideoViewContract.VideoButtons.Event.Screenshot -> makeScreenshot()

                else -> Timber.d("Not used")
            }
        }

        override fun onError(e: Throwable) {
            Timber.w("Button events failed: ${e.message}")
        }

        override fun onComplete() {}
    }


    // Resolves the channel's server; when it is unknown, waits for cloud session updates
    private fun findChannel() {
        // The coroutine is kept in findChannelJob so onStop and onPageDisabled can cancel it; the
        // branches that touch the view switch to the main thread because this block runs off it.
        findChannelJob = GlobalScope.launch {
            val server = MainActivity.settings.getStrongServer(channelId)

            // A disabled Registrator whose server is registered as a cloud Trassir shows
            // "connection disabled" and goes no further.
            if ((server is Registrator) && !server.enable
                && MainActivity.settings.isCloudTrassirAdded(server.id)
            ) {
                launchAtMain {
                    requireView().findViewById<VideoView2>(R.id.video_view)
                        .showTitle(getString(R.string.connection_disabled))
                }
            } else if (server != null) {
                // A known server means the channel can be loaded directly.
                launchAtMain { waitForChannel() }
            } else if (cloud.isDisabledConnection) {
                launchAtMain {
                    requireView().findViewById<VideoView2>(R.id.video_view)
                        .showTitle(getString(R.string.availability_state_device_not_found))
                }
            } else launchAtMain {
                // Otherwise it waits for cloud sessions; the loading text shows on subscription,
                // and each event rechecks the server before branching.
                val observable = cloud.sessionUpdates
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        requireView().findViewById<VideoView2>(R.id.video_view)
                            .showLoading(getString(R.string.connecting))
                    }

                subscriptions += observable.subscribeBy {
                    val serverCloudTrassir =
                        MainActivity.settings.getStrongServer(channelId)

                    when {
                        serverCloudTrassir is Registrator && !serverCloudTrassir.enable ->
                            requireView().findViewById<VideoView2>(R.id.video_view)
                                .showTitle(getString(R.string.connection_disabled))
                        serverCloudTrassir != null -> waitForChannel()
                        else -> checkModelExistence()
                    }
                }

                // If the cloud is already online with its device list updated, it checks at once
                // instead of waiting for the next event.
                if (cloud.isOnline && cloud.areUpdatedDevices) {
                    checkModelExistence()
                }
            }
        }
    }

    /**
     * If a cloud model's guid equals the channel's server guid, the channel is loaded; otherwise
     * "device not found" is shown. A server guid missing from trassirModels gives the not-found
     * title.
     */
    private fun checkModelExistence() = when {
        cloud.trassirModels.any { it.guid == channelId.server } -> waitForChannel()
        else -> requireView().findViewById<VideoView2>(R.id.video_view)
            .showTitle(getString(R.string.availability_state_device_not_found))
    }

    private fun waitForChannel() {
        // Clearing first stops the session-update subscription from calling this again on later
        // events.
        subscriptions.clear()

        // Loading text shows on subscription; the result is delivered on the main thread because
        // both callbacks touch the view.
        val single = MainActivity.settings.getChannelAsync(channelId)
            .doOnSubscribe {
                requireView().findViewById<VideoView2>(R.id.video_view)
                    .showLoading(getString(R.string.connecting))
            }
            .observeOn(AndroidSchedulers.mainThread())

        subscriptions += single.subscribeBy(
            onError = {
                requireView().findViewById<VideoView2>(R.id.video_view)
                    .showTitle(getString(R.string.no_channel))
            },
            onSuccess = { channel ->
                requireView().findViewById<VideoView2>(R.id.video_view).setChannel(channel)

                channelName = channel.name

                updateScreenTitle()
            }
        )
    }

    private fun increaseChannelViews() {
        // Counted by the channel part of the id, not by the full ChannelId.
        cameraRepository.incrementViewCount(channelId.channel)
    }

    private fun navigateToScreen(screen: Screen) {
        navRoot.setCurrentScreen(screen, false)
    }

    companion object {

        @JvmStatic
        fun newInstance(channelId: ChannelId): ScreenVideo2 {
            // The only place channelId is set, so each instance must be created here.
            return ScreenVideo2().also { it.channelId = channelId }
        }
    }

    private fun makeScreenshot() {
        // Quietly does nothing when the channel or its connection cannot be found.
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId) ?: return

        MainActivity.settings.getStrongConnection(channel.id)?.screenshot(
            channel.id,
            ReceiveScreenshotHandler(activity, channel)
        )
    }

    /**
     * Dismissal may start only while the video is fully zoomed out and in LIVE mode; otherwise the
     * drag does not begin dismissal.
     */
    override fun shouldStartDismiss(): Boolean {
        return requireView().findViewById<VideoView2>(R.id.video_view).isZoomedOut &&
                requireView().findViewById<VideoView2>(R.id.video_view).uiMode == VideoViewContract.VideoMode.LIVE
    }

    override fun onDismissProgress(progress: Float) {
    }

    override fun onDismissProgressChanged(progress: Float) {
        val videoView = requireView().findViewById<VideoView2>(R.id.video_view)

        // The view updates its own presentation from the drag progress.
        videoView.onDismissProgressChanged(progress)
    }

    override fun onDismissCanceled() {
    }

    override fun onDismissCompleted() {
        // A completed drag closes the screen like a back navigation.
        navigateBack()
    }

    /**
     * The dragged view and the views that stay in place both come from the video view, so the
     * container moves only what it chooses.
     */
    override val draggableView: View
        get() = requireView().findViewById<VideoView2>(R.id.video_view).draggableView

    override val staticViewGroup: List<View>
        get() = requireView().findViewById<VideoView2>(R.id.video_view).staticViewGroup
}
