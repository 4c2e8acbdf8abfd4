/*
 * Plays an unbroken run of interactive tracks behind the MediaPlayerInterface contract by chaining
 * one InteractivePlayer after another. The constructor hands an InteractiveProducer the shared
 * one-slot players queue. playNextSong stops and releases the finished player, takes the next one
 * from that queue, registers this object as its listener, and starts it either at once or from
 * onPrepared. Completion, errors and skips all lead back into playNextSong. onStarted passes start
 * and metadata events to the caller's listeners and reports music tracks to the ListenerTracker.
 * After release() the object cannot be used again.
 */
package com.brirevio.library.audio;

import android.content.Context;
import android.util.Log;

import com.brirevio.library.containers.InteractiveTrack;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.utils.ListenerTracker;
import com.brirevio.library.utils.SystemUtils;

import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.ArrayBlockingQueue;

public class InteractiveQueuePlayer implements MediaPlayerInterface, InteractiveProducer.InteractiveProducerInterface, MediaPlayerInterface.OnPreparedListener, MediaPlayerInterface.OnCompletionListener, MediaPlayerInterface.OnStartedListener, MediaPlayerInterface.OnErrorListener {
    private static final String LOG_TAG = "InteractiveQueuePlayer";

    /**
     * Checked with a strict greater-than, so four failures in a row each move on to the next
     * track, and only the fifth is reported and stops playback.
     */
    private static final int MAX_ERROR_RETRIES = 3;

    /**
     * Kept so that every newly taken player gets the volume set most recently, even one set while
     * nothing was playing.
     */
    private float leftVolume = 1.0f, rightVolume = 1.0f;
    private InteractiveProducer producer;
    private MediaPlayerInterface.OnMetadataListener onMetadataListener;
    private MediaPlayerInterface.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayerInterface.OnErrorListener onErrorListener;
    private MediaPlayerInterface.OnStartedListener onStartedListener;
    private ListenerTracker listenerTracker;
    /**
     * Capacity one: at most one prepared or preparing player waits behind the current one. The
     * same queue instance is shared with the producer.
     */
    private ArrayBlockingQueue<InteractivePlayer> players = new ArrayBlockingQueue<InteractivePlayer>(1);
    private InteractivePlayer currentPlayer;
    /**
     * Counts failures in a row. onStarted sets it back to zero, so only failures with no
     * successful start between them add up.
     */
    private int errorRetries;
    /**
     * Cleared by start() when it begins a new chain, so onStartedListener fires once per start()
     * call and not once per track.
     */
    private boolean hasReportedStart;

    /**
     * Stored because onPrepared and onStarted get no skipped argument. They read it to know
     * whether the current track was reached by a skip.
     */
    private boolean mSkipped;
    /**
     * The thread that runs the first blocking take. stop() interrupts it.
     */
    private Thread taker;

