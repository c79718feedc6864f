/*
 * Lets screens switch their transition animations on and off.
 */
package dssl.client.screens

interface TransitionAnimation {
    fun enableTransitions()
    fun disableTransitions()
}
