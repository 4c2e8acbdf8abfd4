/*
 * Background loop started by startEventThread that polls the player every 200 ms and calls onTick
 * while it is started, prepared or paused. It stops when running goes false, which close sets
 * before joining the thread.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * The Class PeriodicEventHandler.
 */
class PeriodicEventHandler implements Runnable {

	final MediaPlayerAbstraction player;

	PeriodicEventHandler(MediaPlayerAbstraction player) {
		this.player = player;
	}
	
	@Override
	public void run() {
		int i = 0;
		
		while (player.running) {
			try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) { }
			
			if (!player.running) {
				AnvtLog.d(MediaPlayerAbstraction.TAG, "Stopping periodic event handler.");
				break;
			}

			if (player.currentState == MediaPlayerAbstraction.PlaybackState.STARTED
					|| player.currentState == MediaPlayerAbstraction.PlaybackState.PREPARED
                    || player.currentState == MediaPlayerAbstraction.PlaybackState.PAUSED) {
                player.onTick();
			} else {
				// i counts only waiting iterations, so the state is logged on the first wait and
				// then every 100 waits, about every 20 seconds.
				if ((i%100)==0) {
                    AnvtLog.d(MediaPlayerAbstraction.TAG, "Waiting in state: " + player.currentState);
                }
                ++i;
			}
		}
		
		AnvtLog.d(MediaPlayerAbstraction.TAG, "Stopped periodic event handler.");
	}

}
