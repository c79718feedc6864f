/*
 * Builds an AlarmGate from an AuthorizedSession taken from the stored provider on each get call;
 * create wraps a provider, while newInstance takes a ready session.
 */
package dssl.client.cloud;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmGate_Factory implements Factory<AlarmGate> {
  private final Provider<AuthorizedSession> sessionProvider;

  public AlarmGate_Factory(Provider<AuthorizedSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public AlarmGate get() {
    // The session is resolved on every call, so whether separate gates share one session depends
    // on how the provider scopes it.
    return newInstance(sessionProvider.get());
  }

  public static AlarmGate_Factory create(Provider<AuthorizedSession> sessionProvider) {
    return new AlarmGate_Factory(sessionProvider);
  }

  public static AlarmGate newInstance(AuthorizedSession session) {
    return new AlarmGate(session);
  }
}
