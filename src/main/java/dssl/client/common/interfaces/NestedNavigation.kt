/*
 * Fragment navigation inside a nested container: going back, popping to root, pushing, setting the
 * root and reopening a back-stack entry by class.
 */
package dssl.client.common.interfaces

import androidx.fragment.app.Fragment

interface NestedNavigation {
    fun contentNavigateBack(): Boolean
    fun popToRoot()
    fun navigateTo(fragment: Fragment, putToBackStack: Boolean)
    fun navigateTo(fragment: Fragment)
    fun setRootFragment(fragment: Fragment)
	fun openFromBackStack(fragmentClass: Class<out Fragment>)
}
