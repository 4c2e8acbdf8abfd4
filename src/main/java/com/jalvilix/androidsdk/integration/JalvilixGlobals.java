package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * JalvilixGlobals is a holder of the main classes and interfaces used for the entire sdk.
 */
public class JalvilixGlobals {

    /**
     * JalvilixVideoEvents are sent to the {@link JalvilixVideoEventListener}
     * <p>
     * The video events mainly represent that of the MediaPlayer's callbacks. Some additional
     * events are also provided to represent the state of the SDK
     */
    public enum VideoEvent {
        /**
         * VideoView view(s) have been setup and MediaPlayer has been instantiated
         */
        VIDEO_PREPARED,
        /*
         * Playback position event
         */
        VIDEO_PLAYHEAD,
        /*
         * MediaPlayer Has been prepared for playback and secondly started playback
         */
        VIDEO_STARTED,
        /*
         * MediaPlayer Has been paused
         */
        VIDEO_PAUSED,
        /*
         * MediaPlayer Was once paused and has been resumed from the paused state.
         */
        VIDEO_RESUMED,
        /*
         * MediaPlayer has completed video playback
         */
        VIDEO_ENDED,
        /*
         * MediaPlayer has loaded enough data to start playback
         */
        VIDEO_BUFFERING_COMPLETED,
        /*
       * MediaPlayer has encountered an insufficient data state and must buffer data to continue
       */
        VIDEO_BUFFERING_STARTED,
        /*
         * MediaPlayer has encountered a playback error
         */
        VIDEO_PLAYBACK_ERROR,
        /*
         * The playlist has completed
         */
        VIDEO_PLAYLIST_COMPLETED,
        /*
         * MediaPlayer has switched bitrates
         */
        VIDEO_BITRATE_CHANGED,

        /*
         * Content playback has started.
         */
        STREAMINFO_CONTENT_STARTED,
        /*
         * HLS AdPod list is available.
         */
        STREAMINFO_ADPOD_LIST,
        /*
         * HLS AdPod has started or begun
         */
        STREAMINFO_ADPOD_STARTED,
        /*
         * Individual Ad object within the AdPod has started
         */
        STREAMINFO_AD_STARTED,
        /*
         * A slate has started
         */
        STREAMINFO_SLATE_STARTED,

        /*
         * Chromecast has been connected
         */
        CHROMECAST_CONNECTED,
        /*
         * Chromecast has received a custom messaging parameter
         */
        CHROMECAST_CUSTOM_DATA_RECEIVED,
        /*
         * A Chromecast device session has been established
         */
        CHROMECAST_DEVICE_SESSION_ESTABLISHED,
        /*
         * Chromecast has been disconnected
         */
        CHROMECAST_DISCONNECTED,
        /*
         * Chromecast has encountered an error of some sort.
         */
        CHROMECAST_ERROR,
        /**
         * The user has touched a tab on the video view.
         */
        VIDEOVIEW_TABBED,
        /**
         * {@link android.widget.VideoView} size changed event
         */
        VIDEOVIEW_SIZE_CHANGED,
        /**
         * The user has swiped on the video view.
         */
        VIDEOVIEW_SWIPED,
        /**
         * Fullscreen on request.
         */
        VIDEOVIEW_FULLSCREEN_ON_REQUESTED,

        /**
         * Fullscreen off request.
         */
        VIDEOVIEW_FULLSCREEN_OFF_REQUESTED
    }


    /**
     * JalvilixDataEvents are sent from the SDK to the Application.
     * These Events provide information about the current state of the SDK.
     * {@link JalvilixDataEventListener}
     */
    public enum DataEvent {
        /**
         * Notifies that the sdk initialization process has finished and it is ready for playback.
         */
        SDK_READY,

        /*
         * Notifies that new program metadata is available.
         */
        NEW_PROGRAM_METADATA,

        /**
         * Notifies that a new piece of content has started loading
         */
        VIDEO_LOAD_STARTED,
        /**
         * Notifies that a new piece of content was able to load correctly
         */
        VIDEO_LOAD_SUCCESS,
        /**
         * Notifies that a new piece of content has failed to load. The failure type is categorized by
         * {@link VideoLoadFailureType}
         */

        VIDEO_LOAD_FAILURE,
        /**
         * Notifies that a failover to another stream has succeeded
         */
        VIDEO_FAILOVER_SUCCESS,
        /**
         * Notifies that a failover to another stream has failed
         */
        VIDEO_FAILOVER_FAILURE,


