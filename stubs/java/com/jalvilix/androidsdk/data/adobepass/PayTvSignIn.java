/*
 * Stand-in for the pay-TV sign-in service (the vendor's access-enabler library and its servers)
 * that the video SDK's AdobePassManager wraps; not part of this build. Plain: nobody is signed in
 * until a caller signs in here (a test, standing for the provider's login page). A signed-in
 * viewer is authorized for every resource and given a short token.
 */
package com.jalvilix.androidsdk.data.adobepass;

public final class PayTvSignIn {
    private static String mvpd;
    private static String zip;

    private PayTvSignIn() {
    }

    /** The viewer signs in with their TV provider (and has this home zip). */
    public static synchronized void signIn(String mvpdId, String homeZip) {
        mvpd = mvpdId;
        zip = homeZip;
    }

    public static synchronized void signOut() {
        mvpd = null;
        zip = null;
    }

    /** The signed-in provider, or null. */
    public static synchronized String mvpd() {
        return mvpd;
    }

    /** A short-lived token for the resource, or null when nobody is signed in. */
    public static synchronized String authorize(String resourceId) {
        return mvpd == null ? null : "st-" + Integer.toHexString((mvpd + "|" + resourceId).hashCode());
    }

    public static synchronized String metadata(String key) {
        return mvpd != null && key.toLowerCase().contains("zip") ? zip : null;
    }
}
