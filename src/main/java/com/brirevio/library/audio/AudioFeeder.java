/*
 * Buffers 16-bit PCM chunks in a circular buffer and a dedicated feed thread drains them into a
 * streaming AudioTrack. A producer calls write() with each chunk, then a negative size to poison
 * the buffer and mark the end of the stream. start() creates the track paused and launches the
 * feed thread. play() either starts the track at once or sets startOnInit, so the feed thread
 * starts it once enough buffers are queued or the stream has ended. Listener events go out on
 * short-lived threads, and prepare() or stop() tear down the thread and track.
 */
package com.brirevio.library.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brirevio.library.utils.Bytes;
import com.brirevio.library.utils.CircularBuffer;

public class AudioFeeder implements AudioTrack.OnPlaybackPositionUpdateListener {

	protected static final String LOG_TAG = "AudioFeeder";

	/**
	 * Event codes passed to postPlayback(), which maps each one to a listener callback.
	 */
	protected static final int PLAYBACK_ERROR     = 0;
	protected static final int PLAYBACK_STARTED   = 1;
	protected static final int PLAYBACK_COMPLETE  = 2;
	protected static final int PLAYBACK_BUFFERING = 3;

	protected static final int AUDIO_DEPTH = 24; // Number of buffers in the circular buffer
	protected static final int AUDIO_WATERMARK_LOW = 7; // Buffer count below which buffering is reported, needs to be below depth of course

	private Thread playThread;
	private AudioTrack audioTrack;
	/**
	 * Set by play() when no initialized track exists yet; the feed loop then starts the track
	 * itself and clears it, and the fallback runnable reads it as "start still pending".
	 */
	private boolean startOnInit;

	/**
	 * Set after the feed thread's first take() returns, even with null; the fallback reads it.
	 */
	private boolean startedToFeed;

	private AudioFeederListener audioFeederListener;
	private volatile boolean stoppedPlaying;

	public interface AudioFeederListener {
		void onStarted();
		void onComplete();
		void onError();
		void onBuffering(int percent);
	}

