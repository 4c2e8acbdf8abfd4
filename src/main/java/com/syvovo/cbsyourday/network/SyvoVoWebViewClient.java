package com.syvovo.cbsyourday.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web view client: web pages load in place, other links (mail, phone, store) are handed
 * to the app that handles them.
 */
public class SyvoVoWebViewClient extends WebViewClient {

    private Context mContext;

    public SyvoVoWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // Returning false lets the web view load http and https pages itself. The scheme match
        // ignores case, and a link with no scheme falls through to an intent.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // NEW_TASK is needed because the context may not be an activity.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // True even when no app takes the link, so the web view never tries to load it.
        return true;
    }
}
