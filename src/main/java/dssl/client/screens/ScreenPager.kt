/*
 * Hosts a set of child Screens in a CustomViewPager and forwards screen calls (key presses, leave,
 * state saving, back presses, titles) to the current page or to every page in the pager's range.
 * It also acts as the drag-to-dismiss delegate: the current page can veto a dismiss, paging is
 * turned off while a drag runs, and it is restored if the drag is canceled. Subclasses must call
 * prepareToCreateView before onViewCreated, because the lateinit builder is read there. A private
 * page-change listener calls onPageEnabled, onPageSelected and onPageDisabled on InteractivePage
 * screens as pages are revealed, selected and settled.
 */
package dssl.client.screens

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import dssl.client.R
import dssl.client.common.delegates.arguments
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.extensions.setVisibility
import dssl.client.extensions.pageRange
import dssl.client.widgets.CustomViewPager
import dssl.client.widgets.DragDismissContainer
import dssl.client.widgets.UpdatableFragmentPagerAdapter

abstract class ScreenPager : Screen(), DragDismissDelegate {
  init {
    setSectionId(R.layout.layout_pager)
  }

  private lateinit var pagerAdapter: UpdatableFragmentPagerAdapter
  private lateinit var pageChangeListener: OnPageChangeListener

  private var dismissRoot: DragDismissContainer? = null
  /**
   * Paging state captured when a dismiss drag starts, so a canceled drag restores it instead of
   * forcing paging back on.
   */
  private var wasPagingEnabled: Boolean = true

  private var startIndex: Int = 0
  private lateinit var adapterBuilder: PagerAdapterBuilder

  /**
   * Stores the inputs that onViewCreated reads; calling this later has no effect on an already
   * built pager.
   */
  protected fun prepareToCreateView(
    adapterBuilder: PagerAdapterBuilder,
    startIndex: Int
  ) {
    this.adapterBuilder = adapterBuilder
    this.startIndex = startIndex
  }

  /**
   * When true, dismiss progress also drives the navigation button animation.
   */
  protected var animateHamburgerOnDismiss by arguments(true)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // The layout may lack the dismiss container; then the lookup yields null and drag-to-dismiss
    // is never wired up.
    dismissRoot = view.findViewById<DragDismissContainer?>(R.id.dismiss_root)?.also {
      it.dragDismissDelegate = this
    }

    // Pages are built with the child fragment manager, so they are nested inside this screen's
    // fragment.
    pagerAdapter = adapterBuilder
      .withFragmentManager(childFragmentManager)
      .build()
    // The listener is seeded with the start index so the first onPageSelected knows which page it
    // is leaving.
    pageChangeListener = OnPageChangeListener(startIndex)

