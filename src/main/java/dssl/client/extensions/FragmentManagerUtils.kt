/*
 * Pops fragment back stacks immediately after turning off transitions on every Screen fragment
 * currently attached. Each pop variant calls disableTransitions first, so the fragments being
 * removed skip their animations.
 */
@file:JvmName("FragmentManagerUtils")

package dssl.client.extensions

import androidx.fragment.app.FragmentManager
import dssl.client.screens.Screen

fun FragmentManager.popBackStackIgnoringAnimations(
    name: String?,
    flags: Int
) {
    disableTransitions()
    popBackStackImmediate(name, flags)
}

fun FragmentManager.popBackStackIgnoringAnimations() {
    disableTransitions()
    popBackStackImmediate()
}

fun FragmentManager.popToRootIgnoringAnimations() {
    disableTransitions()
    // Leaves exactly one entry; with zero or one entries nothing is popped.
    while (backStackEntryCount > 1) {
        popBackStackImmediate()
    }
}

private fun FragmentManager.disableTransitions() = fragments
    .filterIsInstance<Screen>()
    .forEach { it.disableTransitions() }