        /**
         * Notifies that the AdobePass service is now ready for being used.
         */
        ADOBEPASS_INIT_SUCCESS,
        /**
         * Notifies that the AdobePass service could not be initialized.
         */
        ADOBEPASS_INIT_FAILED,
        /*
         * Notifies that the AdobePass service has authenticated a user against an MVPD.
         */
        ADOBEPASS_USER_AUTHENTICATED,
        /*
         * Notifies that the user is not authenticated with AdobePass.
         */
        ADOBEPASS_USER_NOT_AUTHENTICATED,
        /*
         * Notifies that the AdobePass service has logged a user out.
         */
        ADOBEPASS_USER_LOGGED_OUT,
        /*
         * Notifies that the AdobePass component needs the end user to select an MVPD provider.
         */
        ADOBEPASS_MVPD_PICKER_NEEDED,
        /*
         * Notifies that the login view needs to be shown to the user.
         */
        ADOBEPASS_LOGIN_VIEW_NEEDED,
        /*
         * Provides the MVPD ID that the user is logged into.
         */
        ADOBEPASS_AUTHN_MVPDID,
        /*
         * The login request was cancelled.
         */
        ADOBEPASS_LOGIN_CANCELLED,
        /**
         * Notifies that an authorization error has occurred. See {@link AuthZError}
         */
        AUTHZ_ERROR,
        /**
         * Notifies that the requested MCP feed is ready.
         */
        MCP_FEED_READY,

        /*
         * This error event is fired when an AdobePass error has occurred
         */
        ADOBEPASS_ERROR;
    }

    /**
     * Error codes for video load failures.
     */
    public enum VideoLoadFailureType {
        //Adobe failure cases
        ADOBEPASS_AUTHN_CHECK_FAILURE(-101),
        /**
         * Adobe-side failures use the -1xx range, Jalvilix backend restrictions -2xx, developer
         * errors -3xx; callers can group failures by hundreds.
         */
        ADOBEPASS_AUTHZ_FAILURE(-102),
        //Jalvilix failure cases
        JALVILIX_HOMEZIP_RESTRICTION(-201),
        /**
         * Codes within a group are consecutive, so a new restriction should take the next free
         * value, here -206.
         */
        JALVILIX_GEOZIP_RESTRICTION(-202),
        JALVILIX_MVPD_RESTRICTION(-203),
        JALVILIX_CHANNEL_RESTRICTION(-204),
        JALVILIX_DEVICE_RESTRICTION(-205),

        //Developer failure
        DEVELOPER(-301),

        /**
         * Network failure
         */
        NETWORK_FAILURE(-999),
        /**
         * GENERIC is -1 and NETWORK_FAILURE is -999, so neither falls inside a grouped range; a
         * range check on hundreds treats them as ungrouped.
         */
        GENERIC(-1);
        /**
         * Set once by the constructor; nothing in this enum changes it afterwards.
         */
        private int value;

        /**
         * Values are not checked for uniqueness, so two constants given the same code would be
         * indistinguishable by getValue().
         */
        VideoLoadFailureType(int val) {
            value = val;
        }

        /**
         * Returns the numeric code, which stays fixed even if the constants are reordered, unlike
         * ordinal().
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Video types that can be loaded through the Video API.
     */
    public enum VideoType {
        /**
         * MCP and MCP direct are the only video types load() accepts.
         */
        VIDEO_TYPE_MCP,
        VIDEO_TYPE_MCP_DIRECT
    }

    /**
     * Authorization error types reported to {@link JalvilixGlobals.JalvilixDataEventListener} listeners.
     */
    public enum AuthZError {
        /**
         * Adobe authentication failure during authorization; the comment below it describes the
         * next constant.
         */
        AUTHZ_ADOBE_AUTHN,
        /*
         * General Adobe-Pass authorization error.
         */

        AUTHZ_ADOBE_AUTHZ,
        /**
         * Backend server has notified us that the request is not allowed.
         */
        AUTHZ_BACKEND_FAILURE,
        /*
         * HomeZip failure by Jalvilix's backend
         */
        AUTHZ_TVE_HOME_ZIP,
        /*
         * GeoZip Failure by Jalvilix's backend
         */
        AUTHZ_TVE_GEO_ZIP,
        /*
         * Device Failure by Jalvilix's backend
         */
        AUTHZ_DEVICE_RESTRICTION,
        /*
         * Adobe initialization failed
         */
        ADOBE_INIT_FAILED,
        /*
         * Adobe error
         */
        ADOBE,
        /*
         * Adobe authentication error
         */
        ADB_AUTHN_ERROR,
        /*
         * Adobe authorization error
         */
        ADB_AUTHZ_ERROR,
        /*
         * Adobe parental control error
         */
        ADB_PARENT_ERROR,
        /*
         * The request for authorization has failed due to a network error.
         */
        AUTHZ_NETWORK;
    }

    /**
     * Receives VideoEvent values from the SDK together with a Bundle of event details.
     */
    public interface JalvilixVideoEventListener {
        /**
         * Fired each time a VideoEvent takes place
         */
        boolean onVideoEvent(final VideoEvent anvtVideoEvent,
                             Bundle bundle);
    }

    /**
     * Receives data events from the {@link JalvilixSDK}
     */
    public interface JalvilixDataEventListener {
        /**
         * The error string carries a message, as SdkReadyNotifier shows; the Bundle carries event
         * details.
         */
        boolean onDataEvent(final DataEvent dataEvent,
                            final String error,
                            Bundle bundle);
    }
}
