/*
 * Forwards lifecycle events to this package's Application. Only ON_START calls its onStart, and
 * only after the logger's approveCall agrees when a logger is given. The onAny pass returns at
 * once.
 */
package com.taldarel.mcpeaddons;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Application_LifecycleAdapter implements GeneratedAdapter {
    final Application mReceiver;

    Application_LifecycleAdapter(Application receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            return;
        }
    }
}
