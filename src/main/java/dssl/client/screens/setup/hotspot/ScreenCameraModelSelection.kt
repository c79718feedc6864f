/*
 * Shows a name-sorted, searchable list of camera models and opens the next setup screen when one
 * is tapped. Models come from the controller injected in onAttach and are sorted into the adapter
 * in onViewCreated. The options menu attaches a search view whose debounced query changes filter
 * the adapter, and a flipper then switches between the list and an empty page. Tapping a hotspot
 * model saves its name in the parent fragment's shared view model before camera preparation opens;
 * any other model opens discovery with the shared vendor tag.
 */
package dssl.client.screens.setup.hotspot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.ViewFlipper
import androidx.annotation.DrawableRes
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.widget.RxSearchView
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.setup.ScreenCameraDiscovery
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ScreenCameraModelSelection : NestedScreen(),
        CameraModelsAdapter.OnCameraModelClickListener {

    @Inject
    lateinit var modelsController: CameraModelController

    private lateinit var viewAdapter: CameraModelsAdapter
    private var searchView: SearchView? = null
    private var searchSubscription: Disposable? = null
    private lateinit var searchQueryUpdates: Observable<CharSequence>

    /**
     * Scoped to the parent fragment, so screens under the same parent read and write one shared
     * instance; requireParentFragment throws if there is no parent.
     */
    private val sharedModel: HotspotSharedViewModel by viewModels(
        ownerProducer = ::requireParentFragment
    )

    override fun getScreenTitle(): String {
        return getString(R.string.title_screen_model_selection)
    }

    /**
     * Child 0 is the list and child 1 the empty page; view is dereferenced with !!, so this is
     * meant to run only while the view exists.
     */
    private fun updateFlipper() {
        if (viewAdapter.itemCount == 0) {
            view!!.findViewById<ViewFlipper>(R.id.manual_camera_selection_flipper).displayedChild = 1
        } else {
            view!!.findViewById<ViewFlipper>(R.id.manual_camera_selection_flipper).displayedChild = 0
        }
    }

    /**
     * Injection happens before super, so modelsController is set before any later lifecycle step
     * reads it.
     */
    override fun onAttach(context: Context) {
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter receives a copy sorted by name, and filtering works over this list.
        viewAdapter = CameraModelsAdapter(
            modelsController.cameraModels.sortedBy { it.name },
            this
        )

        view.findViewById<RecyclerView>(R.id.camera_models_recycler_view).run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = viewAdapter
        }

        val divider = CameraModelItemDecoration(
            requireContext(),
            R.drawable.camera_models_divider
        )
        view.findViewById<RecyclerView>(R.id.camera_models_recycler_view)
            .addItemDecoration(divider)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        disposeSearchSubscription()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.camera_models_filter, menu)
        val searchItem = menu.findItem(R.id.action_models_search)
        val searchView = searchItem.actionView as SearchView

        // Lifts the default width cap so the expanded search view can span the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE

        // skipInitialValue drops the current text emitted on subscription, so the list is not
        // filtered at once; debounce waits 200 ms of quiet on the main thread, so typing "abc"
        // quickly gives one filter call with "abc".
        searchQueryUpdates = RxSearchView.queryTextChanges(searchView)
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())

        this.searchView = searchView
        // The menu can be created again, so any earlier subscription is disposed before a new one
        // is stored.
        disposeSearchSubscription()
        searchSubscription = searchQueryUpdates
                .map { it.toString() }
                .subscribe { doFilter(it) }
    }

    private fun doFilter(query: String) {
        // Filtering finishes asynchronously, and the flipper is updated in the completion callback
        // once the filtered count is known.
        viewAdapter.filter.filter(query) {
            updateFlipper()
        }
    }

    override fun onCameraModelClick(cameraModel: CameraModel) {
        val destination: Fragment = if (cameraModel.isHotspot) {
            sharedModel.cameraModelName = cameraModel.name
            ScreenPrepareCamera.newInstance()
        } else {
            ScreenCameraDiscovery.createInstance(sharedModel.vendorTag)
        }
        // Hides the keyboard left open by the search view before leaving this screen.
        hideSoftKeyboard()
        navigation.navigateTo(destination)
    }

    private fun disposeSearchSubscription() {
        searchSubscription?.dispose()
        searchSubscription = null
    }

    companion object {

        @JvmStatic
        fun newInstance() = ScreenCameraModelSelection()
    }

    /**
     * Runs at construction, so the layout and the hidden bottom bar are set before any lifecycle
     * call.
     */
    init {
        setSectionId(R.layout.layout_screen_manual_camera_selection)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    internal class CameraModelItemDecoration(
        context: Context,
        @DrawableRes resId: Int
    ) : RecyclerView.ItemDecoration() {

        /**
         * requireNotNull throws IllegalArgumentException if the drawable cannot be loaded.
         */
        private val divider: Drawable = requireNotNull(context.getDrawable(resId))

        // Draws a divider above the first child and below every child.
        override fun onDraw(c: Canvas, parent: RecyclerView) {

            // With no children there is no first view to draw above, so nothing is drawn.
            if ((parent as ViewGroup).childCount == 0) return

            val parentRight = parent.width - parent.paddingRight
            val parentLeft = parent.paddingLeft

            fun drawAt(drawable: Drawable, y: Int) {
                drawable.apply {
                    setBounds(parentLeft, y, parentRight, y + intrinsicHeight)
                    draw(c)
                }
            }

            val topView = parent[0]
            // Places the divider just above the first child's top margin: top 40, margin 8, height
            // 2 gives y 30, drawn over 30 to 32.
            val topY = topView.top -
                    ((topView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) -
                    divider.intrinsicHeight

            drawAt(divider, topY)

            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                // The bottom margin is included so the divider sits below the margin, not over it.
                val bottom = view.bottom + when (val lp = view.layoutParams) {
                    is ViewGroup.MarginLayoutParams -> lp.bottomMargin
                    else -> 0
                }

                drawAt(divider, bottom)
            }
        }

        override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
        ) {
            // Reserves room for the dividers drawn in onDraw. With height 2, item 0 gets top 2 and
            // bottom 2, and every other item gets top 0 and bottom 2.
            outRect.set(
                0,
                if (itemPosition == 0) divider.intrinsicHeight else 0,
                0,
                divider.intrinsicHeight
            )
        }
    }
}
