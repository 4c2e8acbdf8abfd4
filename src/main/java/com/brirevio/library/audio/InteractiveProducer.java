/*
 * Runs a background thread, started by the constructor, that keeps asking an
 * InteractiveTrackProducer for players and puts each one on a bounded queue, blocking while the
 * queue is full. After each put it notifies on its own monitor to wake consumers waiting on this
 * object. Consecutive empty results are retried with short and long pauses, and the tenth
 * consecutive one is reported through InteractiveProducerInterface before the thread exits. stop()
 * interrupts and joins the thread and returns any player that was produced but not queued.
 */
package com.brirevio.library.audio;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class InteractiveProducer implements Runnable {

    // ============================
    // statics

    private static final String LOG_TAG = "InteractiveProducer";
    /**
     * Pause after most failed attempts; RETRY_LONGDELAY applies on every fourth consecutive
     * failure.
     */
    private static final int RETRY_DELAY = 500;
    private static final int MAX_RETRIES = 10;
    private static final int RETRY_LONGDELAY = 3000;

    // ============================
    // private fields

    private InteractiveProducerInterface interactiveProducerInterface;
    private ArrayBlockingQueue<InteractivePlayer> players;
    private InteractiveTrackProducer trackProducer;
    /**
     * Non-null only between production and a successful put, which is what stop() returns.
     */
    private InteractivePlayer next;
    private Thread thread;
    private boolean stopped = false;

    // ============================
    // constructor

    public InteractiveProducer(InteractiveProducerInterface interactiveProducerInterface, ArrayBlockingQueue<InteractivePlayer> players, InteractiveTrackProducer trackProducer) {
        this.interactiveProducerInterface = interactiveProducerInterface;
        this.players = players;
        this.trackProducer = trackProducer;
        this.thread = new Thread(this);
        this.thread.start();
    }

    // ============================
    // private methods

    private boolean produceAndPut() throws InterruptedException {
        this.next = this.trackProducer.produce(0);
        // Thread.interrupted() also clears the flag; a player produced just before an interrupt is
        // not queued and stays in next.
        if (!Thread.interrupted() && this.next != null) {
            Log.d(LOG_TAG, "PUTTING NEXT PLAYER");
            // Blocks while the queue is full; an interrupt here throws to run(), leaving next set.
            this.players.put(this.next);

            // also notify() player that we have added a player:
            synchronized (this) {
                // Consumers must synchronize and wait on this producer object to receive the
                // wake-up.
                this.notify();
            }

            this.next = null;
            return true;
        }
        return false;
    }

    // ============================
    // public methods

    public void run() {
        int counter = 0;
        while (!this.stopped) {
            try {
                if (this.produceAndPut()) {
                    counter = 0;
                } else {
                    counter++;
                    if (counter < MAX_RETRIES) {
                        Log.d(LOG_TAG, "Producer unable to produce, trying again in 500|5000 ms");
                        // Trace: failures 1–3 pause 500 ms, 4 pauses 3000 ms, 5–7 pause 500 ms, 8
                        // pauses 3000 ms, 9 pauses 500 ms, and the tenth stops the loop.
                        Thread.sleep(counter % 4 == 0 ? RETRY_LONGDELAY : RETRY_DELAY);
                    } else {
                        Log.d(LOG_TAG, "Producer unable to produce, stopping");
                        this.interactiveProducerInterface.onError(new Exception("Unable to produce, stopping"));
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // The loop continues after an interrupt and exits only once stopped is true.
                e.printStackTrace();
            }
        }
    }

    public InteractivePlayer stop() {
        this.stopped = true;
        try {
            this.thread.interrupt();
            // Waits for the producer thread to finish, so next is stable when it is returned.
            this.thread.join();
        } catch (InterruptedException e) {
        }
        return next;
    }

    // ============================
    // inner classes

    public interface InteractiveProducerInterface {
        void onError(Exception e);
    }


}
