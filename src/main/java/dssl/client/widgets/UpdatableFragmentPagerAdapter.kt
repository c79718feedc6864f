/*
 * Pages fragments keyed by item id rather than by position, so items can move or be replaced. Adds
 * and removes made between startUpdate and finishUpdate share one transaction that is committed at
 * once. When a page is destroyed but its item remains, its state is saved and handed to the next
 * fragment created for that id. The primary page is shown and the others hidden. The live
 * fragments and their saved states are written under prefixed keys and read back in restoreState.
 */
package dssl.client.widgets

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.collection.LongSparseArray
import androidx.collection.forEach
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import dssl.client.extensions.setVisibility
import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
abstract class UpdatableFragmentPagerAdapter(
    private val fragmentManager: FragmentManager
) : PagerAdapter() {

    /**
     * Opened lazily by continueTransaction and cleared by commitTransaction.
     */
    private var currentTransaction: FragmentTransaction? = null
    private var primaryFragment: Fragment? = null
    /**
     * Holds the fragments currently instantiated, by item id.
     */
    private val fragments = LongSparseArray<Fragment>()
    /**
     * Holds the saved states of destroyed pages whose items still exist, by item id.
     */
    private val savedStates = LongSparseArray<Fragment.SavedState>()

    companion object {
        private const val KEY_PREFIX_FRAGMENT = "f#"
        private const val KEY_PREFIX_STATE = "s#"
    }

    abstract fun getItem(position: Int): Fragment

    /**
     * By default the id equals the position. Override this so that a fragment and its saved state
     * follow the item when it moves.
     */
    open fun getItemId(position: Int) = position.toLong()

    open fun onPrimaryFragmentChanged(fragment: Fragment) { }

    override fun startUpdate(container: ViewGroup) {
        // Fragments are added into container.id, so the pager needs a real id.
        if (container.id == View.NO_ID) {
            throw IllegalStateException("ViewPager with adapter $this requires a view id")
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemId = getItemId(position)
        // An existing fragment for this id, including one restored from state, is reused without
        // any transaction.
        fragments.get(itemId)?.also { return it }
        val fragment = getItem(position)
        // When no state was saved for this id, the value is null and the fragment starts fresh.
        fragment.setInitialSavedState(savedStates.get(itemId))
        fragment.setVisibility(false)
        fragments.put(itemId, fragment)
        continueTransaction {
            // The tag is "f" followed by the id, so item id 7 gets the tag "f7".
            it.add(container.id, fragment, "f$itemId")
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val fragment = item as Fragment
        val index = fragments.indexOfValue(fragment)
        val itemId = fragments.keyAt(index)
        fragments.removeAt(index)

        // The state is kept only while the item still exists. POSITION_NONE means the item is
        // gone, so its state is dropped. PagerAdapter's default getItemPosition never returns it.
        if (fragment.isAdded && getItemPosition(fragment) != PagerAdapter.POSITION_NONE) {
            savedStates.put(itemId, fragmentManager.saveFragmentInstanceState(fragment))
        } else {
            savedStates.remove(itemId)
        }
        continueTransaction {
            it.remove(fragment)
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // Repeated calls with the current primary fragment do nothing. Only a real change hides
        // the old page, shows the new one and notifies subclasses.
        val fragment = (item as Fragment).takeIf { it != primaryFragment }
        fragment?.also {
            primaryFragment?.also { primary -> primary.setVisibility(false) }
            it.setVisibility(true)
            primaryFragment = it
            onPrimaryFragmentChanged(it)
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        // The commit runs synchronously, so the added fragments have views before the pager calls
        // isViewFromObject. It is allowed even after state has been saved.
        commitTransaction()
    }

    override fun isViewFromObject(view: View, item: Any) = (item as Fragment).view == view

    override fun saveState(): Parcelable? {
        val bundle = Bundle(fragments.size() + savedStates.size())
        fragments.forEach { itemId, fragment ->
            if (fragment.isAdded) {
                putFragment(bundle, KEY_PREFIX_FRAGMENT + itemId, fragment)
            }
        }
        savedStates.forEach { itemId, state ->
            bundle.putParcelable(KEY_PREFIX_STATE + itemId, state)
        }
        return bundle
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        val bundle = state as? Bundle
        if (bundle != null) {
            bundle.classLoader = loader
            // Both maps are cleared first, so the restored state replaces the current contents
            // instead of merging with them.
            fragments.clear()
            savedStates.clear()
            bundle.keySet().forEach { key ->
                when {
                    key.startsWith(KEY_PREFIX_FRAGMENT) -> {
                        // A key such as "f12" yields item id 12. A non-numeric suffix throws
                        // NumberFormatException.
                        val itemId = key.removePrefix(KEY_PREFIX_FRAGMENT).toLong()
                        val fragment = getFragment(bundle, key)
                        if (fragment != null) {
                            // A restored fragment starts with its menu hidden.
                            fragment.setMenuVisibility(false)
                            fragments.put(itemId, fragment)
                        } else {
                            Timber.w("Bad fragment at key $key")
                        }
                    }
                    key.startsWith(KEY_PREFIX_STATE) -> {
                        val itemId = key.removePrefix(KEY_PREFIX_STATE).toLong()
                        val savedState = bundle.getParcelable<Fragment.SavedState>(key)
                        savedStates.put(itemId, savedState)
                    }
                    else -> throw IllegalArgumentException("Unexpected key in state: $key")
                }
            }
        }
    }

    fun getFragment(position: Int): Fragment? {
        val itemId = getItemId(position)
        // Returns null both when no fragment exists for the position's id and when the fragment is
        // not currently added.
        return fragments.get(itemId)?.takeIf { it.isAdded }
    }

    private fun continueTransaction(body: (FragmentTransaction) -> Unit) {
        // Every call made before the next commit appends to the same transaction.
        val transaction = currentTransaction ?: fragmentManager.beginTransaction().also {
            currentTransaction = it
        }

        body(transaction)
    }

    private fun commitTransaction() {
        currentTransaction?.commitNowAllowingStateLoss()
        // Clearing the field makes the next update begin a new transaction.
        currentTransaction = null
    }

    private fun putFragment(bundle: Bundle, key: String, fragment: Fragment) {
        fragmentManager.putFragment(bundle, key, fragment)
    }

    private fun getFragment(bundle: Bundle, key: String) =
        fragmentManager.getFragment(bundle, key)
}
