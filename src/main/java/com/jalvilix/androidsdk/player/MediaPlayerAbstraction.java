package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * The Class MediaPlayerAbstraction.
 */
public abstract class MediaPlayerAbstraction extends PlayerBase {

	static final String TAG = "ai";

	/**
	 * Separate from the inherited lifecycle state, which only tracks READY or CLOSED.
	 */
	protected PlaybackState currentState;

    protected boolean ready;
	protected boolean running;
	protected long lastPosition;
	protected boolean seeking;
	protected boolean completed;
	/**
	 * The volume last set, which unmute restores; 0.90 until a volume is set.
	 */
	protected float lastVolume = .90f;
	protected Thread thread;

	
	/**
	 * Playback States
	 */
	public enum PlaybackState {
		IDLE,		// Idle
		ERROR, 		// An error occurred
		PREPARING, 	// Preparing the data source
		PREPARED,   // Prepared and ready to play
		STARTED, 	// Playing the stream
		STOPPED, 	// Stopping the stream
		PLAYBACK_COMPLETE, 
		PAUSED,		// Paused the stream
	}

	/**
	 * Gets the current state of the video player.
	 *
	 * @return the playback state
	 */
	protected PlaybackState getState() {
		return currentState;
	}

	/**
	 * Sets the current state of the video player.
	 *
	 * @param newState the new playback state
	 */
	protected void setState(PlaybackState newState, String msg) {
        AnvtLog.d(TAG, "Set state: " + currentState + " -> " + newState + "\t " + msg);
        this.currentState = newState;
	}

	/**
	 * Indicates the components are ready the start playback.
	 *
	 * @return true, if is ready
	 */
	public boolean isReady() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
            return false;
        }

		return ready;
	}


	/**
	 * Checks if is error.
	 *
	 * @return true, if is error
	 */
	protected boolean isError() {
		return (currentState == PlaybackState.ERROR);
	}

	/**
	 * Checks if playback is preparing, prepared or started.
	 *
	 * @return true, if playback is in progress
	 */
	protected boolean isInProgress() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
            return false;
        }

		if (currentState == PlaybackState.PREPARING || currentState == PlaybackState.PREPARED || currentState == PlaybackState.STARTED) {
			return true;
		} 
		return false;
	}
	
	
    protected void startEventThread() {
        // Set before the thread starts so its loop does not exit on the first check.
        running = true;
        lastPosition = 0;
        PeriodicEventHandler eventHandler = new PeriodicEventHandler(this);
        thread = new Thread(eventHandler);
        thread.setName("MediaPlayerAbstraction");
        thread.start();
    }

	public abstract boolean load(Playable playable);
	public abstract boolean mute();
	public abstract boolean pause();
	public abstract boolean setVolume(float vol);

	public abstract boolean stop();
	public abstract boolean resume();
	public abstract boolean unmute();
	public abstract boolean start();

	protected abstract void onTick();

	public abstract long getDuration();
	protected abstract long getPosition();

	public abstract StreamTracker getInfo();

	public abstract boolean seekTo(long pos);

	@Override
	protected synchronized void close() {
		// Clearing running makes the tick loop exit within one 200 ms sleep; the join waits at
		// most 1 s and then goes on even if the thread is still alive.
		running = false;
		try {
			if (null != thread)
				thread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Must run before super.close(), since release does nothing once the state is CLOSED.
		release();

		super.close();
	}

	/**
	 * Release.
	 */
	@Override
	protected void release() {
        // A second close still calls release, and this check makes that call a no-op.
        if (isClosed()) {
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
            return;
        }

		setState(PlaybackState.IDLE,"resetComp");
		ready = false;
		seeking = false;
		completed = false;
	}

}
