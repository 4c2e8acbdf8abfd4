package com.brirevio.library.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.brirevio.library.utils.PodcastDownloadTask;

import java.io.File;
import java.io.IOException;

public class PodcastPlayer implements MediaPlayerInterface,  MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,PodcastDownloadTask.PodcastDownloadListener {
	public static final String LOG_TAG = PodcastPlayer.class.getSimpleName();


	private MediaPlayer player;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnCompletionListener onCompletionListener;
	private OnErrorListener onErrorListener;
	private OnSeekListener onSeekListener;
	private OnPreparedListener onPreparedListener;
	private OnStartedListener onStartedListener;

	private PodcastDownloadTask mDownloadTask;
	/**
	 * Set only when the download finishes, and deleted in stop().
	 */
	private File mDownloadedFile;
	private File tempFolder;
	/**
	 * Becomes true in onPrepared; the player swap reads it to decide whether it must report
	 * prepared itself.
	 */
	private boolean prepared;
	// The caller's settings, given again to the player of the downloaded file.
	private float leftVolume = 1f, rightVolume = 1f;
	private int streamType = AudioManager.STREAM_MUSIC;
	private Context wakeContext;
	private int wakeMode;

	/**
	 * The wrapper registers itself for every platform callback, so each event reaches the caller's
	 * listeners through this class with the wrapper as the source.
	 */
	public PodcastPlayer(File tempFolder) {
		this.tempFolder = tempFolder;
		player = new MediaPlayer();
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		wakeContext = context;
		wakeMode = mode;
		player.setWakeMode(context, mode);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
		player.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setUserAgent(String userAgent) {
		Log.w(LOG_TAG,"we aren't doing anything with the user agent here, it's usually used with the interactive track producer for ads");
	}

	@Override
	public void setNextMediaPlayer(MediaPlayerInterface next) {
		Log.w(LOG_TAG, "cant assign media player interface to media player!");
	}

	@Override
	public void setLooping(boolean looping) {
		player.setLooping(looping);

	}

	@Override
	public void setDataSource(String dataSource) throws IllegalArgumentException,
	IOException {
		if(dataSource.startsWith("http://")){
			mDownloadTask = new PodcastDownloadTask(this,tempFolder);
			mDownloadTask.setUpdateFrequency(10);
			mDownloadTask.execute(dataSource);
		}
		player.setDataSource(dataSource);
	}

	@Override
	public void setAudioSessionId(int sessionId) {
		player.setAudioSessionId(sessionId);
	}

	@Override
	public void setAudioStreamType(int streamType) {
		this.streamType = streamType;
		player.setAudioStreamType(streamType);

	}

	@Override
	public void reset() {
		player.reset();
	}

	@Override
	public void release() {
		// A download still running is dropped, so it cannot swap its file into a released player.
		if (mDownloadTask != null) mDownloadTask.cancel(false);
		player.release();
	}

	@Override
	public void prepareAsync() {
		player.prepareAsync();
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		player.prepare();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public boolean isLooping() {
		return player.isLooping();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		this.onBufferingUpdateListener = l;
	}

	@Override
	public void setOnMetadataListener(OnMetadataListener l) {
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener l) {
		this.onCompletionListener = l;
	}

	@Override
	public void setOnInfoListener(OnInfoListener l) {
	}

	@Override
	public void setOnErrorListener(OnErrorListener l) {
		this.onErrorListener = l;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(LOG_TAG,"buffering ... "+ percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onCompletionListener.onCompletion(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onErrorListener.onError(this, what, extra);
		// Returning true tells MediaPlayer the error was handled, so it does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void start() {
		player.start();

	}

	@Override
	public void stop() {
		player.stop();
		// The task is cancelled only while it is running; a finished task has already swapped the
		// file in.
		if(mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING){
			mDownloadTask.cancel(false);
		}
		if(mDownloadedFile != null){
			if(mDownloadedFile.delete()){
				Log.d(LOG_TAG,"temp file deleted!");
			}else{
				Log.w(LOG_TAG,"failed to delete the temp file!, something went wrong...");
			}
		}
		// The player is released after stopping, so this wrapper cannot play again afterwards.
		player.release();
	}

	@Override
	public void seekTo(int ms) {
		player.seekTo(ms);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		onSeekListener.onSeek(this, mp.getCurrentPosition());
	}

	@Override
	public void setOnSeekListener(com.brirevio.library.audio.MediaPlayerInterface.OnSeekListener l) {
		this.onSeekListener = l;
	}

	@Override
	public void setOnPreparedListener(
			com.brirevio.library.audio.MediaPlayerInterface.OnPreparedListener l) {
		this.onPreparedListener = l;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		onPreparedListener.onPrepared(this);
	}

	@Override
	public void onDownloadFinished(File downloadedFile) {
		Log.d(LOG_TAG,"we replace the current player with this uri" + downloadedFile.getPath());
		this.mDownloadedFile = downloadedFile;
		try {
			// An IOException here comes from setting up the new player before the swap, so the
			// streaming player keeps playing unchanged.
			replacePlayerWithFile(mDownloadedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate(int p, int t) {
		// Example: p = 500 and t = 1000 give t/100f = 10, so the logged percentage is 500 / 10 =
		// 50.
		Log.d(LOG_TAG,"bytes so far : " + p + " totalBytes : " + t + " percentage: " + (p/(float)(t/100f)));
	}

	@Override
	public void setOnStartedListener(OnStartedListener mListener) {
		this.onStartedListener = mListener;
	}

	@Override
	public boolean skip() {
		// noop
		return false;
	}

	private void replacePlayerWithFile(File path) throws IOException{
		// Position and play state are read from the streaming player before it is stopped and
		// released below.
		int position = player.getCurrentPosition();
		boolean isPlaying = player.isPlaying();
		// create temporary media player for preparing
		MediaPlayer temp = new MediaPlayer();
		// set all the attributes
		temp.setOnBufferingUpdateListener(this);
		// No prepared listener is set here, and prepare() below is synchronous; the swap reports
		// prepared itself only when the streaming player never was.
		temp.setOnCompletionListener(this);
		temp.setOnErrorListener(this);
		temp.setOnInfoListener(this);
		temp.setOnSeekCompleteListener(this);
		temp.setAudioStreamType(streamType);
		// Reusing the streaming player's audio session id keeps anything tied to that session
		// working after the swap.
		temp.setAudioSessionId(player.getAudioSessionId());
		temp.setVolume(leftVolume, rightVolume);
		temp.setLooping(player.isLooping());
		if (wakeContext != null) temp.setWakeMode(wakeContext, wakeMode);
		// set data source
		temp.setDataSource(path.getPath());
		// prepare!
		temp.prepare();
		// start and seek where our other media player was
		temp.start();
		// Starting then pausing leaves the new player paused, and the seek below moves it to the
		// old position.
		temp.pause();
        temp.seekTo(position);
		// Only after the new player is ready is the streaming player stopped and released; every
		// later call goes to the file's player.
		player.stop();
		player.release();
		player = temp;
        // Playback resumes only if the streaming player was playing when the download finished.
        if(isPlaying){
            Log.d(LOG_TAG, "starting player from replacement");
            player.start();
        }else if(!prepared){
            // The streaming player was still preparing and is gone, so the file's player is the
            // one that is now prepared.
            onPrepared(player);
        }else{
            // The streaming player was prepared but not playing, so the new player stays paused at
            // the same position.
            Log.d(LOG_TAG, "player should stay paused");
        }
    }

}
