/*
 * Exposes the SDK's public API through delegate objects and routes work and events between the
 * host app, the video session and the plugin managers. The constructor wires the listener lists,
 * builds the user agent and starts a daemon thread that runs queued commands in FIFO order. Public
 * calls either act on the current VideoSession at once or add a PendingCommand through
 * enqueueCommand, which refuses commands until request handling has started. The three dispatch
 * methods offer each event to their listener list in order and stop at the first listener that
 * returns true. close stops the thread, releases the managers and the player, and empties every
 * listener list.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.data.AnalyticsManager;
import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.PlayableLoader;
import com.jalvilix.androidsdk.data.adobepass.AdobePassManager;
import com.jalvilix.androidsdk.data.adobepass.event.AdobePassEvent;
import com.jalvilix.androidsdk.data.adobepass.event.AdobePassListener;
import com.jalvilix.androidsdk.data.analytics.NielsenEventHandler;
import com.jalvilix.androidsdk.data.api.JalvilixApiV2;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles creation of all required resources for API function accesses.
 * */
public class JalvilixSDKImpl extends JalvilixSDK {

    /**
     * Built from JalvilixSDK, not this subclass, so log lines show the tag "JalvilixSDK".
     */
    private static final String LOG_TAG = JalvilixSDK.class.getSimpleName();

    //********************************************************************************************
    // private class variables
    //********************************************************************************************
    private final LinkedBlockingDeque<PendingCommand> pendingCommands = new LinkedBlockingDeque<>();
    /**
     * Created in the constructor but started only by startRequestHandling, once the optional
     * adobepass prerequisite is met.
     */
    private Thread requestThread;
    /**
     * Set true just before the request thread starts and false in close. It gates both
     * enqueueCommand and the consumer loop, so commands issued before start or after close are
     * refused rather than queued.
     */
    private boolean running = false;

    /**
     * Order in these three lists matters, because dispatch stops at the first listener that
     * handles an event. Listeners added at construction come first, and initPlayer later puts the
     * VideoSession at index 0 of the video and internal lists.
     */
    private ArrayList<JalvilixGlobals.JalvilixVideoEventListener> videoEventListeners;
    private ArrayList<JalvilixEvents.InternalEventListener> internalEventListeners;
    private ArrayList<JalvilixGlobals.JalvilixDataEventListener> dataEventListeners;

    private AnalyticsManager analyticsManager;
    /**
     * Null until VideoAPIImpl.initPlayer succeeds and again after close. Most video delegate calls
     * check it and return false or null while it is null.
     */
    private VideoSession player;

    /**
     * Stays null when the adobepass plugin is inactive or AdobePassManager.createNew returns null.
     */
    private AdobePassManager adobePassManager;


    /**
     * Work items run on the request thread. HANDLE_NEW_EVENT is queued by dispatchInternalEvent,
     * and the others by the API delegates below.
     */
    enum Command {
        ADOBE_CHECK_AUTHN,
        ADOBE_LOGIN,
        ADOBE_LOGIN_TEMPPASS,
        ADOBE_LOGOUT,
        ADOBE_SET_SELECTED_MVPD,
        JALVILIX_GET_MCP_FEED,
        PLAY_MCP,
        PLAY_MCP_DIRECT,
        STOP,
        HANDLE_NEW_EVENT;
    }

    //********************************************************************************************
    // Constructors
    //********************************************************************************************

