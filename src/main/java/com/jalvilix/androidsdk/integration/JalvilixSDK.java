package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Top level entry point of the Jalvilix Android SDK.
 *
 * JalvilixSDK is the main class for interacting with an instance of the Jalvilix
 * Android SDK. To initialize the Jalvilix Android SDK use: <code>
 *         JalvilixSDK sdk = JalvilixSDK.getInstance(context, videoListener, dataListener);
 *     </code>
 *
 * This class is abstract, therefore, to reference or store an instance of
 * JalvilixSDK use the type "JalvilixSDK".
 *
 * For example: <code>
 *     private JalvilixSDK jalvilixSdk;
 * </code>
 *
 * To use the SDK make use of the referenced {link AnalyticsAPI}, {link VideoAPI}
 * , {link AdobePassAPI}
 *
 */
public abstract class JalvilixSDK {
    /**
     * Log tag used when events arrive while no instance is active.
     */
    private static final String TAG = JalvilixSDK.class.getSimpleName();

    /**
     * Only the most recent instance receives published events; getInstance() replaces any earlier
     * one.
     */
    private static JalvilixSDKImpl activeInstance;

    /*
     * The public APIs of the returned SDK
     */
    public AnalyticsAPI analytics;
    public AdobePassAPI adobepass;
    public JalvilixAPI jalvilix;
    public JalvilixPlayerUI ui;
    public VideoAPI video;
    public NetworkAPI network;
    public CCastAPI ccast;

    /**
     * AnalyticsAPI exposes analytics settings such as the Nielsen opt-out URL.
     *
     */
    public abstract class AnalyticsAPI {
        public abstract String getNielsenUserOptOutUrl();

        public abstract boolean setNielsenUserOptOutUrl(String nielsenOptOutUrl);
    }

    public abstract class VideoAPI {
        /**
         * Method for initializing the player view and fetching the player
         * instance.
         *
         * @param context
         *            Application's context
         * @param view
         *            The target view to which the player will be attached
         * @return
         */
        public abstract boolean initPlayer(Context context, JalvilixPlayerUI view);

        /**
         * Method for loading content with a given video ID and type
         *
         * @param accessId
         *            Access ID of the video
         * @param videoVersion
         *            Video type
         *
         * @return
         */
        public abstract boolean load(final String accessId, final JalvilixGlobals.VideoType videoVersion);

        /**
         * Method for loading content into the video instance
         *
         * @param accessId Access ID of the video
         * @param videoVersion Video type
         * @param options
         * @return
         */
        public abstract boolean load(final String accessId, final JalvilixGlobals.VideoType videoVersion,
                                     JalvilixPlaybackOptions options);

        /**
         * Method for playing video
         *
         * @return
         */
        public abstract boolean resume();

        /**
         * Method for pausing video
         *
         * @return
         */
        public abstract boolean pause();

        /**
         * Method for stopping video
         *
         * @return
         */
        public abstract boolean stop();

        /**
         * Method for setting the volume on the video instance
         *
         * @param volume volume level
         * @return
         */
        public abstract boolean setVolume(float volume);

        /**
         * Method for seeking to a given playback pos
         *
         * @param millis milliseconds to seek to
         * @return
         */
        public abstract boolean seek(int millis);

        /**
         * Method for seeking the video instance's playhead
         * Seek to a given percentage of posititon of the video
         *
         * @param percentage position of the video to seek to as a percentage
         * @return
         */
        public abstract boolean seek(float percentage);

        /**
         * Method for setting mute on the video instance
         *
         * @return
         */
        public abstract boolean mute();

        /**
         * Method for setting unmute on the video instance
         *
         * @return
         */
        public abstract boolean unmute();

        /**
         * Returns the player status
         *
         * @return
         */
        public abstract JSONObject getStatus();

        /**
         * Method requesting the player to go to the live position
         *
         * @return
         */
        public abstract boolean goLive();

        public abstract boolean updatePlaybackOptions(JalvilixPlaybackOptions options);
    }

    public abstract class NetworkAPI {
        public abstract void setUserAgent(final String userAgent);
    }

    public abstract class JalvilixAPI {

        public abstract boolean getMCPFeed(ArrayList<String> feedKeys);

