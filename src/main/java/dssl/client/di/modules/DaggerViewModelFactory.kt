/*
 * Creates ViewModels from a Dagger-injected map from class to Provider, letting ViewModelProvider
 * build view models whose constructors need injected dependencies.
 */
package dssl.client.di.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Inject
import javax.inject.Provider

class DaggerViewModelFactory @Inject constructor(
    private val viewModelProviders: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val provider = findProvider(modelClass)
        // An unknown class fails fast with IllegalArgumentException; any exception thrown by the
        // provider is rewrapped as RuntimeException.
        if (provider == null) {
            throw IllegalArgumentException("Unknown model class $modelClass")
        } else {
            try {
                return provider.get() as T
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    private fun <T : ViewModel> findProvider(modelClass: Class<T>): Provider<ViewModel>? {
        val direct = viewModelProviders[modelClass]
        if (direct == null) {
            // With no exact key, the first entry whose class is a subtype of the requested one
            // wins; for example, asking for base class B when keys A and C both extend B returns
            // whichever the map iterates first.
            for ((key, value) in viewModelProviders) {
                if (modelClass.isAssignableFrom(key)) {
                    return value
                }
            }
        }
        return direct
    }
}
