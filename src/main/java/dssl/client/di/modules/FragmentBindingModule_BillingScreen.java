/*
 * Dagger module that makes BillingScreen injectable through dagger-android. It declares a
 * fragment-scoped subcomponent with BillingScreenModule and binds its factory into the map keyed
 * by class.
 */
package dssl.client.di.modules;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

import dssl.client.billing.BillingScreen;
import dssl.client.billing.BillingScreenModule;
import dssl.client.di.scopes.FragmentScope;

@dagger.Module(subcomponents = FragmentBindingModule_BillingScreen.BillingScreenSubcomponent.class)
public abstract class FragmentBindingModule_BillingScreen {
    private FragmentBindingModule_BillingScreen() {}

    @Binds
    @IntoMap
    @ClassKey(BillingScreen.class)
    abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
            BillingScreenSubcomponent.Factory builder);

    /**
     * Fragment-scoped bindings live for one subcomponent, which means one instance per injected
     * BillingScreen. It can also use bindings from its parent component.
     */
    @FragmentScope
    @Subcomponent(modules = {BillingScreenModule.class})
    public interface BillingScreenSubcomponent extends AndroidInjector<BillingScreen> {
        @Subcomponent.Factory
        interface Factory extends AndroidInjector.Factory<BillingScreen> {}
    }
}
