package dssl.client.screens.setup.hotspot.wifi

/**
 * NotEntered and Empty are kept as separate states from Valid.
 */
sealed class PasswordStatus {
    object Valid : PasswordStatus()
    object NotEntered : PasswordStatus()
    object Empty : PasswordStatus()
}
