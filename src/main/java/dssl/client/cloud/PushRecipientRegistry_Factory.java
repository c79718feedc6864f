/*
 * Builds a PushRecipientRegistry from SharedPreferences storage and a WorkManager. The constructor
 * and create only store the two providers. Each get call resolves both providers and passes the
 * results to newInstance, which calls the registry constructor with storage first and WorkManager
 * second.
 */
package dssl.client.cloud;

import android.content.SharedPreferences;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushRecipientRegistry_Factory implements Factory<PushRecipientRegistry> {
  private final Provider<SharedPreferences> storageProvider;

  private final Provider<WorkManager> workManagerProvider;

  public PushRecipientRegistry_Factory(
      Provider<SharedPreferences> storageProvider, Provider<WorkManager> workManagerProvider) {
    this.storageProvider = storageProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public PushRecipientRegistry get() {
    // A new registry is built on every call; any sharing of the preferences or the WorkManager
    // between registries comes only from how the providers scope them.
    return newInstance(storageProvider.get(), workManagerProvider.get());
  }

  public static PushRecipientRegistry_Factory create(
      Provider<SharedPreferences> storageProvider, Provider<WorkManager> workManagerProvider) {
    return new PushRecipientRegistry_Factory(storageProvider, workManagerProvider);
  }

  public static PushRecipientRegistry newInstance(
      SharedPreferences storage, WorkManager workManager) {
    return new PushRecipientRegistry(storage, workManager);
  }
}
