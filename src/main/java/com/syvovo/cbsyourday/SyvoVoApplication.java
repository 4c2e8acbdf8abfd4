package com.syvovo.cbsyourday;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.adobe.mobile.Config;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvovo.cbsyourday.models.Market;

import is.gangverk.remoteconfig.RemoteConfig;

/**
 * Holds what the whole app shares: the context, the chosen market, the request queue and the
 * advertiser id.
 */
public class SyvoVoApplication extends Application {

    public static boolean isShowingNoInternetDialog = false;

    private static SyvoVoApplication sInstance;
    private static Market sMarket;
    private static RequestQueue sQueue;
    private static volatile String sAdvertiserId;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sMarket = null;
        sQueue = Volley.newRequestQueue(this);
        Config.setContext(this);
        RemoteConfig.getInstance().init(this);
        // On the first start the city list comes from the global config.
        if (RemoteConfig.getInstance().getConfig() == null) {
            RemoteConfig.getInstance().setConfig(getString(R.string.rc_config_location, "global"));
        }

        // The id may only be asked for off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sAdvertiserId = AdvertisingIdClient.getAdvertisingIdInfo(sInstance).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static Context getContext() {
        return sInstance;
    }

    public static boolean isTablet() {
        return (sInstance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setMarket(Market market) {
        sMarket = market;
    }

    /** The chosen market; after a restart it is built again from the kept config. */
    public static Market getMarket() {
        if (sMarket == null && RemoteConfig.getInstance().getConfig() != null) {
            sMarket = new Market(RemoteConfig.getInstance().getConfig());
        }
        return sMarket;
    }

    public static RequestQueue getQueue() {
        return sQueue;
    }

    /** Null until it has been read, or where the device has none. */
    public static String getAdvertiserId() {
        return sAdvertiserId;
    }
}
