package dssl.client.network.handlers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.lang.ref.WeakReference;

/**
 * Observes a work until it finishes, then stops observing and reports success or failure (failed
 * or cancelled) to a target that is still alive.
 */
public abstract class SimpleSuccessWorkInfoObserver<T> implements Observer<WorkInfo> {

    private final WeakReference<T> weakTarget;
    private final LiveData<WorkInfo> liveData;

    public SimpleSuccessWorkInfoObserver(WeakReference<T> weakTarget, LiveData<WorkInfo> liveData) {
        this.weakTarget = weakTarget;
        this.liveData = liveData;
    }

    @Override
    public void onChanged(WorkInfo workInfo) {
        // A null or unfinished state is ignored. Only a finished state gets past this point.
        if (workInfo == null || !workInfo.getState().isFinished())
            return;

        // Observation is removed before the target is checked, so it stops even when the target is
        // already gone.
        liveData.removeObserver(this);
        T target = weakTarget.get();
        if (target == null)
            return;

        // Any other finished state, whether failed or cancelled, is reported as a failure.
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED)
            onSuccess(target);
        else
            onFailure(target);
    }

    public abstract void onSuccess(T target);

    public abstract void onFailure(T target);
}
