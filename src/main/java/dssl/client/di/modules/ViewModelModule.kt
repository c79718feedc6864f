/*
 * Registers view models in a Dagger multibound map, keyed through ViewModelKey by their class,
 * where a factory can look them up. A view model can only be reached this way if it has a matching
 * @Binds @IntoMap method here.
 */
package dssl.client.di.modules

import androidx.lifecycle.ViewModel

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

import dssl.client.screens.alarms.categories.AlarmCategoriesViewModel
import dssl.client.screens.cloud.CloudRegistrationFormsViewModel

@Module
abstract class ViewModelModule {

    @Binds
    @IntoMap
    @ViewModelKey(AlarmCategoriesViewModel::class)
    abstract fun bindAlarmCategoriesViewModel(alarmCategoriesViewModel: AlarmCategoriesViewModel): ViewModel
    
    @Binds
    @IntoMap
    @ViewModelKey(CloudRegistrationFormsViewModel::class)
    abstract fun bindCloudRegistrationViewModel(cloudRegistrationViewModel: CloudRegistrationFormsViewModel): ViewModel
}
