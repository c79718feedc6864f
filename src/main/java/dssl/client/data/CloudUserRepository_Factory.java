/*
 * Dagger factory for CloudUserRepository. It holds a CloudUsersDao provider and wraps the resolved
 * DAO in a new repository on each get.
 */
package dssl.client.data;

import dagger.internal.Factory;

import dssl.client.db.dao.CloudUsersDao;

import javax.inject.Provider;

public final class CloudUserRepository_Factory implements Factory<CloudUserRepository> {
  private final Provider<CloudUsersDao> cloudUsersDaoProvider;

  public CloudUserRepository_Factory(Provider<CloudUsersDao> cloudUsersDaoProvider) {
    this.cloudUsersDaoProvider = cloudUsersDaoProvider;
  }

  @Override
  public CloudUserRepository get() {
    // The DAO is looked up on every call, so whether repeated get calls share one DAO depends on
    // how the provider is scoped.
    return newInstance(cloudUsersDaoProvider.get());
  }

  public static CloudUserRepository_Factory create(
      Provider<CloudUsersDao> cloudUsersDaoProvider) {
    return new CloudUserRepository_Factory(cloudUsersDaoProvider);
  }

  public static CloudUserRepository newInstance(CloudUsersDao cloudUsersDao) {
    return new CloudUserRepository(cloudUsersDao);
  }
}
