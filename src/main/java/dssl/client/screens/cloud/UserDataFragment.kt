/*
 * Shows the user-data step of cloud registration, with fields for name, email, password and
 * password confirmation, and binds each field both ways to a form view model shared with the
 * parent fragment. Each setup method mirrors a model text LiveData into its field and reports
 * typing, focus changes and the keyboard Done action back to the model. It also observes a status
 * LiveData that sets or clears the field's error message. The submit button's enabled state
 * follows the model's overall validity. A terms hint is built from a remote-config link, with a
 * string-resource fallback. Injection in onAttach must happen before the lazily created model is
 * first read in onViewCreated.
 */
package dssl.client.screens.cloud

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.observe
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.firebase.settings.config.userAgreement
import javax.inject.Inject

/**
 * Passing the layout to the Fragment constructor lets the base class inflate the view, so no
 * onCreateView override is needed.
 */
class UserDataFragment : Fragment(R.layout.cloud_registration_user_data_layout) {

    /**
     * Set by the app component in onAttach and read only when the model is first created, through
     * factoryProducer.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Read in setupTermsHintText to get the user agreement link.
     */
    @Inject
    lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * The model is scoped to the parent fragment, so any other fragment using the same parent and
     * factory gets this same instance and form state. requireParentFragment throws if this
     * fragment is not nested. The delegate is lazy, so viewModelFactory must already be injected
     * on first access.
     */
    internal val model by viewModels<CloudRegistrationFormsViewModel>(
            ownerProducer = { requireParentFragment() },
            factoryProducer = { viewModelFactory }
    )

    override fun onAttach(context: Context) {
        // Injecting before super.onAttach fills both lateinit fields before any lifecycle step can
        // reach the model. Reading them earlier throws UninitializedPropertyAccessException.
        TrassirApp.getInstance().appComponent.inject(this@UserDataFragment)
        super.onAttach(context)
    }

    /**
     * Every setup method calls requireView and observes with viewLifecycleOwner, so they can only
     * run once the view exists, as they do here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupNameField()
        setupEmailField()
        setupPasswordField()
        setupConfirmationField()
        setupSubmitButton()
        setupTermsHintText()
    }

    private fun setupNameField(): Observer<NameStatus> {
        val root = requireView()
        val layout = root.findViewById<TextInputLayout>(R.id.cloud_registration_name_field)

        val field = layout.editText
        if (field != null) {
            // Shared by the observer and the watcher below: it is true only while the model's text
            // is being written into the field, so that write is not reported back as user input.
            var isUpdating = false

            model.name.observe(viewLifecycleOwner) { text ->
                if (!field.isFocused) {
                    isUpdating = true
                    field.setText(text)
                    isUpdating = false
                }
            }

            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                // Every user edit sends the full current text to the model, not the changed range.
                override fun afterTextChanged(text: Editable?) {
                    if (!isUpdating) {
                        model.nameChanged(text.toString())
                    }
                }
            })

            // Focus gains and losses are passed straight to the model as a Boolean.
            field.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> model.nameFocusChanged(hasFocus) }
            // Returning true consumes the Done action. If userDataFormCompleted returns false, the
            // action is consumed and the keyboard's default Done handling is skipped. If it
            // returns true, the action falls through to that default handling. Any other action id
            // is never consumed.
            field.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    !model.userDataFormCompleted()
                } else {
                    false
                }
            }
        }

        // The when is used as an expression, so it must cover every NameStatus. A null result
        // clears the error shown on the TextInputLayout.
        val errorUpdater = Observer<NameStatus> {
            val state = when (it) {
                NameStatus.Empty -> getString(R.string.cloud_register_enter_name)
                NameStatus.Valid -> null
            }
            layout.error = state
        }
        model.nameStatus.observe(viewLifecycleOwner, errorUpdater)

        return errorUpdater
    }

    /**
     * Uses the same wiring as the name field, bound to the model's email LiveData and callbacks.
     */
    private fun setupEmailField(): Observer<EmailStatus> {
        val root = requireView()
        val layout = root.findViewById<TextInputLayout>(R.id.cloud_registration_email_field)

        val field = layout.editText
        if (field != null) {
            var isUpdating = false

            model.email.observe(viewLifecycleOwner) { text ->
                if (!field.isFocused) {
                    isUpdating = true
                    field.setText(text)
                    isUpdating = false
                }
            }

            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun afterTextChanged(text: Editable?) {
                    if (!isUpdating) {
                        model.emailChanged(text.toString())
                    }
                }
            })

