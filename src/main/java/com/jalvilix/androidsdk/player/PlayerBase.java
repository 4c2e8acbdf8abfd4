/*
 * Common lifecycle base: state starts READY, close marks it CLOSED, and subclasses check isClosed
 * to refuse calls afterwards; release is their hook.
 */
package com.jalvilix.androidsdk.player;

public abstract class PlayerBase {
    protected PlayerState state = PlayerState.READY;

    protected void onResume() {
    }
    protected void onPause() {
    }

    protected void close() {
        state = PlayerState.CLOSED;
    }

    protected boolean isClosed() {
        return state == PlayerState.CLOSED;
    }

    protected abstract void release();


    protected enum PlayerState {
        READY,
        CLOSED
    }
}
