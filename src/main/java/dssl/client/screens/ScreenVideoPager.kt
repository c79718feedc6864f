/*
 * A swipeable screen that shows one ScreenVideo2 page per channel id, opening at a given index.
 * newInstance sets the arguments, and onCreate builds the adapter from them and records a State in
 * MainActivity.screen_history. While the view exists, a child-fragment lifecycle callback links
 * each video page and dialog back to this pager, and paging is switched on only in LIVE mode. Once
 * the screen is resumed, it fetches info messages from the cloud home API, may show promo or trial
 * dialogs, and counts a view of the start channel. Back press and dismiss report the current
 * channel to positionListener.
 */
package dssl.client.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import dssl.client.MainActivity
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.data.CameraRepository
import dssl.client.dialogs.EnableTrialDialog
import dssl.client.dialogs.PromoTariffEndingDialog
import dssl.client.dialogs.PromoTariffEndingDialogListener
import dssl.client.extensions.getHomeApi
import dssl.client.firebase.settings.config.promoEndsPopup
import dssl.client.firebase.settings.config.PopupVariant
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.screens.cloud.InfoMessage
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange
import dssl.client.video.v2.videoview.VideoView2
import dssl.client.video.v2.videoview.VideoViewContract

import javax.inject.Inject

import timber.log.Timber

class ScreenVideoPager : ScreenPager(), VideoView2.OnControlModeChangeListener, EnableTrialDialog.Callback {
    @Inject lateinit var cameraRepository: CameraRepository
    @Inject lateinit var cloud: Cloud

    /**
     * These values are held by the arguments delegate rather than plain fields. newInstance
     * assigns them, and onCreate and later methods read them back.
     */
    private var channelIds: Array<ChannelId> by arguments()
    private var startIndex: Int by arguments()

    var positionListener: SelectedChannelListener? = null

    /**
     * This is the snapshot kept in screen_history.wallVideoPagerState: index is the page to show
     * within channelIds. The one-channel constructor leaves index at 0.
     */
    class State() {
        var index: Int = 0
        var channelIds: Array<ChannelId> = arrayOf()

        constructor(singleChannelId: ChannelId) : this() {
            channelIds = arrayOf(singleChannelId)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
                channelIds: Array<ChannelId>,
                startIndex: Int,
                animateHamburgerOnDismiss: Boolean = true
        ): ScreenVideoPager {
            val pager = ScreenVideoPager()
            pager.channelIds = channelIds
            pager.startIndex = startIndex
            pager.animateHamburgerOnDismiss = animateHamburgerOnDismiss
            return pager
        }
    }

