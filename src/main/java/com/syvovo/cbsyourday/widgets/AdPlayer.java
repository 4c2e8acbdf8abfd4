package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.syvovo.cbsyourday.R;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the content and the ads in one video view (its child R.id.videoview_content), with the
 * ad's UI over it (its child R.id.framelayout_ad_ui). The content gets playback controls and
 * keeps its position while an ad plays; the ad's events reach the callbacks the ads SDK adds.
 */
public class AdPlayer extends FrameLayout implements VideoAdPlayer {

    /**
     * Kept for the life of the view and handed to the video view while an ad is loaded.
     */
    private final List<VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>();
    private TrackingVideoView mVideoView;
    private ViewGroup mUiContainer;
    private MediaController mMediaController;
    private String mContentUrl;
    private int mContentPosition;
    private boolean mIsContentPlaying;

    public AdPlayer(Context context) {
        super(context);
    }

    public AdPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children must be in the layout. They are looked up once, after inflation.
        mVideoView = (TrackingVideoView) findViewById(R.id.videoview_content);
        mUiContainer = (ViewGroup) findViewById(R.id.framelayout_ad_ui);
        mMediaController = new MediaController(getContext());
    }

    /** Told whenever a clip, ad or content, has ended. */
    public void setCompletionCallback(TrackingVideoView.CompleteCallback callback) {
        mVideoView.setCompleteCallback(callback);
    }

    public ViewGroup getUiContainer() {
        return mUiContainer;
    }

    /** True while the clip in the view is the content rather than an ad. */
    public boolean isContentPlaying() {
        return mIsContentPlaying;
    }

    public void playContent(String url) {
        mContentUrl = url;
        mContentPosition = 0;
        resumeContent();
    }

    /** Keeps the content's position and stops it so that an ad can play. */
    public void pauseContent() {
        // The position is read before stopPlayback, which releases the player.
        mContentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    /** Plays the content on from where it was paused. */
    public void resumeContent() {
        // Clears the ad callbacks so the content's play and end events do not reach the ads SDK.
        // Only the content gets the media controller.
        mIsContentPlaying = true;
        mVideoView.setCallbacks(null);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoPath(mContentUrl);
        // Seeks before start. After playContent the position is 0, so the content plays from the
        // beginning.
        mVideoView.seekTo(mContentPosition);
        mVideoView.start();
    }

    // VideoAdPlayer: the ads SDK loads and plays its ads here.

    @Override
    public void loadAd(String url) {
        // The list itself is handed over, so callbacks the SDK adds later also hear the ad's
        // events. With no controller, the user can't seek the ad.
        mIsContentPlaying = false;
        mVideoView.setCallbacks(mAdCallbacks);
        mVideoView.setMediaController(null);
        mVideoView.setVideoPath(url);
    }

    @Override
    public void playAd() {
        mVideoView.start();
    }

    @Override
    public void stopAd() {
        mVideoView.stopPlayback();
    }

    @Override
    public void pauseAd() {
        mVideoView.pause();
    }

    @Override
    public void resumeAd() {
        mVideoView.start();
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        mAdCallbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        mAdCallbacks.remove(callback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        // While content plays, or before the ad's length is known, the SDK is told the time is not
        // ready.
        if (mIsContentPlaying || mVideoView.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(mVideoView.getCurrentPosition(), mVideoView.getDuration());
    }
}
