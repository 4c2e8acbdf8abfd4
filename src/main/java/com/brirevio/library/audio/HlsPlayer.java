/*
 * Plays an HLS audio stream through ExoPlayer behind the MediaPlayerInterface API, and polls a
 * separate side-band source for stream metadata. setDataSource stores a checked playlist URL.
 * prepareAsync fetches that playlist once, and onSingleManifest builds the chunk source, sample
 * source and audio renderer, prepares ExoPlayer and reports prepared. start() sets play-when-ready
 * and begins metadata requests. ExoPlayer state changes and errors are passed on to the registered
 * listeners. Side-band errors are retried up to three times in a row before the error listener is
 * told, and many MediaPlayer calls are empty or return fixed values.
 */
package com.brirevio.library.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.brirevio.library.containers.Metadata;

import java.io.IOException;

public class HlsPlayer implements MediaPlayerInterface, ExoPlayer.Listener, ManifestFetcher.ManifestCallback, SideBandMetadataManager.SideBandMetadataListener {

    public static final String LOG_TAG = "HlsPlayer";
    /**
     * Matches the single MediaCodecAudioTrackRenderer that onSingleManifest passes to prepare.
     */
    private static final int sPlayerRendererCount = 1;


    // Buffer configuration
    private static final int sBufferSegmentSize = 64 * 1024;
    private static final int sMainBufferSegments = 256;
    /**
     * A count of 3 allows three immediate re-requests; the fourth consecutive side-band error is
     * reported to the error listener.
     */
    private static final int sMaxSideBandConnectionRetries = 3;
    private final Context mContext;
    private final String mUserAgent;
    private final ExoPlayer mExoPlayer;
    private MediaPlayerInterface.OnPreparedListener mOnPreparedListener;
    private MediaPlayerInterface.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayerInterface.OnErrorListener mOnErrorListener;
    private MediaPlayerInterface.OnStartedListener mOnStartedListener;
    private SideBandMetadataManager mSideBandMetadataManager;
    private MediaPlayerInterface.OnMetadataListener mOnMetadataListener;
    private MediaCodecAudioTrackRenderer mTrackRenderer;
    private String mPlaylistPath;
    private boolean mSideBandRequested;
    /**
     * Reset to 0 by onMetadata, so only consecutive failures without delivered metadata count
     * toward the limit.
     */
    private int mMetadataConnectionRetryCount = 0; //keeps track of how many times we have tried to reconnect to the mount's metadata stream


