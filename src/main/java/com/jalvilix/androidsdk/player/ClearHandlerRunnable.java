/*
 * Removes every pending callback and message from the controller's handler when run, so nothing
 * queued there earlier is delivered afterwards.
 */
package com.jalvilix.androidsdk.player;

class ClearHandlerRunnable implements Runnable
{
    final UiController controller;

    ClearHandlerRunnable(UiController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        controller.handler.removeCallbacksAndMessages(null);
    }
}
