/*
 * Creates AuthorizedSession objects that receive Cloud lazily. get wraps the Cloud provider in
 * DoubleCheck.lazy, so no Cloud is obtained until the session first asks for one.
 */
package dssl.client.cloud;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class AuthorizedSession_Factory implements Factory<AuthorizedSession> {
  private final Provider<Cloud> cloudProvider;

  public AuthorizedSession_Factory(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  @Override
  public AuthorizedSession get() {
    // A new Lazy is made for each get, so each session resolves its Cloud at most once and caches
    // it for itself, without sharing that cache with other sessions.
    return newInstance(DoubleCheck.lazy(cloudProvider));
  }

  public static AuthorizedSession_Factory create(Provider<Cloud> cloudProvider) {
    return new AuthorizedSession_Factory(cloudProvider);
  }

  public static AuthorizedSession newInstance(Lazy<Cloud> cloud) {
    return new AuthorizedSession(cloud);
  }
}
