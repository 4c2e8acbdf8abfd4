/*
 * Drives a PlayerWrapper through the base player's lifecycle and republishes what happens as SDK
 * video and internal events. Public calls such as load, start, pause, seekTo and stop check the
 * shared currentState before they touch the wrapper. load() clears per-stream state and may fetch
 * an HLS master and media playlist into a StreamTracker; then prepareSource() hands the URL to the
 * wrapper on its own thread, and the wrapper's first READY moves PREPARING to PREPARED. Inner
 * listener classes turn wrapper callbacks into ad, bitrate, size and error events. onTick polls
 * the position to detect buffering and stalls and to publish the playhead. The player works in
 * milliseconds and the tracker in seconds.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.mediaplayer.TimeRange;
import com.jalvilix.androidsdk.mediaplayer.audio.AudioTrackController;
import com.jalvilix.androidsdk.mediaplayer.chunk.TrackFormat;
import com.jalvilix.androidsdk.mediaplayer.codec.DecoderInitializationException;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.GeobFrame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.Id3Frame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.PrivFrame;
import com.jalvilix.androidsdk.mediaplayer.wrapper.PlayerWrapper;
import com.jalvilix.androidsdk.player.hls.M3u8Parser;
import com.jalvilix.androidsdk.player.hls.MasterM3u8Parser;
import com.jalvilix.androidsdk.player.hls.StreamListener;
import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public control methods are synchronized on the instance, but the wrapper and tracker
 * callbacks in the inner classes are not declared synchronized, and they read and write the same
 * fields.
 */
public class JalvilixV4Player extends MediaPlayerAbstraction {
    private static final String TAG = "AnvatoV4Player";

    //Video watcher timeout
    private static final int MAX_STALL_COUNT = 200;

    //Data members
    PlayerWrapper mediaPlayer;
    /**
     * -1 means no tracker duration is known, and getDuration() then asks the wrapper;
     * parseMasterPlaylist() and HlsListener.onDurationUpdated() set it from playlist seconds.
     */
    private long durationMs;
    /**
     * Counts ad pods synthesized from GEOB ad segments that carry no cue; release() sets it to -1
     * so the first such pod is published with index 0.
     */
    private int adPodIndex;

    private Playable currentPlayable;
    /**
     * Non-null only after parseMasterPlaylist() succeeds. While set, seeks go to the tracker,
     * HlsListener publishes the playhead in place of onTick, and GEOB metadata is skipped.
     */
    private StreamTracker hlsPlaylist;

    /**
     * Last stream type read from GEOB stream info. Content, slate and ad events fire only when the
     * type changes, and release() resets it to "unknown" so the first master, slate or ad segment
     * of a stream is announced.
     */
    private String streamType;

    /**
     * Last bitrate published by BitrateListener; release() sets -1 so the first chunk of a new
     * stream with a real bitrate is reported.
     */
    private int bitrate;
    /**
     * URL that vastArray was downloaded from; fetchVastInfo() skips the download when a cue names
     * the same URL again.
     */
    private String vastMetaUrl = "";
    /**
     * Ad entries downloaded from vastMetaUrl; handleAdInfo() looks an ad up at its cue sequence
     * minus one, so sequence 1 is index 0.
     */
    private JSONArray vastArray = new JSONArray();
    /**
     * The last ad cue handled. handleAdInfo() classifies it to decide whether the next ad opens a
     * new pod; resetVastState() replaces it with a prestart marker and onChapterStarted() with an
     * empty object.
     */
    private JSONObject currentAdInfo;

    /**
     * Number of consecutive ticks with an unchanged position; at 5 onTick publishes buffering
     * started.
     */
    private int bufferingCounter = 0;
    /**
     * -1 means no seek is pending; any other value is a position in ms waiting to be applied.
     */
    private long pendingSeekMs = -1;

    //Playhead data
    private int stallCount;

    /**
     * Last jalvilixStreamId seen in GEOB metadata. It starts empty and release() does not clear
     * it, so it carries over between loads.
     */
    private String streamId = "";

    /**
     * Held weakly so this player does not keep the Context from being collected.
     */
    WeakReference<Context> contextRef;

    /**
     * The ordinal of each constant is sent as err_what in VIDEO_PLAYBACK_ERROR, so reordering them
     * changes the codes listeners see; the stall error from onTick uses -4, which is outside this
     * range.
     */
    public enum ErrorType {
        DECODER_INIT_ERROR,
        RENDERER_INIT_ERROR,
        CRYPTO_ERROR,
        LOAD_ERROR,
        DRM_SESSION_ERROR,

        AUDIO_TRACK_INIT_ERROR,
        AUDIO_TRACK_WRITE_ERROR,
    }

    /**
     * Result of classifyAd(): PRE_START for the reset marker, VAST_AD for an ad cue with a
     * sequence, IN_STREAM_AD for an ad cue without one, and CONTENT for anything else.
     */
    private enum AdType {
        VAST_AD,
        IN_STREAM_AD,
        CONTENT,
        PRE_START
    }

    JalvilixSurfaceView surfaceView;

