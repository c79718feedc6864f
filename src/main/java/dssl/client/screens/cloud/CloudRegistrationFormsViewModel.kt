/*
 * Drives a two-step cloud registration flow: first a region and account type, then a form with
 * name, email, password and confirmation. Each text field starts as null, so it gets no status
 * until it is typed in or loses focus. Its status is then derived through map and combineLatest
 * chains, and reported as Valid while the field has focus. The four unmasked statuses feed
 * isUserDataFormValid, and userDataFormCompleted rechecks the raw values before posting a
 * CloudRegistrationUserData for navigation. All values are set through MutableLiveData.value, so
 * every call must come from the main thread.
 */
package dssl.client.screens.cloud

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.github.tmurakami.aackt.lifecycle.filterNotNull
import dssl.client.extensions.combineLatest
import dssl.client.extensions.startWith
import java.util.Locale
import java.util.regex.Pattern
import javax.inject.Inject

class CloudRegistrationFormsViewModel @Inject constructor() : ViewModel() {

    /**
     * Receives Unit from accountTypeFormCompleted as the signal to show the second form.
     */
    private val _showUserDataForm = MutableLiveData<Unit>()

    private val _navigateToRegistrationResult = MutableLiveData<CloudRegistrationUserData>()

    private val _isoCode = MutableLiveData(getDefaultIsoCode())
    val isoCode: LiveData<IsoCode> = _isoCode

    private val _accountType = MutableLiveData<AccountType?>(null)
    val accountType: LiveData<AccountType?> = _accountType
    /**
     * Stays false until accountTypeSelected is called, because the type starts as null.
     */
    val isAccountTypeFormValid: LiveData<Boolean> = accountType.map { it != null }

    // Errors of a field stay hidden while it has focus.
    private val _name = MutableLiveData<String?>(null)
    /**
     * distinctUntilChanged means setting the same text again does not recompute any status
     * downstream.
     */
    val name: LiveData<String?> = _name.distinctUntilChanged()
    private val isNameFocused = MutableLiveData(false)
    private val realNameStatus: LiveData<NameStatus> = name
        .filterNotNull()
        .map { getNameStatus(it) }
    /**
     * While the field is focused this emits Valid whatever the text is. For example, an empty name
     * shows Empty only after focus leaves. distinctUntilChanged drops the repeated Valid values
     * emitted while typing.
     */
    val nameStatus: LiveData<NameStatus> = combineLatest(realNameStatus, isNameFocused) { status, isNameFocused ->
        if (isNameFocused) NameStatus.Valid else status
    }.distinctUntilChanged()

    private val _email = MutableLiveData<String?>(null)
    val email: LiveData<String?> = _email.distinctUntilChanged()
    private val isEmailFocused = MutableLiveData(false)
    private val realEmailStatus: LiveData<EmailStatus> = email
        .filterNotNull()
        .map { getEmailStatus(it) }
    val emailStatus: LiveData<EmailStatus> = combineLatest(realEmailStatus, isEmailFocused) { status, isEmailFocused ->
        if (isEmailFocused) EmailStatus.Valid else status
    }.distinctUntilChanged()

    private val _password = MutableLiveData<String?>(null)
    val password: LiveData<String?> = _password.distinctUntilChanged()
    private val isPasswordFocused = MutableLiveData(false)
    private val realPasswordStatus: LiveData<PasswordStatus> = password
        .filterNotNull()
        .map { getPasswordStatus(it) }
    val passwordStatus: LiveData<PasswordStatus> = combineLatest(realPasswordStatus, isPasswordFocused) { status, isPasswordFocused ->
        if (isPasswordFocused) PasswordStatus.Valid else status
    }.distinctUntilChanged()

    private val _confirmation = MutableLiveData<String?>(null)
    val confirmation: LiveData<String?> = _confirmation.distinctUntilChanged()
    private val isConfirmationFocused = MutableLiveData(false)
    /**
     * Compares the raw strings exactly: password "abc" with confirmation "abd" gives NotMatch, and
     * with "abc" gives Valid.
     */
    private val realConfirmationStatus: LiveData<ConfirmationStatus> = combineLatest(
            password.filterNotNull(), confirmation.filterNotNull()
    ) { password, confirmation ->
        getConfirmationStatus(password, confirmation)
    }

    // A mismatch is only shown once the password is valid and a confirmation has been typed.
    val confirmationStatus: LiveData<ConfirmationStatus> = combineLatest(
            confirmation.filterNotNull(), realConfirmationStatus, realPasswordStatus
    ) { confirmation, status, passwordStatus ->
        when {
            // For example, with an empty password any mismatch stays hidden, because the password
            // error is shown instead.
            passwordStatus != PasswordStatus.Valid -> ConfirmationStatus.Valid
            confirmation.isEmpty() -> ConfirmationStatus.Valid
            else -> status
        }
    }
        .distinctUntilChanged()

    /**
     * Uses the unmasked statuses, so focus has no effect on whether the form counts as valid.
     * startWith(false) supplies the value used before the statuses exist.
     */
    val isUserDataFormValid: LiveData<Boolean> = combineLatest(
            realNameStatus, realEmailStatus, realPasswordStatus, realConfirmationStatus
    ) { name, email, password, confirmation ->
        isUserDataFormValid(name, email, password, confirmation)
    }.startWith(false)

    val showUserDataForm: LiveData<Unit> get() = _showUserDataForm
    val navigateToRegistrationResult: LiveData<CloudRegistrationUserData> get() = _navigateToRegistrationResult

    fun regionSelected(isoCode: IsoCode) {
        _isoCode.value = isoCode
    }

