/*
 * Bridges the SDK's internal Adobe commands to the app's AdobePassListener, and answers
 * synchronous sign-in checks from PayTvSignIn. createNew stores one process-wide instance.
 * onInternalEvent, called with HANDLE_ADOBE_COMMAND events, turns each command into one or more
 * listener events. Whether the user is signed in lives only in the sign-in service; the only state
 * kept here is the MVPD most recently picked, which logout clears.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.adobepass.event.AdobePassEvent;
import com.jalvilix.androidsdk.data.adobepass.event.AdobePassListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Locale;

/**
 * The SDK side of the pay-TV sign-in (AdobePass), over the sign-in service (PayTvSignIn). Login
 * asks the app for an MVPD picker, and the picked MVPD for the provider's login screen; the
 * synchronous checks answer from the service.
 */
public class AdobePassManager implements JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixDataEventListener {
    private static final String TAG = "AdobePassManager";
    /**
     * The manager most recently made by createNew. Each call replaces it, and close clears it only
     * when the closing manager is still this one.
     */
    private static AdobePassManager instance;

    private final AdobePassListener listener;
    /**
     * MVPD id taken from the last setSelectedMVPD or loginTempPass command. It is null after
     * logout or when that command carried no id.
     */
    private String selectedMvpd;

    /**
     * Result of a synchronous check. success mirrors whether the service returned a value, and on
     * failure responseInfo holds a readable reason under "err_code"; only the field that matches
     * the check is filled.
     */
    public static class AuthResponse {
        private final boolean success;
        private final Object authentication;
        private final Bundle responseInfo;
        private final String shortToken;
        private final String metadataValue;

        AuthResponse(boolean success, Object authentication, String errCode, String shortToken, String metadataValue) {
            this.success = success;
            this.authentication = authentication;
            this.responseInfo = new Bundle();
            // Successful results leave the bundle empty, so "err_code" is present only on failure.
            if (errCode != null) {
                responseInfo.putString("err_code", errCode);
            }
            this.shortToken = shortToken;
            this.metadataValue = metadataValue;
        }

        public Object getAuthentication() {
            return authentication;
        }

        public Bundle getResponseInfo() {
            return responseInfo;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getShortToken() {
            return shortToken;
        }

        public String getMetadataValue() {
            return metadataValue;
        }
    }

    private AdobePassManager(AdobePassListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when there is no listener to report to.
     */
    public static AdobePassManager createNew(Context context, AdobePassListener listener) {
        if (context == null || listener == null) {
            return null;
        }
        // The field is set before the init event is sent, so a listener that calls getInstance
        // from inside that callback already sees the new manager.
        instance = new AdobePassManager(listener);
        listener.onAdobePassEvent(AdobePassEvent.EVENT_INIT_SUCCESS, new Bundle());
        return instance;
    }

    public static AdobePassManager getInstance() {
        return instance;
    }

    /**
     * The resource string for an MVPD that wants the rating inside the resource: an RSS item.
     */
    public static String getComcastAuthZResourceStr(String resId, String title, String guid, String rating) {
        // Formatting and lowercasing both use Locale.US, so a rating of "TV-PG" becomes "tv-pg" on
        // any device locale. A null rating gives an empty media:rating element.
        return String.format(Locale.US,
                "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>%s</title>"
                        + "<item><title>%s</title><guid>%s</guid><media:rating scheme=\"urn:v-chip\">%s</media:rating></item>"
                        + "</channel></rss>", resId, title, guid, rating == null ? "" : rating.toLowerCase(Locale.US));
    }

    public AuthResponse checkAuthentionSynch() {
        String mvpd = PayTvSignIn.mvpd();
        // The authentication slot carries the MVPD id string itself; a null id is the
        // not-signed-in case.
        return new AuthResponse(mvpd != null, mvpd, mvpd == null ? "User not authenticated" : null, null, null);
    }

    public AuthResponse checkAuthorizationSynch(String resourceId) {
        String token = PayTvSignIn.authorize(resourceId);
        // On success the token goes into shortToken. The resource id appears only in the failure
        // message.
        return new AuthResponse(token != null, null, token == null ? "User not authorized for " + resourceId : null, token, null);
    }

    public AuthResponse getUserMetadataSync(String key) {
        String value = PayTvSignIn.metadata(key);
        return new AuthResponse(value != null, null, value == null ? "No metadata for " + key : null, null, value);
    }

    public void close() {
        // Keeps an older manager from clearing a newer one made by a later createNew.
        if (instance == this) {
            instance = null;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle bundle) {
        if (event != JalvilixEvents.InternalEvent.HANDLE_ADOBE_COMMAND) {
            return false;
        }
        // bundle must not be null for this event. Command names are matched case-insensitively
        // below.
        String command = bundle.getString("command");
        Bundle extra = bundle.getBundle("commandExtra");
        AnvtLog.d(TAG, "Adobe command: " + command);
        if ("checkAuthN".equalsIgnoreCase(command)) {
            String mvpd = PayTvSignIn.mvpd();
            // When signed in, the MVPD id is sent before EVENT_AUTHENTICATED, so the listener
            // knows the provider by the time it handles the sign-in.
            if (mvpd == null) {
                listener.onAdobePassEvent(AdobePassEvent.EVENT_NOT_AUTHENTICATED, new Bundle());
            } else {
                Bundle b = new Bundle();
                b.putString("mvpd_id", mvpd);
                listener.onAdobePassEvent(AdobePassEvent.EVENT_MVPD_ID, b);
                listener.onAdobePassEvent(AdobePassEvent.EVENT_AUTHENTICATED, new Bundle());
            }
        } else if ("login".equalsIgnoreCase(command)) {
            listener.onAdobePassEvent(AdobePassEvent.EVENT_NEED_MVPD_PICKER, new Bundle());
        } else if ("setSelectedMVPD".equalsIgnoreCase(command) || "loginTempPass".equalsIgnoreCase(command)) {
            selectedMvpd = extra == null ? null : extra.getString("mvpdId");
            Bundle b = new Bundle();
            b.putString("mvpd_id", selectedMvpd);
            listener.onAdobePassEvent(AdobePassEvent.EVENT_MVPD_ID, b);
            listener.onAdobePassEvent(AdobePassEvent.EVENT_NEED_LOGIN_ACTIVITY, b);
        } else if ("logout".equalsIgnoreCase(command)) {
            // The selection is dropped before signing out, so no stale MVPD outlives the logout.
            selectedMvpd = null;
            PayTvSignIn.signOut();
            listener.onAdobePassEvent(AdobePassEvent.EVENT_LOGGED_OUT, new Bundle());
        } else {
            // Unknown commands return false, so other internal listeners may still handle them.
            return false;
        }
        return true;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        // Data events are never consumed here.
        return false;
    }
}
