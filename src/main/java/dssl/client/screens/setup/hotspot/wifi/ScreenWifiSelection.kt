/*
 * Collects the Wi-Fi network, security type, password and add-to-cloud choice for adding a camera,
 * binding each field both ways to WifiSelectionViewModel. Typed input reaches the model only while
 * a field is being edited (cursor shown or focused), and model values are written back only when
 * it is not, so programmatic text never echoes back into the model. When the model emits
 * navigateToHotspot, the result is copied into HotspotSharedViewModel and the screen moves on to
 * ScreenChooseHotspot. The setup helpers all read view!!, so they only work once onViewCreated has
 * supplied the view.
 */
package dssl.client.screens.setup.hotspot.wifi

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.observe

import com.github.tmurakami.aackt.lifecycle.subscribeChanges
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import dssl.client.R
import dssl.client.common.listeners.SettingsSnackbarPermissionListener
import dssl.client.screens.NestedScreen
import dssl.client.screens.Screen
import dssl.client.screens.setup.hotspot.HotspotSharedViewModel
import dssl.client.screens.setup.hotspot.ScreenChooseHotspot
import dssl.client.widgets.CustomTextInputLayout

class ScreenWifiSelection: NestedScreen()
{
    companion object
    {
        fun newInstance() = ScreenWifiSelection()
    }

    override fun getScreenTitle() = getString(R.string.title_adding_camera)

    /**
     * Scoped to the parent fragment, so any fragment that asks the same parent for this view-model
     * type gets this same instance.
     */
    private val sharedModel by viewModels<HotspotSharedViewModel>({ requireParentFragment() })
    val model by viewModels<WifiSelectionViewModel>()

