/*
 * Keeps the chosen market's content fresh. setRepeatingAlarm cancels any earlier alarm for this
 * service and, when the current market has a positive refresh interval, schedules an inexact
 * repeating elapsed-time alarm that starts the service. Each start reads the stored market id and
 * asks RemoteConfig to load that market's config. A listener that removes itself afterwards turns
 * the loaded config into the app's Market and sends a local broadcast that screens can listen for.
 */
package com.syvovo.cbsyourday.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.Market;

import is.gangverk.remoteconfig.RemoteConfig;

/**
 * Reloads the chosen market's config on a repeating alarm and tells the screens that the content
 * was updated.
 */
public class RefreshService extends IntentService {

    /**
     * Action of the local broadcast sent after a new Market has been set from a freshly loaded
     * config.
     */
    public static final String BROADCAST_CONTENT_UPDATE_SUCCESS = "localbroadcast.content_update_success";

    public RefreshService() {
        super("RefreshService");
    }

    /** Arms (or re-arms) the alarm every content_refresh_interval seconds of the market. */
    public static void setRepeatingAlarm(Context context) {
        Market market = SyvoVoApplication.getMarket();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and the same Intent give the same PendingIntent on every call, so
        // the cancel below removes an alarm set earlier before a new one is armed.
        PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, RefreshService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(operation);
        // A missing market or an interval of zero or less leaves no alarm at all, because the old
        // one has already been cancelled.
        if (market == null || market.getContentRefreshInterval() <= 0) {
            return;
        }
        // Converts seconds to milliseconds in long arithmetic: an interval of 900 gives 900000 ms,
        // and the first alarm fires one interval from now.
        long interval = market.getContentRefreshInterval() * 1000L;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, operation);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 means no market has been stored yet, and the service then does nothing.
        int marketId = PreferenceManager.getDefaultSharedPreferences(this).getInt("rc_config_location", -1);
        if (marketId == -1) {
            return;
        }
        final Context context = getApplicationContext();
        RemoteConfig.getInstance().addRemoteConfigListener(new RemoteConfig.RemoteConfigListener() {
            @Override
            public void onConfigComplete() {
                // The listener removes itself on completion and on error, so it does not stay
                // registered after this load.
                RemoteConfig.getInstance().removeRemoteConfigListener(this);
                SyvoVoApplication.setMarket(new Market(RemoteConfig.getInstance().getConfig()));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_CONTENT_UPDATE_SUCCESS));
            }

            @Override
            public void onValueUpdated(String key, Object value) {
            }

            @Override
            public void onConfigError(String errorMsg) {
                RemoteConfig.getInstance().removeRemoteConfigListener(this);
            }
        });
        // The listener is added before setConfig starts the load. The config location is the
        // rc_config_location string resource formatted with the market id.
        RemoteConfig.getInstance().setConfig(getString(R.string.rc_config_location, String.valueOf(marketId)));
    }
}
