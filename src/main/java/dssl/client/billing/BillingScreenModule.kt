/*
 * Dagger module that binds the billing screen's presenter and interactor interfaces to their
 * implementations in fragment scope. BillingPresenter backs both IBillingPresenter and
 * IBillingInteractorOutput, so BillingInteractor can send its results to a BillingPresenter while
 * the screen talks to the presenter through IBillingPresenter.
 */
package dssl.client.billing

import dagger.Binds
import dagger.Module
import dssl.client.billing.BillingContracts.IBillingInteractor
import dssl.client.billing.BillingContracts.IBillingInteractorOutput
import dssl.client.billing.BillingContracts.IBillingPresenter
import dssl.client.di.scopes.FragmentScope

@Module
abstract class BillingScreenModule {

    @Binds
    @FragmentScope
    abstract fun providePresenter(presenter: BillingPresenter): IBillingPresenter

    @Binds
    @FragmentScope
    abstract fun provideInteractor(interactor: BillingInteractor): IBillingInteractor

    @Binds
    @FragmentScope
    abstract fun provideOutput(output: BillingPresenter): IBillingInteractorOutput

}
