package com.jalvilix.androidsdk.player;

import java.lang.reflect.Method;

/**
 * Runnable that calls a no-argument method reflectively on the given JalvilixCCUI target.
 */
class MethodInvoker implements Runnable {
    final JalvilixCCUI target;
    final Method method;

    MethodInvoker(JalvilixCCUI target, Method method) {
        this.target = target;
        this.method = method;
    }

    public void run() {
        try {
            method.invoke(target);
        } catch (Exception e) {
            // invocation failures are ignored
        }
    }
}
