/*
 * Builds one list of analytics handlers from the plugin configuration and fans each SDK callback
 * out to every handler in list order. The constructor adds the fixed entries and those of active
 * plugins, then calls initialize() on each only after all are built. Video, internal and data
 * events are forwarded to all handlers, while a request stops at the first handler that answers.
 * pause(), resume() and release() map the app lifecycle onto each handler's release() and reset(),
 * and release() also empties the list.
 */
package com.jalvilix.androidsdk.data;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.ComScoreManager;
import com.jalvilix.androidsdk.data.analytics.ConvivaManager;
import com.jalvilix.androidsdk.data.analytics.HeartbeatTracker;
import com.jalvilix.androidsdk.data.analytics.MobileTestReporter;
import com.jalvilix.androidsdk.data.analytics.NielsenEventHandler;
import com.jalvilix.androidsdk.data.analytics.RealTimeAnalyticsManager;
import com.jalvilix.androidsdk.data.analytics.SmartXmlTracker;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.data.heartbeat.NielsenMetadataManager;
import com.jalvilix.androidsdk.data.nielsen.NielsenDcrTracker;
import com.jalvilix.androidsdk.data.nielsen.NielsenTvrTracker;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Owns the analytics handlers of the active plugins and passes every SDK event to all of them.
 * The MacroManager is created first, because the handlers read it when they are built.
 */
public class AnalyticsManager implements JalvilixGlobals.JalvilixVideoEventListener,
        JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixDataEventListener {
    private static final String TAG = "AnalyticsManager";

    /**
     * List order is dispatch order: the MacroManager first, the plugin handlers next, and
     * SmartXmlTracker last.
     */
    private final ArrayList<NielsenEventHandler> handlers = new ArrayList<>();

    public AnalyticsManager(Context context) {
        handlers.add(new MacroManager());

        // Each check below adds handlers only for an active plugin; with none active the list
        // holds just the MacroManager and SmartXmlTracker.
        JalvilixConfig.Plugins plugin = JalvilixConfig.getInstance().plugin;
        if (plugin.isActive(JalvilixConfig.Plugin.comscore)) {
            handlers.add(new ComScoreManager(context));
        }
        if (plugin.isActive(JalvilixConfig.Plugin.conviva)) {
            handlers.add(new ConvivaManager(context));
        }
        if (plugin.isActive(JalvilixConfig.Plugin.nielsenDCR)) {
            handlers.add(new NielsenDcrTracker(context));
        }
        if (plugin.isActive(JalvilixConfig.Plugin.nielsenTVR)) {
            handlers.add(new NielsenTvrTracker(context));
        }
        if (plugin.isActive(JalvilixConfig.Plugin.jalvilixRT)) {
            handlers.add(new RealTimeAnalyticsManager(context));
        }
        if (plugin.isActive(JalvilixConfig.Plugin.jalvilixMobileTest)) {
            handlers.add(new MobileTestReporter());
        }
        if (plugin.isActive(JalvilixConfig.Plugin.heartbeat)) {
            // One metadata manager is added as a handler, so it sees every event itself, and is
            // also handed to the heartbeat tracker, which works on that same instance.
            NielsenMetadataManager nielsenMetadata = new NielsenMetadataManager();
            handlers.add(nielsenMetadata);
            handlers.add(new HeartbeatTracker(nielsenMetadata));
        }
        handlers.add(new SmartXmlTracker());

        // Runs in list order once every handler has been built, so no handler is initialized
        // before the list is complete.
        for (NielsenEventHandler h : handlers) {
            h.initialize();
        }
        AnvtLog.d(TAG, handlers.size() + " analytics handlers");
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        for (NielsenEventHandler h : handlers) {
            h.onVideoEvent(event, bundle);
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle bundle) {
        for (NielsenEventHandler h : handlers) {
            h.onInternalEvent(event, bundle);
        }
        // Per InternalEventListener, false leaves the event unconsumed, so listeners after this
        // manager still receive it.
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        for (NielsenEventHandler h : handlers) {
            h.onDataEvent(event, message, bundle);
        }
        return false;
    }

    /**
     * The first non-null answer of the handlers (only the Nielsen trackers answer).
     */
    public JSONObject sendNielsenRequest(NielsenEventHandler.NielsenUrlType type, JSONObject content) {
        for (NielsenEventHandler h : handlers) {
            // Asked in list order; when no handler answers, or after release() has emptied the
            // list, the result is null.
            JSONObject result = h.handleNielsenRequest(type, content);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** The app went to the background. */
    public void pause() {
        for (NielsenEventHandler h : handlers) {
            // Handlers are released but stay in the list, so resume() can reset the same objects.
            h.release();
        }
    }

    /** The app came back to the foreground. */
    public void resume() {
        for (NielsenEventHandler h : handlers) {
            h.reset();
        }
    }

    public void release() {
        for (NielsenEventHandler h : handlers) {
            h.release();
        }
        // After this, events, requests, pause() and resume() reach no handler.
        handlers.clear();
    }
}
