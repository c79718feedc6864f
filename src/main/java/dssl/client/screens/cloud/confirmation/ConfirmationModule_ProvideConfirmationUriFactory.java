/*
 * Supplies the confirmation Uri by calling the static ConfirmationModule.provideConfirmationUri,
 * so unlike the companion-based factory it needs no module instance. get resolves the activity and
 * forwards it to the static method.
 */
package dssl.client.screens.cloud.confirmation;

import android.net.Uri;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConfirmationModule_ProvideConfirmationUriFactory implements Factory<Uri> {
  private final Provider<ConfirmationActivity> activityProvider;

  public ConfirmationModule_ProvideConfirmationUriFactory(
      Provider<ConfirmationActivity> activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public Uri get() {
    return provideConfirmationUri(activityProvider.get());
  }

  public static ConfirmationModule_ProvideConfirmationUriFactory create(
      Provider<ConfirmationActivity> activityProvider) {
    return new ConfirmationModule_ProvideConfirmationUriFactory(activityProvider);
  }

  public static Uri provideConfirmationUri(ConfirmationActivity activity) {
    // A null Uri from the module throws a NullPointerException carrying this message instead of
    // being injected.
    return Preconditions.checkNotNull(ConfirmationModule.provideConfirmationUri(activity), "Cannot return null from a non-@Nullable @Provides method");
  }
}