    /**
     * Installs a new default CookieManager for the whole process through CookieHandler.setDefault,
     * so java.net connections in the app share its cookie store from then on. All four wrapper
     * listeners are registered before any source is loaded, and the first surface is attached on
     * the main thread.
     */
    protected JalvilixV4Player(final Context context, final JalvilixSurfaceView surfaceView) {
        CookieManager defaultCookieManager = new CookieManager();
        CookieHandler.setDefault(defaultCookieManager);

        this.contextRef = new WeakReference<>(context);

        this.surfaceView = surfaceView;
        currentAdInfo = new JSONObject();
        startEventThread();
        mediaPlayer = new PlayerWrapper();
        mediaPlayer.setStateListener(new PlayerStateListener());
        mediaPlayer.setMetadataListener(new MetadataListener());
        mediaPlayer.setInfoListener(new BitrateListener());
        mediaPlayer.setInternalErrorListener(new ErrorListener());

        //Set surface and surface change listener
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A player closed before this runs has no mediaPlayer left.
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
                }
            }
        });

        // Later surface creation or loss goes to SurfaceListener, which reattaches the view's
        // surface or clears it on the player.
        this.surfaceView.setSurfaceChangeListener(new SurfaceListener());
    }

    @Override
    public StreamTracker getInfo() {
        // Null unless the last load parsed a playlist.
        return hlsPlaylist;
    }

    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return 0;
        }
        if(mediaPlayer == null || currentPlayable == null){
            return 0;
        }


        // A tracker duration wins over the wrapper; for example a playlist of 1800.5 s was stored
        // as 1800500 and is returned as is.
        if(durationMs != -1){
            return durationMs;
        }

        // The wrapper is asked only in states that have a loaded source; any other state returns
        // 0, and so does an IllegalStateException from the wrapper.
        try {
            if(EnumSet.of(PlaybackState.PREPARED, PlaybackState.STARTED, PlaybackState.PAUSED, PlaybackState.STOPPED, PlaybackState.PLAYBACK_COMPLETE).contains(currentState)){
                return mediaPlayer.getDuration();
            }
        } catch (IllegalStateException e) {
        }

        return 0;
    }

    /**
     * Release player resources and stop playback
     */
    @Override
    protected synchronized void close() {
        // Stopping first publishes VIDEO_ENDED and resets ad state while the wrapper still exists
        // and before the base class is closed.
        stop();

        super.close();
        if (mediaPlayer != null) {
            // The surface is detached and renderers freed before release(). The metadata, info and
            // error listeners are cleared so none of those callbacks reaches this closed instance;
            // the state listener is left in place.
            mediaPlayer.clearSurface();
            mediaPlayer.setSurface(null);
            mediaPlayer.releaseRenderers();

            mediaPlayer.setMetadataListener(null);
            mediaPlayer.setInfoListener(null);
            mediaPlayer.setInternalErrorListener(null);

            mediaPlayer.release();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer = null;
                }
            });
        }
        mediaPlayer = null;
    }

    /**
     * Reset the per-stream state
     */
    @Override
    protected void release() {
        // Called by load() before each stream, so every per-stream field below starts again from
        // its sentinel value.
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        // bitrate -1 makes the next chunk's bitrate count as a change, and stallCount 0 restarts
        // the stall limit for the new stream.
        bitrate = -1;
        stallCount = 0;
        vastArray = null;

        // durationMs -1 sends getDuration() back to the wrapper until a tracker supplies a value.
        durationMs = -1;
        adPodIndex = -1;
        streamType = "unknown";

        // Without a tracker, seekTo and onTick fall back to the wrapper until a new playlist is
        // parsed.
        hlsPlaylist = null;
        super.release();
    }

    /**
     * Returns false without changing anything when closed, when no wrapper exists, or when the
     * wrapper throws IllegalStateException.
     */
    @Override
    public synchronized boolean mute() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        try {
            if(mediaPlayer == null){
                return false;
            }
            // This mutes by setting volume 0. The last requested volume is kept in lastVolume
            // for unmute() to restore.
            mediaPlayer.setVolume(0.0F);
            return true;
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG, "mute has failed: " + e);
            return false;
        }
    }

    /**
     * Allowed from STARTED or PAUSED, so pausing again while paused republishes the paused events.
     * setPlayWhenReady(false) is sent only when the wrapper reports it is playing.
     */
    @Override
    public synchronized boolean pause() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if(mediaPlayer == null) return false;
        if (EnumSet.of(PlaybackState.STARTED, PlaybackState.PAUSED).contains(currentState)) {
            if(mediaPlayer.getPlayerControl().isPlaying()){
                mediaPlayer.setPlayWhenReady(false);
            }
            // ready is set true on pause and cleared again when start() resumes playback.
            ready = true;
            setState(PlaybackState.PAUSED, "pauseVideo()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        } else {
            AnvtLog.e(TAG, "Pause video has failed for the current state: " + currentState);
            return false;
        }
        return true;
    }

    /**
     * Returns true once preparation has been handed off; whether the stream really loads is
     * learned later through PlayerStateListener and ErrorListener. release() and resetVastState()
     * run first so per-stream counters and ad state from the previous stream are cleared.
     */
    @Override
    public synchronized boolean load(Playable playable) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        release();
        resetVastState();

        final URL currentPlayURL = playable.getCurrentPlayURL();
        if ( currentPlayURL.toString() == null) {
            AnvtLog.e(TAG, "Invalid Play URL");
            return false;
        }


        // The result of parseMasterPlaylist() is ignored. On failure hlsPlaylist stays null, and
        // playback continues with the wrapper's own seeking, duration and playhead.
        if (JalvilixConfig.getInstance().video.isAdvancedVodExperienceEnabled && playable.isJalvilixVOD()) {
            parseMasterPlaylist(currentPlayURL.toString());
        }
        // Must be set before prepareSource(), which reads the URL and format from it.
        currentPlayable = playable;
        prepareSource();
        return true;
    }

    @Override
    public synchronized boolean resume() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if(mediaPlayer == null) return false;

        if (currentState == PlaybackState.PAUSED) {
            this.mediaPlayer.setPlayWhenReady(true);
            setState(PlaybackState.STARTED, "resumeVideo()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        } else {
            AnvtLog.e(TAG, "Resume video has failed for the current state: " + currentState);
            return false;
        }
        return true;
    }

    /**
     * A false result can mean the seek was deferred, or that the wrapper threw with the position
     * still stored in pendingSeekMs, so false does not mean the request was dropped.
     */
    @Override
    public synchronized boolean seekTo(long timeMs) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if(mediaPlayer == null) return false;
        // The requested position is remembered first. If the state does not allow seeking now, it
        // stays pending and is applied later by onPrepared() or start().
        pendingSeekMs = timeMs;

        try {
            // PREPARING is not in this set, so a seek made during preparation waits in
            // pendingSeekMs until onPrepared() replays it.
            if ( EnumSet.of(PlaybackState.PREPARED, PlaybackState.STARTED, PlaybackState.PAUSED).contains(currentState)) {
                // The tracker takes seconds, so 90500 ms becomes 90.5; in this branch the wrapper
                // itself is not seeked here.
                if(hlsPlaylist != null) {
                    hlsPlaylist.seekTo(timeMs/1000.0);
                }else{
                    this.mediaPlayer.seekTo(timeMs);
                }
                pendingSeekMs = -1;
            } else {
                AnvtLog.e(TAG, "Seek video has failed. state: " + currentState);
                return false;
            }
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean setVolume(float volume) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // Stored even when no wrapper exists, so a later unmute() restores this value.
        this.lastVolume = volume;
        if(mediaPlayer != null) {
            this.mediaPlayer.setVolume(volume);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if(mediaPlayer == null) return false;

        // This call starts playback from PREPARED, STARTED or PAUSED. A remembered seek is applied
        // behind a black screen so the frame at the old position is not shown, and then cleared.
        if (EnumSet.of(PlaybackState.PREPARED, PlaybackState.STARTED, PlaybackState.PAUSED).contains(currentState)) {
            mediaPlayer.setPlayWhenReady(true);
            // A pending value of 0 is applied here as well, because only -1 means no seek.
            if (pendingSeekMs != -1) {
                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.SHOW_BLACK_SCREEN, new Bundle());
                this.mediaPlayer.seekTo(pendingSeekMs);
                pendingSeekMs = -1;
            }
            ready = false;
            return true;
        } else {
            AnvtLog.e(TAG, "Start video has failed for the current state: " + currentState);
            return false;
        }
    }

    /**
     * ERROR is accepted, so a failed stream can be stopped and its ad state reset; from any other
     * state, such as IDLE, STOPPED or PLAYBACK_COMPLETE, the call is logged at debug level and
     * ignored. isStopped=true marks this VIDEO_ENDED as requested, unlike the one from
     * onCompletion(), which has no bundle.
     */
    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if(mediaPlayer == null) return false;
        if (EnumSet.of(PlaybackState.PREPARING, PlaybackState.PREPARED, PlaybackState.STARTED, PlaybackState.PAUSED, PlaybackState.ERROR).contains(currentState)) {
            this.mediaPlayer.stop();
            setState(PlaybackState.STOPPED, "stopVideo()");
            final Bundle bundle = new Bundle();
            bundle.putBoolean("isStopped", true);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, bundle);
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
            resetVastState();
            return true;
        } else {
            AnvtLog.d(TAG, "Stop is ignored. Current state: " + currentState);
            return false;
        }
    }

    /**
     * Restores lastVolume, which setVolume() updates and mute() leaves as it is.
     */
    @Override
    public synchronized boolean unmute() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        try {
            if(mediaPlayer == null){
                return false;
            }
            this.mediaPlayer.setVolume(lastVolume);
            return true;
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG, "unmute has failed: " + e);
            return false;
        }
    }

    /**
     * Returns the player's current position. It returns -1 when the
     * player throws IllegalStateException, and onTick treats -1 as "position unreadable".
     */
    @Override
    protected synchronized long getPosition() {
        // With no wrapper this returns 0, not -1, so onTick does not return early and still runs
        // its counters.
        if(mediaPlayer == null) return 0;
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Each call compares the position with the previous sample to drive two counters:
     * bufferingCounter flags buffering after 5 unchanged ticks and stallCount raises an error
     * after more than MAX_STALL_COUNT. It then promotes PREPARED to STARTED or publishes the
     * playhead.
     */
    @Override
    //State used to track time for player
    protected void onTick() {
        //-1 means the player position could not be read
        try {
            long position = getPosition();
            if (position == -1) {
                return;
            }

            // A lastPosition of 0 counts as having no previous sample, so while the player sits at
            // 0 the counters are reset on every tick and no stall is counted until the position
            // moves.
            if (lastPosition == 0) { //Check if this is our first post
                lastPosition = position;
                bufferingCounter = 0;
            } else {
                // seeking doubles as the "buffering reported" flag: while it is set, unchanged
                // ticks add nothing to bufferingCounter. Example: six samples in a row at 12000 ms
                // in STARTED give five equal comparisons, and buffering started fires on the
                // fifth.
                if (!completed && lastPosition == position && !seeking && (currentState == PlaybackState.STARTED || currentState == PlaybackState.PREPARED)) { //Check for buffer event
                    bufferingCounter++;
                    if (bufferingCounter >= 5) {
                        seeking = true;
                        bufferingCounter = 0;
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                    }
                } else if( seeking && lastPosition != position || (seeking && completed) ){ //Check if buffering is done

                    // Reached when buffering had been reported and the position moved or playback
                    // completed; the else-if groups as (seeking and moved) or (seeking and
                    // completed).
                    bufferingCounter = 0;
                    seeking = false;

                    // Now we notify that the video is not buffering anymore
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                } else {
                    // Any other tick, including normal progress, restarts the count, so only
                    // consecutive unchanged ticks add up to 5.
                    bufferingCounter = 0;
                }

                // Stall counting uses the same unchanged-position test but ignores seeking, so
                // buffering that lasts long enough still ends in an error after 201 consecutive
                // unchanged ticks.
                if (!completed &&
                        (currentState == PlaybackState.STARTED || currentState == PlaybackState.PREPARED) &&
                        lastPosition == position) {
                    stallCount++;
                    if (stallCount > MAX_STALL_COUNT) { //Has stream stalled out
                        // reportError() switches to ERROR, which leaves STARTED and PREPARED, so
                        // counting stops; returning here also skips the lastPosition update.
                        reportError("Stalled too long", -4);
                        return;
                    }
                } else if (lastPosition != position && stallCount > 0) {
                    AnvtLog.e(TAG, "Err count reset");
                    stallCount = 0; //reset time we stall, we are moving
                }
                lastPosition = position; //Update last position
            }

            // The tracker takes seconds, so 61250 ms is passed as 61.25.
            if(hlsPlaylist != null) {
                hlsPlaylist.updatePlayhead(position / 1000.0);
            }
            // The position is read again here, so it can be a little later than the one used by
            // the counters above.
            final long currentPositionMs = getPosition();

            // PREPARED becomes STARTED once playback has passed 40 ms, unless a seek is still
            // pending.
            if(currentState == PlaybackState.PREPARED && currentPositionMs >= 40) { //TODO: magic number
                if(pendingSeekMs < 0) {

                    setState(PlaybackState.STARTED, "startVideo()");
                    final Bundle bundle = new Bundle();
                    bundle.putLong("ts", currentPositionMs);
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                }
            }else if (currentState == PlaybackState.STARTED && !seeking){

                if(hlsPlaylist != null) {
                    //The stream tracker publishes the playhead in this case
                    return;
                }

                final Bundle bundle = new Bundle();
                bundle.putLong("ts", position);
                bundle.putLong("position", position);
                // The duration in this event comes straight from the wrapper, not from durationMs.
                bundle.putLong("duration", mediaPlayer.getDuration());
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundle);
            }

        } catch (IllegalStateException e) {
            AnvtLog.e(TAG, "Video playing is in illegal state. Update just after stop??? " +
                    "(This is not critical): " + e.getMessage());
        }
    }

    /**
     * Returns false only when closed or when the format is missing, and in that case the state is
     * not changed; load() returns true whatever this returns.
     */
    private synchronized boolean prepareSource() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        final String url = currentPlayable.getCurrentPlayURL().toString();
        final Playable.PlayFormat formatType = currentPlayable.getFormat();

        if (formatType == null || formatType == Playable.PlayFormat.NULL) {
            AnvtLog.e(TAG, "Unsupported video format at " + url);
            return false;
        }

        // PREPARING must be set before the data source is handed over, because the ready callback
        // only runs onPrepared() while in PREPARING.
        setState(PlaybackState.PREPARING, "startPrep");

        // setDataSource runs on its own thread so the synchronized caller does not block on it. A
        // close() before the thread runs leaves no player to load.
        new Thread(new Runnable() {
            public void run() {
                // The field is read once into a local, so a close() between the check and the call
                // cannot turn it null under the call.
                PlayerWrapper player = mediaPlayer;
                if (player != null) player.setDataSource(url);
            }
        }).start();

        return true;
    }

    /**
     * The prestart marker makes classifyAd() return PRE_START, so the first ad cue after a reset
     * is treated as a new pod and publishes STREAMINFO_ADPOD_STARTED.
     */
    private void resetVastState() {
        currentAdInfo = new JSONObject();
        try {
            currentAdInfo.put("prestart", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With the URL cleared, the next fetchVastInfo() downloads again even if a cue repeats the
        // previous URL.
        vastMetaUrl = "";
        vastArray = new JSONArray();
    }

    /**
     * Reached from PlayerStateListener when the wrapper reports READY during PREPARING; the state
     * check drops repeated READY reports.
     */
    private void onPrepared() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        if (currentState != PlaybackState.PREPARING) {
            AnvtLog.w(TAG, "MediaPlayerAbstraction::onPrepared() but state is not MediaPlayerState.PREPARING! " +
                    "It was " + currentState);
            return;
        }

        /* At this point the player is ready to play */
        setState(PlaybackState.PREPARED, "onPrepared()");

        // Only a positive pending seek is replayed here, through seekTo(), which is allowed now
        // that the state is PREPARED and which goes to the tracker when one exists. A pending seek
        // to 0 is left for start().
        if (pendingSeekMs > 0) {
            seekTo(pendingSeekMs);
            pendingSeekMs = -1;
        }

        SurfaceHolder holder = surfaceView.getHolder();
        if (holder == null
                || holder.getSurface() == null
                || !holder.getSurface().isValid()
                ) {
            setState(PlaybackState.IDLE, "onPrepared()");
            AnvtLog.e(TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
        }


        // Setting the surface for the player
        this.mediaPlayer.setSurface(surfaceView.getHolder().getSurface());

        //TODO: add timeout
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, null);
    }

    /**
     * Only a completion while STARTED counts. An end reported in ERROR is ignored quietly, and one
     * in any other state is logged as a warning and ignored.
     */
    private void onCompletion() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        if (currentState == PlaybackState.ERROR) {
            AnvtLog.e(TAG, "On completion is ignored since we are in ERROR state.");
            return;
        }

        if (currentState != PlaybackState.STARTED) {
            AnvtLog.w(TAG, "VideoManager::onCompletion() but state is not MediaPlayerState.STARTED! It was " + currentState);
            return;
        }

        setState(PlaybackState.PLAYBACK_COMPLETE, "onCompletion()");

        AnvtLog.i(TAG, "Stream ended: ");

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Fetches the master playlist, lets MasterM3u8Parser pick one variant URL, fetches that media
     * playlist, and wraps the parsed result in a StreamTracker whose events go to HlsListener. A
     * failed fetch or a missing variant returns false with hlsPlaylist still null from release().
     */
    private boolean parseMasterPlaylist(String masterURL) {
        String resp = JalvilixAsyncUtil.asyncWget(masterURL, 10000); //Get master m3u8
        if (resp == null) {
            AnvtLog.e(TAG, "Unable to get master m3u8: " + masterURL);
            return false;
        }
        //Parse master playlist
        MasterM3u8Parser m = new MasterM3u8Parser();
        m.parse(masterURL, resp);
        String chosenURL = m.getBestUrl();
        if (chosenURL == null) {
            return false;
        }
        resp = JalvilixAsyncUtil.asyncWget(chosenURL, 10000); //get playlist
        if (resp == null) {
            return false;
        }

        //Parse playlist
        M3u8Parser p = new M3u8Parser();
        hlsPlaylist = new StreamTracker(p.parse(resp), new HlsListener());
        //update internal duration here
        durationMs = (long)(hlsPlaylist.getDuration() * 1000);
        return true;
    }

    //Block Chapter data
    private void publishBlockInfo(int blockIndex, int duration, int startTime){
        final Bundle bundle = new Bundle();
        bundle.putInt("blockdur", duration);
        bundle.putInt("block", blockIndex);
        bundle.putInt("blockStartTime", startTime);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);
    }

    //Determine type of ad based on given ad json
    private AdType classifyAd(JSONObject vastObject){
        // The prestart flag wins over any type, so the marker from resetVastState() is never taken
        // for an ad. A missing type defaults to content. Only preroll, midroll and postroll, in
        // any case, count as ads, and the presence of a sequence key separates VAST ads from plain
        // in-stream ones.
        if(vastObject.optBoolean("prestart", false)){
            return AdType.PRE_START;
        }
        final String type = vastObject.optString("type", "content");

        AnvtLog.d(TAG, "state check: type:" + type + " vastJSON: " + vastObject);

        if (type.equalsIgnoreCase("midroll") ||
                type.equalsIgnoreCase("postroll") ||
                type.equalsIgnoreCase("preroll")) {
            if(vastObject.has("sequence")) {
                return AdType.VAST_AD;
            }else {
                return AdType.IN_STREAM_AD;
            }

        } else {
            return AdType.CONTENT;
        }
    }

    //Handles ad related cues, this is also where we notify when ad pod, ad, or content starts
    private void handleAdInfo(final JSONObject vastJSON) {
        // A missing vast_meta_url gives an empty string here.
        final String vastMetaURL = vastJSON.optString("vast_meta_url");

        // The tracking check runs whenever fetchVastInfo() did not reuse the cached list: after a
        // fresh download, or when no URL was given and a list already exists. It looks only at the
        // last vastArray entry, and an empty array makes getJSONObject(-1) throw into the catch
        // below.
        if (!fetchVastInfo(vastMetaURL) && vastArray != null) { //attempt to pull vast info and check for smartxml
            try {
                JSONObject tempVast = vastArray.getJSONObject(vastArray.length() - 1);
                JSONArray tracking = tempVast.optJSONArray("tracking");
                if (tracking != null) { //pass along smartxml tracker
                    for (int i = 0; i < tracking.length(); i++) {
                        final JSONObject obj = tracking.getJSONObject(i);
                        // An item without a type key yields null here and is skipped.
                        if (obj.optString("type", null) != null) {
                            String type = obj.optString("type");
                            if (type.equalsIgnoreCase("videoView")) {
                                Bundle b = new Bundle();
                                b.putString("type", obj.getString("type"));
                                b.putString("url", obj.getString("url"));
                                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_SMART_XML, b);
                            } else if (type.equalsIgnoreCase("breakStart")) { //If pingrequest available, lets send it
                                Bundle b = new Bundle();
                                b.putString("url", obj.getString("url"));
                                b.putString("reason", "AdBreak-slot impression");
                                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_PING_REQUEST, b);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                AnvtLog.e(TAG, "SmartXML parsing has failed. Reason");
            }
        }


        // A missing sequence reads as 0. Such cues stop here, after the tracking pings above but
        // before any ad event.
        int realSequence = vastJSON.optInt("sequence");
        JSONObject vastInfo = new JSONObject();
        if(realSequence == 0) return; //ignore ads without a sequence

        // When the sequence lies past the end of vastArray, vastInfo stays an empty object, and
        // the ad is still published with empty title and companions.
        try {
            vastInfo = vastArray.getJSONObject(realSequence - 1); //Sequence starts at 1, array accessor starts at 0
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.d(TAG, "Unable to obtain vast info for ad, sequence " + vastJSON.optInt("sequence"));
        }
        try {
            // The cue's duration, 0 when missing, overwrites the entry's own; getJSONObject
            // returns the stored object, so this also changes the cached vastArray entry.
            vastInfo.put("duration", vastJSON.optInt("duration"));
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.d(TAG, "Unable to obtain duration info for ad, sequence " + vastJSON.optInt("sequence"));
        }

        Bundle vastBundle = new Bundle();
        // This event carries a hash of ad_id, while STREAMINFO_AD_STARTED below carries the raw
        // ad_id.
        vastBundle.putString("adid", UtilityFunctions.md5hash(vastInfo.optString("ad_id")));
        vastBundle.putString("adTitle", vastInfo.optString("ad_title"));
        vastBundle.putString("vast", vastInfo.toString());
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_INCOMING_VAST_AD, vastBundle);

        //Dispatch event regarding ad pod, new ones that are sequential do not need the dispatch
        if (classifyAd(currentAdInfo) != AdType.VAST_AD) {

            Bundle adPodBundle = new Bundle(); //Lets get ad pod info
            adPodBundle.putString("type", vastJSON.optString("type", "midroll"));
            adPodBundle.putInt("totalDur", vastJSON.optInt("pod_duration"));
            // realNumAds from the tracker takes precedence over the cue's ad_count, and if both
            // are missing the count is 0.
            adPodBundle.putInt("numOfAds", vastJSON.optInt("realNumAds", vastJSON.optInt("ad_count")));
            if(vastJSON.has("adPodIndex")) //check if we were given an index
                adPodBundle.putInt("adPodIndex", vastJSON.optInt("adPodIndex"));
            if(vastJSON.has("contentTS"))
                adPodBundle.putDouble("contentTS", vastJSON.optDouble("contentTS")); //if we have content ts, let's use it
            adPodBundle.putBoolean("clientside", false);

            // realDurations replaces durations when present. Each entry is read with optInt, so a
            // tracker duration of 15.7 is published as 15.
            ArrayList<Integer> durations = new ArrayList<>();
            JSONArray tempDuration = vastJSON.optJSONArray("durations");
            if(vastJSON.has("realDurations")) //Use real duration instead
                tempDuration = vastJSON.optJSONArray("realDurations");
            if(tempDuration != null) {
                for (int i = 0; i < tempDuration.length(); i++) {
                    durations.add(tempDuration.optInt(i));
                }
                adPodBundle.putIntegerArrayList("durations", durations);
            }

            //fire event
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);
        }

        //Dispatch event regarding ad
        currentAdInfo = vastJSON;

        Bundle eventBundle = new Bundle();

        // Only the first clickthrough URL is used. If VastAd throws JSONException, the bundle goes
        // out without click fields.
        try {
            VastAd vast = new VastAd(vastInfo);
            HashMap<String, ArrayList<String>> trackers = vast.getTrackers();
            if (trackers.get("clickthrough") != null) {
                String clickUrl = vast.getTrackers().get("clickthrough").get(0);
                eventBundle.putString("clickThroughURL", clickUrl);
            }
            ArrayList<String> clickTrackers = trackers.get("clicktracking");
            if (clickTrackers != null && clickTrackers.size() > 0) {
                eventBundle.putStringArrayList("clickTrackingURL", clickTrackers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A tracker-supplied realAdIndex is shifted by one, while a cue's own sequence is used as
        // is. Example: realAdIndex 2 gives seq 3; sequence 2 without realAdIndex gives 2.
        eventBundle.putInt("seq", vastJSON.optInt("realAdIndex", vastJSON.optInt("sequence")) + (vastJSON.has("realAdIndex") ? 1 : 0));
        eventBundle.putInt("dur", vastJSON.optInt("duration"));
        eventBundle.putInt("podDuration", vastJSON.optInt("pod_duration"));
        eventBundle.putInt("numAds", vastJSON.optInt("realNumAds", vastJSON.optInt("ad_count")));
        eventBundle.putString("companions", vastInfo.optString("companions"));
        eventBundle.putBoolean("clientside", false);
        eventBundle.putString("type", vastJSON.optString("type", "midroll"));
        eventBundle.putString("adid", vastInfo.optString("ad_id"));

        //fire ad event for start of it
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, eventBundle);
    }

    /**
     * Returns true only when the URL equals the one the cached list came from and the list exists;
     * a fresh download, a failed one, or an empty URL with a filled list returns false. A failed
     * request or a body that does not parse leaves an empty array, so lookups by sequence then
     * find nothing.
     */
    private boolean fetchVastInfo(String vastMetaURL) {
        if(vastMetaURL.equalsIgnoreCase("") && vastArray.length() != 0) //ignore if not provided
            return false;

        if (vastMetaURL.equalsIgnoreCase(this.vastMetaUrl) && vastArray != null) { //This is the same, no need to pull again
            AnvtLog.d(TAG, "Using old vast info");
            return true;
        }
        // The URL is recorded before the download, so after a failure the next cue with the same
        // URL reuses the empty array instead of retrying.
        this.vastMetaUrl = vastMetaURL;
        String metaJSONStr = JalvilixAsyncUtil.asyncWget(vastMetaURL, 5000);
        if (metaJSONStr != null) {
            try {
                vastArray = new JSONArray(metaJSONStr);
            } catch (JSONException e) {
                e.printStackTrace();
                vastArray = new JSONArray();
            }
        } else {
            vastArray = new JSONArray();
        }
        return false;
    }


    /**
     * Load errors are reported only while PREPARING; once preparation is over, load errors from
     * the wrapper are dropped here. Every other kind goes to reportError() with its ErrorType
     * ordinal.
     */
    private void handleError(final Exception e, final int tag){
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        if(tag == ErrorType.LOAD_ERROR.ordinal()){ // Check if mp player was in preparing state for load error
            if(currentState != PlaybackState.PREPARING) return;
        }

        reportError(e.getMessage(), tag);
    }

    /**
     * The first error wins: later ones are ignored until the state leaves ERROR, for example
     * through stop() and a new load().
     */
    private void reportError(String exMessage, int tag) {
        if (currentState == PlaybackState.ERROR) {
            AnvtLog.e(TAG, "Ignoring error as we are already in error state!");
            return;
        } else {
            setState(PlaybackState.ERROR, "onError() ");
        }

        if(mediaPlayer != null){
            mediaPlayer.stop(); //force stop, we have an error
        }

        Bundle eBundle = new Bundle();
        eBundle.putInt("err_what", tag);
        eBundle.putInt("err_extra", -1);
        eBundle.putString("message", exMessage);
        // canRetry is the same true value for every error, including the stall error from onTick.
        eBundle.putBoolean("canRetry", true);

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, eBundle);
    }

    private void onBufferingChanged(boolean mIsBuffering) { //TODO: possible usage for this

    }


    /**
     * Handles ID3 frames from the wrapper. PRIV frames are forwarded as raw metadata. GEOB frames
     * are parsed as JSON that may carry stream type, an ad cue and a stream id, and GEOB bodies
     * that fail to parse are forwarded raw.
     */
    private class MetadataListener implements PlayerWrapper.Id3MetadataListener {
        @Override
        public void onId3Metadata(final List<Id3Frame> metadata) {
            if (isClosed()) {
                AnvtLog.e(TAG, getClass() + " is called after being closed.");
                return;
            }
            if(currentPlayable == null){
                return;
            }

            for (Id3Frame metadatum : metadata) { // process metadata
                final String frameType = metadatum.id;
                if (frameType.equalsIgnoreCase("PRIV")) {
                    PrivFrame priv = (PrivFrame) metadatum;
                    if(mediaPlayer != null) {
                        Bundle bundle = new Bundle();
                        // Only the PRIV owner string is forwarded, stamped with the current player
                        // position rather than any time carried by the frame.
                        bundle.putByteArray("metadata", priv.owner.getBytes());
                        bundle.putLong("timestamp", mediaPlayer.getCurrentPosition());
                        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_METADATA, bundle);
                    }
                }else if (frameType.equalsIgnoreCase("GEOB")) {
                    if(hlsPlaylist != null) //if using hlsPlaylist from m3u8, ignore metadata
                        continue;
                    GeobFrame geob = (GeobFrame)metadatum;

                    try {
                        JSONObject segInfo = new JSONObject(new String(geob.data));

                        AnvtLog.d(TAG, "Segment Info: " + segInfo);
                        if(segInfo.has("jalvilixStreamInfo")) { //check for stream info
                            JSONObject streamInfo = segInfo.getJSONObject("jalvilixStreamInfo");
                            // Stream info without a type counts as master content.
                            String newStreamType = streamInfo.optString("type", "master");

                            // The ad flag is updated on every such frame, even when the type has
                            // not changed.
                            currentPlayable.setAd(newStreamType.equalsIgnoreCase("ad"));

                            if(!streamType.equalsIgnoreCase(newStreamType)) {
                                if (newStreamType.equalsIgnoreCase("master")) {
                                    AnvtLog.d(TAG, "Content started.");
                                    final Bundle bundle = new Bundle();
                                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);
                                } else if (newStreamType.equalsIgnoreCase("slate")) {
                                    AnvtLog.d(TAG, "Slate started.");
                                    final Bundle bundle = new Bundle();
                                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED, bundle);
                                } else if (newStreamType.equalsIgnoreCase("ad")) {
                                    // Ad segments that carry a cue are left to handleAdInfo()
                                    // below; for those without one, a pod of a single ad with
                                    // unknown duration, sent as -1, is synthesized here.
                                    if (!segInfo.has("jalvilixStreamCue")) { // non-vast
                                        adPodIndex++;
                                        Bundle adPodBundle = new Bundle();
                                        adPodBundle.putString("type", "midroll");
                                        adPodBundle.putInt("totalDur", -1);
                                        adPodBundle.putInt("numOfAds", 1);
                                        adPodBundle.putInt("adPodIndex", adPodIndex);
                                        adPodBundle.putBoolean("clientside", false);

                                        ArrayList<Integer> durationList = new ArrayList<>();
                                        durationList.add(-1);

                                        //fire event
                                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);


                                        Bundle eventBundle = new Bundle();
                                        eventBundle.putInt("dur", -1);
                                        eventBundle.putInt("podDuration", adPodIndex); //due to lack of info, we use pod index
                                        eventBundle.putInt("numAds", 1); //we won't know this value
                                        eventBundle.putString("companions", "");
                                        eventBundle.putBoolean("clientside", false);
                                        eventBundle.putString("type", "midroll");

                                        String adID = "";
                                        eventBundle.putString("adid", adID);

                                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, eventBundle);
                                        AnvtLog.d(TAG, "Instream ad started. ");
                                        AnvtLog.d(TAG, "Ad pod bundle" + adPodBundle);
                                        AnvtLog.d(TAG, "Ad bundle" + eventBundle);
                                    }
                                }
                            }
                            streamType = newStreamType; //lets set the new type as current
                        }

                        if(segInfo.has("jalvilixStreamCue")){ // has vast info
                            String streamInfoCueJSONBase64 = segInfo.getJSONObject("jalvilixStreamCue").optString("json");

                            if(streamInfoCueJSONBase64 == null)
                            {
                                AnvtLog.e(TAG, "Jalvilix JSON cannot be obtained.");
                                return;
                            }


                            // The cue's json field holds Base64 text, which is decoded and parsed
                            // into the cue object passed to handleAdInfo().
                            byte[] cueJSONBytes = Base64.decode(streamInfoCueJSONBase64.getBytes(), Base64.DEFAULT);
                            if(cueJSONBytes == null){
                                AnvtLog.e(TAG, "Jalvilix JSON cannot be decoded.");
                                return;
                            }
                            JSONObject vastJSON = new JSONObject(new String(cueJSONBytes));
                            vastJSON.put("type", vastJSON.optString("type", "midroll")); //use provided type if available
                            handleAdInfo(vastJSON);
                        }

                        // A change in jalvilixStreamId signals a new stream. The first id seen after
                        // the initial empty value also counts as a change.
                        if(segInfo.has("jalvilixStreamId") && !streamId.equalsIgnoreCase(segInfo.optString("jalvilixStreamId", streamId))){ //check for stream change
                            streamId = segInfo.optString("jalvilixStreamId", streamId);
                            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_STREAM_CHANGED, new Bundle());
                        }
                    } catch (JSONException ignored) {
                        // Any JSONException in the block above lands here, so a GEOB body that is
                        // not JSON, or one whose cue fails to parse, is forwarded raw with the
                        // current position, even if events were already published for it.
                        if(mediaPlayer != null) {
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("metadata", geob.data);
                            bundle.putLong("timestamp", mediaPlayer.getCurrentPosition());
                            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_METADATA, bundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * playWhenReady is not used here; only the wrapper's playback state is acted on.
     */
    private class PlayerStateListener implements PlayerWrapper.StateListener {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            // Ready doubles as the end of preparation only while PREPARING.
            switch (playbackState) {
                case PlayerWrapper.STATE_BUFFERING:
                    onBufferingChanged(true);
                    break;
                case PlayerWrapper.STATE_READY:
                    if(currentState == PlaybackState.PREPARING){
                        onPrepared();
                    }else
                        onBufferingChanged(false);
                    break;
                case PlayerWrapper.STATE_ENDED:
                    onCompletion();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (isClosed()) {
                AnvtLog.e(TAG, getClass() + " is called after being closed.");
                return;
            }
            final Bundle bundle = new Bundle();
            bundle.putInt("width", width);
            bundle.putInt("height", height);

            AnvtLog.d(TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + width + " | " + height);

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED, bundle);
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Only onChunkLoadCompleted has any effect. A bitrate event fires whenever a completed chunk's
     * format bitrate differs from the last one published, whatever track type the chunk belongs
     * to.
     */
    private class BitrateListener implements PlayerWrapper.InfoListener {
        @Override
        public void onChunkLoadCompleted(int windowIndex, long mediaPeriodId, int trackType, int trackFormatType, TrackFormat trackFormat, long trackSelectionReason, long trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
            if(trackFormat == null){
                return;
            }

            if(bitrate != trackFormat.bitrate){
                bitrate = trackFormat.bitrate; // update bitrate var

                final Bundle bundle = new Bundle();
                bundle.putInt("bitrate", trackFormat.bitrate); //pass new bitrate var

                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, bundle);
            }
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onChunkLoadStarted(int sourceId, long length, int type, int trigger, TrackFormat format, long mediaStartTimeMs, long mediaEndTimeMs) {

        }

        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {

        }

        @Override
        public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {

        }

        @Override
        public void onVideoFormatEnabled(TrackFormat format, int trigger, long mediaTimeMs) {

        }

        @Override
        public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onAudioFormatEnabled(TrackFormat format, int trigger, long mediaTimeMs) {

        }
    }

    /**
     * A null holder means the surface went away, so the player's surface is cleared. Otherwise the
     * surface is taken from surfaceView's holder rather than from the argument.
     */
    private class SurfaceListener implements JalvilixSurfaceView.SurfaceChangeListener {

        @Override
        public void onSurfaceReady(SurfaceHolder holder) {
            if (isClosed()) {
                AnvtLog.e(TAG, getClass() + " is called after being closed.");
                return;
            }
            if (holder == null) {
                mediaPlayer.clearSurface();
            } else {
                mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
            }
        }
    }

    /**
     * Maps each wrapper error callback to an ErrorType ordinal and passes it to handleError();
     * audio underruns are not treated as errors.
     */
    private class ErrorListener implements PlayerWrapper.InternalErrorListener {


        @Override
        public void onLoadError(int loadTaskId, IOException error) {
            handleError(error, ErrorType.LOAD_ERROR.ordinal());
        }

        @Override
        public void onRendererInitializationError(Exception error) {
            handleError(error, ErrorType.RENDERER_INIT_ERROR.ordinal());
        }

        @Override
        @TargetApi(18)
        public void onCryptoError(MediaCodec.CryptoException error) {
            handleError(error, ErrorType.CRYPTO_ERROR.ordinal());
        }

        @Override
        public void onDrmSessionManagerError(Exception error) {
            handleError(error, ErrorType.DRM_SESSION_ERROR.ordinal());
        }

        @Override
        public void onDecoderInitializationError(DecoderInitializationException error) {
            handleError(error, ErrorType.DECODER_INIT_ERROR.ordinal());
        }

        @Override
        public void onAudioTrackInitializationError(AudioTrackController.InitializationException audioTrackInitializationException) {
            handleError(audioTrackInitializationException, ErrorType.AUDIO_TRACK_INIT_ERROR.ordinal());
        }

        @Override
        public void onAudioTrackWriteError(AudioTrackController.WriteException audioTrackWriteException) {
            handleError(audioTrackWriteException, ErrorType.AUDIO_TRACK_WRITE_ERROR.ordinal());
        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        }
    }

    /**
     * Receives StreamTracker events, whose times are in seconds, and turns them into the
     * millisecond bundles and ad cues the rest of the player uses.
     */
    private class HlsListener implements StreamListener {
        @Override
        public void onDurationUpdated(double contentts) {
            // Tracker times are in seconds, so this is stored in ms for getDuration(). For
            // example, 45.5 s becomes 45500 ms.
            durationMs = (long)(contentts * 1000);
        }

        /**
         * Decodes the Base64 json attribute of the cue and adds tracker data to it, so
         * handleAdInfo() sees the keys a GEOB cue would carry plus realNumAds, realDurations and
         * realAdIndex, which take precedence there. A cue without a json attribute is only logged.
         */
        @Override
        public void onVastAdStarted(Map<String, String> attrs, int adIndex, int numAds, double position, double podDuration, String sType, double[] durations, int adIdx, double duration) {
            AnvtLog.d("ANVHLS" ,"Vast ad started. podInx:"+adIndex+" numAds:"+numAds+" contentTs:"+position+" totDur: "+podDuration+" type:"+sType+" adIndex:"+adIdx+" adDur:"+duration);
            Set<String> keys = attrs.keySet();
            for(String key: keys){
                AnvtLog.d("ANVHLS" ,"\t"+key+"-> "+attrs.get(key));
            }
            if(keys.contains("json")){
                    byte[] jsonBytes = attrs.get("json").getBytes();
                    byte[] cueJSONBytes = Base64.decode(jsonBytes, Base64.DEFAULT);
                    if(cueJSONBytes == null){
                        AnvtLog.e(TAG, "Vast json cannot be decoded.");
                        return;
                    }
                    String str = new String(cueJSONBytes);
                    JSONObject vastObject;
                    try {
                        vastObject = new JSONObject(str);
                        // position is the content time in seconds and is stored as contentTS
                        // without conversion.
                        vastObject.put("contentTS", position);
                        vastObject.put("adPodIndex", adIndex);
                        vastObject.put("type", sType);
                        vastObject.put("realNumAds", numAds);
                        vastObject.put("pod_duration", podDuration);
                        JSONArray durationArray = new JSONArray();
                        for(double durationd:durations){
                            durationArray.put(durationd);
                        }
                        vastObject.put("realDurations", durationArray);
                        vastObject.put("realAdIndex", adIdx);
                        vastObject.put("duration", duration);
                        vastObject.put("pod_duration", podDuration);
                    } catch (JSONException e) {
                        AnvtLog.e(TAG, "Unable to cast vast str to json");
                        return;
                    }
                    handleAdInfo(vastObject);
            }
        }

        @Override
        public void onAdPodStarted(int index, int numAds, double colDuration, double[] durations, String type) {
            // Only logs; the pod event itself comes from handleAdInfo(). Example: durations 15.0
            // and 30.5 are logged as "[15.00 | 30.50 ]".
            String durationStr = "[";
            for(int i = 0; i < durations.length; i++){
                durationStr += String.format(Locale.ENGLISH, "%.2f ", durations[i]);
                if(i < durations.length - 1){
                    durationStr += "| ";
                }
            }
            durationStr += "]";

            AnvtLog.d("ANVHLS" ,"AdPodStarted: AdPodIndex:"+index+" numAds:"+numAds+" type: "+type+" adPodDuration: "+colDuration+" durations:"+durationStr);
        }

        @Override
        public void onAdStarted(int index, double duration, JSONObject metadata) {
            // The ad flag set here is cleared again by onAdEnded() or onChapterStarted().
            currentPlayable.setAd(true);

            AnvtLog.d("ANVHLS" ,"AdStarted: "+index+"  dur:"+duration+" adInfo: "+metadata);
        }

        @Override
        public void onAdEnded(int index) {
            AnvtLog.d("ANVHLS", "Ad ended. " + index);
            currentPlayable.setAd(false);
        }

        @Override
        public void onAdPodEnded() {
            AnvtLog.d("ANVHLS" ,"AdPod ended");
        }

        @Override
        public void onChapterStarted(int index, double duration, double offset) {
            currentPlayable.setAd(false);

            AnvtLog.d("ANVHLS" ,"Chapter started: index:"+index+" dur:"+duration);
            publishBlockInfo(index, (int)duration, (int)offset);

            // An empty currentAdInfo makes classifyAd() return CONTENT, so the next ad cue opens a
            // new pod, and the cleared vastMetaUrl forces a new vast download.
            currentAdInfo = new JSONObject(); //reset ad info
            vastMetaUrl = "";
        }

        @Override
        public void onChapterEnded(int block, boolean isGraceful) {
            AnvtLog.d("ANVHLS", "Chapter ended: block "+block+" isGraceful: "+isGraceful);
        }

        @Override
        public void onSeekRequired(double position, int cStart, int cDest) {
            // The tracker asks for a wrapper position in seconds, so 75.5 becomes 75500 ms; the
            // block indexes are published as EVENT_SEEK_STARTED before the seek is issued.
            AnvtLog.d("ANVHLS" ,"Player needs to seek to "+position+" from: "+cStart+" to "+cDest);

            Bundle bundle = new Bundle();
            bundle.putInt("fromBlockIndex", cStart);
            bundle.putInt("toBlockIndex", cDest);
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_SEEK_STARTED, bundle);

            mediaPlayer.seekTo((long)(position * 1000));
        }

        @Override
        public void onAdListReady(double[] positions, double[] lengths) {
            // positions are only printed next to lengths; the STREAMINFO_ADPOD_LIST bundle carries
            // the lengths alone.
            System.out.println("Ad List: ");
            for(int i = 0; i < lengths.length; i++){
                System.out.println("\t "+lengths[i]+"\t "+positions[i]);
            }


            Bundle bundle = new Bundle();
            bundle.putDoubleArray("adlist", lengths);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, bundle);
        }

        @Override
        public void onPlayheadUpdate(double position_in_seconds, double totalDuration, double originalPosition_in_seconds, int currentBlockIndex, int currentAdIndex) {
            // When a tracker exists, this takes the place of onTick's playhead event. ts and
            // position are the tracker position and ots the original stream position, all in ms,
            // so 12.5 s becomes 12500.
            final long positionMs = (long)(position_in_seconds * 1000);
            Bundle bundle = new Bundle();
            bundle.putLong("ts", positionMs);
            bundle.putLong("ots", (long)(originalPosition_in_seconds * 1000));
            bundle.putLong("position", positionMs);
            bundle.putLong("duration", (long)(totalDuration * 1000));
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundle);
        }
    }
}
