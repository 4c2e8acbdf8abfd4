/*
 * Runs a pool of background threads that send HTTP pings for ping-request events. onInternalEvent
 * appends a request to the shared requests list and notifies it. Each Pinger thread waits on that
 * list, takes the oldest request and fetches its URL outside the lock, logging the time taken. The
 * shared running flag ends every thread loop: close clears it and briefly joins each thread, while
 * release swaps the threads for a new set of the same size.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Date;

public class HttpPinger extends PlayerBase implements JalvilixEvents.InternalEventListener {
    private final String tag = "HttpPinger";
    /**
     * Static, so thread ids keep counting up across every HttpPinger and across the thread sets
     * that release replaces.
     */
    private static int instanceCount = 0;

    /**
     * Pool size kept so that release can recreate the same number of threads; the no-argument
     * constructor uses one.
     */
    int pingerCount;
    ArrayList<Pinger> pingers;
    ArrayList<PingRequest> requests;
    boolean running;

    public HttpPinger() {
        this(1);
    }

    public HttpPinger(int cnt) {
        pingerCount = cnt;
        pingers = new ArrayList<Pinger>();
        requests = new ArrayList<PingRequest>();
        running = true;
        createPingers(pingerCount);
    }

    private void createPingers(int n){
        for (int i = 0; i < n; i++) {
            pingers.add(new Pinger());
        }
    }

    @Override
    public void release(){
        if (isClosed()) {
            AnvtLog.e(tag,getClass()+" is called after being closed.");
            return;
        }

        // The old threads are interrupted, which ends them, before the list is cleared; queued
        // requests stay for the new threads.
        for (Pinger pinger : pingers) {
            pinger.interrupt();
        }
        pingers.clear();
        createPingers(pingerCount);
    }

    @Override
    public void close(){
        // Cleared before joining so that the threads leave their loops. Each join waits at most
        // one second, so close can return while a thread is still running.
        running = false;
        super.close();
        for(Pinger pinger : pingers) {
            if (pinger.isAlive()) {
                try {
                    pinger.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle data) {
        if (event == JalvilixEvents.InternalEvent.EVENT_PING_REQUEST) {
            // While ad tracking is off, requests are dropped rather than queued; the method
            // returns false in every case.
            if (!JalvilixConfig.getInstance().video.isAdTrackingEnabled)
                return false;

            String reason = data.getString("reason");
            String url = data.getString("url");
            if (reason==null || url==null)
                return false;

            PingRequest req = new PingRequest(reason,url);
            synchronized (requests) {
                AnvtLog.d(tag, "Ping request received for: " + reason);
                requests.add(req);
                // Wakes one waiting Pinger; the others still find the work when their 300 ms wait
                // times out.
                requests.notify();
            }
        }
        return false;
    }

    private class PingRequest {
        protected String reason;
        protected String url;

        public PingRequest(String reason, String url) {
            this.reason = reason;
            this.url = url;
        }
    }

    private class Pinger extends Thread {
        int id = instanceCount++;

        public Pinger() {
            super("Pinger: " + instanceCount);
            AnvtLog.d(tag, "Pinger thread"+id+" is created");
            // The thread starts itself in its constructor, so creating a Pinger is enough for it
            // to serve the queue.
            start();
        }

        @Override
        public void run() {
            PingRequest req = null;
            while (running) {
                synchronized (requests) {
                    // Loops while the queue is empty, so a thread that wakes to find the queue
                    // drained by another thread just waits again.
                    while (requests.size() == 0) {
                        if (!running)
                            break;

                        try {
                            requests.wait(300);
                        } catch (InterruptedException e) {
                            // Interrupted by release(): this thread has been replaced.
                            return;
                        }
                    }

                    if (!running) {
                        AnvtLog.d(tag, "Pinger "+id+"is terminated.");
                        return;
                    }
                    // Requests are served oldest first. The notify passes the wake-up to another
                    // waiting thread in case more requests remain.
                    req = requests.remove(0);
                    requests.notify();
                }

                if (req == null) {
                    AnvtLog.w(tag, "Req is NULL???");
                    continue;
                }

                // The fetch runs after the queue lock is released, so other threads can take
                // requests while this one waits on the network.
                synchronized (this) {
                    AnvtLog.d(tag, "Pinging for : " + req.reason);
                    long t0 = new Date().getTime();
                    String s = JalvilixNetwork.wgetText(req.url, 3);
                    long t1 = new Date().getTime();
                    long ping_time = t1 - t0;

                    // A null result from wgetText counts as a failed ping; a success for the
                    // reason "Index update" is not logged.
                    if (s == null) {
                        AnvtLog.i(tag, "PINGING FAILED. " + req.reason + " ==> " + req.url);
                    } else {
                        if (!req.reason.equalsIgnoreCase("Index update"))
                            AnvtLog.i(tag, "Pinged for " + req.reason + " in " + ping_time + " ms: " + req.url);
                    }

                }
            }
            AnvtLog.d(tag, "Pingger "+id+"is terminated.");
        }
    }
}
