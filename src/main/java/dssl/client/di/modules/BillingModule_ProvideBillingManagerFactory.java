/*
 * Dagger factory that builds the BillingManager from a Cloud and a WorkManager through
 * BillingModule.provideBillingManager. Both dependencies come from providers resolved at each
 * get(), and the result must be non-null.
 */
package dssl.client.di.modules;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.billing.BillingManager;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class BillingModule_ProvideBillingManagerFactory implements Factory<BillingManager> {
  private final BillingModule module;

  private final Provider<Cloud> cloudProvider;

  private final Provider<WorkManager> workManagerProvider;

  public BillingModule_ProvideBillingManagerFactory(BillingModule module,
      Provider<Cloud> cloudProvider, Provider<WorkManager> workManagerProvider) {
    this.module = module;
    this.cloudProvider = cloudProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public BillingManager get() {
    // Resolves the Cloud provider before the WorkManager provider. Neither value is kept after the
    // call.
    return provideBillingManager(module, cloudProvider.get(), workManagerProvider.get());
  }

  public static BillingModule_ProvideBillingManagerFactory create(BillingModule module,
      Provider<Cloud> cloudProvider, Provider<WorkManager> workManagerProvider) {
    return new BillingModule_ProvideBillingManagerFactory(module, cloudProvider, workManagerProvider);
  }

  /**
   * Lets generated code call the module directly when it already holds both dependencies. A null
   * result throws NullPointerException with this message.
   */
  public static BillingManager provideBillingManager(BillingModule instance, Cloud cloud,
      WorkManager workManager) {
    return Preconditions.checkNotNull(instance.provideBillingManager(cloud, workManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