    fun accountTypeSelected(accountType: AccountType) {
        _accountType.value = accountType
    }

    fun accountTypeFormCompleted() {
        _showUserDataForm.value = Unit
    }

    fun nameChanged(name: String) {
        _name.value = name
    }

    fun nameFocusChanged(hasFocus: Boolean) {
        isNameFocused.value = hasFocus
        // Leaving an untouched field turns its null into "", so filterNotNull lets it through and
        // the Empty error appears.
        if (!hasFocus) updateName()
    }

    fun emailChanged(email: String) {
        _email.value = email
    }

    fun emailFocusChanged(hasFocus: Boolean) {
        isEmailFocused.value = hasFocus
        if (!hasFocus) updateEmail()
    }

    fun passwordChanged(password: String) {
        _password.value = password
    }

    fun passwordFocusChanged(hasFocus: Boolean) {
        isPasswordFocused.value = hasFocus
        if (!hasFocus) updatePassword()
    }

    fun confirmationChanged(confirmation: String) {
        _confirmation.value = confirmation
    }

    fun confirmationFocusChanged(hasFocus: Boolean) {
        isConfirmationFocused.value = hasFocus
        // Unlike the other fields, this runs on both gaining and losing focus, so focusing an
        // untouched confirmation already sets it to "".
        updateConfirmation()
    }

    fun userDataFormCompleted(): Boolean {
        // Returns false with no side effects unless the combined validity is exactly true.
        if (isUserDataFormValid.value != true) return false
        // checkNotNull throws IllegalStateException if a field was never set.
        val name = checkNotNull(_name.value)
        val email = checkNotNull(_email.value)
        val password = checkNotNull(_password.value)
        val confirmation = checkNotNull(_confirmation.value)
        // Revalidates the current raw values rather than trusting the derived LiveData, and throws
        // if the two disagree.
        check(isUserDataFormValid(name, email, password, confirmation))
        // Locale.US keeps the lowercasing independent of the device locale, whose rules could
        // change letters such as I.
        val countryCode = checkNotNull(_isoCode.value).code.toLowerCase(Locale.US)
        // Only LegalEntity marks the account as a company.
        val isCompany = checkNotNull(_accountType.value) is AccountType.LegalEntity
                _navigateToRegistrationResult.value = CloudRegistrationUserData(name, email, password, countryCode, isCompany)
        return true
    }

    private fun getNameStatus(name: String): NameStatus = when {
        name.isEmpty() -> NameStatus.Empty
        else -> NameStatus.Valid
    }

    private fun getEmailStatus(email: String): EmailStatus = when {
        email.isEmpty() -> EmailStatus.Empty
        // toRegex keeps the Pattern's CASE_INSENSITIVE flag, and matches requires the whole string
        // to fit the pattern.
        !EMAIL_PATTERN.toRegex().matches(email) -> EmailStatus.Invalid
        else -> EmailStatus.Valid
    }

    private fun getPasswordStatus(password: String): PasswordStatus = when {
        password.isEmpty() -> PasswordStatus.Empty
        else -> PasswordStatus.Valid
    }

    private fun getConfirmationStatus(password: String, passwordConfirmation: String): ConfirmationStatus = when {
        passwordConfirmation != password -> ConfirmationStatus.NotMatch
        else -> ConfirmationStatus.Valid
    }

    /**
     * Only fills in a field that was never edited, so existing text is never overwritten.
     */
    private fun updateName() {
        if (_name.value == null) {
            nameChanged("")
        }
    }

    private fun updateEmail() {
        if (_email.value == null) {
            emailChanged("")
        }
    }

    private fun updatePassword() {
        if (_password.value == null) {
            passwordChanged("")
        }
    }

    private fun updateConfirmation() {
        if (_confirmation.value == null) {
            confirmationChanged("")
        }
    }

    /**
     * Applies the same rules as the status getters, but to raw strings, for the final check in
     * userDataFormCompleted.
     */
    private fun isUserDataFormValid(name: String, email: String, password: String, confirmation: String): Boolean {
        return getNameStatus(name) == NameStatus.Valid && getEmailStatus(email) == EmailStatus.Valid
                && getPasswordStatus(password) == PasswordStatus.Valid
                && getConfirmationStatus(password, confirmation) == ConfirmationStatus.Valid
    }

    private fun isUserDataFormValid(
            nameStatus: NameStatus,
            emailStatus: EmailStatus,
            passwordStatus: PasswordStatus,
            confirmationStatus: ConfirmationStatus
    ): Boolean {
        return nameStatus == NameStatus.Valid && emailStatus == EmailStatus.Valid
                && passwordStatus == PasswordStatus.Valid && confirmationStatus == ConfirmationStatus.Valid
    }

    companion object {

        /**
         * One or more labels each followed by a dot, then a final label. A label is letters,
         * digits or hyphens, with no hyphen at either end. For example, "mail.example.com"
         * matches, while "-a.com" and "localhost" do not.
         */
        private const val DOMAIN = "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"

        /**
         * Runs of letters, digits and the listed symbols joined by single dots, so "a.b" matches
         * but "a..b" and ".a" do not.
         */
        private const val USERNAME = "[a-z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*"

        /**
         * CASE_INSENSITIVE lets uppercase letters match the a-z classes in both parts.
         */
        private val EMAIL_PATTERN = Pattern.compile("$USERNAME@$DOMAIN", Pattern.CASE_INSENSITIVE)

        /**
         * A device country with no matching IsoCode entry, including an empty one, gives IsoCode's
         * unknown value, Europe.
         */
        private fun getDefaultIsoCode(): IsoCode = IsoCode.valueOf(Locale.getDefault().country)
    }
}
