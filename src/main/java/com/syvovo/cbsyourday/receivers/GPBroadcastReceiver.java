/*
 * Forwards the Google Play install referrer broadcast to the Adobe Mobile Analytics library, which
 * records the install's referral source.
 */
package com.syvovo.cbsyourday.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;

// Google Play broadcast receiver
public class GPBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Analytics.processReferrer(context, intent);
    }
}