    val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
    pager.pageMargin = pager.resources.getDimensionPixelSize(R.dimen.pager_page_margin)
    pager.adapter = pagerAdapter
    pager.currentItem = startIndex
    pager.addOnPageChangeListener(pageChangeListener)
  }

  /**
   * Detaches the listener and clears both dismiss links so the container keeps no references to
   * this view's pages.
   */
  override fun onDestroyView() {
    val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
    pager.removeOnPageChangeListener(pageChangeListener)

    dismissRoot?.also {
      it.dragDismissDelegate = null
      it.dragDismissChild = null
    }
    super.onDestroyView()
  }

  override fun anyKey() {
    val pager = requireView().findViewById<CustomViewPager>(R.id.pager)

    // Every page in the range gets the key, not only the visible one.
    pager.pageRange.forEach { position ->
      getScreen(position)?.anyKey()
    }
  }

  override fun getScreenTitle(): String {
    return getScreen(currentIndex)?.getScreenTitle() ?: super.getScreenTitle()
  }

  override fun performInnerBackPressed(): Boolean {
    // Counts as handled only when the current page returns true; a missing page yields false.
    return getScreen(currentIndex)?.performInnerBackPressed() == true
  }

  override fun leave() {
    val pager = requireView().findViewById<CustomViewPager>(R.id.pager)

    pager.pageRange.forEach { position ->
      getScreen(position)?.leave()
    }
  }

  override fun saveState() {
    super.saveState()
    getScreen(currentIndex)?.saveState()
  }

  override fun resetState() {
    super.resetState()
    getScreen(currentIndex)?.resetState()
  }

  var isPagingEnabled: Boolean
    get() {
      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      return pager.isPagingEnabled
    }
    set(value) {
      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      pager.isPagingEnabled = value
    }

  val currentIndex: Int
    get() {
      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      return pager.currentItem
    }

  override fun shouldStartDismiss(): Boolean {
    // Only an explicit false from the current page blocks the dismiss; a null page, or one that is
    // not a delegate, lets it start.
    return (getScreen(currentIndex) as? DragDismissDelegate)?.shouldStartDismiss() != false
  }

  override fun onDismissStarted() {
    (getScreen(currentIndex) as? DragDismissDelegate)?.onDismissStarted()
    wasPagingEnabled = requireView().findViewById<CustomViewPager>(R.id.pager).isPagingEnabled
    requireView().findViewById<CustomViewPager>(R.id.pager).isPagingEnabled = false
  }

  override fun onDismissProgress(progress: Float) {
    if (animateHamburgerOnDismiss) {
      setNavigationProgress(progress)
    }
    requireView().findViewById<CustomViewPager>(R.id.pager).background?.mutate()?.also {
      // The background fades over the first quarter of the drag: progress 0 gives alpha 255, 0.1
      // gives 255 × 0.6 = 153, and 0.25 or more gives 0.
      it.alpha = (0xFF * (1 - (4 * progress).coerceIn(0f, 1f))).toInt()
    }
  }

  override fun onDismissCompleted() {
    navigateBack()
  }

  override fun onDismissCanceled() {
    setNavigationButtonAsUp()
    requireView().findViewById<CustomViewPager>(R.id.pager).isPagingEnabled = wasPagingEnabled
  }

  /**
   * Null when the adapter has no fragment at that position or the fragment is not a Screen.
   */
  private fun getScreen(position: Int): Screen? {
    return pagerAdapter.getFragment(position) as? Screen
  }

  private inner class OnPageChangeListener(
    private var currentPosition: Int
  ) : ViewPager.OnPageChangeListener {
    // Pages that were enabled while scrolling and may need to be disabled once the pager settles
    private val visitedPositions = mutableSetOf<Int>()
    private var lastState = ViewPager.SCROLL_STATE_IDLE
    private var isUserScrolling = false

    override fun onPageScrollStateChanged(state: Int) {
      when (state) {
        ViewPager.SCROLL_STATE_IDLE -> {
          // Visited pages are cleaned up only on an IDLE that follows SETTLING, that is, once an
          // animated page change has finished.
          if (lastState == ViewPager.SCROLL_STATE_SETTLING) {
            disableVisitedPages()
          }
          isUserScrolling = false
        }
        ViewPager.SCROLL_STATE_DRAGGING -> {
          isUserScrolling = true
        }
      }
      lastState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      // Scroll callbacks from programmatic moves are ignored; onPageSelected enables those pages
      // instead.
      if (!isUserScrolling) {
        return
      }

      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      // Offsets inside the page margin count as nothing revealed yet; the floor of 1 keeps offset
      // 0 out even when the margin is 0.
      val minPixelOffset = pager.pageMargin.coerceAtLeast(1)
      val maxPixelOffset = pager.width - pager.paddingStart - pager.paddingEnd
      if (positionOffsetPixels !in minPixelOffset..maxPixelOffset) {
        return
      }

      // The page being revealed next to the current one
      val adjacentPosition = if (position >= currentPosition) position + 1 else position
      if (adjacentPosition !in pager.pageRange) {
        return
      }

      // The set makes onPageEnabled fire once per page until the next cleanup.
      if (adjacentPosition !in visitedPositions) {
        getScreen(adjacentPosition)?.let { (it as? InteractivePage)?.onPageEnabled() }
        visitedPositions += adjacentPosition
      }
    }

    override fun onPageSelected(position: Int) {
      val previousPosition = currentPosition
      currentPosition = position

      val previousScreen = getScreen(previousPosition)
      previousScreen?.also { it.setVisibility(false) }
      val previousPage = previousScreen as? InteractivePage

      val currentScreen = getScreen(position)
      currentScreen?.also {
        it.setVisibility(true)
        it.updateScreenTitle()
      }
      val currentPage = currentScreen as? InteractivePage

      previousPage?.onPageSelected(false)

      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      // When the old position lies outside the range, the method stops after the visibility and
      // title updates; the new page is then neither enabled nor notified.
      if (previousPosition !in pager.pageRange) {
        return
      }

      val isSettling = lastState == ViewPager.SCROLL_STATE_SETTLING
      // A programmatic page change, smooth or not, happens without a drag, so onPageScrolled never
      // enabled the new page; it is enabled here instead.
      if ((isSettling || lastState == ViewPager.SCROLL_STATE_IDLE) && !isUserScrolling) {
        currentPage?.onPageEnabled()
      }
      currentPage?.onPageSelected(true)

      // The page being left is marked so that the next cleanup disables it.
      visitedPositions += previousPosition

      val isIdle = lastState == ViewPager.SCROLL_STATE_IDLE
      // A change made while idle has no SETTLING-to-IDLE step to follow it, so cleanup runs right
      // away.
      if (isIdle) {
        disableVisitedPages()
      }
    }

    private fun disableVisitedPages() {
      val pager = requireView().findViewById<CustomViewPager>(R.id.pager)
      // The current page is never disabled, and positions outside the range are dropped; the set
      // is emptied either way.
      val pagesToDisable = visitedPositions.intersect(pager.pageRange - currentPosition)
      pagesToDisable.forEach {
        (getScreen(it) as? InteractivePage)?.onPageDisabled()
      }
      visitedPositions.clear()
    }
  }

  abstract inner class PagerAdapter(
    fragmentManager: FragmentManager
  ) : UpdatableFragmentPagerAdapter(fragmentManager) {
    override fun onPrimaryFragmentChanged(fragment: Fragment) {
      // The dismiss container follows the primary page; a page that is not a DragDismissChild
      // clears the link.
      dismissRoot?.dragDismissChild = fragment as? DragDismissChild
    }
  }

  abstract inner class PagerAdapterBuilder {
    /**
     * Defaults to the child fragment manager; withFragmentManager replaces it and returns the
     * builder for chaining.
     */
    protected var fragmentManager = childFragmentManager

    fun withFragmentManager(fragmentManager: FragmentManager) = apply {
      this.fragmentManager = fragmentManager
    }

    abstract fun build(): PagerAdapter
  }
}
