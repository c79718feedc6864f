/*
 * Dagger Factory for RequestExecutor that delegates to a RequestModule instance. Both get() and
 * the static provideRequestExecutor call the module's provider method and pass the result through
 * Preconditions.checkNotNull. A null return therefore fails with the message shown instead of
 * being injected.
 */
package dssl.client.network.request;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RequestModule_ProvideRequestExecutorFactory implements Factory<RequestExecutor> {
  private final RequestModule module;

  public RequestModule_ProvideRequestExecutorFactory(RequestModule module) {
    this.module = module;
  }

  @Override
  public RequestExecutor get() {
    return provideRequestExecutor(module);
  }

  public static RequestModule_ProvideRequestExecutorFactory create(RequestModule module) {
    return new RequestModule_ProvideRequestExecutorFactory(module);
  }

  public static RequestExecutor provideRequestExecutor(RequestModule instance) {
    return Preconditions.checkNotNull(instance.provideRequestExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
