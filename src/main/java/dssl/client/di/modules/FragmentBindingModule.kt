/*
 * Declares a FragmentScope subcomponent for BillingScreen with BillingScreenModule; MainActivity's
 * subcomponent installs this module, making the billing screen its child.
 */
package dssl.client.di.modules

import dagger.Module
import dagger.android.ContributesAndroidInjector

import dssl.client.billing.BillingScreen
import dssl.client.billing.BillingScreenModule
import dssl.client.di.scopes.FragmentScope

@Module
abstract class FragmentBindingModule {

    @FragmentScope
    @ContributesAndroidInjector(
        modules = [BillingScreenModule::class]
    )
    abstract fun billingScreen(): BillingScreen
}
