/*
 * Routes lifecycle events to an AlarmsRepository. callMethods ignores the catch-all pass, calls
 * onLifecyclePause on the receiver when the event is ON_STOP, and does nothing for every other
 * event.
 */
package dssl.client.cloud;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AlarmsRepository_LifecycleAdapter implements GeneratedAdapter {
    final AlarmsRepository mReceiver;

    AlarmsRepository_LifecycleAdapter(AlarmsRepository receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No handler listens to the catch-all pass, so it returns before any event check.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // When a logger is supplied, approveCall can veto the call; with no logger, the pause
            // runs every time ON_STOP arrives.
            if (!hasLogger || logger.approveCall("onLifecyclePause", 1)) {
                mReceiver.onLifecyclePause();
            }
            return;
        }
    }
}
