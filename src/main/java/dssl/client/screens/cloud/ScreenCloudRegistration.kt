/*
 * Shows the progress of a cloud registration and lets the user finish or retry it. A
 * Dagger-injected factory builds the view model from the user data held by this fragment. The
 * model's registration status selects one page of a flipper: progress, success or error. The done
 * and retry buttons forward to the model. A separate model event asks the router to go back to the
 * cloud screen.
 */
package dssl.client.screens.cloud

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.github.tmurakami.aackt.lifecycle.subscribeChanges
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.delegates.arguments
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import javax.inject.Inject

class ScreenCloudRegistration : NestedScreen() {

    @Inject
    lateinit var viewModelFactory: CloudRegistrationViewModelFactory

    /**
     * Assigned from outside; it must be set before the model emits its navigate-back event, or
     * that access throws.
     */
    lateinit var router: ScreenCloudRegistrationRouter

    private var userData: CloudRegistrationUserData by arguments(CloudRegistrationUserData::class.java)

    private val model: CloudRegistrationViewModel by viewModels { viewModelFactory }

    init {
        setSectionId(R.layout.screen_cloud_registration)
        addFlag(Screen.ScreenFlag.TRANSPARENT_NAVIGATION_BAR)
    }

    override fun onAttach(context: Context) {
        TrassirApp.getInstance().appComponent.inject(this)

        // The model is built lazily by this factory on first access, which happens in onCreate, so
        // userData must reach the factory before that.
        viewModelFactory.userData = userData

        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model.navigateBackToCloud.subscribeChanges(this) { router.navigateBackToCloud() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to the view lifecycle, so the observer is removed with each destroyed view and
        // added again for the next one.
        model.registrationStatus.observe(viewLifecycleOwner, Observer { showStatus(it) })

        requireView().findViewById<Button>(R.id.done_button).setOnClickListener { model.doneClicked() }
        requireView().findViewById<Button>(R.id.retry_button).setOnClickListener { model.retryClicked() }
    }

    private fun showStatus(status: CloudRegistrationStatus) {
        // Error also fills the description from the message resource id the status carries.
        when (status) {
            is CloudRegistrationStatus.InProgress -> {
                requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_PROGRESS
            }
            is CloudRegistrationStatus.Success -> {
                requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_SUCCESS
            }
            is CloudRegistrationStatus.Error -> {
                requireView().findViewById<ViewFlipper>(R.id.content_flipper).displayedChild = CHILD_ERROR
                requireView().findViewById<TextView>(R.id.error_description)
                    .text = getString(status.description.messageId)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(userData: CloudRegistrationUserData) = ScreenCloudRegistration().also {
            it.userData = userData
        }

        // Child indices of the content flipper
        private const val CHILD_PROGRESS = 0
        private const val CHILD_SUCCESS = 1
        private const val CHILD_ERROR = 2
    }
}
