// Stand-in for activity-ktx's viewModels (androidx.activity:activity-ktx), which no registry
// serves here. The ViewModel comes from the activity's own store through ViewModelLazy.
package androidx.activity

import androidx.annotation.MainThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

@MainThread
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    val factory = factoryProducer ?: { defaultViewModelProviderFactory }
    return ViewModelLazy(VM::class, { viewModelStore }, factory)
}
