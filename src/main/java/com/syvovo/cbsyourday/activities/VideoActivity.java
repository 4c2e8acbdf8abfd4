/*
 * Plays a video whose URL comes from the intent, optionally preceded by an ad served through the
 * IMA SDK. When BUNDLE_PLAY_AD is true, onCreate builds an ads loader and requestAd sends a tag
 * URL. onAdsManagerLoaded initialises the manager, the LOADED event starts it, and
 * CONTENT_RESUME_REQUESTED or any ad error starts the content through playVideo. isContentStarted
 * decides between pausing or resuming content and starting it for the first time. All playback
 * runs through mAdPlayer, whose completion callback closes the screen after the content or starts
 * the content after an ad.
 */
package com.syvovo.cbsyourday.activities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.AdPlayer;
import com.syvovo.cbsyourday.widgets.TrackingVideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.Locale;

public class VideoActivity extends BaseActivity implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener, TrackingVideoView.CompleteCallback {

    public static final String LOG_TAG = "VideoActivity";

    public static final String BUNDLE_VIDEO_URL = "bundle.video_url";
    public static final String BUNDLE_PLAY_AD = "bundle.play_ads";

    @BindView(R.id.adplayer)
    AdPlayer mAdPlayer;

    private AdsLoader mAdsLoader;
    private ImaSdkFactory mSdkFactory;
    private AdsManager mAdsManager;
    private AdDisplayContainer mAdContainer;
    private VideoView mVideoView;
    /**
     * Set only by playVideo; stays false while a pre-roll ad plays.
     */
    private boolean isContentStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        ButterKnife.bind(this);
        mVideoView = (VideoView) findViewById(R.id.videoview_content);

        mAdPlayer.setCompletionCallback(this);

        // Without the flag the content starts at once and no IMA objects are created, leaving
        // mAdsLoader null.
        if (shouldPlayAd()) {

            mSdkFactory = ImaSdkFactory.getInstance();
            mAdsLoader = mSdkFactory.createAdsLoader(this, mSdkFactory.createImaSdkSettings());
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);

            requestAd();
        } else {
            playVideo();
        }
    }

    private boolean shouldPlayAd() {
        return getIntent().getBooleanExtra(VideoActivity.BUNDLE_PLAY_AD, false);
    }

    private String getVideoUrl() {
        return getIntent().getStringExtra(VideoActivity.BUNDLE_VIDEO_URL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null once onDestroy has cleared it.
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        super.onDestroy();
    }

    /**
     * Request an ad from the Google DFP servers
     */
    protected void requestAd() {
        mAdContainer = mSdkFactory.createAdDisplayContainer();
        mAdContainer.setPlayer(mAdPlayer);
        mAdContainer.setAdContainer(mAdPlayer.getUiContainer());

        AdsRequest request = mSdkFactory.createAdsRequest();

        // cust_params starts as "tag=" plus the cleaned city key; lat and long are appended only
        // when both were saved. For example, tag=x&lat=1.5&long=2.5 is then Uri-encoded as a
        // whole, so it travels as one value of the cust_params query parameter.
        String cityTag = SystemUtils.cleanTagString(SyvoVoApplication.getMarket().getSelectedCity().getKey());
        String cust_params = "tag=" + cityTag;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String lat = prefs.getString("sp_lat", null);
        String lng = prefs.getString("sp_lng", null);

        if (lat != null && lng != null) {
            cust_params += "&lat=" + lat + "&long=" + lng;
        }

        // Locale.US keeps %d as plain ASCII digits, and the current time in milliseconds gives
        // each request a time-based correlator.
        String adUrl = String.format(Locale.US, "http://pubads.g.doubleclick" +
                        ".net/gampad/ads?cust_params=%s&env=vp&gdfp_req=1&impl=s&output=xml_vast2" +
                        "&iu=%s&sz=320x481&unviewed_position_start=1&url=%s&correlator=%d", Uri.encode(cust_params),
                RemoteConfigHelper.getDFPSiteId(), Uri.encode(getVideoUrl()), System.currentTimeMillis());

        request.setAdTagUrl(adUrl);
        request.setAdDisplayContainer(mAdContainer);

        //Begin the ad loading process
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // The manager gets the same error listener as the loader, so failures at either stage fall
        // back to playVideo.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        // init prepares the ads; playback begins only when the LOADED event calls start.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Any ad error is logged and the content then plays without the ad.
        Log.e("AdError", adErrorEvent.toString());
        playVideo();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        switch (adEvent.getType()) {
            case LOADED:
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                if (isContentStarted) {
                    //When the ad is getting ready to play, pause the content video
                    mAdPlayer.pauseContent();
                }
                break;
            case CONTENT_RESUME_REQUESTED:
                if (isContentStarted) {
                    //When the ad is complete, resume playing content
                    mAdPlayer.resumeContent();
                } else {
                    // No content has started yet, so the end of a pre-roll ad starts the content
                    // for the first time.
                    playVideo();
                }
                break;
            case ALL_ADS_COMPLETED:
                // Releases the manager once every ad has played; the content keeps playing.
                mAdsManager.destroy();
                break;

            default:
                break;
        }
    }

    /**
     * isContentStarted is set after the URL is handed to mAdPlayer, so later ad events pause and
     * resume the content instead of restarting it.
     */
    protected void playVideo() {
        mAdPlayer.playContent(getVideoUrl());
        isContentStarted = true;
    }

    /**
     * Called when the player finishes a clip: the end of an ad starts the content, the end of the
     * content closes the screen.
     */
    @Override
    public void onComplete() {
        // The end of real content tells IMA, when it is in use, that the content is done.
        if (mAdPlayer.isContentPlaying()) {
            // mAdsLoader exists only when an ad was requested.
            if (mAdsLoader != null) {
                mAdsLoader.contentComplete();
            }
            finish();
            return;
        }
        playVideo();
    }
}
