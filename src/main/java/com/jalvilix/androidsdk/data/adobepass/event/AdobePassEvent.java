package com.jalvilix.androidsdk.data.adobepass.event;

/**
 * What the pay-TV sign-in reports to the SDK.
 */
public enum AdobePassEvent {
    /**
     * Sent by AdobePassManager.createNew once the listener is stored.
     */
    EVENT_INIT_SUCCESS,
    EVENT_INIT_FAILED,
    /** bundle "mvpd_id" */
    EVENT_MVPD_ID,
    EVENT_AUTHENTICATED,
    EVENT_NOT_AUTHENTICATED,
    EVENT_NEED_MVPD_PICKER,
    EVENT_NEED_LOGIN_ACTIVITY,
    EVENT_LOGIN_CANCELLED,
    EVENT_LOGGED_OUT,
    EVENT_ERROR
}
