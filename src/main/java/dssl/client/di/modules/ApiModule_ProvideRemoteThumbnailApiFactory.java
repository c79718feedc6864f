/*
 * Dagger factory for the ThumbnailApi that ApiModule.provideRemoteThumbnailApi produces. It needs
 * no dependencies besides the module.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.restful.ThumbnailApi;

public final class ApiModule_ProvideRemoteThumbnailApiFactory implements Factory<ThumbnailApi> {
  private final ApiModule module;

  public ApiModule_ProvideRemoteThumbnailApiFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public ThumbnailApi get() {
    return provideRemoteThumbnailApi(module);
  }

  public static ApiModule_ProvideRemoteThumbnailApiFactory create(ApiModule module) {
    return new ApiModule_ProvideRemoteThumbnailApiFactory(module);
  }

  /**
   * A null from the module is turned into a NullPointerException with this message. Each call
   * invokes the module method afresh.
   */
  public static ThumbnailApi provideRemoteThumbnailApi(ApiModule instance) {
    return Preconditions.checkNotNull(instance.provideRemoteThumbnailApi(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
