/*
 * Dagger module that lets MainActivity be injected through dagger-android. It contributes the
 * factory of an activity-scoped subcomponent into the class-keyed injector map, and that
 * subcomponent installs FragmentBindingModule.
 */
package dssl.client.di.modules;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

import dssl.client.MainActivity;
import dssl.client.di.scopes.ActivityScope;

@dagger.Module(subcomponents = ActivityBindingsModule_MainActivity.MainActivitySubcomponent.class)
public abstract class ActivityBindingsModule_MainActivity {
    private ActivityBindingsModule_MainActivity() {}

    @Binds
    @IntoMap
    @ClassKey(MainActivity.class)
    abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
            MainActivitySubcomponent.Factory builder);

    /**
     * Installing FragmentBindingModule here makes fragment subcomponents children of the
     * MainActivity subcomponent, so fragments can use its activity-scoped bindings.
     */
    @ActivityScope
    @Subcomponent(modules = {FragmentBindingModule.class})
    public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {
        @Subcomponent.Factory
        interface Factory extends AndroidInjector.Factory<MainActivity> {}
    }
}
