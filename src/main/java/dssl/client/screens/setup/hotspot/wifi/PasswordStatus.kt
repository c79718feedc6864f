package dssl.client.screens.setup.hotspot.wifi

import androidx.annotation.StringRes
import dssl.client.R

/**
 * NotEntered and Empty are kept as separate states from Valid; only Empty carries an error.
 */
sealed class PasswordStatus(@StringRes val errorRes: Int? = null) {
    object Valid : PasswordStatus()
    object NotEntered : PasswordStatus()
    object Empty : PasswordStatus(R.string.password_empty)
}