    /**
     * Posted on the main looper 100 ms after play(). If the listener reports interactive use, a
     * start is still pending, and no feed thread exists or it has taken nothing yet, completion is
     * reported. stop() removes it.
     */
    private Runnable fallBack = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "change to the next track?");

            // The cast requires the listener to be an FFMPEGPlayer.
            if (((FFMPEGPlayer)audioFeederListener).isInteractive() && startOnInit && (playThread == null || !startedToFeed)) {
                Log.d(LOG_TAG, "Gracefully go to the next track");
                postPlayback(PLAYBACK_COMPLETE);
            } else {
                Log.d(LOG_TAG, "We have something playing, ignoring skip");
            }
        }
    };

    private Handler fallbackHandler;


	/**
	 * lockA is held while start() creates and pauses the track, lockB while the feed thread
	 * handles the poison marker, lockC while prepare() releases the old track.
	 */
	private Object lockA = new Object();
	private Object lockB = new Object();
	private Object lockC = new Object();
	/**
	 * Set by write() on poison so a pending start does not wait for the low watermark.
	 */
	private boolean cancelWatermark;
	/**
	 * True after a below-watermark percentage was reported; while set, the feed loop posts a
	 * buffering event after every chunk.
	 */
	private boolean sentLowWatermark;
	
	/**
	 * Slot count of the circular buffer, also the denominator in bufferStatus().
	 */
	private int depth;
	private CircularBuffer circularBuffer;


	public AudioFeeder(AudioFeederListener audioFeederListener) {
		depth = AUDIO_DEPTH;
		circularBuffer = new CircularBuffer(depth, 88200);
		startOnInit = false;
		this.audioFeederListener = audioFeederListener;
	}


    /**
     * Prepares this object
     * @return false if interrupted while waiting for the play thread
     */
	@TargetApi(3)
	public boolean prepare() {
		
        // Setting stoppedPlaying and interrupting a blocked take() lets the feed loop fall out of
        // its write and outer loops; join then waits for it to finish.
        if (playThread != null && playThread.isAlive()) {
        	try {
        		Log.d(LOG_TAG, String.format("%d, playThread alive in prepare, joining", this.hashCode()));
				stoppedPlaying = true;
				playThread.interrupt();
				playThread.join();
				playThread = null;
			} catch (InterruptedException e) {
				return false;
			}	        	
        }

        if (audioTrack != null) {
        	Log.d(LOG_TAG, String.format("%d, Killing audioTrack in prepare", this.hashCode()));
            synchronized(lockC) {
        	    // Only an initialized track is stopped; flush and release run either way, and
        	    // nulling the field means start() builds a fresh track.
        	    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            	    try {
            	        audioTrack.stop();
            	    }
            	    catch(IllegalStateException e) {
            	        Log.e(LOG_TAG, "stop IllegalStateException thrown");
            	        e.printStackTrace();
            	    }
        	    }
            	audioTrack.flush();
        	    audioTrack.release();
        	    audioTrack = null;
            }
        }
        return true;
	}

	/**
	 * Starts the audiofeeder
	 * @param sampleRate Samplerate
	 * @param channels channels
	 * @return Whether success or not
	 */
	public boolean start(int sampleRate, int channels) {
		Log.d(LOG_TAG, "Start AudioFeeder!");
		circularBuffer.init();

		// Any channel count other than 1 is played as stereo.
		int audioTrackChannelConfig = (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

		synchronized (lockA) {
			audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate, 
                audioTrackChannelConfig, 
                AudioFormat.ENCODING_PCM_16BIT, 
                88200,
                AudioTrack.MODE_STREAM
            );

			audioTrack.setPlaybackPositionUpdateListener(this);

			try {
				// The track starts paused, so isPlaying() stays false and write() keeps posting
				// buffering updates. A failure here returns false before any feed thread exists.
				audioTrack.pause();
			} catch (IllegalStateException e) { 
				Log.d(LOG_TAG, "Pause IllegalStateException Thrown");
				return false;
			};

			setVolume(1.0f, 1.0f);
		}
		
		// Reset before the thread starts so it never sees flags from a previous stream.
		cancelWatermark = false;
		stoppedPlaying = false;
		sentLowWatermark = false;
		startedToFeed = false;
		
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {	
			
				// Running total of bytes handed to the track, used to place the end-of-stream
				// marker.
				int bytesWritten = 0;
				Bytes bytesToFeed;

				while (!stoppedPlaying) {

					bytesToFeed = null;
					try {
						// An interrupt leaves bytesToFeed null, and the loop re-checks
						// stoppedPlaying; this is how stop() and prepare() end the thread.
						bytesToFeed = circularBuffer.take();				
					} catch (InterruptedException e1) {
						Log.e(LOG_TAG, "playThread interrupted");
						e1.printStackTrace();
					}
					
					startedToFeed = true;
					if (bytesToFeed == null) {
						continue;
					} else if (bytesToFeed.isPoison()) {
						synchronized(lockB) {
							// Playback never started because the buffer stayed under the
							// watermark. It starts now, with a marker at the total frame count so
							// onMarkerReached() reports completion after the last frame. Example:
							// 176400 stereo bytes / (2 * 2) = 44100 frames.
							if (startOnInit) {
								try {
                                    audioTrack.play();
                                    startOnInit = false;
									postPlayback(PLAYBACK_STARTED);
	                                Log.d(LOG_TAG, "AudioFeeder poisoned, setting notification marker");
	                                Log.d(LOG_TAG, String.format("...playbackHead: %d, notification %d", audioTrack.getPlaybackHeadPosition(), bytesWritten/4));
	                                audioTrack.setNotificationMarkerPosition(bytesWritten / (channels*2));
								} catch (IllegalStateException e) {
									e.printStackTrace();
									Log.e(LOG_TAG, "playThread interrupted while in poison");
								}
							} else if(circularBuffer.size() == 0) {
								Log.d(LOG_TAG, "time to notify playback complete on poison");
								stoppedPlaying = true;
								postPlayback(PLAYBACK_COMPLETE);
							}
						}
						return;
					}

					// -1 means nothing was attempted yet, so the first pass does not sleep. After
					// a partial write the loop waits 50 ms, and after a zero-byte write it waits
					// 150 ms, before retrying the remainder.
					int bytesWrittenNow = -1;
					int bytesWrittenSoFar = 0;
					while (bytesWrittenSoFar < bytesToFeed.size && !stoppedPlaying) {
						if (bytesWrittenNow > 0) {
							Log.d(LOG_TAG, String.format("Not able to write everything last round (%d), let's chill a bit", bytesWrittenNow));
							try {
								Thread.sleep(50);
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "playThread interrupted");
									e.printStackTrace();
								}
						} else if (bytesWrittenNow == 0) {
							try {
								Thread.sleep(150);
							} catch (InterruptedException e) {
								Log.e(LOG_TAG, "playThread interrupted");
								e.printStackTrace();
							}
						}

						bytesWrittenNow = audioTrack.write(bytesToFeed.data, bytesWrittenSoFar, bytesToFeed.size - bytesWrittenSoFar);
						// A negative return is an AudioTrack error code: feeding ends and an error
						// is posted.
						if (bytesWrittenNow  < 0) {
							Log.d(LOG_TAG, String.format("AudioTrack refuses to accept data %d", bytesWrittenNow));
							postPlayback(PLAYBACK_ERROR);
							return;
						}
						bytesWrittenSoFar += bytesWrittenNow;

						synchronized (this) {
							// Deferred start fires once more than AUDIO_WATERMARK_LOW buffers are
							// queued (8 or more with 7), or once the stream is poisoned.
							if (startOnInit && (cancelWatermark || circularBuffer.size() > AUDIO_WATERMARK_LOW)) {
								Log.d(LOG_TAG, String.format("%d, AudioFeeder should have started already, let's go", AudioFeeder.this.hashCode()));
								audioTrack.play();
								startOnInit = false;
								postPlayback(PLAYBACK_STARTED);
							}
						}
					}
					bytesWritten += bytesWrittenSoFar;

					// No report while the level is at or above 7 and no low report is pending.
					// Otherwise each chunk posts one, until postPlayback sees 7 or more and
					// reports 100.
					if (!sentLowWatermark && circularBuffer.size() >= AUDIO_WATERMARK_LOW) continue;

					Log.d(LOG_TAG, "Posting buffering from play");
					postPlayback(PLAYBACK_BUFFERING);

				}
				
				Log.d(LOG_TAG, String.format("Playthread is dying, stoppedPlaying:%b", stoppedPlaying));

			}
		});
		
		playThread.start();

		return true;
	}

	/**
	 * Posts any feedback to interested party
	 * @param msg The message to deliver
	 */
	private void postPlayback(final int msg) {
		if (audioFeederListener != null) {
			// The listener is notified on a new thread
			new Thread(new Runnable() { public void run() {
				if (msg == PLAYBACK_ERROR) {
					audioFeederListener.onError();
				} else if (msg == PLAYBACK_COMPLETE) {
					audioFeederListener.onComplete();
				} else if (msg == PLAYBACK_STARTED) {
					// A start clears the low state, so buffering reports resume only when the
					// level drops again.
					sentLowWatermark = false;
					audioFeederListener.onStarted();
				} else if(msg == PLAYBACK_BUFFERING) {
					if (circularBuffer.size() < AUDIO_WATERMARK_LOW) {
						sentLowWatermark = true;
						audioFeederListener.onBuffering(bufferStatus());
					} else {
						sentLowWatermark = false;
						audioFeederListener.onBuffering(100);
					}
				}
			}}).start();
		}
	}

	/**
	 * Returns status of the buffer, between 0 and 100
	 */
	private int bufferStatus() {
		// Integer division truncates before rounding: 5 queued slots give 500 / 24 = 20.
		return Math.round(circularBuffer.size()*100/depth);
	}

	/**
	 * Writes audio data from the stream to our circular buffer
	 * @param data Stream data in pcm format WITHOUT wavheader!
	 * @param size size of object, or negative to poison
	 * @return bytes written, 0 when poisoned, or -1 on failure
	 */
	public int write(byte[] data, int size) {
		// Once stopped, every write is refused with -1.
		if (stoppedPlaying) return -1;

		if (size > 0) {
			int written = circularBuffer.write(data, size);
			// Before playback starts, every accepted chunk posts a buffering report showing fill
			// progress.
			if (!isPlaying()) {
                Log.d(LOG_TAG, "Posting buffering from write");
                postPlayback(PLAYBACK_BUFFERING);
			}
			// Re-checked because stop() may have run while the chunk was being buffered.
			if (stoppedPlaying) return -1;
            return written;
		} else if (size < 0) {
			// Set before poisoning so a pending start skips the watermark. Returns 0 only if the
			// buffer accepted the poison; a size of 0 falls through to -1.
			cancelWatermark = true;

			if (circularBuffer.poison()) return 0;
		}

		return -1;
	}

	public long getPosition() {
		if (audioTrack != null) {
			// Head position is in frames; 1000L forces long arithmetic, e.g. 88200 frames at 44100
			// Hz give 2000 ms.
			return audioTrack.getPlaybackHeadPosition() * 1000L / audioTrack.getSampleRate();
		} else return 0;
	}

	public int getDuration() {
		return 0;
	}

	public synchronized void stop() {
		// Clearing startOnInit prevents a deferred start while the feed thread winds down.
		stoppedPlaying = true;
		startOnInit=false;

        if (fallbackHandler != null) {
            fallbackHandler.removeCallbacks(fallBack);
        }

        if (playThread != null) {
		if (playThread.isAlive()) {
				try {
					playThread.interrupt();
					playThread.join();
            	} catch (InterruptedException e) {
            	}
        	}
            playThread = null;
        }
    
        if (audioTrack != null) {
        	// An IllegalStateException from stop() also skips flush and release.
        	try {
	            audioTrack.stop();
	            audioTrack.flush();
	            audioTrack.release();
        	} catch(IllegalStateException e) {
        		Log.w(LOG_TAG, "Pause IllegalStateException Thrown");
        	}
        }
    }

	public void setVolume(float left, float right) {
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			try {
				// From API 21 one gain applies to all channels, so right is used only by the older
				// stereo call.
				if (Build.VERSION.SDK_INT >= 21) {
					audioTrack.setVolume(left);
				} else {
					audioTrack.setStereoVolume(left, right);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isPlaying() {
		return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	public void pause() {
		if (audioTrack != null) {
			audioTrack.pause();
		}
	}

	public synchronized void play() {

        // A fresh handler and fallback post are made on every call.
        fallbackHandler = new Handler(Looper.getMainLooper());
        fallbackHandler.postDelayed(fallBack, 100);

		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			Log.d(LOG_TAG, String.format("%d,Let's play this stuff", this.hashCode()));
			try { 
				audioTrack.play();
                postPlayback(PLAYBACK_STARTED);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			// No usable track yet; the feed thread starts playback when it sees this flag.
			startOnInit = true;
			Log.d(LOG_TAG, String.format("%d, Tried to play but no audioTrack yet", this.hashCode()));
		}
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		Log.d(LOG_TAG, "onMarkerReached, posting playback complete");
		if (audioFeederListener != null) audioFeederListener.onComplete();
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		
	}
};
