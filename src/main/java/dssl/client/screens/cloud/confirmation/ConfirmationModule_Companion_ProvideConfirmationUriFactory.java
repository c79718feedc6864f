/*
 * Supplies the confirmation Uri by calling provideConfirmationUri on a held instance of
 * ConfirmationModule.Companion with the activity taken from a provider. The static method is the
 * shared entry point, and get resolves the activity on each call.
 */
package dssl.client.screens.cloud.confirmation;

import android.net.Uri;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConfirmationModule_Companion_ProvideConfirmationUriFactory implements Factory<Uri> {
  /**
   * The module instance is stored because the provider method lives on the companion object, not
   * on a static class member.
   */
  private final ConfirmationModule.Companion module;

  private final Provider<ConfirmationActivity> activityProvider;

  public ConfirmationModule_Companion_ProvideConfirmationUriFactory(
      ConfirmationModule.Companion module, Provider<ConfirmationActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public Uri get() {
    return provideConfirmationUri(module, activityProvider.get());
  }

  public static ConfirmationModule_Companion_ProvideConfirmationUriFactory create(
      ConfirmationModule.Companion module, Provider<ConfirmationActivity> activityProvider) {
    return new ConfirmationModule_Companion_ProvideConfirmationUriFactory(module, activityProvider);
  }

  public static Uri provideConfirmationUri(ConfirmationModule.Companion instance,
      ConfirmationActivity activity) {
    // A null result from the module is not returned: checkNotNull throws a NullPointerException
    // with the given message, so a missing Uri fails here rather than inside
    // ConfirmationViewModel.
    return Preconditions.checkNotNull(instance.provideConfirmationUri(activity), "Cannot return null from a non-@Nullable @Provides method");
  }
}