    /**
     * This callback is registered only between onCreateView and onDestroyView. It hands each video
     * page this pager as its control-mode listener, and gives the dialogs their listeners when
     * they attach, because they are shown without any.
     */
    private val fragmentLifecycleCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            (f as? ScreenVideo2)?.run {
                setOnControlModeChangeListener(this@ScreenVideoPager)
            }
        }

        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
            when (f) {
                is PromoTariffEndingDialog ->
                    f.buttonListener = PromoTariffEndingDialogListener(cloud, navRoot, requireActivity())
                is EnableTrialDialog -> f.callback = this@ScreenVideoPager
            }
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so cameraRepository and cloud are set before any
        // later lifecycle step uses them.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This fails fast with IllegalStateException when no arguments bundle exists, before the
        // delegated properties are read.
        requireArguments()

        prepareToCreateView(VideoAdapterBuilder().setChannelIds(channelIds), startIndex)
        // This stores the starting snapshot. saveState later updates only its index, and
        // resetState clears it.
        MainActivity.screen_history.wallVideoPagerState = State().apply {
            channelIds = this@ScreenVideoPager.channelIds
            index = startIndex
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passing false observes only direct children of this pager, not fragments nested inside
        // the video pages.
        childFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallback, false)
        return super.onCreateView(inflater, container, savedInstanceState)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The block runs only while the view is resumed and is cancelled with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            val api = cloud.getHomeApi()
            val response = try {
                api.getInfoMessages(cloud.currentSid)
            } catch (e: Exception) {
                Timber.i(e, "Unable to fetch user info messages")
                // On any fetch failure the whole block stops, so no dialog appears and the view
                // count is not incremented.
                return@launchWhenResumed
            }

            if (response.messages.containsKey(InfoMessage.PromoEndWarning.message)) {
                val variant = remoteConfig.promoEndsPopup
                // Only the VideoLoad variant shows the promo dialog here. Other variants do
                // nothing.
                when (variant) {
                    PopupVariant.VideoLoad -> PromoTariffEndingDialog().show(childFragmentManager, "promo")
                }
            }

            // This uses startIndex, not currentIndex, so the check and the count apply to the
            // channel that was opened even if the user has already swiped.
            val channelId = channelIds[startIndex]
            val itIsPopularChannel = cameraRepository.isMostViewedChannel(channelId.channel)
            // The trial dialog needs both a most-viewed channel and a PromoInvite message, and it
            // can appear alongside the promo dialog.
            if (itIsPopularChannel && response.messages.containsKey(InfoMessage.PromoInvite.message)) {
                EnableTrialDialog().show(childFragmentManager, "enableTrial")
            }
            // The count is raised after the popularity check, so that check sees the count from
            // before this visit.
            cameraRepository.incrementViewCount(channelIds[startIndex].channel)
        }
    }

    override fun onDestroyView() {
        childFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallback)
        super.onDestroyView()
    }

    override fun saveState() {
        super.saveState()
        // If resetState has already cleared the snapshot, the safe call skips the update.
        MainActivity.screen_history.wallVideoPagerState
                ?.apply { index = currentIndex }
    }

    override fun resetState() {
        super.resetState()
        MainActivity.screen_history.wallVideoPagerState = null
    }

    override fun performInnerBackPressed(): Boolean {
        // The channel now on screen is reported before the base class handles back.
        positionListener?.channelSelected(channelIds[currentIndex], currentIndex)
        return super.performInnerBackPressed()
    }

    /**
     * Position i maps to channelIds[i], so three ids give a count of 3 and positions 0 to 2.
     */
    private inner class VideoAdapter(
            fragmentManager: FragmentManager,
            private val channelIds: Array<ChannelId>
    ) : ScreenPager.PagerAdapter(fragmentManager) {
        override fun getItem(position: Int): ScreenVideo2 =
                ScreenVideo2.newInstance(channelIds[position])

        override fun getCount(): Int =
                channelIds.size
    }

    /**
     * fragmentManager is inherited from the base PagerAdapterBuilder and passed unchanged to the
     * adapter.
     */
    private inner class VideoAdapterBuilder(
            var channelIds: Array<ChannelId> = arrayOf()
    ) : ScreenPager.PagerAdapterBuilder() {
        fun setChannelIds(channelIds: Array<ChannelId>) =
                apply { this.channelIds = channelIds }

        override fun build(): VideoAdapter =
                VideoAdapter(fragmentManager, channelIds)
    }

    override fun isFullscreen(): Boolean = isLandscapeOrientation

    override fun onControlModeChanged(mode: VideoViewContract.VideoMode) {
        // Any mode other than LIVE locks swiping, so a page outside live mode cannot be swiped
        // away.
        isPagingEnabled = mode == VideoViewContract.VideoMode.LIVE
    }

    interface SelectedChannelListener {
        fun channelSelected(channelId: ChannelId, position: Int)
    }

    override fun onDismissStarted() {
        // This mirrors performInnerBackPressed, so a listener learns the final channel whichever
        // way the screen closes.
        positionListener?.channelSelected(channelIds[currentIndex], currentIndex)
        super.onDismissStarted()
    }

    override fun onSubscribeButtonClicked() {
        // This opens the tariff screen for the page currently shown, not the start channel.
        ScreenChannelTariffChange.newInstance(channelIds[currentIndex])
                .let { navRoot.setCurrentScreen(it, false) }
    }

    override fun isSupportOrientationChanges() = true

}
