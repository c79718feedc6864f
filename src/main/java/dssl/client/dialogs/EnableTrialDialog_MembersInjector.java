/*
 * Sets the cloud field of an EnableTrialDialog. injectMembers takes a Cloud from cloudProvider on
 * each call and assigns it through injectCloud, which can also be called directly with an existing
 * Cloud.
 */
package dssl.client.dialogs;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class EnableTrialDialog_MembersInjector implements MembersInjector<EnableTrialDialog> {
  private final Provider<Cloud> cloudProvider;

  public EnableTrialDialog_MembersInjector(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  public static MembersInjector<EnableTrialDialog> create(Provider<Cloud> cloudProvider) {
    return new EnableTrialDialog_MembersInjector(cloudProvider);
  }

  @Override
  public void injectMembers(EnableTrialDialog instance) {
    injectCloud(instance, cloudProvider.get());
  }

  public static void injectCloud(EnableTrialDialog instance, Cloud cloud) {
    instance.cloud = cloud;
  }
}
