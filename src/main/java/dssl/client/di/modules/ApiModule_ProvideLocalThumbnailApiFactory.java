/*
 * Dagger factory for the ThumbnailApi that ApiModule.provideLocalThumbnailApi produces. It needs
 * no dependencies besides the module.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.restful.ThumbnailApi;

public final class ApiModule_ProvideLocalThumbnailApiFactory implements Factory<ThumbnailApi> {
  private final ApiModule module;

  public ApiModule_ProvideLocalThumbnailApiFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public ThumbnailApi get() {
    return provideLocalThumbnailApi(module);
  }

  public static ApiModule_ProvideLocalThumbnailApiFactory create(ApiModule module) {
    return new ApiModule_ProvideLocalThumbnailApiFactory(module);
  }

  /**
   * A null from the module is turned into a NullPointerException with this message. Each call
   * invokes the module method afresh.
   */
  public static ThumbnailApi provideLocalThumbnailApi(ApiModule instance) {
    return Preconditions.checkNotNull(instance.provideLocalThumbnailApi(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
