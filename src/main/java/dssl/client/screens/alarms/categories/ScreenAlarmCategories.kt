/*
 * Shows alarm categories in a list and, when one is tapped, opens the alarm list for that
 * category. A click goes from the adapter to the activity-scoped view model. The view model emits
 * a one-shot navigation event, which this fragment consumes to swap in ScreenAlarms through
 * MainActivity. The factory is injected in onAttach, before the lazily created model is first read
 * in onCreate.
 */
package dssl.client.screens.alarms.categories

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.db.data.alarms.AlarmCategory
import dssl.client.extensions.DividerItemDecoration
import dssl.client.screens.Screen
import dssl.client.screens.alarms.list.ScreenAlarms
import javax.inject.Inject

class ScreenAlarmCategories : Screen(), AlarmCategoriesAdapter.OnAlarmCategoryClickListener {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Scoped to the activity, so the instance outlives this fragment's recreation;
     * viewModelFactory must already be injected on first access.
     */
    private val model by activityViewModels<AlarmCategoriesViewModel> { viewModelFactory }

    init {
        screenSection = MainActivity.ScreenSectionAlarms
        setSectionId(R.layout.screen_alarm_categories)
    }

    override fun onAttach(context: Context) {
        // Runs before super.onAttach so viewModelFactory is set before any later lifecycle step
        // reads model.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model.navigateToAlarms.observe(
            this,
            Observer {
                // getContentIfNotHandled yields the id only once, so re-observing after recreation
                // does not navigate again.
                it.getContentIfNotHandled()?.let { navigateToAlarms(it) }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = AlarmCategoriesAdapter(this)
        // Observed with viewLifecycleOwner so the observer goes away with the view while the
        // fragment itself may remain.
        model.alarmCategories
            .observe(
                viewLifecycleOwner,
                Observer { adapter.submitList(it) }
            )
        val alarmCategories: RecyclerView = requireView().findViewById(R.id.alarmCategories)
        alarmCategories.adapter = adapter
        alarmCategories.addItemDecoration(
            DividerItemDecoration(requireContext(), RecyclerView.VERTICAL, R.drawable.alarm_categories_divider)
        )
    }

    override fun getScreenTitle() = getString(R.string.title_section_alarms)

    override fun onAlarmCategoryClick(alarmCategory: AlarmCategory) {
        model.alarmCategoryClicked(alarmCategory)
    }

    /**
     * The host activity must be MainActivity, since the cast throws for any other activity.
     */
    private fun navigateToAlarms(alarmCategoryId: Long) {
        val alarms = ScreenAlarms.newInstance(alarmCategoryId)
        (activity as MainActivity).setCurrentScreen(alarms, false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ScreenAlarmCategories = ScreenAlarmCategories()
    }
}
