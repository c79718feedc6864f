/*
 * Binds DaggerViewModelFactory as the app's ViewModelProvider.Factory, so any injection of the
 * factory interface receives that class.
 */
package dssl.client.di.modules

import androidx.lifecycle.ViewModelProvider

import dagger.Binds
import dagger.Module

@Module
abstract class ViewModelFactoryModule {

    @Binds
    abstract fun bindViewModelFactory(
        viewModelFactory: DaggerViewModelFactory
    ): ViewModelProvider.Factory
}
