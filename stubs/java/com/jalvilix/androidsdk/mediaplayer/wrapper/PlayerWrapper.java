/*
 * Stand-in for the player engine the video SDK ships repackaged as com.jalvilix.androidsdk.mediaplayer
 * (not in this tree and not served). Plain: only the members the SDK calls. Playback is handed to
 * the host's android.media.MediaPlayer; its state changes are reported with the engine's codes
 * (3 buffering, 4 ready, 5 ended). For an HLS stream the ID3 tags at the start of its segments
 * (PRIV and GEOB frames) are read from the server and reported when playback reaches each segment,
 * and so are the CEA-608 captions they carry (as the engine's caption reader: EVENT_NEW_METADATA_608).
 * No chunk or bitrate information is reported.
 */
package com.jalvilix.androidsdk.mediaplayer.wrapper;

import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.mediaplayer.TimeRange;
import com.jalvilix.androidsdk.mediaplayer.audio.AudioTrackController;
import com.jalvilix.androidsdk.mediaplayer.chunk.TrackFormat;
import com.jalvilix.androidsdk.mediaplayer.codec.DecoderInitializationException;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.Id3Frame;
import com.jalvilix.androidsdk.mediaplayer.source.MediaSource;

import java.io.IOException;
import java.util.List;

public class PlayerWrapper {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface StateListener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onError(Exception e);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> metadata);
    }

    public interface InfoListener {
        void onChunkLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, TrackFormat format,
                                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onDroppedFrames(int count, long elapsed);

        void onChunkLoadStarted(int sourceId, long length, int type, int trigger, TrackFormat format,
                                long mediaStartTimeMs, long mediaEndTimeMs);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);

        void onVideoFormatEnabled(TrackFormat format, int trigger, long mediaTimeMs);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

        void onAudioFormatEnabled(TrackFormat format, int trigger, long mediaTimeMs);
    }

    public interface InternalErrorListener {
        void onLoadError(int sourceId, IOException e);

        void onRendererInitializationError(Exception e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDrmSessionManagerError(Exception e);

        void onDecoderInitializationError(DecoderInitializationException e);

        void onAudioTrackInitializationError(AudioTrackController.InitializationException e);

        void onAudioTrackWriteError(AudioTrackController.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    public class PlayerControl {
        public boolean isPlaying() {
            try {
                return prepared && player.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private final PlayerControl control = new PlayerControl();
    private StateListener stateListener;
    private InternalErrorListener errorListener;
    private volatile Id3MetadataListener metadataListener;
    private Thread metadataReader;
    private String url;
    private volatile boolean prepared;
    private volatile boolean playWhenReady;
    private volatile boolean released;

    public PlayerWrapper() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
                report(STATE_READY);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                report(STATE_ENDED);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    report(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    report(STATE_READY);
                }
                return false;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (stateListener != null) {
                    stateListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadError(new IOException("Media player error " + what + "/" + extra));
                return true;
            }
        });
    }

    private void report(int state) {
        if (stateListener != null && !released) {
            stateListener.onStateChanged(playWhenReady, state);
        }
    }

    private void loadError(IOException e) {
        prepared = false;
        if (stateListener != null) {
            stateListener.onError(e);
        }
        if (errorListener != null) {
            errorListener.onLoadError(0, e);
        }
    }

    private void post(Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        metadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        errorListener = listener;
    }

    public void setSurface(final Surface surface) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    player.setSurface(surface);
                }
            }
        });
    }

    public void clearSurface() {
        setSurface(null);
    }

    /** Loads url and prepares it; playback starts when ready if playWhenReady is set. */
    public void setDataSource(String url) {
        this.url = url;
        prepare();
    }

    public void setSource(MediaSource source) {
        this.url = source.getUrl();
    }

    public void prepare() {
        final String source = url;
        post(new Runnable() {
            @Override
            public void run() {
                if (released || source == null) {
                    return;
                }
                prepared = false;
                player.reset();
                try {
                    player.setDataSource(source);
                    player.prepareAsync();
                    readMetadata(source);
                } catch (IOException e) {
                    loadError(e);
                } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                    loadError(new IOException("Unable to load " + source, e));
                }
            }
        });
    }

    /** Reads the ID3 tags of an HLS stream's segments and reports each when its time comes. */
    private void readMetadata(final String source) {
        if (metadataReader != null) {
            metadataReader.interrupt();
        }
        if (!source.contains(".m3u8")) {
            metadataReader = null;
            return;
        }
        metadataReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = source;
                    String playlist = Id3Reader.fetchText(url);
                    if (playlist.contains("#EXT-X-STREAM-INF")) {
                        url = Id3Reader.firstVariant(url, playlist);
                        playlist = Id3Reader.fetchText(url);
                    }
                    long startMs = 0;
                    for (String[] segment : Id3Reader.segments(url, playlist)) {
                        byte[] data = Id3Reader.fetchBytes(segment[0]);
                        List<Id3Frame> frames = Id3Reader.frames(data);
                        byte[] captions = Id3Reader.cc608(data);
                        while (!released && getCurrentPosition() < startMs) {
                            Thread.sleep(50);
                        }
                        Id3MetadataListener l = metadataListener;
                        if (released || Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        if (l != null && !frames.isEmpty()) {
                            l.onId3Metadata(frames);
                        }
                        if (captions.length > 0) {
                            Bundle cc = new Bundle();
                            cc.putByteArray("metadata", captions);
                            cc.putLong("timestamp", startMs);
                            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_METADATA_608, cc);
                        }
                        startMs += (long) (Double.parseDouble(segment[1]) * 1000);
                    }
                } catch (IOException | InterruptedException | RuntimeException e) {
                    // no metadata for this stream
                }
            }
        }, "PlayerWrapper ID3");
        metadataReader.setDaemon(true);
        metadataReader.start();
    }

    public void setPlayWhenReady(final boolean play) {
        playWhenReady = play;
        post(new Runnable() {
            @Override
            public void run() {
                if (released || !prepared) {
                    return;
                }
                if (play && !player.isPlaying()) {
                    player.start();
                } else if (!play && player.isPlaying()) {
                    player.pause();
                }
            }
        });
    }

    public void seekTo(final long ms) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released && prepared) {
                    player.seekTo((int) ms);
                }
            }
        });
    }

    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released && prepared) {
                    prepared = false;
                    player.stop();
                }
            }
        });
    }

    public void setVolume(final float volume) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    player.setVolume(volume, volume);
                }
            }
        });
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public PlayerControl getPlayerControl() {
        return control;
    }

    public void releaseRenderers() {
        stop();
    }

    public void release() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    released = true;
                    prepared = false;
                    player.release();
                }
            }
        });
    }
}
