/*
 * Routes lifecycle events from a LifecycleOwner to the wrapped HomeActivity. ON_START calls
 * onMoveToForeground and ON_STOP calls onMoveToBackground, each only when no logger is given or
 * the logger approves the call. Other events, and any call with onAny set, do nothing.
 */
package activities;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class HomeActivity_LifecycleAdapter implements GeneratedAdapter {
  final HomeActivity activity;

  HomeActivity_LifecycleAdapter(HomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        activity.onMoveToForeground();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
        activity.onMoveToBackground();
      }
      return;
    }
  }
}