        /**
         * Wraps a single key in a one-element list so both overloads share one request path.
         */
        public boolean getMCPFeed(final String feedKey) {
            ArrayList<String> feedKeys = new ArrayList<>();
            feedKeys.add(feedKey);
            return getMCPFeed(feedKeys);
        }

        public abstract boolean close();
    }

    public abstract class CCastAPI {
        /**
         * sendCustomMessage sends a custom message to the connected Cast app.
         *
         */
        public abstract boolean sendCustomMessage(final String message);
    }

    public abstract class AdobePassAPI {
        /**
         * Login initiates a flow for the user to login.
         *
         */
        public abstract boolean login();

        /**
         * loginTempPass attempts a login with a temporary pass
         *
         * @param mvpdId
         * @return
         */
        public abstract boolean loginTempPass(String mvpdId);

        /**
         * logout initiates a flow for the user to logout.
         *
         */
        public abstract boolean logout();

        /**
         * Check for current authentication status
         *
         * @return
         */
        public abstract boolean checkAuthN();

        /**
         * Sets the MVPD selected by the user.
         *
         * @param mvpdId
         * @return
         */
        public abstract boolean setSelectedMVPD(String mvpdId);
    }

    /**
     * Creates a new Instance of JalvilixSDK
     *
     * @param context
     * @param eventListener
     * @param adListener
     * @return newly created instance of JalvilixSDK
     */
    public static JalvilixSDK getInstance(Context context, JalvilixGlobals.JalvilixVideoEventListener eventListener,
                                   JalvilixGlobals.JalvilixDataEventListener adListener) {
        // JalvilixConfig must be set up before the SDK is created; otherwise getInstance() throws
        // instead of building a half-configured SDK.
        if (JalvilixConfig.getInstance() == null)
            throw new JalvilixSDKException("JalvilixConfig instance cannot be null");

        // Overwrites the previous active instance, so events stop reaching the old one.
        activeInstance = new JalvilixSDKImpl(context, eventListener, adListener);
        return activeInstance;
    }

    /*
        close, onPause, onResume, onDestroy are passed from the external controller of the sdk
        when the owning activity, receives these events the same functions are called on the SDK
     */
    public abstract boolean close();
    /**
     * Lifecycle callbacks forwarded by the host activity.
     */
    public abstract void onBackPressed();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();


    /**
     * Player name of the Jalvilix integration.
     */
    private static final String JALVILIX_ANDROID_PLAYER_NAME = "Jalvilix Android SDK";
    /**
     * Fixed player name, also used as the prefix in getSDKVersionLong().
     */
    public static String getPlayerName() {
            return JALVILIX_ANDROID_PLAYER_NAME;
    }


    /**
     * Version of the SDK.
     */
    private static final String JALVILIX_ANDROID_PLAYER_VERSION = "4.1.25";

    /**
     * @return
     */
    public static String getSDKVersion() {
        return JALVILIX_ANDROID_PLAYER_VERSION;
    }

    /**
     * Player Name and Version.
     *
     * @return
     */
    public static String getSDKVersionLong() {
        // For example "Jalvilix Android SDK/4.1.25".
        return "Jalvilix Android SDK/" + getSDKVersion();
    }

    // Forward events to the active SDK instance, if any
    public static void publishVideoEvent(final JalvilixGlobals.VideoEvent event, Bundle data) {
        // With no active instance the event is logged and dropped, never queued.
        if (activeInstance == null) {
            AnvtLog.e(TAG, "Jalvilix SDK is closed! Cannot publish event:" + event);
            return;
        }

        activeInstance.dispatchVideoEvent(event, data);
    }

    public static void publishInternalEvent(final JalvilixEvents.InternalEvent event, Bundle data) {
        // Same rule as publishVideoEvent: with no active instance the event is dropped.
        if (activeInstance == null) {
            AnvtLog.e(TAG, "Jalvilix SDK is closed! Cannot publish event:" + event);
            return;
        }

        activeInstance.dispatchInternalEvent(event, data);
    }

    public static void publishDataEvent(JalvilixGlobals.DataEvent dataEvent, String errorStr, Bundle data) {
        // Same rule for data events; the error string is dropped along with the event.
        if (activeInstance == null) {
            AnvtLog.e(TAG, "Jalvilix SDK is closed! Cannot publish event:" + dataEvent);
            return;
        }

        activeInstance.dispatchDataEvent(dataEvent, errorStr, data);
    }
}
