/*
 * Bridges the IMA ad SDK and the app's own player: IMA's load and play commands go out through
 * AdPlaybackListener, and the player's video events come back through onVideoEvent to IMA's
 * callbacks. requestAds sends the configured ad tag to the loader, the loaded handler initialises
 * the ads manager, and the manager's events start ads, publish the ad end or tear the manager
 * down. The contentEnded flag limits the ad-ended event to once per request, and manager
 * destruction is posted to the main thread.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DfpAdController extends PlayerBase implements JalvilixGlobals.JalvilixVideoEventListener {

    /**
     * Implemented by the app's player and driven by SdkVideoAdPlayer and the error handler; each
     * call site skips it once close nulls it.
     */
    public interface AdPlaybackListener {
        void play();
        void load(Playable playable);
        void stop();
        void pause();
    }

    private static final String TAG = "ab";
    AdsLoader adsLoader;
    private AdDisplayContainer displayContainer;

    private AdsLoadedHandler adsLoadedListener = new AdsLoadedHandler();
    private AdErrorHandler adErrorListener = new AdErrorHandler();

    /**
     * IMA's registered callbacks, notified from onVideoEvent and AdEndedTask as the app's player
     * reports ad playback; close replaces it with an empty list.
     */
    ArrayList<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();

    /**
     * True once the ad end is published for the current request; requestAds resets it and
     * publishAdEnded sets it by compare-and-set, so only one caller publishes.
     */
    private AtomicBoolean contentEnded = new AtomicBoolean(false);

    private AdPlaybackListener listener;
    private FrameLayout adContainerView;

    private class AdsLoadedHandler implements AdsLoader.AdsLoadedListener {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdEventListener(new AdEventHandler());
            adsManager.addAdErrorListener(adErrorListener);
            // After init, the manager's LOADED event starts the ads, in AdEventHandler.
            adsManager.init();
        }
    }

    /**
     * Shared by the loader and each manager: any error stops the app's player and publishes the ad
     * end unless it was already published.
     */
    private class AdErrorHandler implements AdErrorEvent.AdErrorListener {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
                if (listener != null)
                    listener.stop();
                publishAdEnded();
        }
    }

    private class AdEventHandler implements AdEvent.AdEventListener {

        @Override
        public void onAdEvent(AdEvent adEvent) {
            switch(adEvent.getType()) {
                case LOADED:
                    adsManager.start();
                    break;
                // Publishes the ad end, at most once per request.
                case CONTENT_RESUME_REQUESTED:
                    publishAdEnded();
                    break;
                case ALL_ADS_COMPLETED:
                    destroyAds();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Player handed to the display container; it turns IMA's commands into AdPlaybackListener
     * calls and keeps IMA's callbacks for onVideoEvent.
     */
    private class SdkVideoAdPlayer implements VideoAdPlayer {
        @Override
        public void playAd() {
            if (listener != null)
                listener.play();
        }

        @Override
        public void loadAd(String s) {
            // The media type is the text after the last dot of the URI path: path /a/b.m3u8 gives
            // m3u8; with no dot lastIndexOf gives -1, so the whole path is used.
            Uri adUri = Uri.parse(s);
            String path = adUri.getPath();

            Playable playable = Playable.createNew(s, path.substring(path.lastIndexOf(".")+1), true, JalvilixPlaybackOptions.getInstance());
            if (null != playable) {
                playable.setAd(true);
                if (listener != null)
                    listener.load(playable);
            }
        }

        @Override
        public void stopAd() {
            if (listener != null)
                listener.stop();
        }

        @Override
        public void pauseAd() {
            if (listener != null)
                listener.pause();
        }

        @Override
        public void resumeAd() {
            playAd();
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            callbacks.remove(callback);
        }

        /**
         * Reports the last ad playhead only once it carries a positive duration; e.g. position
         * 3000 with duration 0 yields VIDEO_TIME_NOT_READY, as does having no playhead at all.
         */
        @Override
        public VideoProgressUpdate getAdProgress() {
            if (progressUpdate != null && !(progressUpdate.getDuration() <= 0))
                return progressUpdate;
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
    }

    AdsManager adsManager;
    /**
     * Latest ad progress, cleared by a non-ad playhead or when DestroyAdsTask runs.
     */
    VideoProgressUpdate progressUpdate;

    /**
     * Registers both handlers on a new ads loader and builds one display container, with this
     * controller's player and the given view, reused for every request.
     */
    public DfpAdController(Context context, AdPlaybackListener listener, FrameLayout adContainerView) {
        this.listener = listener;
        this.adContainerView = adContainerView;

        ImaSdkFactory.getInstance();
        adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context);
        adsLoader.addAdsLoadedListener(adsLoadedListener);
        adsLoader.addAdErrorListener(adErrorListener);

        displayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        displayContainer.setPlayer(new SdkVideoAdPlayer());
        displayContainer.setAdContainer(adContainerView);

    }

    /**
     * Logs and returns after close; with no configured ad tag it publishes the ad end at once
     * without contacting IMA.
     */
    public void requestAds() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        String adurl = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl);
        // Reset before the empty-tag check so the no-ad path also publishes its ad end.
        contentEnded.set(false);

        if (adurl == null || adurl.isEmpty()) {
            publishAdEnded();
            return;
        }

        // The previous manager's destruction is posted, so it runs later on the main thread.
        destroyAds();

        // create the ad request
        AdsRequest videoRequest = ImaSdkFactory.getInstance().createAdsRequest();
        videoRequest.setAdTagUrl(JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl));
        videoRequest.setAdDisplayContainer(displayContainer);

        adsLoader.requestAds(videoRequest);
    }

    private void publishAdEnded() {
        // E.g. an ad error followed by CONTENT_RESUME_REQUESTED in one request publishes a single
        // VIDEO_ENDED, flagged with curIsAd true.
        if (contentEnded.compareAndSet(false, true)) {
            Bundle args = new Bundle();
            args.putBoolean("curIsAd", true);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, args);
        }
    }

    /**
     * Callable from any thread; DestroyAdsTask touches adsManager only on the main thread.
     */
    final void destroyAds() {
        Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        mainLooperHandler.post(new DestroyAdsTask(this));
    }

    /**
     * Listeners are removed before the loader and container are nulled, after which they are
     * unreachable; the final destroyAds still works because DestroyAdsTask uses only adsManager
     * and progressUpdate.
     */
    @Override
    public void close() {
        super.close();

        adsLoader.removeAdsLoadedListener(adsLoadedListener);
        adsLoader.removeAdErrorListener(adErrorListener);

        displayContainer.setPlayer(null);
        displayContainer.setAdContainer(null);

        adContainerView.removeAllViewsInLayout();
        callbacks = new ArrayList<>();

        listener = null;
        adsLoadedListener = null;
        adErrorListener = null;
        adsLoader = null;
        displayContainer = null;
        adContainerView = null;

        destroyAds();
    }

    @Override
    protected void release() {
    }

    /**
     * Relays the app player's events to IMA only while the dfp plugin is active. It returns true
     * only for a non-stopped VIDEO_ENDED arriving before the ad end is published; otherwise false.
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle videoInfo) {

        if (!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp))
            return false;

        if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            Bundle data = videoInfo;
            boolean isAd = data.getBoolean("curIsAd");

            if (isAd) {
                long position = data.getLong("position");
                long duration = data.getLong("duration");

                progressUpdate = new VideoProgressUpdate(position, duration);
            } else {
                progressUpdate = null;
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            Bundle data = videoInfo;
            boolean isStopped = data.getBoolean("isStopped");
            if (isStopped) {
                // ads are reset on a stopped event
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                mainLooperHandler.post(new AdsResetTask(this));
            }else {
                // A natural end lets AdEndedTask choose, on the main thread, between an ad end and
                // content completion.
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                mainLooperHandler.post(new AdEndedTask(this, data));

                // the event is consumed while the ad end has not been published yet
                return !contentEnded.get();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            Bundle data = videoInfo;
            boolean isAd = data.getBoolean("curIsAd");
            if (isAd) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                    callback.onPlay();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            Bundle data = videoInfo;
            boolean isAd = data.getBoolean("curIsAd");
            if (isAd) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                    callback.onPause();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            Bundle data = videoInfo;
            boolean isAd = data.getBoolean("curIsAd");
            if (isAd) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                    callback.onResume();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            Bundle data = videoInfo;
            boolean isAd = data.getBoolean("curIsAd");
            if (isAd) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                    callback.onError();
            }
        }
        return false;
    }

}
