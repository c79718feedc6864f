/*
 * Builds the assisted factory for UpdatePushRecipientWorker, passing the AuthorizedSession
 * provider through untouched, so the constructor, create, get and newInstance never resolve a
 * session.
 */
package dssl.client.cloud;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdatePushRecipientWorker_AssistedFactory_Factory implements Factory<UpdatePushRecipientWorker_AssistedFactory> {
  private final Provider<AuthorizedSession> sessionProvider;

  public UpdatePushRecipientWorker_AssistedFactory_Factory(
      Provider<AuthorizedSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public UpdatePushRecipientWorker_AssistedFactory get() {
    // The provider itself is handed over rather than a session, so no AuthorizedSession is
    // requested until a worker is created.
    return newInstance(sessionProvider);
  }

  public static UpdatePushRecipientWorker_AssistedFactory_Factory create(
      Provider<AuthorizedSession> sessionProvider) {
    return new UpdatePushRecipientWorker_AssistedFactory_Factory(sessionProvider);
  }

  public static UpdatePushRecipientWorker_AssistedFactory newInstance(
      Provider<AuthorizedSession> sessionProvider) {
    return new UpdatePushRecipientWorker_AssistedFactory(sessionProvider);
  }
}
