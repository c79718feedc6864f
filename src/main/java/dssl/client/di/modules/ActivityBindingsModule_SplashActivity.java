/*
 * Dagger module that registers SplashScreenActivity for dagger-android injection. It puts the
 * factory of an activity-scoped subcomponent into the map keyed by activity class.
 */
package dssl.client.di.modules;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

import dssl.client.di.scopes.ActivityScope;
import dssl.client.screens.SplashScreenActivity;

@dagger.Module(subcomponents = ActivityBindingsModule_SplashActivity.SplashScreenActivitySubcomponent.class)
public abstract class ActivityBindingsModule_SplashActivity {
    private ActivityBindingsModule_SplashActivity() {}

    @Binds
    @IntoMap
    @ClassKey(SplashScreenActivity.class)
    abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
            SplashScreenActivitySubcomponent.Factory builder);

    /**
     * Declares no modules of its own, so the splash screen can be injected only with bindings
     * inherited from the parent component.
     */
    @ActivityScope
    @Subcomponent
    public interface SplashScreenActivitySubcomponent extends AndroidInjector<SplashScreenActivity> {
        /**
         * The binding above uses this factory to create the subcomponent each time a
         * SplashScreenActivity is injected.
         */
        @Subcomponent.Factory
        interface Factory extends AndroidInjector.Factory<SplashScreenActivity> {}
    }
}
