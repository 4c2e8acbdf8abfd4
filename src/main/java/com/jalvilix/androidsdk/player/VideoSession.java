/*
 * Builds a fixed set of player components (UI manager, VAST tracker, VPAID loader, native media
 * player, pinger, metadata processors, and optionally cast and DFP controllers), keeps them in one
 * list, and mediates between them. Video and internal events arrive in onVideoEvent and
 * onInternalEvent, which stamp the current playable's details into the event Bundle, offer it to
 * the registered listeners in order until one consumes it, and otherwise apply the session's own
 * handling. Playback walks a playlist: loadPlaylist resets state and either asks the DFP
 * controller for ads, whose callback inserts them and starts play, or calls playNextItemInPlaylist
 * directly. That method advances playlistIndex, resolves the play URL and hands off to
 * playNextBlock, which loads the media player; VIDEO_ENDED then drives the next item. Most public
 * methods lock on the session, and once close() has run both event handlers return false.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEvent;
import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEventListener;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityChromecastFunctions;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object serves as container for various player components and acts as
 * intermediary between them. Primarily designed for mediating between different
 * components in a thread safe manner.
 */
public final class VideoSession extends PlayerBase implements InternalEventListener,
        JalvilixGlobals.JalvilixVideoEventListener {
    /**
     * Tag for every log call in this class except the ad-pod debug line in publishAdInfo, which
     * uses its own tag.
     */
    private static final String LOG_TAG = "l";

    /**
     * Only nativePlayer is referenced here, as the hard-coded playerType reported by
     * getVideoStatus.
     */
    public enum PlayerType {
        nativePlayer, chromecast
    }

    /**
     * getVideoStatus reports vod when the current playable is VOD and live for everything else.
     */
    public enum VideoType {
        vod, live
    }

    /**
     * Ordered: dispatchVideoEvent stops at the first listener returning true, so the add order in
     * the constructor is the priority order (UI manager, timed metadata, VAST tracker, then the
     * DFP controller if present).
     */
    private ArrayList<JalvilixGlobals.JalvilixVideoEventListener> videoEventListeners;
    /**
     * Ordered like videoEventListeners: UI manager, timed metadata, metadata manager, pinger, VAST
     * tracker. The DFP controller is never added here.
     */
    private ArrayList<InternalEventListener> internalEventListeners;
    private PlayerUIManager playerUIManager;
    private VastAdTracker vastManager;
    private VpaidAdLoader vpaidManager;
    private JalvilixCastManager castManager;
    private DfpAdController imaAdManager;
    /**
     * Starts as the native player and is swapped by switchMediaPlayer on cast connect and
     * disconnect; it is also kept in components so it receives release, pause and resume. Set to
     * null only in close().
     */
    private MediaPlayerAbstraction mediaPlayerManager;
    /**
     * The item at playlistIndex, which may be an ad; primaryPlayable is the item handed to
     * loadPlaylist and is what getCurrentPlayable returns.
     */
    private Playable currentPlayable;
    private Playable primaryPlayable;
    /**
     * Stamped by playNextBlock just before loading; VIDEO_PREPARED reports the elapsed
     * milliseconds as loadingDelay. Reset to -1 by release().
     */
    private long loadStartTime = -1;
    /**
     * Whole-second playhead used to count played seconds from VIDEO_PLAYHEAD events; release()
     * does not reset it.
     */
    private long playheadSeconds = 0;
    private ArrayList<Playable> playlist;
    /**
     * Reset to -1 by release() so that the first increment in playNextItemInPlaylist selects index
     * 0.
     */
    private int playlistIndex;
    /**
     * Every entry receives release on each item change, onPause/onResume with the session, and
     * close when the session closes.
     */
    private ArrayList<PlayerBase> components;
    /**
     * Weak so the session does not keep the Context alive; read when rebuilding the native player
     * after cast disconnect and when launching an ad click-through intent.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<JalvilixPlayerUI> uiRef;

    /**
     * Filled from STREAMINFO_AD_STARTED and reported under adInfo by getVideoStatus; release()
     * replaces it with a zeroed instance.
     */
    private AdPodInfo adPodInfo;
    /**
     * Set and cleared only when the media player's pause or resume call succeeds; VIDEO_PREPARED
     * and VIDEO_STARTED read it so that a paused session does not start playback.
     */
    private boolean paused;

    /**
     * Ad pod counters: numAds is the pod size, adIndex the sequence number of the current ad,
     * adPodDuration the pod length, all as reported by the ad-start event.
     */
    private class AdPodInfo {
        int numAds;
        int adIndex;
        long adPodDuration;
    }

    /**
     * Main constructor of the class
     *
     * @param cxt - Instance of @Context for a particular Jalvilix player UI
     * @param ui  - Instance of the player UI
     */
    public VideoSession(Context cxt, JalvilixPlayerUI ui) {
        // The constructor dereferences ui for the VPAID container, player surface, cast button and
        // DFP container, so a null UI is rejected here with an SDK exception.
        if (ui == null) {
            throw new JalvilixSDKException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }

        this.contextRef = new WeakReference<>(cxt);
        this.uiRef = new WeakReference<>(ui);
        this.components = new ArrayList<>();
        videoEventListeners = new ArrayList<>();
        internalEventListeners = new ArrayList<>();

        // The add order into components is the order in which release, onPause, onResume and close
        // reach each component.
        playerUIManager = new PlayerUIManager(cxt, ui);
        components.add(playerUIManager);

        vastManager = new VastAdTracker();
        components.add(vastManager);

        vpaidManager = new VpaidAdLoader(ui.vpaidContainer);
        components.add(vpaidManager);

        // The native player is the initial media player and is registered both as a component and
        // as mediaPlayerManager.
        JalvilixV4Player avMediaPlayer = new JalvilixV4Player(cxt, ui.player.getSurfaceView());
        components.add(avMediaPlayer);
        mediaPlayerManager = avMediaPlayer;

        HttpPinger ping = new HttpPinger();
        components.add(ping);

        MetadataManager metadataManager = new MetadataManager();
        components.add(metadataManager);

        TimedMetadataProcessor timedMetadataProcessor = new TimedMetadataProcessor();
        components.add(timedMetadataProcessor);

        // Without Chromecast in the config castManager stays null, and sendCustomMessage then
        // returns false.
        if (JalvilixConfig.getInstance().ui.isChromecastActive) {
            castManager = new JalvilixCastManager(ui.controlBar.getCastButton());
            components.add(castManager);
        }

        // Created only when the DFP plugin is active and the IMA SDK is enabled; it receives
        // PlaylistCallbacks so it can insert ads into the playlist and pause, resume or stop this
        // session.
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
            imaAdManager = new DfpAdController(cxt, new PlaylistCallbacks(), (FrameLayout) ui.findViewById(R.id.dfpAdContainer));
            components.add(imaAdManager);
        }

        // Registration order fixes priority: a listener added earlier can consume an event before
        // later ones see it.
        videoEventListeners.add(playerUIManager);
        internalEventListeners.add(playerUIManager);

        videoEventListeners.add(timedMetadataProcessor);
        internalEventListeners.add(timedMetadataProcessor);

        internalEventListeners.add(metadataManager);
        internalEventListeners.add(ping);

        videoEventListeners.add(vastManager);
        internalEventListeners.add(vastManager);

        // The DFP controller listens to video events only, and only when it was created.
        if (null != imaAdManager) {
            videoEventListeners.add(imaAdManager);
        }

        // Puts the playlist state into its empty starting form (no current item, index -1, fresh
        // ad pod info); without it adPodInfo would be null.
        release();
    }

    /**
     * Offers the event to each video listener in order; the first that returns true consumes it,
     * later listeners are skipped and true is returned. Returns false when no listener consumes
     * it.
     */
    private synchronized boolean dispatchVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        JalvilixGlobals.JalvilixVideoEventListener videoEventListener;
        for (JalvilixGlobals.JalvilixVideoEventListener jalvilixVideoEventListener : videoEventListeners) {
            videoEventListener = jalvilixVideoEventListener;
            if (videoEventListener.onVideoEvent(event, extra)) {
                AnvtLog.d(LOG_TAG, videoEventListener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-consumer-wins dispatch as dispatchVideoEvent, over the internal event listeners.
     */
    private synchronized boolean dispatchInternalEvent(JalvilixEvents.InternalEvent event, Bundle extra) {
        InternalEventListener internalEventListener;
        for (InternalEventListener aInternalEventListenerList : internalEventListeners) {
            internalEventListener = aInternalEventListenerList;
            if (internalEventListener.onInternalEvent(event, extra)) {
                AnvtLog.d(LOG_TAG, internalEventListener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Calls release, not close, on each component, so they stay registered and reusable for the
     * next playlist item.
     */
    private synchronized void resetComponents() {
        for (PlayerBase p : components) {
            p.release();
        }
    }

    /**
     * Un mute whatever current playing playable item.
     *
     * @return Returns false if mediaplayer reference is null.
     * Otherwise returns the result of the media player's unmute call.
     */
    public synchronized boolean unmute() {
        // mediaPlayerManager is null only after close(), so these null checks make calls on a
        // closed session fail with false instead of throwing.
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }

        return mediaPlayerManager.unmute();
    }

    /**
     * Mute whatever current playing playable item.
     *
     * @return Returns false if mediaplayer reference is null.
     * Otherwise returns the result of the media player's mute call.
     */
    public synchronized boolean mute() {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }

        return mediaPlayerManager.mute();
    }

    /**
     * Pause whatever current playing playable item.
     *
     * @return Returns false if mediaplayer reference is null.
     * Returns true if mediaplayer reference exists and video is paused, vice versa.
     */
    public synchronized boolean pauseVideo() {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::pause has failed. Media Player is not created");
            return false;
        }

        // The paused flag changes only on a successful pause, so a failed pause does not make
        // VIDEO_PREPARED hold back playback.
        if (mediaPlayerManager.pause()) {
            paused = true;
            return true;
        }

        return false;
    }

    /**
     * Try to load a list of playables into player.
     *
     * @param listPlayables A list of @Playable(s) to be played
     * @return Returns false if something goes wrong.
     * Returns true if loading the list to player is successful.
     */
    public synchronized boolean loadPlaylist(ArrayList<Playable> listPlayables, Playable curPlayable) {
        // release() discards the previous playlist and sets the index to -1. The list is stored by
        // reference, so later ad insertion and EVENT_AD_FREE_POD change the list the caller passed
        // in.
        release();

        playlist = listPlayables;
        primaryPlayable = curPlayable;

        // With DFP ads the method returns true at once and playback begins only when the ad
        // controller calls PlaylistCallbacks.load; otherwise the first item starts now and a null
        // or empty list returns false after VIDEO_PLAYLIST_COMPLETED.
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled && imaAdManager != null) {
            imaAdManager.requestAds();
            return true;
        }
        return playNextItemInPlaylist();
    }

    /**
     * Print debug message on the overlay of the player
     *
     * @param text Message to print out
     */
    public synchronized void printDebug(String text) {
        if (playerUIManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
        }
        else {
            playerUIManager.printDebug(text);
        }
    }

    /**
     * Try to resume current playing playable.
     *
     * @return Returns false if resume operation is not successful.
     * Returns true if resume operation is successful.
     */
    public synchronized boolean resumeVideo() {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
            return false;
        }

        if (mediaPlayerManager.resume()) {
            paused = false;
            return true;
        }

        return false;
    }

    /**
     * Seeks current playing playable to new playhead time.
     *
     * @param toPercent New playhead position as a percentage of the duration
     * @return Returns false if seek operation is not successful.
     * Returns true if seek operation is successful.
     */
    public synchronized boolean seekVideoPercent(int toPercent) {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
            return false;
        }

        if (currentPlayable != null && currentPlayable.isVod() && !currentPlayable.isAd()) {
            Bundle e = new Bundle();

            // Duration is scaled by the percentage, e.g. duration 120000 with toPercent 25 gives
            // 30000. The value is not clamped: 100 or more yields a position at or past the end,
            // which REQUEST_SEEK handling turns into advancing to the next item, and a negative
            // result is ignored there.
            long toPos = (long) (mediaPlayerManager.getDuration() * (toPercent / 100f));
            e.putLong("seekPosition", toPos);

            // The seek is requested by publishing REQUEST_SEEK rather than calling the player;
            // onInternalEvent bounds-checks it after the internal listeners have had the chance to
            // consume it.
            JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_SEEK, e);
            return true;
        }
        else {
            AnvtLog.e(LOG_TAG, "Invalid playable for seek operation.");
        }
        return false;
    }

    /**
     * Seeks current playing playable to new playhead time.
     *
     * @param toPosition New playhead time
     * @return Returns false if seek operation is not successful.
     * Returns true if seek operation is successful.
     */

    public synchronized boolean seekVideo(long toPosition) {
        // Unlike seekVideoPercent there is no media player check here; true means the seek request
        // was published, not that the seek took place.
        if (currentPlayable != null && currentPlayable.isVod() && !currentPlayable.isAd()) {
            Bundle e = new Bundle();
            e.putLong("seekPosition", toPosition);
            JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_SEEK, e);
            return true;
        }
        else {
            AnvtLog.e(LOG_TAG, "Invalid playable for seek operation.");
        }
        return false;
    }

    /**
     * Re-adjust volume
     *
     * @param toVolumeLevel in percent from zero to one (1 is max, 0 is min)
     * @return Returns false if volume is not adjusted due to some errors.
     * Returns true if volume re-adjusting is successful.
     */
    public synchronized boolean setVolume(float toVolumeLevel) {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }

        // The level is passed through unclamped; the media player's result is returned as is.
        return mediaPlayerManager.setVolume(toVolumeLevel);
    }

    /**
     * Stops current playing playable.
     *
     * @param clearPlaylist if we want to clear the playlist
     * @return Returns false if stop operation is not successful due to some errors.
     * Returns true otherwise.
     */
    public boolean stopVideo(boolean clearPlaylist) {
        // A missing media player counts as a successful stop; only a media player that reports a
        // failed stop returns false.
        if (mediaPlayerManager != null && !mediaPlayerManager.stop()) {
            AnvtLog.e(LOG_TAG, "Stop video has failed");
            return false;
        }

        // The playlist is replaced with an empty list rather than set to null, and playlistIndex
        // is left as is, so the next advance finds no items and publishes
        // VIDEO_PLAYLIST_COMPLETED.
        if (clearPlaylist && playlist != null) {
            synchronized (playlist) {
                playlist = new ArrayList<>();
            }
        }

        return true;
    }

    @Override
    public void close() {
        // Components are closed first, then the listener and component lists are cleared under the
        // lock so no later dispatch reaches closed components; release() and the nulling of the
        // managers come after the base close.
        AnvtLog.d(LOG_TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
        if (components != null) {
            for (PlayerBase p : components) {
                p.close();
            }
        }

        synchronized (this) {
            videoEventListeners.clear();
            internalEventListeners.clear();
            components.clear();
        }

        super.close();

        release();

        synchronized (this) {
            playerUIManager = null;
            mediaPlayerManager = null;
            vastManager = null;
        }
    }

    @Override
    public synchronized void onPause() {
        // The session is paused before the components are notified, and onResume resumes it in
        // the same order. The paused flag also blocks VIDEO_STARTED on prepare.
        pauseVideo();

        for (PlayerBase p : components) {
            p.onPause();
        }
    }

    @Override
    public synchronized void onResume() {
        // Mirrors onPause: the session resumes first, then each component is told in list order.
        resumeVideo();

        for (PlayerBase p : components) {
            p.onResume();
        }
    }

    @Override
    public void release() {
        // Resets only per-playlist state; components, listeners, primaryPlayable, the paused flag
        // and playheadSeconds are kept. Not synchronized: it runs from the constructor, from the
        // locked loadPlaylist and from close().
        currentPlayable = null;
        loadStartTime = -1;
        playlistIndex = -1;
        playlist = null;
        adPodInfo = new AdPodInfo();
    }

    /**
     * Send message to Chromecast device.
     *
     * @param message Custom message
     * @return Returns the result of the send operation.
     * Returns false if the casting manager is null
     */
    public synchronized boolean sendCustomMessage(String message) {
        // castManager exists only when Chromecast is active in the config at construction time.
        if (castManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideoSession::sendCustomMessage has failed. CastManager not created");
            return false;
        }

        return castManager.send(message);
    }

    /**
     * Get the primary playable of this player session.
     *
     * @return Return null if no playable is loaded. Otherwise, return
     * the primary playable
     */
    public synchronized Playable getCurrentPlayable() {
        // Returns primaryPlayable, the item handed to loadPlaylist, not currentPlayable, which can
        // be an ad or another playlist entry.
        return primaryPlayable;
    }

    /**
     * Return the video status (e.g. duration, ad duration, ...) for current playing
     * playable by this player session.
     *
     * @return Returns null if not successfully. Otherwise, returns e JSON Object
     * which contains video information.
     */
    public synchronized JSONObject getVideoStatus() {
        // playerType is hard-coded to nativePlayer even while a cast player is in use, and the
        // playerName key carries the SDK version string. Null is returned only when building the
        // JSON throws.
        try {
            JSONObject msg = new JSONObject();
            String playerName = PlayerType.nativePlayer.toString();
            String version = JalvilixSDK.getSDKVersionLong();

            msg.put("playerType", playerName);
            msg.put("playerName", version);
            msg.put("state", mediaPlayerManager.getState());

            if (currentPlayable != null) {
                VideoType vtype;
                if (currentPlayable.isVod()) {
                    vtype = VideoType.vod;
                }
                else {
                    vtype = VideoType.live;
                }

                msg.put("videoType", vtype.toString());
                msg.put("isAd", currentPlayable.isAd());

                // Playhead and duration are reported only for VOD; adInfo only for ads, taken from
                // adPodInfo, which holds zeros after release until an ad-start event fills it.
                if (currentPlayable.isVod()) {
                    msg.put("playheadTime", mediaPlayerManager.getPosition());
                    msg.put("duration", mediaPlayerManager.getDuration());
                }

                if (currentPlayable.isAd()) {
                    JSONObject json = new JSONObject();

                    json.put("numAds", adPodInfo.numAds);
                    json.put("adIndex", adPodInfo.adIndex);
                    json.put("adPodDur", adPodInfo.adPodDuration);

                    msg.put("adInfo", json);
                }
            }

            return msg;
        } catch (JSONException json) {
            AnvtLog.e(LOG_TAG, "getVideoStatus() has failed due to " + json.getMessage());
        }

        return null;
    }

    /**
     * Only a live current playable can go live; the request is published as REQUEST_GO_LIVE, which
     * onInternalEvent turns into a reload via playNextBlock when the player is ready.
     */
    public synchronized boolean goLive() {
        if (currentPlayable != null && !currentPlayable.isVod()) {
            JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_GO_LIVE, new Bundle());
            return true;
        }
        else {
            AnvtLog.e(LOG_TAG, "Invalid playable for goLive operation.");
        }
        return false;
    }

    /* Advances to the next playable in the playlist and starts it.
     * Returns false if the playlist is missing or completed, or if the item cannot be played.
     */
    private boolean playNextItemInPlaylist() {
        AnvtLog.d(LOG_TAG, "playNextItemInPlaylist()");

        // Components are released before the index moves so state left from the previous item,
        // such as ad tracking, does not carry over.
        resetComponents();

        // The index is advanced before the bounds check, even when there is no playlist. With
        // three items the index goes 0, 1, 2, and the call that raises it to 3 ends the playlist.
        playlistIndex++;

        //Play back complete.
        if (playlist == null || playlistIndex >= playlist.size()) {
            Bundle e = new Bundle();
            e.putString("message", "Playlist is completed.");
            // Completion is routed through this session's own onVideoEvent so registered listeners
            // see VIDEO_PLAYLIST_COMPLETED before false is returned.
            onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED, e);
            AnvtLog.e(LOG_TAG, "Play list finished.");
            return false;
        }

        synchronized (playlist) {
            currentPlayable = playlist.get(playlistIndex);
        }

        // A null entry is skipped by recursing, which advances the index again; a run of nulls at
        // the end finishes in completion.
        if (currentPlayable == null) {
            return playNextItemInPlaylist();
        }

        Bundle e = new Bundle();
        e.putBoolean("isad", currentPlayable.isVastAd());

        // PLAY_NEXT_ITEM is published before the URL is checked, carrying whether the new item is
        // a VAST ad.
        JalvilixSDK.publishInternalEvent(InternalEvent.PLAY_NEXT_ITEM, e);

        // Modify URL of media if there's only one URL exists.
        if (currentPlayable.getNumPlayURLs() == 1) {
            currentPlayable.addBackupPlayURL(currentPlayable.getCurrentPlayURL());
            AnvtLog.d(LOG_TAG, "No backup URL. Adding primary URL as backup.");
        }

        // A null URL means no usable play URL remains, so a playback error is raised and the item
        // is not started.
        URL url = currentPlayable.getCurrentPlayURL();
        if (url == null) {
            e = new Bundle();
            e.putString("message", "Failover: All backup URLs has failed.");
            e.getBoolean("canRetry", false);
            onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, e);
            return false;
        }

        // For VOD M3U8 items the play URL is fetched with a 10000 ms timeout. If the body is JSON
        // with master_m3u8, that value becomes the play URL and the playable is flagged; a
        // non-JSON body leaves the URL unchanged, a malformed master URL keeps the old one, and a
        // failed fetch raises a playback error.
        if (currentPlayable.isVod() && currentPlayable.getFormat() == Playable.PlayFormat.M3U8) {
            String payload = JalvilixAsyncUtil.asyncWget(url.toString(), 10000);
            if (payload != null) {
                try {
                    JSONObject jsonObj = new JSONObject(payload);
                    if (jsonObj.optString("master_m3u8", null) != null) {
                        payload = jsonObj.optString("master_m3u8");
                        try {
                            currentPlayable.setCurrentPlayUrl(new URL(payload));
                            currentPlayable.setJalvilixVOD(true);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                }
            }
            else {
                e = new Bundle();
                e.putString("message", "Couldn't get master file");
                e.getBoolean("canRetry", false);
                onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, e);
                return false;
            }
        }

        /** Clear out old information from the video player */
        playerUIManager.resetForNextItem();
        // The title comes from the playable's extra info under def_title, or an empty string when
        // absent.
        playerUIManager.setTitle(currentPlayable.getExtraInfo().getString("def_title", ""));

        /** Refresh the external caption sources **/
        if (currentPlayable.isVod() && !currentPlayable.isAd() && JalvilixConfig.getInstance().ui.isExternalCCActive) {
            ExternalCaptions.Loader.load(currentPlayable.getCaptionUrl());
        }

        // Three start paths: VPAID ads go to the VPAID loader with their VAST data instead of the
        // media player; VOD with a positive seekTo extra prepares the UI and seeks first, calling
        // playNextBlock only when seekTo returns false; everything else goes straight to
        // playNextBlock.
        if (currentPlayable.isVpaidAd()) {
            vpaidManager.requestAd(currentPlayable.getVast());
        }
        else if (currentPlayable.isVod() && currentPlayable.getExtraInfo().getLong("seekTo", 0) > 0) {
            playerUIManager.prepareSeek();
            if (!mediaPlayerManager.seekTo(currentPlayable.getExtraInfo().getLong("seekTo", 0))) {
                playNextBlock();
            }
        }
        else {
            playNextBlock();
        }

        // True means an item was selected and its start was handed off, not that playback has
        // begun.
        return true;
    }

    /* Plays the current playable, failing over to its next backup play URL.
     * Returns false if current playable is null or if all backup URLs has failed to play.
     */
    private boolean playNextBlock() {
        // Used for the first load of an item and again for live failover retries and go-live
        // reloads; each call moves the playable's URL index before reading the URL.
        AnvtLog.d(LOG_TAG, "playNextBlock()");

        // currentPlayable is cleared when the session is released
        if (currentPlayable == null) {
            AnvtLog.d(LOG_TAG, "playNextBlock fails, session closed. Cannot play next segment." + (currentPlayable == null) + " Thread ID " + Thread.currentThread().getId());
            return false;
        }

        AnvtLog.d(LOG_TAG, "playNextBlock: Is Ad: " + currentPlayable.isAd() + " isVOD: " + currentPlayable.isVod());

        currentPlayable.updatePlayURLIndex();

        URL url = currentPlayable.getCurrentPlayURL();
        // canRetry is false on this error, so the error handler shows the error state instead of
        // calling playNextBlock again.
        if (url == null) {
            Bundle e = new Bundle();
            e.putString("message", "Failover: All backup URLs has failed.");
            e.putBoolean("canRetry", false);
            onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, e);
            return false;
        }

        // Stamped right before load so the loadingDelay reported on VIDEO_PREPARED covers only
        // this load.
        loadStartTime = System.currentTimeMillis();

        playerUIManager.showLoadingState();

        AnvtLog.d(LOG_TAG, "Playing next video: " + url + " ");
        mediaPlayerManager.load(currentPlayable);

        // The control bar mode is chosen after load from the playable's VOD or live kind.
        if (currentPlayable.isVod()) {
            playerUIManager.setMode(JalvilixControlBarUI.Mode.VOD);
        }
        else {
            playerUIManager.setMode(JalvilixControlBarUI.Mode.LIVE);
        }

        return true;
    }

    /**
     * The old player is paused, closed and dropped from components before the new one joins. The
     * index is stepped back so the increment in playNextItemInPlaylist reselects the same item,
     * e.g. index 2 becomes 1 and then 2 again, restarting it on the new player.
     */
    private void switchMediaPlayer(MediaPlayerAbstraction newPlayer) {
        mediaPlayerManager.pause();
        mediaPlayerManager.close();
        components.remove(mediaPlayerManager);

        mediaPlayerManager = newPlayer;
        components.add(mediaPlayerManager);

        playlistIndex--;
        playNextItemInPlaylist();
    }

    /**
     * Implementation of JalvilixGlobals.JalvilixVideoEventListener. It is in charge
     * of handling all the incoming jalvilix video events from all other components
     * of the player UI.
     *
     * @param event Incoming jalvilix video event
     * @param e     Extra information inside a @Bundle (may contain video event attributes)
     * @return true if a callback from videoEventListeners returns true or the
     * event was otherwise handled. return false otherwise.
     */
    @Override
    public synchronized boolean onVideoEvent(VideoEvent event, Bundle e) {
        // Events after close are ignored with false.
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed. " + event);
            return false;
        }

        // The caller's Bundle is modified in place with the current playable's kind, extras, id
        // and ad id, so listeners can read them; the Bundle must therefore be non-null.
        if (currentPlayable != null) {
            e.putBoolean("curIsAd", currentPlayable.isAd());
            e.putBoolean("curIsVod", currentPlayable.isVod());
            e.putBundle("extra", currentPlayable.getExtraInfo());
            e.putSerializable("uuid", currentPlayable.getID());

            if (currentPlayable.getVast() != null) {
                e.putString("adID", currentPlayable.getVast().getAdID());
            }
        }

        // Listeners get first refusal: a consumed event skips all handling below, so a listener
        // returning true for VIDEO_ENDED would keep the playlist from advancing.
        if (dispatchVideoEvent(event, e)) {
            return true;
        }

        // On prepare, ad info is published, duration and loadingDelay are added (e.g. stamped at
        // 1000 and prepared at 1800 gives 800), mute follows the playable's options, and playback
        // starts with VIDEO_STARTED only when the session is not paused; otherwise the UI is put
        // in its paused state.
        if (event == VideoEvent.VIDEO_PREPARED) {
            publishAdInfo();
            e.putLong("duration", mediaPlayerManager.getDuration());

            //Debug stats
            e.putLong("loadingDelay", System.currentTimeMillis() - loadStartTime);

            if (currentPlayable != null && currentPlayable.getJalvilixPlaybackOptions().videoInfo.isMute) {
                mediaPlayerManager.mute();
            }
            else {
                mediaPlayerManager.unmute();
            }

            if (!paused) {
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_STARTED, e);
                mediaPlayerManager.start();
            }
            else {
                AnvtLog.e(LOG_TAG, "Don't start video onPause.");
                playerUIManager.setPausedState(true);
            }
        }

        else if (event == VideoEvent.VIDEO_PAUSED) {
            AnvtLog.d(LOG_TAG, "Video paused");
        }

        else if (event == VideoEvent.VIDEO_STARTED) {
            // A start while the session is paused is undone by pausing again; otherwise the URL's
            // failed mark is cleared because it has now played.
            if (paused) {
                pauseVideo();
            }
            else {
                if (currentPlayable != null) {
                    currentPlayable.setPlayURLFailed(false);
                }
                AnvtLog.d(LOG_TAG, "Video started");
            }
        }

        else if (event == VideoEvent.VIDEO_RESUMED) {
            AnvtLog.d(LOG_TAG, "Video resumed");
        }

        else if (event == VideoEvent.VIDEO_PLAYHEAD) {
            if (currentPlayable != null && currentPlayable.isVod()) {
                if (e.getSerializable("uuid") != null) {
                    if (currentPlayable.getID().compareTo((UUID) e.getSerializable("uuid")) != 0) {
                        currentPlayable.getExtraInfo().putLong("seekTo", e.getLong("ts"));
                    }
                }
            }

            // ts is in milliseconds and is reduced to whole seconds. A step of exactly one second
            // counts as played time, e.g. playheadSeconds 10 and ts 11400 give 11. Any other jump,
            // such as ts 30000, resyncs to 30 without counting; the same second changes nothing.
            long pos = e.getLong("ts") / 1000;
            long diff = pos - playheadSeconds;

            if (diff == 1) {  // normal video playhead time advance
                playheadSeconds++;
                if (mediaPlayerManager.getInfo() != null) {
                    mediaPlayerManager.getInfo().playedSeconds++;
                }
            }
            else if (diff < 0 || diff > 1) {   // seeking... set playheadSeconds back to new pos
                playheadSeconds = pos;
            }
        }

        else if (event == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // With no current playable the error is left unhandled and false is returned.
            Thread.dumpStack();

            if (currentPlayable == null) {
                return false;
            }

            String errorMsg = e.getString("message");
            AnvtLog.e(LOG_TAG, "Media player error has occurred: " + errorMsg);
            AnvtLog.i(LOG_TAG, "Media player error has occurred: " + errorMsg);

            // For live data stream, try to reload the URL immediately
            if (!currentPlayable.isVod() && e.getBoolean("canRetry")) {
                currentPlayable.setPlayURLFailed(true);
                UtilityFunctions.sleep(750);
                AnvtLog.d(LOG_TAG, "Invoking failover scenario!!!");
                return playNextBlock();
            }

            //Playback was interuppted and cannot be resumed, show the error state.
            playerUIManager.showErrorState();
        }

        else if (event == VideoEvent.CHROMECAST_CONNECTED) {
            // Sends a verification payload built from the configured anvack and secKey values to
            // the cast receiver.
            castManager.send(UtilityChromecastFunctions.getChromecastVerificationPayload(JalvilixConfig.getInstance().anvack, JalvilixConfig.getInstance().secKey));
        }

        else if (event == VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
            // A cast player carrying the token from the event is registered with the cast manager
            // and becomes the media player; switching restarts the current item on it.
            CastPlayer session = new CastPlayer(castManager);
            session.setCustomKey(e.getString("token"));
            castManager.addSession(session);
            switchMediaPlayer(session);
        }

        else if (event == VideoEvent.CHROMECAST_DISCONNECTED) {
            // The cast listener is cleared and a new native player is built from the weakly held
            // Context and UI, then the current item restarts locally.
            castManager.setListener(null);

            JalvilixV4Player mediaPlayer = new JalvilixV4Player(contextRef.get(), uiRef.get().player.getSurfaceView());
            switchMediaPlayer(mediaPlayer);
        }

        else if (event == VideoEvent.STREAMINFO_ADPOD_STARTED) {
            AnvtLog.d(LOG_TAG, "Ad Pod started.");
        }

        else if (event == VideoEvent.STREAMINFO_AD_STARTED) {
            // Copied from the event's numAds, seq and podDur keys; a missing key reads as 0.
            adPodInfo.numAds = e.getInt("numAds");
            adPodInfo.adIndex = e.getInt("seq");
            adPodInfo.adPodDuration = e.getInt("podDur");
        }

        else if (event == VideoEvent.VIDEO_ENDED) {
            // The playlist advances unless the end was caused by a stop, and the result of the
            // advance is returned.
            boolean isStopped = e.getBoolean("isStopped", false);
            if (!isStopped) {
                return playNextItemInPlaylist();
            }
        }

        else if (event == VideoEvent.VIDEOVIEW_TABBED) {
            if (currentPlayable == null) {
                return false;
            }

            // An ad tap with no click-through URL is consumed silently. Otherwise, when the popup
            // option is on, internal listeners may take SHOW_CLICKTHROUGH_DIALOG first; if none
            // does, the built-in dialog opens with type AdClick and the url, which the
            // EVENT_DIALOG_DISMISSED handler expects.
            if (currentPlayable.isAd() && vastManager != null) {
                String clickThroughUrl = vastManager.getClickThroughUrl();
                if (clickThroughUrl == null) {
                    AnvtLog.e(LOG_TAG, "Vast click through URL is null");
                    return true;
                }

                Bundle b = new Bundle();
                b.putString("type", "AdClick");
                b.putString("url", clickThroughUrl);

                if (JalvilixConfig.getInstance().ui.isAdClickPopupActive && !dispatchInternalEvent(InternalEvent.SHOW_CLICKTHROUGH_DIALOG, b)) {
                    playerUIManager.showDialog("Would you like to get more information?", b);
                }
            }
            else {
                // Taps on anything that is not an ad, or when no VAST tracker exists, toggle the
                // controls.
                playerUIManager.toggleControls();
            }
        }

        else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            if (currentPlayable != null) {
                // Once content starts the playable is no longer treated as an ad, which re-enables
                // seeking, play/pause toggling and control taps.
                currentPlayable.setAd(false);
            }
        }

        return false;
    }

    @Override
    public synchronized boolean onInternalEvent(InternalEvent event, Bundle e) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed. " + event);
            return false;
        }

        if (currentPlayable != null) {
            e.putBoolean("curIsAd", currentPlayable.isAd());
            e.putBoolean("curIsVod", currentPlayable.isVod());
            e.putBundle("extra", currentPlayable.getExtraInfo());
            e.putSerializable("uuid", currentPlayable.getID());

            if (currentPlayable.getVast() != null) {
                e.putString("adID", currentPlayable.getVast().getAdID());
                e.putString("adTitle", currentPlayable.getVast().getAdTitle());
            }
        }

        if (event == InternalEvent.EVENT_STREAM_BEACON) {
            // Beacons are consumed while the player is not in progress, so no listener receives
            // them then.
            if (!mediaPlayerManager.isInProgress()) {
                return true;
            }
        }

        else if (event == InternalEvent.EVENT_AD_FREE_POD) {
            // Drop the leading ads of the playlist
            Iterator<Playable> iterator = playlist.iterator();
            while (iterator.hasNext()) {
                Playable p = iterator.next();
                if (p.isAd()) {
                    iterator.remove();
                }
                else {
                    break;
                }
            }
        }

        else if (event == InternalEvent.EVENT_DIALOG_DISMISSED) {
            String id = e.getString("id");
            // Acts only on a positive answer to a YesNo dialog of type AdClick. With no url or the
            // ad web view disabled it returns false; otherwise EVENT_VAST_CLICKED is published
            // before the url opens with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because the
            // stored Context need not be an Activity.
            if (id != null && id.equalsIgnoreCase("YesNo")) {
                String type = e.getString("type");
                if (type != null && type.equalsIgnoreCase("AdClick")) {
                    if (e.getBoolean("isPositive")) {
                        String url = e.getString("url");
                        if (url == null || !JalvilixConfig.getInstance().ui.isAdWebViewEnabled) {
                            return false;
                        }
                        JalvilixSDK.publishInternalEvent(InternalEvent.EVENT_VAST_CLICKED, e);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        Context context = contextRef.get();
                        if (context == null) {
                            AnvtLog.e(LOG_TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
                            return false;
                        }
                        context.startActivity(intent);
                    }
                }
            }
        }

        else if (event == InternalEvent.UPDATE_PLAY_PAUSE_ICON) {
            playerUIManager.updatePlayPauseIcon(mediaPlayerManager.isInProgress());
        }

        else if (event == InternalEvent.REQUEST_TOGGLE_PP) {
            // The toggle is refused with false, before any dispatch, when there is no playable or
            // it is an ad.
            if (currentPlayable == null) {
                return false;
            }
            else if (currentPlayable.isAd()) {
                return false;
            }

            // In the error state the current playable is reloaded alone as a one-item playlist
            // with its error record reset, which drops the remaining items. Otherwise the player
            // is paused or resumed directly, without changing the session's paused flag.
            if (mediaPlayerManager.isError()) {
                ArrayList<Playable> p = new ArrayList<>();
                currentPlayable.resetErrorRecord();
                p.add(currentPlayable);
                loadPlaylist(p, primaryPlayable);
            }

            else if (mediaPlayerManager.isInProgress()) {
                mediaPlayerManager.pause();
            }

            else {
                mediaPlayerManager.resume();
            }
        }

        if (dispatchInternalEvent(event, e)) {
            return true;
        }

        // Rejected with no playable, a duration under 1 or an ad. A position in [0, duration)
        // seeks; one at or past the end plays the next item. With duration 60000, 59999 seeks and
        // 60000 advances.
        if (event == InternalEvent.REQUEST_SEEK) {
            long pos = e.getLong("seekPosition");
            long duration = mediaPlayerManager.getDuration();

            if (currentPlayable == null) {
                return false;
            }
            else if (duration < 1) {
                return false;
            }
            else if (currentPlayable.isAd()) {
                return false;
            }

            if (duration > 0 && pos >= 0) {
                if (pos < duration) {
                    mediaPlayerManager.seekTo(pos);
                }
                else {
                    playNextItemInPlaylist();
                }
            }
        }

        else if (event == InternalEvent.REQUEST_GO_LIVE) {
            // Only a live playable with a ready player is reloaded, through playNextBlock; VOD or
            // missing playables are ignored.
            if (currentPlayable == null || currentPlayable.isVod()) {
                // can't go live if it's VOD
            }
            else {
                if (mediaPlayerManager.isReady()) {
                    playNextBlock();
                }
            }
        }

        // Events the session handles itself still return false; only listener consumption and the
        // explicit branches above return true.
        return false;
    }

    /**
     * Runs on VIDEO_PREPARED for VAST ads only. Non-VPAID ads are loaded into the VAST tracker.
     * The VAST trackers must hold at least one clickthrough entry, since the first one is read
     * unconditionally.
     */
    private void publishAdInfo() {
        if (currentPlayable != null && currentPlayable.isVastAd()) {
            if (!currentPlayable.isVpaidAd()) {
                vastManager.loadAd(currentPlayable.getVast());
            }

            String adID = currentPlayable.getVast().getAdID();
            JSONArray companions = currentPlayable.getVast().getCompanionAds();
            String companionArray = "[]";

            if (companions != null) {
                companionArray = companions.toString();
            }

            Bundle extra = new Bundle();

            if (adID != null) {
                extra.putString("adid", adID);
            }

            // A pod starts at index 0 or after a non-ad item; the index 0 check comes first so
            // index -1 is never read. Any ad run after index 0 is labelled postroll.
            if (playlistIndex == 0 || !playlist.get(playlistIndex - 1).isAd()) {
                Bundle adextra = new Bundle();

                if (playlistIndex == 0) {
                    adextra.putString("type", "preroll");
                }
                else {
                    adextra.putString("type", "postroll");
                }

                ArrayList<Integer> durations = new ArrayList<>();

                int totalDur = 0;
                // Scans forward from the current item while items are ads, collecting durations
                // and stamping a 1-based adseq. E.g. [content, ad 15, ad 30, content] at index 1
                // gives durations [15, 30], totalDur 45 and adseq 1 and 2.
                for (int i = playlistIndex; i < playlist.size(); i++) {
                    if (playlist.get(i).isAd()) {
                        durations.add(playlist.get(i).getAdDuration());
                        playlist.get(i).getExtraInfo().putInt("adseq", i - playlistIndex + 1);
                        totalDur += playlist.get(i).getAdDuration();
                    }
                    else {
                        break;
                    }
                }

                adextra.putInt("numOfAds", durations.size());
                adextra.putInt("totalDur", totalDur);

                adextra.putBoolean("clientside", true);
                adextra.putIntegerArrayList("durations", durations);

                AnvtLog.d("pod", "Pod extra is " + adextra);
                JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, adextra);
            }

            extra.putString("companions", companionArray);
            extra.putBoolean("clientside", true);
            // seq comes from the adseq stamped during the pod scan, so later ads in the same pod
            // carry the value stamped when the pod began.
            extra.putInt("seq", currentPlayable.getExtraInfo().getInt("adseq"));
            extra.putInt("dur", currentPlayable.getAdDuration());
            HashMap<String, ArrayList<String>> trackers = currentPlayable.getVast().getTrackers();

            extra.putString("clickThroughURL", trackers.get("clickthrough").get(0));

            ArrayList<String> clickUrls = trackers.get("clicktracking");
            if (clickUrls != null && clickUrls.size() > 0) {
                extra.putStringArrayList("clickTrackingURL", clickUrls);
            }

            JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, extra);
        }
    }

    /**
     * Hooks handed to the DFP controller: load inserts a ready ad into the playlist and starts
     * playback, and pause, play and stop map onto this session's methods.
     */
    private class PlaylistCallbacks implements DfpAdController.AdPlaybackListener {

        @Override
        public void load(Playable readyPlayable) {
            // Insert the ads into the list
            if (playlist == null || playlist.isEmpty()) {
                return;
            }

            // The insert point starts at the current index, or 0 before anything has played, and
            // moves past consecutive ads, so a new ad lands after any queued ads and before the
            // next content item. E.g. index -1 with [content] inserts at 0, giving [ad, content].
            int startAdIndex = Math.max(playlistIndex, 0);
            while ((startAdIndex < playlist.size()) && (playlist.get(startAdIndex).isAd())) {
                startAdIndex++;
            }

            if (readyPlayable != null) {
                // The ad takes the primary playable's playback options, so settings such as mute
                // match the content. A null ad inserts nothing but still triggers playback below.
                readyPlayable.setJalvilixPlaybackOptions(primaryPlayable.getJalvilixPlaybackOptions());
                playlist.add(startAdIndex, readyPlayable);
            }

            // Play the next available one
            if (playlistIndex + 1 >= playlist.size()) {
                playlistIndex--;
            }

            playNextItemInPlaylist();
        }

        @Override
        public void pause() {
            pauseVideo();
        }

        @Override
        public void play() {
            resumeVideo();
        }

        @Override
        public void stop() {
            // The ad controller's stop keeps the playlist, so playback can continue with later
            // items.
            stopVideo(false);
        }
    }
}