    /**
     * Runs on the taker thread, on the caller's thread for skip(), or on the thread of a player
     * callback. In each case it blocks until a player can be taken.
     */
    private void playNextSong(boolean skipped) {
        Log.d(LOG_TAG, "playNextSong");

        mSkipped = skipped;

        if (currentPlayer != null) {
            Log.d(LOG_TAG, "playNextSong>stop");

            final InteractivePlayer finishedPlayer = currentPlayer;

            // Confirm the ad impression in the background once an ad has finished
            if ((finishedPlayer.getTrack().metaData.type == Metadata.MetadataType.TARGETSPOT || finishedPlayer.getTrack().metaData.type == Metadata.MetadataType.COMMERCIAL) && finishedPlayer.getTrack().metaData.impressionConfirmationUrl.length() > 0) {
                final String url = finishedPlayer.getTrack().metaData.impressionConfirmationUrl;

                Log.d(LOG_TAG, String.format("firing impression url: %s", url));

                // Opening the stream sends the request. The body is never read, and any failure is
                // only logged, so playback does not wait on or react to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URLConnection urlconnection = SystemUtils.openConnection(url);
                            urlconnection.connect();
                            urlconnection.getInputStream().close();
                        } catch (IOException e) {
                            Log.d(LOG_TAG, String.format("firing url error: %s", e.getMessage()));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // Stop, release, then clear. If the following take is interrupted, currentPlayer stays
            // null and isPlaying() reports false.
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer = null;
        }

        try {
            Log.d(LOG_TAG, "playNextSong>take");
            // Blocks until the producer supplies a player; an interrupt leaves currentPlayer null.
            currentPlayer = players.take();
            // The listeners are attached before the isPrepared check, so a player that finishes
            // preparing later still reaches onPrepared.
            currentPlayer.setOnCompletionListener(this);
            currentPlayer.setOnErrorListener(this);
            currentPlayer.setOnStartedListener(this);
            currentPlayer.setVolume(leftVolume, rightVolume);
            currentPlayer.setOnPreparedListener(this);

            if (currentPlayer.isPrepared()) {
                attemptStartInteractive(skipped);
            } else {
                Log.d(LOG_TAG, "playNextSong>preparing, will attempt start when onPrepared gets called...");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Interrupted exception: " + e.getMessage());
        }

        Log.d(LOG_TAG, "playNextSong done");
    }

    /**
     * When startInteractive reports failure, this either retries through playNextSong, which
     * recurses at most five levels deep, or reports the error and stops. Example: with
     * errorRetries at 3 it becomes 4 and the next track is tried. A further failure sees 4 > 3 and
     * stops.
     */
    private void attemptStartInteractive(boolean skipped) {
        if (!currentPlayer.startInteractive()) {
            Log.d(LOG_TAG, "Error in currentPlayer, moving to next song");

            if (errorRetries > MAX_ERROR_RETRIES) {
                Log.d(LOG_TAG, "we still have some retries left...");
                if (onErrorListener != null) {
                    onErrorListener.onError(this, 0, 0);
                }
                stop();
            } else {
                Log.e(LOG_TAG, String.format("Interactive song failed in playback - trying next song errorRetries %d < MAX_ERROR_RETRIES %d", errorRetries, MAX_ERROR_RETRIES));

                errorRetries++;
                playNextSong(skipped);
            }
        }
    }

    /**
     * The same queue object goes to the producer and is read by playNextSong and stop(). The
     * tracker must be non-null, because pause, start and stop call it without checking.
     */
    public InteractiveQueuePlayer(ListenerTracker listenerTracker, InteractiveTrackProducer trackProducer) {
        producer = new InteractiveProducer(this, players, trackProducer);
        this.listenerTracker = listenerTracker;
    }

    @Override
    public void onPrepared(MediaPlayerInterface musicPlayer) {
        Log.d(LOG_TAG, "player prepared to play");

        // Uses the skip flag stored by playNextSong, because this callback may arrive later on
        // another thread.
        attemptStartInteractive(mSkipped);
    }

    /**
     * Session id, position, duration and looping are not tracked here. These four getters return
     * fixed values.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (currentPlayer != null) {
            return currentPlayer.isPlaying();
        }

        return false;
    }

    @Override
    public void pause() {
        // The tracker is paused even when no player exists yet.
        listenerTracker.pause();

        if (currentPlayer != null) {
            currentPlayer.pause();
        }
    }

    @Override
    public void prepare() throws IllegalStateException {
        // Sources come only from the producer, so the single-source preparation and data-source
        // calls are rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public void prepareAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void release() {
        // Stops the producer and every player, then releases the current one; any later call that
        // reads players or listenerTracker will throw.
        stop();
        if (currentPlayer != null) currentPlayer.release();
        ArrayBlockingQueue<InteractivePlayer> oldQueue = players;

        players = null;

        currentPlayer = null;

        listenerTracker = null;

        onMetadataListener = null;

        onBufferingUpdateListener = null;
        onStartedListener = null;
        onErrorListener = null;
    }

    @Override
    public void reset() {
        stop();
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setDataSource(String URL) throws IllegalArgumentException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLooping(boolean looping) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNextMediaPlayer(MediaPlayerInterface musicPlayer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnStartedListener(OnStartedListener listener) {
        onStartedListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void setOnMetadataListener(OnMetadataListener listener) {
        onMetadataListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    @Override
    public void setOnSeekListener(OnSeekListener listener) {
    }

    @Override
    public void setAudioSessionId(int sessionId) {
    }

    /**
     * The volume is kept for later players and also applied to the current one.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;

        if (currentPlayer != null) {
            currentPlayer.setVolume(this.leftVolume, this.rightVolume);
        }
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void start() {
        Log.d(LOG_TAG, "start");

        // A paused current player is resumed in place. Any other state, including no player at
        // all, starts a new chain through playNextSong.
        if (currentPlayer != null && !currentPlayer.isPlaying()) {
            Log.d(LOG_TAG, "unpausing");
            listenerTracker.unpause();
            currentPlayer.start();
        } else {
            // Cleared so that the first onStarted of this chain notifies the listener again.
            hasReportedStart = false;
            // The wait for the track runs on its own thread, so the caller is never held in take().
            taker = new Thread(new Runnable() {
                @Override
                public void run() {
                    playNextSong(false);
                }
            });
            taker.start();
        }
    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "stop");

        // The player returned by producer.stop() supplies the track id reported as stopped. When
        // it returns none, null is reported instead.
        InteractivePlayer player = producer.stop();
        if (player != null) {
            listenerTracker.updateTrackStop(player.getTrack().metaData.trackID);
            player.stop();
        } else {
            listenerTracker.updateTrackStop(null);
        }

        listenerTracker.stop();

        // A wait for a track that will no longer come ends here.
        if (taker != null) {
            taker.interrupt();
        }

        if (currentPlayer != null) {
            currentPlayer.stop();
        }

        // Peeking before each take keeps take from blocking on an empty queue. Every waiting
        // player is stopped so that none starts later.
        while (players.peek() != null) {
            try {
                players.take().stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean skip() {
        if (currentPlayer != null) {
            // When the current track forbids skipping, nothing changes and false is returned.
            if (!currentPlayer.getTrack().allow_skip) {
                return false;
            }
        }

        // Remembers a paused state, so that onStarted pauses the next track at once and the player
        // stays paused across the skip.
        if (currentPlayer != null && !currentPlayer.isPlaying()) {
            pausedWhenSkipped = true;
        }
        // Runs on the caller's thread and blocks there until the next player can be taken from the
        // queue.
        playNextSong(true);

        return true;
    }

    @Override
    public void onCompletion(MediaPlayerInterface musicPlayer) {
        Log.d(LOG_TAG, "onCompletion");

        playNextSong(false);
    }

    /**
     * Set by skip() and cleared by the next onStarted after it has paused that track.
     */
    private boolean pausedWhenSkipped;

    @Override
    public void onStarted(MediaPlayerInterface musicPlayer) {
        // Fires for every track that starts. The listener notice is limited to the first one since
        // start(), while metadata is sent for each track.
        InteractiveTrack currentTrack = currentPlayer.getTrack();

        if (onStartedListener != null && !hasReportedStart) {
            onStartedListener.onStarted(this);
            hasReportedStart = true;
        }

        if (pausedWhenSkipped) {
            pausedWhenSkipped = false;
            currentPlayer.pause();
        }

        if (onMetadataListener != null) {
            onMetadataListener.onMetadata(this, currentTrack.metaData);
        }

        // Only TRACK items are reported to the tracker. Ads and other types are not.
        if (currentTrack.metaData.type == Metadata.MetadataType.TRACK) {
            listenerTracker.updateTrack(currentTrack.metaData.trackID, mSkipped);
        }

        errorRetries = 0;
    }

    /**
     * Uses the same retry rule as attemptStartInteractive. The next track is always treated as not
     * skipped.
     */
    @Override
    public void onError(MediaPlayerInterface musicPlayer, int what, int extra) {
        Log.d(LOG_TAG, "onError");

        if (errorRetries > MAX_ERROR_RETRIES) {
            Log.d(LOG_TAG, "we still have some retries left...");
            if (onErrorListener != null) {
                onErrorListener.onError(this, what, extra);
            }
            stop();
        } else {
            Log.e(LOG_TAG, String.format("Interactive song failed in playback - trying next song errorRetries %d < MAX_ERROR_RETRIES %d", errorRetries, MAX_ERROR_RETRIES));

            errorRetries++;
            playNextSong(false);
        }
    }

    @Override
    public void onError(Exception e) {
        if (onErrorListener != null) {
            onErrorListener.onError(this, 0, 0);
        }

        stop();
    }
}
