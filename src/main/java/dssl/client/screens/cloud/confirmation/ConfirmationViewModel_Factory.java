/*
 * Builds a ConfirmationViewModel from the confirmation Uri. The Uri provider is stored and
 * resolved on each get(), so every view model gets the Uri current at its creation.
 */
package dssl.client.screens.cloud.confirmation;

import android.net.Uri;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfirmationViewModel_Factory implements Factory<ConfirmationViewModel> {
  private final Provider<Uri> confirmationUriProvider;

  public ConfirmationViewModel_Factory(Provider<Uri> confirmationUriProvider) {
    this.confirmationUriProvider = confirmationUriProvider;
  }

  @Override
  public ConfirmationViewModel get() {
    // get() is resolved per call; with an unscoped Uri binding each view model triggers a fresh
    // provideConfirmationUri call.
    return newInstance(confirmationUriProvider.get());
  }

  public static ConfirmationViewModel_Factory create(Provider<Uri> confirmationUriProvider) {
    return new ConfirmationViewModel_Factory(confirmationUriProvider);
  }

  public static ConfirmationViewModel newInstance(Uri confirmationUri) {
    return new ConfirmationViewModel(confirmationUri);
  }
}