    public JalvilixSDKImpl(Context context, JalvilixGlobals.JalvilixVideoEventListener videoEventListener, JalvilixGlobals.JalvilixDataEventListener dataEventListener){
        // initialize video, internal and data event listener lists
        videoEventListeners = new ArrayList<>();
        internalEventListeners = new ArrayList<>();
        dataEventListeners = new ArrayList<>();

        // Set USER_AGENT
        JalvilixNetwork.userAgent = "ANVSDK Android/" + getSDKVersion() +
                " (Linux; Android " + Build.VERSION.RELEASE +
                "; " + Build.MODEL + ") ";

        // Initialize API delegates
        adobepass = new AdobePassAPIImpl();
        // These delegate fields belong to the JalvilixSDK base class. Each one is an inner class
        // below, so it can reach this instance's queue, player and dispatch methods.
        analytics = new AnalyticsAPIImpl();
        jalvilix = new JalvilixAPIImpl();
        ccast = new CCastAPIImpl();
        network = new NetworkAPIImpl();
        video = new VideoAPIImpl();

        // Initialize thread that handles queued requests
        requestThread = new Thread(new RequestHandler());
        requestThread.setName("JalvilixSDK Request Handler");
        // As a daemon thread it does not keep the process alive on its own.
        requestThread.setDaemon(true);


        // add given listeners to the lists
        videoEventListeners.add(videoEventListener);
        dataEventListeners.add(dataEventListener);

        // JalvilixApiV2 is added to the internal and data lists but not to the video list.
        JalvilixApiV2 jalvilixApiV2 = JalvilixApiV2.create(context);

        // register it for both internal events and data events
        internalEventListeners.add(jalvilixApiV2);
        dataEventListeners.add(jalvilixApiV2);

        // initialize adobepass manager
        if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)){
            // Creation is attempted only when the adobepass plugin is active. A null result leaves
            // the manager out of both lists, and startRequestHandling then keeps returning early.
            adobePassManager = AdobePassManager.createNew(context, new AdobePassEventListener());
            if(adobePassManager != null) {
                internalEventListeners.add(adobePassManager);
                dataEventListeners.add(adobePassManager);
            }
        }

        // initialize analytics manager
        analyticsManager = new AnalyticsManager(context);
        // AnalyticsManager is added last to all three lists, so it sees an event only when no
        // earlier listener handled it.
        videoEventListeners.add(analyticsManager);
        internalEventListeners.add(analyticsManager);
        dataEventListeners.add(analyticsManager);

        // Request handling may not start here. When the adobepass plugin is active it waits for
        // EVENT_INIT_SUCCESS in AdobePassEventListener, and until then enqueueCommand returns
        // false.
        startRequestHandling();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean close(){

        // Clearing running makes the consumer loop leave its 100 ms wait and end after its current
        // drain.
        running = false;

        // The consumer holds this lock for a whole drain, so this clear waits until any commands
        // already being run have finished. Whatever is still queued after that is discarded.
        synchronized (pendingCommands){
            pendingCommands.clear();
        }

        try{
            // Waits at most 500 ms for the request thread to end. The interrupt is ignored, and
            // teardown goes on either way.
            requestThread.join(500);
        } catch(InterruptedException e){
        }

        if(player != null){
            player.close();
            player = null;
        }

        if(adobePassManager != null){
            adobePassManager.close();
            adobePassManager = null;
        }

        if(analyticsManager != null){
            analyticsManager.release();
            analyticsManager = null;
        }

        // Replacing the lists, rather than leaving the old ones, means any later dispatch reaches
        // no listener and returns false.
        videoEventListeners = new ArrayList<>();
        internalEventListeners = new ArrayList<>();
        dataEventListeners = new ArrayList<>();

        // Returns true whatever happened above.
        return true;
    }

