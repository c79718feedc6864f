/*
 * Creates UpdatePushRecipientWorker instances, adding an AuthorizedSession to the context and
 * worker parameters passed to create.
 */
package dssl.client.cloud;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import javax.inject.Inject;
import javax.inject.Provider;

public final class UpdatePushRecipientWorker_AssistedFactory implements UpdatePushRecipientWorker.Factory {
  private final Provider<AuthorizedSession> session;

  @Inject
  public UpdatePushRecipientWorker_AssistedFactory(Provider<AuthorizedSession> session) {
    this.session = session;
  }

  @Override
  public ListenableWorker create(Context appContext, WorkerParameters workerParams) {
    // The session is fetched from the provider for each worker, when the worker is created rather
    // than when the factory is built.
    return new UpdatePushRecipientWorker(appContext, workerParams, session.get());
  }
}
