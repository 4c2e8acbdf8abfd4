/*
 * Commands arrive through a Messenger whose handler runs on the main looper, so playing, stopping
 * and the timeout all run on one thread. The first play creates the radio library and registers it
 * for activity lifecycle callbacks; onDestroy unregisters it. The library reports state and
 * metadata through the interface callbacks, and the service keeps them in fields that getState and
 * getMetadata return.
 */
package com.syvovo.cbsyourday.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.brirevio.library.audio.RadioLibrary;
import com.brirevio.library.containers.Metadata;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.Market;
import com.syvovo.cbsyourday.models.RadioStation;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;

/**
 * Plays the radio: the screens bind to it and send one message each (SystemUtils.bindFireAndForget).
 * It plays a station's mountpoints through the radio library and stops by itself after the
 * market's radio_player_timeout seconds.
 */
public class MediaPlayerService extends Service implements RadioLibrary.RadioLibraryInterface {

    /** Plays the station in the message data under BUNDLE_STATION. */
    public static final int MSG_PLAY_STATION = 1;
    /** Plays the station in the message data, or stops it when it is the one playing. */
    public static final int MSG_TOGGLE_STATION = 2;
    /**
     * Stops playback and cancels the timeout; it needs no data.
     */
    public static final int MSG_STOP = 3;
    public static final String BUNDLE_STATION = "bundle.station";

    /**
     * These three values identify the app to the radio library's constructor.
     */
    private static final String DISTRIBUTION = "yourday";
    private static final String SOURCE = "android";
    private static final String TARGET = "yourday-android";

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message with no station leaves station null; a play then does nothing.
            RadioStation station = msg.getData() == null ? null : (RadioStation) msg.getData().getParcelable(BUNDLE_STATION);
            switch (msg.what) {
                case MSG_TOGGLE_STATION:
                    // Stations match by name, not by identity. Toggling the station named X while
                    // X plays stops it.
                    if (station != null && mStation != null && station.getName().equals(mStation.getName())) {
                        stop();
                        break;
                    }
                    // Not the station playing: play it.
                case MSG_PLAY_STATION:
                    if (station != null) {
                        play(station);
                    }
                    break;
                case MSG_STOP:
                    stop();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * onBind hands out this messenger's binder, so every client message reaches mHandler.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * play posts this and both play and stop remove it, so at most one countdown is pending.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private RadioLibrary mRadioLibrary;
    private RadioStation mStation;
    /**
     * Holds kStateNothing until the library first reports a state.
     */
    private RadioLibrary.State mState = RadioLibrary.State.kStateNothing;
    private Metadata mMetadata;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops the stream and cancels the timeout before the lifecycle callbacks are removed.
        stop();
        if (mRadioLibrary != null) {
            getApplication().unregisterActivityLifecycleCallbacks(mRadioLibrary);
        }
        super.onDestroy();
    }

    private void play(RadioStation station) {
        // The library is created once per service instance, on the first play.
        if (mRadioLibrary == null) {
            mRadioLibrary = new RadioLibrary(this, this, DISTRIBUTION, SOURCE, TARGET, AnalyticsUtils.APP_NAME);
            getApplication().registerActivityLifecycleCallbacks(mRadioLibrary);
        }
        // The previous stream stops before the new station starts.
        mRadioLibrary.stop();
        mStation = station;
        // Clears the old station's metadata until onMetadata reports the new one.
        mMetadata = null;
        mRadioLibrary.playLiveRadio(station.getMountpoints(), null, "", station.getName());

        // Each play restarts the countdown from zero.
        mHandler.removeCallbacks(mTimeout);
        Market market = SyvoVoApplication.getMarket();
        // A missing market or a timeout of 0 or less means no automatic stop.
        if (market != null && market.getRadioPlayerTimeout() > 0) {
            // The multiplication is done in long; for example, 3600 seconds becomes 3,600,000 ms.
            mHandler.postDelayed(mTimeout, market.getRadioPlayerTimeout() * 1000L);
        }
    }

    private void stop() {
        mHandler.removeCallbacks(mTimeout);
        if (mRadioLibrary != null) {
            mRadioLibrary.stop();
        }
        // With no current station, the next toggle plays rather than stops. The metadata is left
        // as it was.
        mStation = null;
    }

    public RadioLibrary.State getState() {
        return mState;
    }

    /** What the station is playing now, or null. */
    public Metadata getMetadata() {
        return mMetadata;
    }

    // RadioLibraryInterface

    @Override
    public void onState(RadioLibrary.State state) {
        // Kept only so getState can return the latest state.
        mState = state;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Kept for getMetadata; play resets it to null.
        mMetadata = metadata;
    }

    @Override
    public void onSeek(int position) {
    }

    @Override
    public void onUnlikelyToKeepUp() {
    }
}
