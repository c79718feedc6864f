/*
 * Builds CloudRegistrationFormsViewModel objects with the no-argument constructor. create always
 * returns the one shared stateless factory, while get and newInstance each build a new view model.
 */
package dssl.client.screens.cloud;

import dagger.internal.Factory;

public final class CloudRegistrationFormsViewModel_Factory implements Factory<CloudRegistrationFormsViewModel> {
  private static final CloudRegistrationFormsViewModel_Factory INSTANCE = new CloudRegistrationFormsViewModel_Factory();

  @Override
  public CloudRegistrationFormsViewModel get() {
    return newInstance();
  }

  public static CloudRegistrationFormsViewModel_Factory create() {
    return INSTANCE;
  }

  public static CloudRegistrationFormsViewModel newInstance() {
    return new CloudRegistrationFormsViewModel();
  }
}
