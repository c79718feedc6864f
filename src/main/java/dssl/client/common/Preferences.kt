/*
 * Holds the name under which survey preferences are stored.
 */
package dssl.client.common

object Preferences {
    const val PREFERENCE_NAME_SURVEY = "surveys"
}