            field.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> model.emailFocusChanged(hasFocus) }
            field.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    !model.userDataFormCompleted()
                } else {
                    false
                }
            }
        }

        // Email has two error messages: one for an empty value and one for an invalid value. Valid
        // clears the error.
        val errorUpdater = Observer<EmailStatus> {
            val state = when (it) {
                EmailStatus.Empty -> getString(R.string.cloud_register_enter_email)
                EmailStatus.Invalid -> getString(R.string.cloud_register_check_email_entered_correctly)
                EmailStatus.Valid -> null
            }
            layout.error = state
        }
        model.emailStatus.observe(viewLifecycleOwner, errorUpdater)

        return errorUpdater
    }

    /**
     * Uses the same wiring as the name field, bound to the password LiveData and callbacks.
     */
    private fun setupPasswordField(): Observer<PasswordStatus> {
        val root = requireView()
        val layout = root.findViewById<TextInputLayout>(R.id.cloud_registration_password_field)

        val field = layout.editText
        if (field != null) {
            var isUpdating = false

            model.password.observe(viewLifecycleOwner) { text ->
                if (!field.isFocused) {
                    isUpdating = true
                    field.setText(text)
                    isUpdating = false
                }
            }

            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun afterTextChanged(text: Editable?) {
                    if (!isUpdating) {
                        model.passwordChanged(text.toString())
                    }
                }
            })

            field.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> model.passwordFocusChanged(hasFocus) }
            field.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    !model.userDataFormCompleted()
                } else {
                    false
                }
            }
        }

        val errorUpdater = Observer<PasswordStatus> {
            val state = when (it) {
                PasswordStatus.Empty -> getString(R.string.cloud_register_enter_password)
                PasswordStatus.Valid -> null
            }
            layout.error = state
        }
        model.passwordStatus.observe(viewLifecycleOwner, errorUpdater)

        return errorUpdater
    }

    /**
     * Uses the same wiring as the name field, bound to the confirmation LiveData and callbacks.
     */
    private fun setupConfirmationField(): Observer<ConfirmationStatus> {
        val root = requireView()
        val layout = root.findViewById<TextInputLayout>(R.id.cloud_registration_confirm_password_field)

        val field = layout.editText
        if (field != null) {
            var isUpdating = false

            model.confirmation.observe(viewLifecycleOwner) { text ->
                if (!field.isFocused) {
                    isUpdating = true
                    field.setText(text)
                    isUpdating = false
                }
            }

            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    /* suppress */
                }

                override fun afterTextChanged(text: Editable?) {
                    if (!isUpdating) {
                        model.confirmationChanged(text.toString())
                    }
                }
            })

            field.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> model.confirmationFocusChanged(hasFocus) }
            field.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    !model.userDataFormCompleted()
                } else {
                    false
                }
            }
        }

        // Confirmation has a single failure state, NotMatch, and its message asks the user to
        // confirm the password.
        val errorUpdater = Observer<ConfirmationStatus> {
            val state = when (it) {
                ConfirmationStatus.NotMatch -> getString(R.string.cloud_register_confirm_password)
                ConfirmationStatus.Valid -> null
            }
            layout.error = state
        }
        model.confirmationStatus.observe(viewLifecycleOwner, errorUpdater)

        return errorUpdater
    }

    private fun setupSubmitButton() {
        val root = requireView()

        val button = root.findViewById<Button>(R.id.cloud_registration_submit)

        // When this observer is registered and the view lifecycle becomes active, LiveData
        // delivers its current value, so the button starts with the model's present validity
        // rather than the layout default.
        model.isUserDataFormValid.observe(viewLifecycleOwner) {
            button.isEnabled = it
        }

        button.setOnClickListener {
            // A click only notifies the model. The Boolean result, which the Done handlers use, is
            // ignored here.
            model.userDataFormCompleted()
        }
    }

    private fun setupTermsHintText() {
        val root = requireView()

        val label = root.findViewById<TextView>(R.id.cloud_registration_terms_hint)
        // Without LinkMovementMethod, anchors parsed from the HTML would be drawn but would not
        // respond to taps.
        label.movementMethod = LinkMovementMethod.getInstance()

        val userAgreement = remoteConfig.userAgreement
        // The default link from resources is used when remote config has no user agreement or its
        // link is null.
        val link = userAgreement?.link ?: getString(R.string.cloud_register_terms_default_link)

        // The link is substituted into the string resource's format argument before the result is
        // parsed as HTML.
        val htmlText = getString(R.string.cloud_register_terms, link)

        val termsHintView = root.findViewById<TextView>(R.id.cloud_registration_terms_hint)
        // FROM_HTML_MODE_LEGACY is used to convert the formatted string into a Spanned for the
        // TextView.
        termsHintView.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Performs the same per-field wiring as the setup methods above, with the model accessors
     * passed in as lambdas. The two callbacks are noinline because they are captured by listeners
     * that outlive the call, while contentUpdatesPicker is only invoked immediately and can be
     * inlined.
     */
    private inline fun setupWithModel(
            field: EditText,
            contentUpdatesPicker: (CloudRegistrationFormsViewModel) -> LiveData<String>,
            noinline changed: (model: CloudRegistrationFormsViewModel, content: String) -> Unit,
            noinline focusChanged: (model: CloudRegistrationFormsViewModel, inFocus: Boolean) -> Unit
    ) {
        // Set while the model pushes text into the field, so the watcher doesn't report it back
        var isUpdating = false

        // The picker chooses which model LiveData feeds this field, for example the email text for
        // the email field.
        contentUpdatesPicker(model).observe(viewLifecycleOwner) { text ->
            if (!field.isFocused) {
                isUpdating = true
                field.setText(text)
                isUpdating = false
            }
        }

        // The watcher reads isUpdating, which is captured by reference and shared with the
        // observer above.
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                /* suppress */
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                /* suppress */
            }

            override fun afterTextChanged(text: Editable?) {
                if (!isUpdating) {
                    changed(model, text.toString())
                }
            }
        })

        field.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> focusChanged(model, hasFocus) }
        // This Done handling matches the per-field setup: the action is consumed only when
        // userDataFormCompleted returns false.
        field.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                !model.userDataFormCompleted()
            } else {
                false
            }
        }
    }

}
