/*
 * Creates RevokePushRecipientWorker instances from only the context and worker parameters handed
 * to create; the injectable constructor is empty because the factory needs no other dependencies.
 */
package dssl.client.cloud;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import javax.inject.Inject;

public final class RevokePushRecipientWorker_AssistedFactory implements RevokePushRecipientWorker.Factory {
    @Inject
    public RevokePushRecipientWorker_AssistedFactory() {
    }

    @Override
    public ListenableWorker create(Context appContext, WorkerParameters workerParams) {
        return new RevokePushRecipientWorker(appContext, workerParams);
    }
}
