/*
 * Plays a network audio stream through a native decoder and hands the decoded PCM to an
 * AudioFeeder. prepare() resets the feeder, creates a decoder handle and runs decoding on its own
 * thread. The native side calls read() for input bytes, initAudio() to start the feeder,
 * writeAudio() for PCM and writeMetadata() for metadata. Feeder events arrive through the
 * AudioFeederListener methods and become MediaPlayerInterface listener calls; completion can hand
 * over to a next player. loadLibrary() must run before any native call.
 */
package com.brirevio.library.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.brirevio.library.containers.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class FFMPEGPlayer implements MediaPlayerInterface, AudioFeeder.AudioFeederListener {

	protected static final String LOG_TAG = "FFMPEGPlayer";

	private AudioFeeder audioFeeder;
	/**
	 * Native decoder handle; 0 means none, and both the decode thread and stop() reset it to 0.
	 */
	private int decoder = 0;
	
	protected String url;
	protected InputStream inputStream;
	protected String userAgent = "CBSAudioLibrary Android";

	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnErrorListener onErrorListener;
	private OnInfoListener onInfoListener;
	private OnSeekListener onSeekListener;
	private OnMetadataListener onMetadataListener;
	private OnStartedListener onStartedListener;
	
	private MediaPlayerInterface nextMediaPlayer;

	private Thread prepareThread;
	private Thread decodeThread;

    /**
     * Read by AudioFeeder's fallback runnable.
     */
    private boolean isInteractive;

	private boolean stoppedPlaying;
	/**
	 * Set when the feeder reports completion, so a later decoder error is not reported.
	 */
	private boolean playbackComplete;

	private static boolean libLoaded = false;
	
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;



    public boolean isInteractive() {
        return isInteractive;
    }

    public void setIsInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    public FFMPEGPlayer() {
		audioFeeder = new AudioFeeder(this);
	}
	
	@Override
	public void setDataSource(String url) {
		this.url = url;
	}
	
	@Override
	public void setNextMediaPlayer(MediaPlayerInterface mp) {
		nextMediaPlayer = mp;
	}
	
	@Override
	public boolean skip() {
		// Without a next player, nothing is stopped and false is returned.
		if (nextMediaPlayer != null) {
			stop();
			nextMediaPlayer.start();
			return true;
		} else return false;
	}

	@Override
	public void seekTo(int msec) {
		Log.w(LOG_TAG, "seek to not supported for this type of player!");
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setAudioSessionId(int audioSessionId) {
	}

	@Override
	public void setAudioStreamType(int streamtype) {
	}

	@Override
	public void setLooping(boolean isLooping) {
	}

	@Override
	public void setWakeMode(Context context, int mode) {
	}

	@Override
	public void setOnBufferingUpdateListener(
			OnBufferingUpdateListener onBufferingUpdateListener) {
		this.onBufferingUpdateListener = onBufferingUpdateListener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	@Override
	public void setOnSeekListener(OnSeekListener onSeekListener) {
		this.onSeekListener = onSeekListener;
	}

	@Override
	public void setOnStartedListener(OnStartedListener onStartedListener) {
		this.onStartedListener = onStartedListener;
	}

	@Override
	public void setOnMetadataListener(OnMetadataListener onMetadataListener) {
		this.onMetadataListener = onMetadataListener;
	}

	@Override
	public void setVolume(float left, float right) {
		audioFeeder.setVolume(left, right);
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void prepareAsync() {

		prepareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					prepare();
				} catch(Exception e) { 
					if (FFMPEGPlayer.this.onErrorListener != null) {
						// Any failure in prepare(), including an active decode thread, is reported
						// as MEDIA_ERROR_IO.
						FFMPEGPlayer.this.onErrorListener.onError(FFMPEGPlayer.this, MediaPlayer.MEDIA_ERROR_IO, 0);
					}
				}
			}
		});
		
		prepareThread.start();
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		
		// The feeder fails only if interrupted while joining its feed thread. A non-null
		// decodeThread means stop() was not called after the previous prepare.
		if (!audioFeeder.prepare()) {
			throw new IllegalStateException("Unable to prepare audioFeeder");
		}
		if (decodeThread != null) {
			throw new IllegalStateException("You have not stopped the previous item");
		}
		
		Log.d(LOG_TAG, "Init Decoder");
		decoder = initDecoder();
		
		playbackComplete = false;
		
		decodeThread = new Thread(new Runnable() {
			public void run() {
				int error = -1;
				// With a zero handle decoding is skipped, error stays -1 and the error path runs.
				if (decoder != 0) {
					Log.d(LOG_TAG, "Starting decoder");
					error = startDecoding(decoder, null);	
					decoder = 0;
					Log.d(LOG_TAG, "Decoder done");
				}
				try {
					// The connection opened by read() is dropped so the next stream reconnects.
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					Log.d(LOG_TAG, "Failed to close inputstream, ignoring");
				}
				inputStream = null;
				
				Log.d(LOG_TAG, String.format("error produced: %d", error));
				if (error < 0) { // error
					Log.d(LOG_TAG, "Decoder completed in error, stopping playback");
					// Errors after stop() are ignored; otherwise playback stops, and the error is
					// reported unless the feeder already completed.
					if (!stoppedPlaying) {
						stop();
						if (onErrorListener != null && !playbackComplete) {
							Log.d(LOG_TAG, "playback completed on player with error first!, notify this!");
							onErrorListener.onError(FFMPEGPlayer.this, MediaPlayer.MEDIA_ERROR_IO, 0);
						} else if (onErrorListener != null && playbackComplete) {
							Log.d(LOG_TAG, "playback completed on audiofeeder first!, we will let the error pass...");
						} else if (onErrorListener == null) {
							Log.d(LOG_TAG, "Error listener null");
						}
					}
				} else {
					Log.d(LOG_TAG, "playback completed with no error (probably stop)");
				}
			}
		});
		decodeThread.setPriority(Thread.MAX_PRIORITY);
		decodeThread.start();
	}

	@Override
	public void start() {
		// Clears the flag set by stop(), re-enabling isPlaying(), writeAudio(), onError() and
		// onBuffering().
		stoppedPlaying = false;
		audioFeeder.play();
	}

	@Override
	public long getCurrentPosition() {
		return audioFeeder.getPosition();
	}

	@Override
	public int getDuration() {
		return audioFeeder.getDuration();
	}

	@Override
	public boolean isPlaying() {
		if (stoppedPlaying) return false;
		return audioFeeder.isPlaying();
	}

	@Override
	public void pause() {
		audioFeeder.pause();
	}

	@Override
	public void stop() {

		// Set first so writeAudio() refuses chunks while shutdown proceeds.
		stoppedPlaying = true;

		Log.d(LOG_TAG, "stop() called");
		audioFeeder.setVolume(0, 0);
		audioFeeder.stop();

		if (decoder != 0) {
			Log.d(LOG_TAG, "Going to stop the decoder");
			stopDecoding(decoder);
			// Cleared so a second stop() skips the native call.
			decoder = 0;
		}

		// Now we can kill the decodeThread
		if (decodeThread != null) {
    		Log.d(LOG_TAG, "killing decodeThread");
	        if (decodeThread.isAlive()) {
	            try {
	                decodeThread.interrupt();
	                decodeThread.join();
	            } catch (InterruptedException e) {
	            	 Log.d(LOG_TAG, "Killing decodeThread InterruptedException: " + e.toString());
	            	 e.printStackTrace();
	            }
	        }
	        decodeThread = null;
    		Log.d(LOG_TAG, "decodeThread dead");
		}

		if (prepareThread != null) {
    		Log.d(LOG_TAG, "killing prepareThread");
	        if (prepareThread.isAlive()) {
	            try {
	            	prepareThread.interrupt();
	            	prepareThread.join();
	            } catch (InterruptedException e) {
	            	 Log.d(LOG_TAG, "Killing prepareThread InterruptedException: " + e.toString());
	            	 e.printStackTrace();
	            }
	        }
	        prepareThread = null;
    		Log.d(LOG_TAG, "prepareThread dead");
		}
	}

	@Override
	public void reset() {
		stop();
	}

	@Override
	public void release() {
		reset();
		nextMediaPlayer = null;
		onBufferingUpdateListener = null;
		onCompletionListener = null;
		onErrorListener = null;
		onInfoListener = null;
		onPreparedListener = null;
		onStartedListener = null;
		onMetadataListener = null;
		// Without a feeder, this player cannot be prepared, started or stopped again.
		audioFeeder = null;
	}
	
	// Listeners to the audioFeeder
	@Override
	public void onError() {
		// Feeder errors after stop() are dropped.
		if (!stoppedPlaying) {
			if (onErrorListener != null) onErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_IO, 0);		
		}
	}

	@Override
	public void onStarted() {
		if (onStartedListener != null) onStartedListener.onStarted(this);
	}

	@Override
	public void onComplete() {
		playbackComplete = true;
		// Without a completion listener nothing happens. With one, a set next player is started
		// instead of the completion callback.
		if (onCompletionListener != null) {
			if (nextMediaPlayer == null) {
				onCompletionListener.onCompletion(this);
			} else {
				nextMediaPlayer.start();
			}
		}
	}

	@Override
	public void onBuffering(int percent) {
		if (!stoppedPlaying && onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(this, percent);
	}

	// JNI calls
	protected void initAudio(int samplerate, int channels) {
		if (audioFeeder.start(samplerate,channels)) {
			// onPrepared fires only when the feeder built its track and started the feed thread.
			if (onPreparedListener != null) onPreparedListener.onPrepared(this);
		};
	}

	protected int writeAudio(byte[] data, int size) {
		if (stoppedPlaying) return -1;
		return audioFeeder.write(data,size);
	}
	
	protected void writeMetadata(byte[] data, int dataLength, long messageLength) {

		Log.d(LOG_TAG, String.format("METADATA: %s", new String(data)));

		if (onMetadataListener != null) {
			// The listener is notified on a new thread with a copy of the data
			final byte[] metacopy = new byte[dataLength];
			final long position = messageLength;
			System.arraycopy(data, 0, metacopy, 0, dataLength);
			new Thread(new Runnable() { public void run() { onMetadataListener.onMetadata(FFMPEGPlayer.this, new Metadata(metacopy, position)); }}).start();	
		}
	}

	// Called by JNI
	protected int read(byte[] buffer, int size) {
		
		// Opened lazily on the first call with the user agent and 10 s connect / 20 s read
		// timeouts; any failure is logged and leaves inputStream null.
		if (inputStream == null) {
			// Connect to inputstream
			URL inputURL;
			try {
				inputURL = new URL(url);
				URLConnection urlCon = inputURL.openConnection();
		        urlCon.setRequestProperty("User-Agent", userAgent);
		        urlCon.setConnectTimeout(CONNECT_TIMEOUT);
		        urlCon.setReadTimeout(READ_TIMEOUT);
		        inputStream = urlCon.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Returns -1 when no connection exists or reading throws; otherwise the stream's count,
		// itself -1 at end of stream.
		if (inputStream == null) return -1;
		
		try {
			return inputStream.read(buffer, 0, size);
		} catch (IOException e) {
			return -1;
		}
	
	}

	public static synchronized void loadLibrary(Context context) {
		// Synchronized and guarded by libLoaded, so ffmpeg, then ffinterface, then native init run
		// once per process.
		if (!libLoaded) {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffinterface");
			FFMPEGPlayer.init();
			libLoaded = true;
		}
	}
	
	private native int initDecoder();
	private native int startDecoding(int decoder, String filename);
	private native void stopDecoding(int decoder);
	private static native void init();

}
