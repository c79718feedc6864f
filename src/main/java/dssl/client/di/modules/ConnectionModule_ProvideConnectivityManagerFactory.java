/*
 * Dagger factory that gets a ConnectivityManager by passing the provided Context to
 * ConnectionModule.provideConnectivityManager. The result is checked against null on every call.
 */
package dssl.client.di.modules;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionModule_ProvideConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final ConnectionModule module;

  private final Provider<Context> contextProvider;

  public ConnectionModule_ProvideConnectivityManagerFactory(ConnectionModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityManager get() {
    // Resolves the Context provider and delegates to the static helper on each call; nothing is
    // cached.
    return provideConnectivityManager(module, contextProvider.get());
  }

  public static ConnectionModule_ProvideConnectivityManagerFactory create(ConnectionModule module,
      Provider<Context> contextProvider) {
    return new ConnectionModule_ProvideConnectivityManagerFactory(module, contextProvider);
  }

  /**
   * Throws NullPointerException with this message if the module method returns null.
   */
  public static ConnectivityManager provideConnectivityManager(ConnectionModule instance,
      Context context) {
    return Preconditions.checkNotNull(instance.provideConnectivityManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
