/*
 * Lets the user pick a Cloud account region and account type from two dropdowns, and enables a
 * Next button once the form is valid. Clicks on either list go into a view model shared with the
 * parent fragment. The model's LiveData then drives what each dropdown shows. The model is created
 * lazily with an injected factory, so injection in onAttach must run before onViewCreated first
 * reads it.
 */
package dssl.client.screens.cloud

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import dssl.client.R
import dssl.client.TrassirApp
import javax.inject.Inject

/**
 * A [Fragment] for user account type selection.
 *
 * This [Fragment] allows user to select in which region his Cloud account has been
 * registered as well as the type of the account.
 */
class AccountTypeFragment : Fragment(R.layout.cloud_registration_account_type_layout) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Scoped to the parent fragment's view model store, so other fragments under the same parent
     * that use this store get the same form model.
     */
    internal val model by createViewModelLazy(CloudRegistrationFormsViewModel::class, { requireParentFragment().viewModelStore }, factoryProducer = { viewModelFactory })

    override fun onAttach(context: Context) {
        // Runs before super.onAttach so viewModelFactory is set before anything touches model.
        TrassirApp.getInstance().appComponent.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupRegionSelector()
        setupAccountTypeSelector()
        setupNextButton()
    }

    private fun setupRegionSelector() {
        val autoComplete = requireView().findViewById<AutoCompleteTextView>(R.id.cloud_registration_region_dropdown)
        val adapter = RegionAdapter(requireContext(), R.layout.cloud_registration_region_dropdown_item)
        autoComplete.setAdapter(adapter)
        // The field's text follows the model's iso code rather than the click itself, so a value
        // set elsewhere or restored also appears here.
        model.isoCode.observe(viewLifecycleOwner, Observer { isoCode -> adapter.displayItem(autoComplete, isoCode) })
        autoComplete.setOnItemClickListener { _, _, position, _ ->
            val selectedRegion = adapter.getItem(position)
            model.regionSelected(selectedRegion.isoCode)
        }
        autoComplete.setOnDismissListener { autoComplete.clearFocus() }
    }

    private fun setupAccountTypeSelector() {
        val autoComplete = requireView().findViewById<AutoCompleteTextView>(R.id.cloud_registration_account_type_dropdown)
        val adapter = AccountTypeAdapter(requireContext(), R.layout.cloud_registration_account_type_dropdown_item)
        autoComplete.setAdapter(adapter)
        model.accountType.observe(viewLifecycleOwner, Observer { type ->
            when (type) {
                // A null account type blanks the field instead of passing null to the adapter.
                null -> autoComplete.setText("")
                else -> adapter.displayItem(autoComplete, type)
            }
        })
        autoComplete.setOnItemClickListener { _, _, position, _ ->
            val selected = adapter.getItem(position)
            model.accountTypeSelected(selected.accountType)
        }
        autoComplete.setOnDismissListener { autoComplete.clearFocus() }
    }

    private fun setupNextButton() {
        val nextButton = requireView().findViewById<Button>(R.id.cloud_registration_next)
        // The Next button stays disabled until the model reports the account type form as valid.
        model.isAccountTypeFormValid.observe(viewLifecycleOwner, Observer { enable -> nextButton.isEnabled = enable })
        nextButton.setOnClickListener {
            model.accountTypeFormCompleted()
        }
    }
}
