package com.jalvilix.androidsdk.data.analytics;

import com.jalvilix.androidsdk.util.AnvtLog;

class ReportLoop implements Runnable {
    final RealTimeAnalyticsManager manager;

    ReportLoop(RealTimeAnalyticsManager handler) {
        this.manager = handler;
    }

    public void run() {
        // Each pass sleeps 10 s and then flushes, so after running turns false, or a newer loop
        // replaces this one, one more flush still occurs.
        while(manager.running && manager.loop == this){
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            manager.flush();
        }
        AnvtLog.d(RealTimeAnalyticsManager.TAG, "RealTime Analytics Manager is closed.");
    }
}
