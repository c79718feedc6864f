/*
 * Glide's generated root module, which joins the app's TrassirGlideModule with two library modules
 * into one entry point. Options come from the app module alone, while component registration runs
 * all three modules in a fixed order.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;
import androidx.annotation.NonNull;
import dssl.client.data.thumbnail.ThumbnailGlideModule;
import dssl.client.util.glide.ProgressGlideModule;
import dssl.client.util.glide.TrassirGlideModule;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final TrassirGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new TrassirGlideModule();
    // The discovery lines are written only when the Glide tag is loggable at debug level.
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: dssl.client.util.glide.TrassirGlideModule");
      Log.d("Glide", "Discovered LibraryGlideModule from annotation: dssl.client.data.thumbnail.ThumbnailGlideModule");
      Log.d("Glide", "Discovered LibraryGlideModule from annotation: dssl.client.util.glide.ProgressGlideModule");
    }
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    // The library modules are created anew on every call and register before the app module, so
    // the app module's registrations come last.
    new ThumbnailGlideModule().registerComponents(context, glide, registry);
    new ProgressGlideModule().registerComponents(context, glide, registry);
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means no discovered library module is skipped.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // Each call makes a fresh factory, which builds every request manager as a GlideRequests.
    return new GeneratedRequestManagerFactory();
  }
}
