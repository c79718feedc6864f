/*
 * Dagger module that makes ConfirmationActivity injectable through dagger-android. It declares an
 * activity-scoped subcomponent with ConfirmationModule and binds that subcomponent's factory into
 * the map keyed by activity class, which the dispatching injector looks up at injection time.
 */
package dssl.client.di.modules;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

import dssl.client.di.scopes.ActivityScope;
import dssl.client.screens.cloud.confirmation.ConfirmationActivity;
import dssl.client.screens.cloud.confirmation.ConfirmationModule;

@dagger.Module(subcomponents = ActivityBindingsModule_ConfirmationActivity.ConfirmationActivitySubcomponent.class)
public abstract class ActivityBindingsModule_ConfirmationActivity {
    /**
     * The module is abstract and holds only binding declarations, so it is never instantiated.
     */
    private ActivityBindingsModule_ConfirmationActivity() {}

    @Binds
    @IntoMap
    @ClassKey(ConfirmationActivity.class)
    abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
            ConfirmationActivitySubcomponent.Factory builder);

    /**
     * Activity-scoped bindings live as long as one subcomponent, which means one instance per
     * injected ConfirmationActivity.
     */
    @ActivityScope
    @Subcomponent(modules = {ConfirmationModule.class})
    public interface ConfirmationActivitySubcomponent extends AndroidInjector<ConfirmationActivity> {
        // Dagger generates the implementation; the binding above exposes it under
        // ConfirmationActivity.class.
        @Subcomponent.Factory
        interface Factory extends AndroidInjector.Factory<ConfirmationActivity> {}
    }
}
