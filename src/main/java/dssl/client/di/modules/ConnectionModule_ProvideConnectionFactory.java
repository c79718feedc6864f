/*
 * Dagger factory for the Connection binding, which comes from ConnectionModule.provideConnection.
 * It needs no dependencies besides the module.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.network.Connection;

public final class ConnectionModule_ProvideConnectionFactory implements Factory<Connection> {
  private final ConnectionModule module;

  public ConnectionModule_ProvideConnectionFactory(ConnectionModule module) {
    this.module = module;
  }

  @Override
  public Connection get() {
    return provideConnection(module);
  }

  public static ConnectionModule_ProvideConnectionFactory create(ConnectionModule module) {
    return new ConnectionModule_ProvideConnectionFactory(module);
  }

  /**
   * Each call runs the module method, and a null result throws NullPointerException with this
   * message.
   */
  public static Connection provideConnection(ConnectionModule instance) {
    return Preconditions.checkNotNull(instance.provideConnection(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
