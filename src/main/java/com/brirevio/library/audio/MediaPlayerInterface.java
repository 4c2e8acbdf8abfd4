/*
 * Declares a player contract that mirrors the method set of Android's MediaPlayer. Its listener
 * callbacks receive the MediaPlayerInterface that raised them, so one listener can serve several
 * players. On top of the MediaPlayer-style calls it adds metadata, started and seek callbacks plus
 * skip(). These let a queue-based player such as InteractiveQueuePlayer stand in for a player of
 * one stream.
 */
package com.brirevio.library.audio;

import android.content.Context;

import com.brirevio.library.containers.Metadata;

import java.io.IOException;

public interface MediaPlayerInterface {
    public static interface OnMetadataListener {
        /**
         * InteractiveQueuePlayer calls this once for each track that starts, passing that track's
         * metadata.
         */
        public void onMetadata(MediaPlayerInterface musicPlayer, Metadata metaData);
    }

    public static interface OnBufferingUpdateListener {
        public void onBufferingUpdate(MediaPlayerInterface musicPlayer, int value);
    }

    public static interface OnCompletionListener {
        public void onCompletion(MediaPlayerInterface musicPlayer);
    }

    public static interface OnInfoListener {
        public void onInfo(MediaPlayerInterface musicPlayer, int what, int extra);
    }

    public static interface OnStartedListener {
        /**
         * InteractiveQueuePlayer calls this only for the first track after each start().
         */
        public void onStarted(MediaPlayerInterface musicPlayer);
    }

    public static interface OnErrorListener {
        /**
         * InteractiveQueuePlayer passes zeros for what and extra when the failure has no codes.
         */
        public void onError(MediaPlayerInterface musicPlayer, int what, int extra);
    }

    public static interface OnPreparedListener {
        public void onPrepared(MediaPlayerInterface musicPlayer);
    }

    public static interface OnSeekListener {
        public void onSeek(MediaPlayerInterface musicPlayer, int position);
    }

    int getAudioSessionId();

    long getCurrentPosition();

    int getDuration();

    boolean isLooping();

    boolean isPlaying();

    void pause();

    void prepare() throws IllegalStateException, IOException;

    void prepareAsync();

    void release();

    void reset();

    void seekTo(int msec);

    void setAudioSessionId(int sessionId);

    void setAudioStreamType(int streamtype);

    void setDataSource(String URL) throws IllegalArgumentException, IOException;

    void setLooping(boolean looping);

    void setNextMediaPlayer(MediaPlayerInterface musicPlayer);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnMetadataListener(OnMetadataListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekListener(OnSeekListener listener);

    void setOnStartedListener(OnStartedListener listener);

    void setUserAgent(String userAgent);

    void setVolume(float leftVolume, float rightVolume);

    void setWakeMode(Context context, int mode);

    /**
     * Returns whether the skip was accepted. InteractiveQueuePlayer returns false when the current
     * track forbids skipping.
     */
    boolean skip();

    void start();

    void stop();
}