//============================================================================
// Activity Lifecycle Handling
//============================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy(){
        // Destroying the activity fully closes the SDK. The instance cannot process commands again
        // afterwards, because running stays false.
        close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause(){

        // Pauses the adobepass manager, then analytics, then the player. onResume runs them in the
        // reverse order.
        if(adobePassManager != null) adobePassManager.onPause();
        if(analyticsManager != null) analyticsManager.pause();
        if (player != null) player.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(){
        // Resumes the player first, then the managers, and finally the UI set by initPlayer.
        if (player != null)  player.onResume();

        if(adobePassManager != null) {
            adobePassManager.onResume();
        }

        if(analyticsManager != null) analyticsManager.resume();

        if(ui != null) ui.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed(){

    }
//============================================================================
// Internal commands
//============================================================================

    /**
     * Adds command to queue to be handled by request handling thread
     */
    protected boolean enqueueCommand(Command command, Bundle bundle, Object extra){

        // Returns false, without queueing, before the request thread has started or after close.
        // Delegates that return this value pass the refusal on to the caller.
        if(!running)
            return false;

        // The deque is unbounded and thread-safe, so this call returns at once without the lock
        // the consumer holds while draining.
        pendingCommands.add(new PendingCommand(command, bundle, extra));
        return true;
    }

    /**
     * Called from the constructor and again on EVENT_INIT_SUCCESS. The running check keeps a
     * second call from starting the same thread twice, which Thread.start would reject.
     */
    private void startRequestHandling(){

        if(running)
            return;

        // do not continue if adobe pass is needed but manager is not created
        if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                && AdobePassManager.getInstance() == null){
            // With the adobepass plugin active, handling waits until the AdobePassManager
            // singleton exists. AdobePassEventListener retries the start after the manager reports
            // EVENT_INIT_SUCCESS.
            return;
        }

        // start handling requests
        running = true;
        // After the thread starts, SdkReadyNotifier is posted to the main looper with a 100 ms
        // delay, so it always runs on the UI thread and never inside this call.
        requestThread.start();

        // run the ready task on the main thread
        new Handler(Looper.getMainLooper()).postDelayed(new SdkReadyNotifier(this), 100);
    }

    /**
     * Translates AdobePassManager callbacks into data events for the data listener chain, and
     * keeps the MVPD id in JalvilixConfig user info.
     */
    private class AdobePassEventListener implements AdobePassListener {

        @Override
        public boolean onAdobePassEvent(AdobePassEvent event, Bundle bundle){
            // Initialization success is also the trigger that finally starts request handling when
            // the constructor had to defer it.
            if(event == AdobePassEvent.EVENT_INIT_SUCCESS){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_SUCCESS, "AdobePass has been initialized.", new Bundle());
                startRequestHandling();
            } else if(event == AdobePassEvent.EVENT_INIT_FAILED){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_FAILED, "AdobePass could not been initialized.", new Bundle());
            } else if(event == AdobePassEvent.EVENT_MVPD_ID){
                // The id arrives under "mvpd_id" and is republished under "mvpdId", after being
                // stored in user info for other components to read.
                String mvpdId = bundle.getString("mvpd_id");
                JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdId, mvpdId);
                Bundle eventBundle = new Bundle();
                eventBundle.putString("mvpdId", mvpdId);
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID, "MVPD ID", eventBundle);
            } else if(event == AdobePassEvent.EVENT_AUTHENTICATED){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_USER_AUTHENTICATED, "User is authenticated.", new Bundle());
            } else if(event == AdobePassEvent.EVENT_NOT_AUTHENTICATED){
                // When the user is not authenticated, any stored MVPD id is cleared to an empty
                // string, and listeners get authenticated=false with an empty mvpdId.
                JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdId, "");
                Bundle eventBundle = new Bundle();
                eventBundle.putBoolean("authenticated", false);
                eventBundle.putString("mvpdId", "");
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_USER_NOT_AUTHENTICATED, "User is not authenticated.", eventBundle);
            } else if(event == AdobePassEvent.EVENT_NEED_MVPD_PICKER){
                // Only the picker and login-view events return the dispatch result, which tells
                // the manager whether some data listener took on showing that UI.
                return dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_MVPD_PICKER_NEEDED, "Adobe needs picker activity.", bundle);
            } else if(event == AdobePassEvent.EVENT_NEED_LOGIN_ACTIVITY){
                return dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_LOGIN_VIEW_NEEDED, "Adobe needs login activity.", bundle);
            } else if(event == AdobePassEvent.EVENT_LOGIN_CANCELLED){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_LOGIN_CANCELLED, "Adobe login process has been cancelled by user.", bundle);
            } else if(event == AdobePassEvent.EVENT_LOGGED_OUT){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_USER_LOGGED_OUT, "User is logged out.", new Bundle());
            } else if(event == AdobePassEvent.EVENT_ERROR){
                dispatchDataEvent(JalvilixGlobals.DataEvent.ADOBEPASS_ERROR, "AdobePass has encountered an error.", bundle);
            }
            // Events handled above, and any unlisted event, report false to the manager.
            return false;
        }
    }

    /**
     * Immutable queue entry. The bundle is null for commands that need no parameters, and extra
     * carries JalvilixPlaybackOptions only for PLAY_MCP and PLAY_MCP_DIRECT.
     */
    private class PendingCommand{

        protected final Command command;
        protected final Bundle bundle;
        protected final Object extra;

        public PendingCommand(Command command, Bundle bundle, Object extra){
            this.command = command;
            this.bundle = bundle;
            this.extra = extra;
        }
    }

    /**
     * Runs on requestThread. Commands execute one at a time in the order they were enqueued, so a
     * STOP queued before a PLAY_* always runs first.
     */
    private class RequestHandler implements Runnable{

        @Override
        public void run() {

           // Consumer loop for the command queue. It holds the pendingCommands lock while it
           // drains the whole queue and runs each command, including network loads and listener
           // dispatch. enqueueCommand adds to the queue without that lock, so it does not wait.
           while(running){

               synchronized (pendingCommands){
                   while(pendingCommands.isEmpty() && running){
                       try{
                           // Nothing in this class calls notify, so new commands are noticed by
                           // polling every 100 ms.
                           pendingCommands.wait(100);
                       } catch(InterruptedException e){
                       }
                   }

                   while(!pendingCommands.isEmpty() ){
                       PendingCommand pending = pendingCommands.removeFirst();

                       // Loads the playlist for the id under "mcpId" with the playback options
                       // from extra. The list in f1 and the Playable in f2 go to loadPlaylist
                       // together. A null result or an empty list is only logged.
                       if(pending.command == Command.PLAY_MCP){
                           Duple<ArrayList<Playable>, Playable> result =
                                   PlayableLoader.loadByMcpId(pending.bundle.getString("mcpId"), (JalvilixPlaybackOptions) pending.extra);
                           if(result != null && result.f1.size() > 0){
                               ArrayList<Playable> playables = result.f1;
                               player.loadPlaylist(playables, result.f2);
                           } else {
                               AnvtLog.e(LOG_TAG, "Playlist to be played is empty.");
                           }
                       } else if(pending.command == Command.PLAY_MCP_DIRECT){
                           // Same as PLAY_MCP, except that the string under "mcpId" goes to
                           // PlayableLoader.loadFromJson instead of loadByMcpId.
                           Duple<ArrayList<Playable>, Playable> result
                                   = PlayableLoader.loadFromJson(pending.bundle.getString("mcpId"), (JalvilixPlaybackOptions) pending.extra);
                           if(result != null && result.f1.size() > 0){
                               ArrayList<Playable> playables = result.f1;
                               player.loadPlaylist(playables, result.f2);
                           } else {
                               AnvtLog.e(LOG_TAG, "Playlist to be played is empty.");
                           }
                       } else if(pending.command == Command.HANDLE_NEW_EVENT){
                           String event_id = pending.bundle.getString("id");
                           String channel_id = pending.bundle.getString("channelId");
                           // Bundle.getString with a default also returns "mcpid" when the key
                           // maps to null. That happens when dispatchInternalEvent copied a
                           // missing "type".
                           String type = pending.bundle.getString("type", "mcpid");

                           // The last argument is true only for type "mcpid" in any case: "MCPID"
                           // gives true, and any other type gives false.
                           PlayableLoader.publishProgramMetadata(event_id, channel_id, type.equalsIgnoreCase("mcpid"));
                       } else if(pending.command == Command.STOP){
                           // Relies on initPlayer having set player. VideoAPIImpl.stop and load
                           // queue STOP only after checking that it is not null.
                           player.stopVideo(true);
                       } else if(pending.command == Command.ADOBE_CHECK_AUTHN) {
                           // Each adobepass command is turned into a HANDLE_ADOBE_COMMAND internal
                           // event, handled synchronously on this thread.
                           sendAdobeCommand("checkAuthN", null);
                       } else if(pending.command == Command.ADOBE_LOGIN){
                           sendAdobeCommand("login", null);
                       } else if(pending.command == Command.ADOBE_LOGIN_TEMPPASS){
                           sendAdobeCommand("loginTempPass", pending.bundle);
                       } else if(pending.command == Command.ADOBE_LOGOUT){
                           // This runs on the handler thread. video.stop() adds STOP to the
                           // same queue, and the drain runs it after this logout command.
                           video.stop();
                           sendAdobeCommand("logout", null);
                       } else if(pending.command == Command.ADOBE_SET_SELECTED_MVPD){
                           sendAdobeCommand("setSelectedMVPD", pending.bundle);
                       } else if(pending.command == Command.JALVILIX_GET_MCP_FEED){
                           fetchMcpFeeds(pending.bundle);
                       }
                   }
               }
           }
        }
    }

    /**
     * Wraps a command name and an optional extra bundle, which may be null, into one bundle, then
     * offers it to the internal listeners in list order.
     */
    private void sendAdobeCommand(String command, Bundle extra){
        Bundle bundle = new Bundle();
        bundle.putString("command", command);
        // Stored under "commandExtra" even when null, so a listener must check for a missing
        // extra.
        bundle.putBundle("commandExtra", extra);
        this.dispatchInternalEvent(JalvilixEvents.InternalEvent.HANDLE_ADOBE_COMMAND, bundle);
    }

    /**
     * Fetches each URL in list order and dispatches one MCP_FEED_READY event per feed that returns
     * text. With two URLs where only the second answers, exactly one event is sent.
     */
    private void fetchMcpFeeds(Bundle bundle) {
        ArrayList<String> urls = bundle.getStringArrayList("urls");
        for(String url: urls){
            String feedContent = null;
            // Blocks the request thread for the whole download, so later queued commands wait
            // until every URL has been tried.
            feedContent = JalvilixNetwork.wgetText(url, 3);
            // A failed fetch is skipped silently. No event is dispatched for that URL.
            if(feedContent == null)
                continue;
            Bundle eventBundle = new Bundle();
            eventBundle.putString("mcpFeed", feedContent);
            eventBundle.putString("url", url.toString());
            // The feed text and its source URL go out together, so listeners can tell concurrent
            // feeds apart.
            dispatchDataEvent(JalvilixGlobals.DataEvent.MCP_FEED_READY, "MCP Feed is ready", eventBundle);
        }

    }

    //============================================================================
    // Event and Data handling
    //============================================================================

    /**
     * Passes the event to the video listeners until one handles it. An unhandled
     * playback error of a live playable falls back to its failover channel.
     */
    public boolean dispatchVideoEvent(JalvilixGlobals.VideoEvent event, Bundle eventBundle){
        // A null bundle becomes an empty one, so listeners never receive null.
        if(eventBundle == null){
            eventBundle = new Bundle();
        }

        // The VideoSession sits at index 0 once initPlayer has run, so it sees events before
        // caller and analytics listeners.
        for(JalvilixGlobals.JalvilixVideoEventListener listener: videoEventListeners){
            boolean handled = listener.onVideoEvent(event, eventBundle);
            if(handled){
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + event);
                return true;
            }
        }

        // Failover is tried only when no listener handled a playback error and a player exists.
        // Handled errors, other events and a missing player all end in the final return false.
        if( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR && player != null){
            Playable playable = player.getCurrentPlayable();
            // VOD playables and a missing current playable skip failover and return false. Only
            // live playables can switch channel.
            if(playable != null && !playable.isVod()){
                // A live playable without "mcpFailoverChannel" reports VIDEO_FAILOVER_FAILURE and
                // still returns true, so the error counts as handled whether or not a data
                // listener handled that event.
                if(playable.getExtraInfo().getString("mcpFailoverChannel") == null){
                    dispatchDataEvent(JalvilixGlobals.DataEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                    return true;
                }
                String failoverChannel = playable.getExtraInfo().getString("mcpFailoverChannel");
                Bundle bundle = new Bundle();
                bundle.putString("failoverchannel", failoverChannel);
                // Data listeners are told the channel under "failoverchannel" first. If one
                // returns true, it takes over the switch and the SDK loads nothing itself.
                boolean result = dispatchDataEvent(JalvilixGlobals.DataEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + failoverChannel, bundle);
                if(result)
                    return true;
                JalvilixPlaybackOptions jalvilixPlaybackOptions =  playable.getJalvilixPlaybackOptions();
                // Resumes the failover channel at the playable's "seekTo" extra, or 0 when absent.
                // The playable's own options object is changed before it is passed to load.
                jalvilixPlaybackOptions.videoInfo.startFromInSec = playable.getExtraInfo().getLong("seekTo", 0);
                // Goes through the normal load path, which dispatches VIDEO_LOAD_STARTED, queues
                // STOP and then PLAY_MCP for the failover channel id.
                video.load(failoverChannel, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, jalvilixPlaybackOptions);

                return true;
            } else {
                return false;
            }
        }
        return false;
    };

    /**
     * Passes the event to the internal listeners until one handles it.
     */
    public boolean dispatchInternalEvent(JalvilixEvents.InternalEvent event, Bundle eventBundle){
        if(eventBundle == null){
            eventBundle = new Bundle();
        }

        // EVENT_NEW_EVENT is queued as HANDLE_NEW_EVENT before the listener chain runs and
        // whatever the chain returns, so program metadata is published even if a listener handles
        // the event.
        if(event == JalvilixEvents.InternalEvent.EVENT_NEW_EVENT){
            Bundle b = new Bundle();
            b.putString("id", eventBundle.getString("id"));
            // Requires a player with a current playable, whose "upload_id" extra becomes the
            // channel id.
            b.putString("channelId", player.getCurrentPlayable().getExtraInfo().getString("upload_id"));
            b.putString("type", eventBundle.getString("type"));
            enqueueCommand(Command.HANDLE_NEW_EVENT, b, null);
        }

        // Stops at the first listener returning true. The queued HANDLE_NEW_EVENT runs later on
        // the request thread either way.
        for(JalvilixEvents.InternalEventListener listener: internalEventListeners){
            boolean handled = listener.onInternalEvent(event, eventBundle);
            if(handled){
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the event to the data listeners until one handles it.
     */
    public boolean dispatchDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle eventBundle){
        // A null bundle becomes an empty one. load relies on this when it passes null with
        // VIDEO_LOAD_STARTED.
        if(eventBundle == null){
            eventBundle = new Bundle();
        }

        // Runs on the calling thread, which may be the request thread, the main thread or the
        // AdobePassManager callback thread.
        for(JalvilixGlobals.JalvilixDataEventListener listener: dataEventListeners){
            boolean handled = listener.onDataEvent(event, message, eventBundle);
            if(handled){
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    //============================================================================
    // Delegate implementations
    //============================================================================

    public class AdobePassAPIImpl extends AdobePassAPI{

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean checkAuthN(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::checkAuthN:");

            // Every adobepass delegate method repeats this guard. Calls are refused when the
            // plugin is inactive or the manager singleton does not exist yet.
            if(!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                    || AdobePassManager.getInstance() == null){
                AnvtLog.e(LOG_TAG, "AdobePass manager is not initialized for this user.");
                return false;
            }

            // Returns the enqueue result, so true means only that the check was queued. The
            // outcome comes later as a data event from AdobePassEventListener.
            return enqueueCommand(Command.ADOBE_CHECK_AUTHN, null, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean login(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::login:");

            if(!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                    || AdobePassManager.getInstance() == null){
                AnvtLog.e(LOG_TAG, "AdobePass manager is not initialized for this user.");
                return false;
            }

            return enqueueCommand(Command.ADOBE_LOGIN, null, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean loginTempPass(String mvpdId){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::loginTempPass:" + mvpdId);

            if(!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                    || AdobePassManager.getInstance() == null){
                AnvtLog.e(LOG_TAG, "AdobePass manager is not initialized for this user.");
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("mvpdId", mvpdId);

            // The temp-pass login carries the MVPD id in its bundle, which sendAdobeCommand
            // forwards as "commandExtra".
            return enqueueCommand(Command.ADOBE_LOGIN_TEMPPASS, bundle, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean logout(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::logout:");

            if(!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                    || AdobePassManager.getInstance() == null){
                AnvtLog.e(LOG_TAG, "AdobePass manager is not initialized for this user.");
                return false;
            }

            // Logout also stops playback, but only when the command runs on the request thread,
            // not at this call.
            return enqueueCommand(Command.ADOBE_LOGOUT, null, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean setSelectedMVPD(String mvpdId){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::setSelectedMVPD:" + mvpdId);

            if(!JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)
                    || AdobePassManager.getInstance() == null){
                AnvtLog.e(LOG_TAG, "AdobePass manager is not initialized for this user.");
                return false;
            }

            // Rejects both a Java null and the literal text "null" in any case, for example
            // "NULL".
            if(mvpdId == null || mvpdId.equalsIgnoreCase("null")){
                AnvtLog.e(LOG_TAG, "Please don't set mvpd to null.");
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("mvpdId", mvpdId);
            return enqueueCommand(Command.ADOBE_SET_SELECTED_MVPD, bundle, null);
        }
    }

    //============================================================================
    // AnalyticsAPI
    //============================================================================
    public class AnalyticsAPIImpl extends AnalyticsAPI{

        /**
         * {@inheritDoc}
         */
        @Override
        public String getNielsenUserOptOutUrl(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::getNielsenUserOptOutUrl()");

            // Unlike most delegate calls, this one is synchronous: it asks AnalyticsManager
            // directly on the calling thread instead of going through the queue.
            JSONObject obj = analyticsManager.sendNielsenRequest(NielsenEventHandler.NielsenUrlType.NIELSEN_GET_OPT_OUT_URL, null);
            // Returns null when there is no response or the response has no "optOutUrl" key.
            if(obj != null && obj.has("optOutUrl")){
                return obj.optString("optOutUrl", null);
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean setNielsenUserOptOutUrl(String url){

            AnvtLog.d(LOG_TAG, "JalvilixSDK::setNielsenUserOptOutUrl() " + url);
            JSONObject obj = new JSONObject();

            try{
                // The URL goes in a one-key JSON object under "optOutUrl", the same key
                // getNielsenUserOptOutUrl reads back.
                obj.put("optOutUrl", url);

            } catch(JSONException e){
                e.printStackTrace();
                return false;
            }

            analyticsManager.sendNielsenRequest(NielsenEventHandler.NielsenUrlType.NIELSEN_SET_OPT_OUT_URL, obj);

            // true means only that the request was sent, because the sendNielsenRequest result is
            // ignored.
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Jalvilix API Delegate
    ///////////////////////////////////////////////////////////////////////////

    public class JalvilixAPIImpl extends JalvilixAPI{

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean close(){
            // Same teardown as the SDK-level close and onDestroy.
            return JalvilixSDKImpl.this.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getMCPFeed(ArrayList<String> urls){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::getMCPFeed() " + urls );
            if(urls == null){
                AnvtLog.e(LOG_TAG, "JalvilixSDK::getMCPFeed: Please don't set urls to null.");
                return false;
            }

            // Only syntax is checked here. Reachability is found out later in fetchMcpFeeds, where
            // failures are skipped silently.
            for(String url : urls){
                try{
                    URL uri = new URL(url);
                } catch(MalformedURLException e){
                    AnvtLog.e(LOG_TAG, "JalvilixSDK::getMCPFeed: Bad url for mcp feed: " + url);
                    return false;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("urls", urls);

            // An empty list passes validation and queues a command that dispatches nothing.
            return enqueueCommand(Command.JALVILIX_GET_MCP_FEED, bundle, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CCast API Delegate
    ///////////////////////////////////////////////////////////////////////////

    public class CCastAPIImpl extends CCastAPI{

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean sendCustomMessage(String message){
            AnvtLog.d(LOG_TAG,"JalvilixSDK::sendCustomMessage: " + message);

            // Sends the message straight through the current VideoSession. It is refused while
            // initPlayer has not run or after close.
            if(JalvilixSDKImpl.this.player == null){
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.sendCustomMessage(message);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Network API Delegate
    ///////////////////////////////////////////////////////////////////////////

    public class NetworkAPIImpl extends NetworkAPI{

        /**
         * {@inheritDoc}
         */
        @Override
        public void setUserAgent(String str){

            AnvtLog.d(LOG_TAG, "JalvilixSDK::setUserAgent: " + str);
            // Replaces the user agent that the constructor built from the SDK version, OS release
            // and device model.
            JalvilixNetwork.userAgent = str;
        }

    }
    ///////////////////////////////////////////////////////////////////////////
    // Video API Delegate
    ///////////////////////////////////////////////////////////////////////////


    public class VideoAPIImpl extends VideoAPI{

        /*
        * (non-Javadoc)
        * @see VideoAPI#initPlayer(android.content.Context, JalvilixPlayerUI)
        */
        @Override
        public boolean initPlayer(Context context, JalvilixPlayerUI playerUI){
            AnvtLog.d(LOG_TAG,"JalvilixSDK::initPlayer:");

            // Returns false with no side effects when either argument is null, and any existing
            // session is kept.
            if(context == null || playerUI == null){
                AnvtLog.e(LOG_TAG, "Player initialization is failed. Do not pass null parameters");
                return false;
            } else {
                // Each call creates a new session and puts it at the front of both listener lists.
                // An earlier session is closed and unregistered first.
                if (JalvilixSDKImpl.this.player != null) {
                    JalvilixSDKImpl.this.videoEventListeners.remove(JalvilixSDKImpl.this.player);
                    JalvilixSDKImpl.this.internalEventListeners.remove(JalvilixSDKImpl.this.player);
                    JalvilixSDKImpl.this.player.close();
                }
                JalvilixSDKImpl.this.player = new VideoSession(context, playerUI);
                // AnvtLog is also pointed at the new session.
                AnvtLog.setPlayer(JalvilixSDKImpl.this.player);
                JalvilixSDKImpl.this.videoEventListeners.add(0, JalvilixSDKImpl.this.player);
                JalvilixSDKImpl.this.internalEventListeners.add(0, JalvilixSDKImpl.this.player);

                // The UI is stored so that onResume can resume it. Its ad full-screen button is
                // hidden and disabled, PLAY and PAUSE overlay icons are set to null, and the
                // control bar FULLSCREEN button is made visible.
                JalvilixSDKImpl.this.ui = playerUI;
                JalvilixSDKImpl.this.ui.player.setAdFullScreenButtonVisibility(View.GONE);
                JalvilixSDKImpl.this.ui.player.setAdFullScreenButtonEnabled(false);
                JalvilixSDKImpl.this.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PLAY, null);
                JalvilixSDKImpl.this.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PAUSE, null);
                JalvilixSDKImpl.this.ui.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.VISIBLE);

                return true;
            }
        }

        /*
         * (non-Javadoc)
         * @see VideoAPI#getStatus()
         */
        @Override
        public JSONObject getStatus(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::getStatus:");
            // Returns null, not an empty object, while no player exists.
            if(JalvilixSDKImpl.this.player == null){
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return null;
            }
            return JalvilixSDKImpl.this.player.getVideoStatus();
        }

        /*
         * (non-Javadoc)
         * @see VideoAPI#goLive()
         */
        @Override
        public boolean goLive() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::goLive:");
            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.goLive();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean load(String assetName, JalvilixGlobals.VideoType type){

            AnvtLog.d(LOG_TAG, "JalvilixSDK::load() " + assetName + " | " + type);

            // Uses the shared JalvilixPlaybackOptions instance, the same fallback the
            // three-argument load uses for null options.
            return load(assetName, type, JalvilixPlaybackOptions.getInstance());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean load(String video, JalvilixGlobals.VideoType type, JalvilixPlaybackOptions playbackOptions){

            AnvtLog.d(LOG_TAG, "JalvilixSDK::load() " + video + " | " + type);

            // Rejects null and empty strings before the player check, so neither case dispatches
            // any event.
            if(video == null || video.isEmpty()){
                AnvtLog.e(LOG_TAG, "Please don't set video to null.");
                return false;
            }

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }

            // Null options fall back to the shared instance, so PLAY_* commands always carry
            // non-null options in extra.
            if(playbackOptions == null){
                playbackOptions = JalvilixPlaybackOptions.getInstance();
            }

            Bundle params;

            params = new Bundle();
            // Only customData reaches the internal listeners, converted with toString, through
            // EVENT_USER_DATA.
            if(playbackOptions.customData != null){
                params.putString("userData", playbackOptions.customData.toString());
            }

            // VIDEO_LOAD_STARTED is dispatched synchronously before any command is queued, so
            // listeners see it before the stop or the new playlist takes effect.
            dispatchDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);
            dispatchInternalEvent(JalvilixEvents.InternalEvent.EVENT_USER_DATA, params);

            // STOP is queued ahead of the play command, and the FIFO queue makes the current video
            // stop before the new playlist loads.
            enqueueCommand(Command.STOP, null, null);

            try {
                AnvtLog.d(LOG_TAG, "JalvilixSDK::load() JalvilixConfig: " + JalvilixConfig.toJSON().toString(1));
                AnvtLog.d(LOG_TAG, "JalvilixSDK::load() JalvilixPlaybackOptions: " + playbackOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the two MCP types queue a play command. Any other type still queues STOP, so
            // the current video stops and nothing new loads.
            if(type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP){
                params = new Bundle();
                params.putString("mcpId", video);
                enqueueCommand(Command.PLAY_MCP, params, playbackOptions);
            } else if(type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT){
                params = new Bundle();
                params.putString("mcpId", video);
                enqueueCommand(Command.PLAY_MCP_DIRECT, params, playbackOptions);
            }

            // Returns true once past the checks, even if enqueueCommand refused the commands
            // because handling had not started.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean mute(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::mute:");

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.mute();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean pause(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::pause:");

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.pauseVideo();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean resume(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::resume:");

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.resumeVideo();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean seek(int percent){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::seek: " + percent);

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }

            // Values above 100 are clamped to 98: 150 becomes 98, while 100 and negative values
            // pass through unchanged.
            if(percent > 100)
                percent = 98;

            return JalvilixSDKImpl.this.player.seekVideoPercent(percent);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean seek(float seconds){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::seekVideo: " + seconds);

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            // Seconds become milliseconds by truncating toward zero, so 1.2345 s becomes 1234 ms.
            return JalvilixSDKImpl.this.player.seekVideo((long)(seconds*1000));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean setVolume(float volume){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::setVolume: " + volume);

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.setVolume(volume);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean stop(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::stop: ");

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }

            // Queued rather than run at once, so the stop happens in order after any command
            // already pending. true is returned even if the queue refused it.
            enqueueCommand(Command.STOP, null, null);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean unmute(){
            AnvtLog.d(LOG_TAG, "JalvilixSDK::unmute: ");

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }
            return JalvilixSDKImpl.this.player.unmute();
        }

        @Override
        public boolean updatePlaybackOptions(JalvilixPlaybackOptions playbackOptions){

            AnvtLog.d(LOG_TAG, "JalvilixSDK::updatePlaybackOptions: " + playbackOptions);

            // The options are checked before the player, so a null argument is reported even when
            // no player exists.
            if(playbackOptions == null){
                AnvtLog.e(LOG_TAG, "Please don't set JalvilixPlaybackOptions to null.");
                return false;
            }

            if (JalvilixSDKImpl.this.player == null) {
                AnvtLog.e(LOG_TAG, "Player is not initialized");
                return false;
            }

            Bundle params;

            params = new Bundle();
            // Only customData is forwarded, through the same EVENT_USER_DATA event that load
            // sends. Other option fields are not applied here.
            if(playbackOptions.customData != null){
                params.putString("userData", playbackOptions.customData.toString());
            }

            dispatchInternalEvent(JalvilixEvents.InternalEvent.EVENT_USER_DATA, params);
            // true means the event was dispatched, not that any internal listener handled it.
            return true;
        }
    }


}
