package dssl.client.screens.cloud

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.github.tmurakami.aackt.lifecycle.subscribeChanges
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import javax.inject.Inject

/**
 * Hosts the registration forms: the account type first, then the user data. Both pages are child
 * fragments sharing this screen's [CloudRegistrationFormsViewModel]; the completed user data goes
 * to the registration screen through the router.
 */
class ScreenCloudRegistrationForms : NestedScreen() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Not injected: whoever creates the screen sets it, and it must be set before a registration
     * result arrives, or the lateinit read throws.
     */
    lateinit var router: ScreenCloudRegistrationFormsRouter

    /**
     * Created lazily on first access, which in onCreate comes after onAttach has injected the
     * factory.
     */
    private val model: CloudRegistrationFormsViewModel by viewModels { viewModelFactory }

    init {
        setSectionId(R.layout.screen_cloud_registration_forms)
        addFlag(Screen.ScreenFlag.TRANSPARENT_NAVIGATION_BAR)
    }

    override fun onAttach(context: Context) {
        // The pages read the same factory from the store of this screen, so it is injected before
        // anything can create the view model.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only changes after subscription act, so a re-created screen does not open the next page
        // or the registration again for a value the view model already holds.
        model.showUserDataForm.subscribeChanges(this) { showPage(UserDataFragment()) }
        model.navigateToRegistrationResult.subscribeChanges(this) { router.navigateToRegistration(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The child fragment manager keeps the current page across view re-creation.
        if (childFragmentManager.findFragmentById(R.id.cloud_registration_forms_container) == null) {
            showPage(AccountTypeFragment())
        }
    }

    private fun showPage(page: Fragment) {
        // Without addToBackStack, going back does not return to the account type page.
        childFragmentManager.beginTransaction()
            .replace(R.id.cloud_registration_forms_container, page)
            .commit()
    }

    companion object {

        @JvmStatic
        fun newInstance() = ScreenCloudRegistrationForms()
    }
}
