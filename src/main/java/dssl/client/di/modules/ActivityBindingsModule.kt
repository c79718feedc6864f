/*
 * Generates one Dagger subcomponent per activity, each under ActivityScope and a child of the
 * application graph, so each activity is injected through AndroidInjection with its extra modules.
 */
package dssl.client.di.modules

import dagger.Module
import dagger.android.ContributesAndroidInjector

import dssl.client.MainActivity
import dssl.client.di.scopes.ActivityScope
import dssl.client.screens.SplashScreenActivity
import dssl.client.screens.cloud.confirmation.ConfirmationActivity
import dssl.client.screens.cloud.confirmation.ConfirmationModule

@Module
abstract class ActivityBindingsModule {

    /**
     * Компонент наполняется зависимостями поставляемыми
     * модулем [ConfirmationModule]
     */
    @ActivityScope
    @ContributesAndroidInjector(
        modules = [ConfirmationModule::class]
    )
    abstract fun confirmationActivity(): ConfirmationActivity

    @ActivityScope
    @ContributesAndroidInjector(
        modules = [FragmentBindingModule::class]
    )
    /**
     * FragmentBindingModule nests fragment subcomponents inside this one, so those fragments can
     * also use activity-scoped bindings.
     */
    abstract fun mainActivity(): MainActivity

    @ActivityScope
    @ContributesAndroidInjector(
        modules = []
    )
    abstract fun splashActivity(): SplashScreenActivity
}
