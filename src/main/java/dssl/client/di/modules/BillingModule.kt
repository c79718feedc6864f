/*
 * Builds one BillingManager from the graph's Cloud and WorkManager bindings, so all billing code
 * within the application component shares it.
 */
package dssl.client.di.modules

import androidx.work.WorkManager

import dagger.Module
import dagger.Provides

import dssl.client.billing.BillingManager
import dssl.client.restful.Cloud

import javax.inject.Singleton

@Module
class BillingModule {
    @Provides
    @Singleton
    fun provideBillingManager(
        cloud: Cloud,
        workManager: WorkManager
    ): BillingManager = BillingManager(cloud, workManager)
}
