package dssl.client.common

/** Keys of the user preferences */
object AliasNamesOfUserPreferences {

}