    init
    {
        setSectionId(R.layout.screen_wifi_selection)
        addFlag(Screen.ScreenFlag.NO_BOTTOM_BAR)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Subscribed in onCreate with the fragment as owner, so it stays registered for the
        // fragment's life, not just for each view.
        model.navigateToHotspot.subscribeChanges(this, Observer { result ->
            sharedModel.ssid = result.ssid
            sharedModel.password = result.password
            sharedModel.authType = result.authType
            sharedModel.shouldAddToCloud = result.shouldAddToCloud
            // All four shared values are written before navigating, so they are already set when
            // the next screen is created.
            navigation.navigateTo(ScreenChooseHotspot.newInstance())
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        setupNetwork()
        setupSecurity()
        setupPassword()
        setupAddToCloud()
        setupContinueButton()
    }

    private fun setupNetwork()
    {
        val dropdown = view!!.findViewById<AutoCompleteTextView>(R.id.network_dropdown)

        val adapter = ScannedNetworkModelsAdapter(requireContext(), R.layout.dropdown_menu_popup_item)
        dropdown.setAdapter(adapter)

        model.networkModels.observe(viewLifecycleOwner) { list ->
            adapter.submitData(list)
        }

        model.networkModel.observe(viewLifecycleOwner) {
            // A visible cursor marks the user as typing. Model updates are skipped then, so the
            // text being typed is not replaced.
            if (!dropdown.isCursorVisible) dropdown.setText(it.ssid)
        }

        dropdown.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                // The model's setText from the observer above runs while the cursor is hidden, so
                // it is not sent back as a change.
                if (dropdown.isCursorVisible) model.networkChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Captured by both the status observer and the focus listener, so a focus change can
        // re-apply the last error.
        var lastNetworkFetchError: String? = null
        model.networkStatus.observe(viewLifecycleOwner, Observer { status ->
            lastNetworkFetchError = status.errorRes?.let { getString(it) }
            view!!.findViewById<TextInputLayout>(R.id.network_field).updateError(lastNetworkFetchError)
        })

        // The previously installed focus listener is kept and called first.
        val prevFocusListener = dropdown.onFocusChangeListener
        dropdown.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            prevFocusListener?.onFocusChange(v, hasFocus)
            // The cursor follows focus, so leaving the field stops forwarding text and lets model
            // values fill it again.
            dropdown.isCursorVisible = hasFocus
            // Re-applied on each focus change: the error is hidden while focused and shown again
            // after blur.
            view!!.findViewById<TextInputLayout>(R.id.network_field).updateError(lastNetworkFetchError)
        }

        dropdown.setOnClickListener { dropdown.showDropDown() }

        val networkField = view!!.findViewById<CustomTextInputLayout>(R.id.network_field)

        // The end-icon handler installed before this one is still run first; afterwards the field
        // counts as not being edited.
        val endIconClickListener = networkField.getEndIconOnClickListener()
        networkField.setEndIconOnClickListener {
            endIconClickListener?.onClick(it)
            dropdown.isCursorVisible = false
            hideSoftKeyboard()
        }

        dropdown.setOnItemClickListener { _, _, position, _ ->
            model.networkSelected(adapter.getItem(position))
        }

        // Returning false leaves the touch unconsumed, so normal focus and click handling still
        // run after the cursor is shown.
        dropdown.setOnTouchListener { _, _ ->
            dropdown.isCursorVisible = true
            false
        }
    }

    // Security

    private fun setupSecurity(): Observer<Boolean>
    {
        val dropdown = view!!.findViewById<AutoCompleteTextView>(R.id.security_dropdown)

        val adapter = HotspotSecurityTypesAdapter(requireContext(), R.layout.dropdown_menu_popup_item)
        dropdown.setAdapter(adapter)

        model.securityTypes.observe(viewLifecycleOwner) { list ->
            adapter.submitData(list)
        }

        model.securityType.observe(viewLifecycleOwner) { item ->
            adapter.displayItem(dropdown, item)
        }

        dropdown.setOnItemClickListener { _, _, position, _ ->
            model.securityTypeSelected(adapter.getItem(position))
        }

        // The same observer instance is both registered and returned, so the caller gets the exact
        // object the LiveData holds.
        val availabilityObserver = Observer<Boolean> { isAvailable ->
            dropdown.isEnabled = isAvailable
        }
        model.securityTypeAvailability.observe(viewLifecycleOwner, availabilityObserver)
        return availabilityObserver
    }

    // Password

    private fun setupPassword(): Observer<Boolean>
    {
        val password = view!!.findViewById<TextInputEditText>(R.id.password)

        // Skipped while focused, so model updates never overwrite what the user is typing.
        model.password.observe(viewLifecycleOwner) { value ->
            if (!password.isFocused) password.setText(value)
        }

        password.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                // Only focused edits are forwarded. The setText above happens without focus, so it
                // does not loop back.
                if (password.isFocused) model.passwordChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Last validation message, kept so the focus listener below can show or hide it without a
        // new status.
        var currentValidationError: String? = null
        model.passwordStatus.observe(viewLifecycleOwner, Observer { status ->
            currentValidationError = status.errorRes?.let { getString(it) }
            view!!.findViewById<TextInputLayout>(R.id.password_field).updateError(currentValidationError)
        })

        password.setOnFocusChangeListener { _, _ ->
            view!!.findViewById<TextInputLayout>(R.id.password_field).updateError(currentValidationError)
        }

        val groupObserver = Observer<Boolean> { isVisible ->
            val group = view!!.findViewById<Group>(R.id.password_group)
            // GONE removes the whole password group from the layout, not just its visibility.
            group.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
        model.passwordVisibility.observe(viewLifecycleOwner, groupObserver)
        return groupObserver
    }

    // Add to cloud

    private fun setupAddToCloud()
    {
        val box = view!!.findViewById<CheckBox>(R.id.add_to_cloud)

        model.shouldAddToCloud.observe(viewLifecycleOwner) { box.isChecked = it }
        // A model-driven isChecked only fires this listener when the value changes. The echo then
        // carries the value the model already holds.
        box.setOnCheckedChangeListener { _, isChecked -> model.addToCloudChanged(isChecked) }
    }

    // Continue

    private fun setupContinueButton()
    {
        val button = view!!.findViewById<Button>(R.id.continue_button)

        // The button's enabled state follows the model's overall validity, for example false until
        // the required fields pass.
        model.isInputValid().observe(viewLifecycleOwner) { isValid ->
            button.isEnabled = isValid
        }

        button.setOnClickListener {
            // The keyboard is hidden before continuing, so it does not stay open over the next
            // screen.
            hideSoftKeyboard()
            model.continueClicked()
        }
    }

    // Utils

    // The error is shown only while the field is not focused.
    fun TextInputLayout.updateError(error: String?)
    {
        val editText = editText

        // Example: unfocused with error "Required" shows "Required"; the same field while focused
        // shows none; a layout with no edit text always clears the error.
        this.error = if (editText == null || editText.isFocused) null else error
    }

    /**
     * When permission is granted, it calls onLocationEnabled only if Wi-Fi and location services
     * are both on; otherwise it offers the system location settings.
     */
    inner class LocationPermissionListener(
        private val onLocationEnabled: () -> Unit
    ): SettingsSnackbarPermissionListener(dsslScreenLayout, Manifest.permission_group.LOCATION)
    {
        override fun onPermissionGranted(name: String)
        {
            // checkNotNull throws IllegalStateException with this message if the device has no
            // such system service.
            val wifiManager = checkNotNull(ContextCompat.getSystemService(requireContext(), WifiManager::class.java)) {
                "${WifiManager::class.java.canonicalName} is not a supported system service."
            }
            val locationManager = checkNotNull(ContextCompat.getSystemService(requireContext(), LocationManager::class.java)) {
                "${LocationManager::class.java.canonicalName} is not a supported system service."
            }

            if (wifiManager.isWifiEnabled && LocationManagerCompat.isLocationEnabled(locationManager))
            {
                onLocationEnabled()
            }
            else
            {
                // On this path onLocationEnabled is not called. Cancel only dismisses the dialog,
                // and Settings opens the location source settings screen.
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.enable_location_service_description)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.settings) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    .show()
            }
        }
    }
}