    /**
     * Only wiring happens here; no network work starts until prepareAsync and start().
     */
    public HlsPlayer(final Context context, final String metadataURL) {
        this.mContext = context;
        this.mExoPlayer = ExoPlayer.Factory.newInstance(sPlayerRendererCount);
        this.mExoPlayer.addListener(this);
        this.mUserAgent = "CBSRadioPlayer";
        this.mSideBandMetadataManager = new SideBandMetadataManager(metadataURL);
        this.mSideBandMetadataManager.setSideBandMetadataListener(this);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return this.mExoPlayer.getCurrentPosition();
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
        // Buffering while play-when-ready is set still reports false, because the state is not
        // READY.
        return this.mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && this.mExoPlayer.getPlayWhenReady();
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void pause() {
        this.mExoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {

    }

    @Override
    public void prepareAsync() {
        // new Handler() binds to the calling thread's Looper, so prepareAsync must run on a thread
        // with a Looper, and the manifest callbacks arrive on that thread.
        final Handler mainHandler = new Handler();
        HlsPlaylistParser playlistParser = new HlsPlaylistParser();
        // mPlaylistPath comes from setDataSource, which must be called first.
        ManifestFetcher<HlsPlaylist> playlistManifestFetcher = new ManifestFetcher<>(mPlaylistPath, new DefaultUriDataSource(this.mContext, this.mUserAgent), playlistParser);
        // One fetch only, with no periodic refresh; the result goes to onSingleManifest or
        // onSingleManifestError.
        playlistManifestFetcher.singleLoad(mainHandler.getLooper(), this);
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {
        this.mExoPlayer.release();
        this.mSideBandMetadataManager.stopMetadataRequestLoop();
    }

    @Override
    public void seekTo(final int locationInMs) {

    }

    @Override
    public void setAudioSessionId(final int sessionId) {

    }

    @Override
    public void setAudioStreamType(final int streamType) {

    }

    @Override
    public void setDataSource(final String playlist) throws IllegalArgumentException, IOException {
        // Rejected URLs leave any earlier mPlaylistPath unchanged.
        if (!URLUtil.isValidUrl(playlist)) {
            throw new IllegalArgumentException("Argument is not a valid url, got: " + playlist);
        }
        this.mPlaylistPath = playlist;
    }

    @Override
    public void setLooping(final boolean looping) {

    }

    @Override
    public void setNextMediaPlayer(final MediaPlayerInterface player) {
        Log.w(LOG_TAG, "cant assign media player interface to media player!");
    }

    @Override
    public void setOnBufferingUpdateListener(final MediaPlayerInterface.OnBufferingUpdateListener listener) {
        this.mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(final MediaPlayerInterface.OnCompletionListener listener) {

    }

    @Override
    public void setOnErrorListener(final MediaPlayerInterface.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(final MediaPlayerInterface.OnInfoListener listener) {

    }

    @Override
    public void setOnPreparedListener(final MediaPlayerInterface.OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }

    @Override
    public void setOnStartedListener(final OnStartedListener listener) {
        this.mOnStartedListener = listener;
    }

    @Override
    public void setOnMetadataListener(final OnMetadataListener listener) {
        this.mOnMetadataListener = listener;
    }

    @Override
    public void setOnSeekListener(final MediaPlayerInterface.OnSeekListener listener) {

    }

    @Override
    public void setUserAgent(final String userAgent) {

    }

    @Override
    public void setVolume(final float left, final float right) {
        // ExoPlayer takes one gain per renderer, so the louder channel is used. mTrackRenderer is
        // set only in onSingleManifest; before that there is no renderer and nothing is sent.
        if (this.mTrackRenderer != null) {
            this.mExoPlayer.sendMessage(this.mTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, Math.max(left, right));
        }
    }

    @Override
    public void setWakeMode(final Context context, final int mode) {

    }

    @Override
    public void start() {
        // Resumes after pause() as well as starting the first time.
        this.mExoPlayer.setPlayWhenReady(true);
        // Metadata polling starts with playback and stops in stop(); a resume keeps the one reader.
        if (!mSideBandRequested) {
            mSideBandRequested = true;
            this.mSideBandMetadataManager.requestSideBandMetadata();
        }
    }

    @Override
    public void stop() {
        // mSideBandRequested stays true here, so a later start() does not call
        // requestSideBandMetadata again.
        this.mExoPlayer.stop();
        this.mSideBandMetadataManager.stopMetadataRequestLoop();
    }

    @Override
    public boolean skip() {
        return false;
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Runs on every transition into BUFFERING; mOnBufferingUpdateListener is called without a
        // null check, so it must be set before playback.
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            this.mOnBufferingUpdateListener.onBufferingUpdate(this, this.mExoPlayer.getBufferedPercentage());
        }
        // Also true after a rebuffer ends, so onStarted can fire more than once per session.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            this.mOnStartedListener.onStarted(this);
        }
    }


    @Override
    public void onPlayerError(final ExoPlaybackException e) {
        Log.e(LOG_TAG, "Exo player failed on playback!, reason: " + e.getLocalizedMessage());
        // Every playback failure is reported as MEDIA_ERROR_IO with extra 0, whatever the cause.
        this.mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_IO, 0);
    }


    @Override
    public void onSingleManifest(final Object manifest) {
        // Build the audio renderer from the fetched playlist and hand it to the player

        final DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(sBufferSegmentSize));
        // The same meter is given to the data source and the chunk source, so track selection sees
        // the throughput measured on segment downloads.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider(); //timestamp adjuster for uniform PTS


        DefaultUriDataSource tsRemoteData = new DefaultUriDataSource(mContext, bandwidthMeter, this.mUserAgent);
        HlsChunkSource chunkSource = new HlsChunkSource(true, tsRemoteData,
                this.mPlaylistPath, (HlsPlaylist) manifest,
                DefaultHlsTrackSelector.newDefaultInstance(mContext),
                bandwidthMeter, timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        // 16 * 1024 * 1024 = 16,777,216 bytes of buffer; with 64 KiB allocator segments that is
        // 256 segments, the same figure as sMainBufferSegments.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, 16 * 1024 * 1024);
        this.mTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        // mTrackRenderer is assigned first, so setVolume calls from this point reach the renderer.
        this.mExoPlayer.prepare(mTrackRenderer);


        // Fires right after prepare is requested, not when ExoPlayer reaches READY.
        this.mOnPreparedListener.onPrepared(this);
    }

    @Override
    public void onSingleManifestError(final IOException e) {
        Log.e(LOG_TAG, "Failed to fetch manifest, reason: " + e.getLocalizedMessage());
        // Playlist fetch failures use MEDIA_ERROR_UNSUPPORTED, which tells them apart from
        // MEDIA_ERROR_IO playback errors.
        this.mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0);
    }

    @Override
    public void onMetadata(final Metadata metadata) {
        // Only a side-band that delivers counts as working again; one that connects and drops
        // keeps using up its retries.
        this.mMetadataConnectionRetryCount = 0;
        if (this.mOnMetadataListener != null) {
            this.mOnMetadataListener.onMetadata(this, metadata);
        }
    }

    @Override
    public void onError(final int what, final String message) {
        Log.w(LOG_TAG, message);
        // Trace: counts 0, 1 and 2 each lead to a retry and an increment; at 3 the else branch
        // reports the failure.
        if (this.mMetadataConnectionRetryCount < sMaxSideBandConnectionRetries) {
            Log.w(LOG_TAG, "retrying...");
            this.mMetadataConnectionRetryCount += 1;
            // The retry is issued at once, with no delay between attempts.
            this.mSideBandMetadataManager.requestSideBandMetadata();
        } else {
            Log.w(LOG_TAG, "Could not retry any more, notifying mount failure");
            // Posting to the main looper makes the error listener run on the main thread whichever
            // thread delivered onError; the side-band's own code is passed on as what.
            new Handler(this.mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HlsPlayer.this.mOnErrorListener.onError(HlsPlayer.this, what, 0);
                }
            });
        }
    }

    @Override
    public void connectionEstablished() {
    }
}
