/*
 * Stand-in for the is.gangverk remote config library (not served by any registry): a small working
 * replacement written from the app's calls. It loads a JSON config from a URL off the main thread,
 * keeps the last good one across restarts, and tells its listeners on the main thread.
 */
package is.gangverk.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class RemoteConfig {

    public interface RemoteConfigListener {
        void onConfigComplete();
        void onValueUpdated(String key, Object value);
        void onConfigError(String errorMsg);
    }

    private static final String PREFS = "remoteconfig";
    private static final String KEY_CONFIG = "config";
    private static RemoteConfig sInstance;

    // Copied on each change, so a listener may remove itself while it is being told.
    private final List<RemoteConfigListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences mPrefs;
    private JSONObject mConfig;

    public static synchronized RemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteConfig();
        }
        return sInstance;
    }

    /** Restores the last good config kept by an earlier run. */
    public void init(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mConfig = null;
        String kept = mPrefs.getString(KEY_CONFIG, null);
        try {
            mConfig = kept == null ? null : new JSONObject(kept);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The last good config; null before one has loaded. */
    public JSONObject getConfig() {
        return mConfig;
    }

    public void addRemoteConfigListener(RemoteConfigListener listener) {
        mListeners.add(listener);
    }

    public void removeRemoteConfigListener(RemoteConfigListener listener) {
        mListeners.remove(listener);
    }

    /** Loads the config at url; the listeners hear of each changed value, then of the end. */
    public void setConfig(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject config = new JSONObject(download(url));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loaded(config);
                        }
                    });
                } catch (final Exception e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (RemoteConfigListener listener : mListeners) {
                                listener.onConfigError(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void loaded(JSONObject config) {
        JSONObject old = mConfig;
        mConfig = config;
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_CONFIG, config.toString()).apply();
        }
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = config.opt(key);
            if (old == null || !String.valueOf(value).equals(String.valueOf(old.opt(key)))) {
                for (RemoteConfigListener listener : mListeners) {
                    listener.onValueUpdated(key, value);
                }
            }
        }
        for (RemoteConfigListener listener : mListeners) {
            listener.onConfigComplete();
        }
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } finally {
            connection.disconnect();
        }
    }
}
