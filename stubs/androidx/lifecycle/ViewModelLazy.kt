// Stand-in for lifecycle-viewmodel-ktx's ViewModelLazy (androidx.lifecycle:lifecycle-viewmodel-ktx),
// which no registry serves here; fragment-ktx builds its viewModels delegates on it. The first read
// asks a ViewModelProvider over the given store and factory, later reads return the same model.
package androidx.lifecycle

import kotlin.reflect.KClass

class ViewModelLazy<VM : ViewModel>(
    private val viewModelClass: KClass<VM>,
    private val storeProducer: () -> ViewModelStore,
    private val factoryProducer: () -> ViewModelProvider.Factory
) : Lazy<VM> {
    private var cached: VM? = null

    override val value: VM
        get() = cached ?: ViewModelProvider(storeProducer(), factoryProducer())
            .get(viewModelClass.java)
            .also { cached = it }

    override fun isInitialized() = cached != null
}
