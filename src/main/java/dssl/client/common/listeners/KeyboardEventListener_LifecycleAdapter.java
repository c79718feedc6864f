/*
 * Routes lifecycle events to a KeyboardEventListener. ON_RESUME calls onLifecycleResume, ON_PAUSE
 * calls onLifecyclePause, and every other event does nothing.
 */
package dssl.client.common.listeners;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class KeyboardEventListener_LifecycleAdapter implements GeneratedAdapter {
  final KeyboardEventListener mReceiver;

  KeyboardEventListener_LifecycleAdapter(KeyboardEventListener receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // A call with onAny set returns at once, so the handlers run only on the event-specific pass.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      // When a logger is given, approveCall can refuse a repeat call under the same name and type
      // 1. Without a logger the handler always runs.
      if (!hasLogger || logger.approveCall("onLifecycleResume", 1)) {
        mReceiver.onLifecycleResume();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("onLifecyclePause", 1)) {
        mReceiver.onLifecyclePause();
      }
      return;
    }
  }
}
