/*
 * Plays audio from three kinds of source through one current MediaPlayerInterface at a time: live
 * streams found by looking up a mount name, an interactive track queue, and podcast URLs. It
 * reports state, errors, metadata, seeks and run-outs to a delegate. Each play method stops and
 * releases the previous player, sets kStateConnecting, and builds a new player whose callbacks all
 * come back to this object; once the player starts, audio focus and a Wi-Fi lock are taken. For
 * live radio, a background task fetches and parses mount info XML, and playMount then picks a
 * stream URL. Errors fall back first to other servers in that mount info, then to the next entry
 * of a quality- and format-sorted mountpoint list. Alongside playback, one Handler drives Nielsen
 * AppSdk play, stop and playhead messages, and another posts periodic health reports built from
 * buffer, run-out and disconnection counts plus the latest metadata.
 */
package com.brirevio.library.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.containers.MountInfo;
import com.brirevio.library.models.Mountpoint;
import com.brirevio.library.utils.ListenerTracker;
import com.brirevio.library.utils.Reporter;
import com.brirevio.library.utils.SystemUtils;
import com.brirevio.library.xml.MountInfoSAXHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * One instance registers itself as every listener on each player it creates, so all player events,
 * focus changes, Nielsen events and activity resumes or pauses arrive at the methods below. Both
 * Handler fields are created with the no-argument constructor, which binds them to the Looper of
 * the thread that builds this object.
 */
public class RadioLibrary implements AudioManager.OnAudioFocusChangeListener, MediaPlayerInterface.OnStartedListener, MediaPlayerInterface.OnErrorListener, MediaPlayerInterface.OnMetadataListener, MediaPlayerInterface.OnCompletionListener, MediaPlayerInterface.OnBufferingUpdateListener, MediaPlayerInterface.OnPreparedListener, MediaPlayerInterface.OnSeekListener, IAppNotifier, Application.ActivityLifecycleCallbacks {

    private final String LOG_TAG = "RadioLibrary";
    private static final String TAG = "RadioLibrary";
    /**
     * Buffering percentage below which onBufferingUpdate may count a run-out and warn the
     * delegate.
     */
    public static final int WATERMARK_LOW = 20;
    public static final int WATERMARK_HIGH = 70;

    /**
     * Values passed to the delegate through setState, which reports only changes; the state field
     * stays null until the first setState call.
     */
    public enum State {
        kStateNothing,
        kStateConnecting,
        kStateBuffering,
        kStatePlaying,
        kStatePaused,
        kStateStopped
    }

    /**
     * Picks the bitrate code in formatFromEnum and decides which bitrate group sortMounts places
     * first.
     */
    public enum Quality {
        High,
        Low
    }

    /**
     * Preferred stream format; sortMounts puts matching mountpoints first within each bitrate
     * group.
     */
    public enum Format {
        AAC,
        MP3
    }

    /**
     * onSeek only fires for podcasts, because playPodcast is the only place a seek listener is
     * registered.
     */
    public interface RadioLibraryInterface {
        void onState(State state);
        void onError(Exception e);
        void onMetadata(Metadata metadata);
        void onSeek(int milliseconds);
        void onUnlikelyToKeepUp();
    }

    // Playback stuff
    private String mAppName;
    /**
     * Kept current by onActivityResumed and onActivityPaused, and sent as appForeground in health
     * reports.
     */
    private boolean appInforeground;
    /**
     * Last buffering percentage seen. It is reset to -1 on each live start, so the first low
     * reading counts as a run-out only when it is exactly 0.
     */
    private int lastBufferMark;
    /**
     * Set only when a transient focus loss pauses a player that was playing, so regaining focus
     * resumes only what this object paused.
     */
    private boolean mCurrentPlayerPausedOnLossTransient;
    /**
     * Not reference counted, so the single release in stop undoes every acquire made in onPrepared
     * or playInteractiveRadio.
     */
    private final WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    /**
     * Sorted copy built by sortMounts. It is null when playback began from a bare mount name, and
     * stop clears it.
     */
    private List<Mountpoint> mMountpoints;
    /**
     * Index into mMountpoints. It is reset to 0 for a new list, and onError advances it on every
     * error.
     */
    private int mCurrentMountpointIndex;
    private String mListenerId;
    private State state;
    private File cacheFolder;
    private Context context;
    private RadioLibraryInterface delegate;
    private String mTarget;
    private String mDistribution;
    private String mSource;
    private String mUserAgent;
    private String mUserData;
    private String mNielsenChannelId;
    private ListenerTracker listenerTracker;
    /**
     * Last successfully parsed mount info. It is kept when a later lookup fails, so
     * playMount(null) can still try its other servers.
     */
    private MountInfo mLastMountInfo;
    /**
     * -1 means no interactive station has been chosen; restartStream checks both ids against -1.
     */
    private int mStationId = -1;
    private int mAndomediaId = -1;
    /**
     * When true, onError skips the live fallback and onMetadata skips health diagnostics.
     */
    private boolean isInteractive;
    /**
     * Last focus change code received; stored only, never acted on here.
     */
    private int currentAudioFocus;
    private MediaPlayerInterface currentPlayer;
    private InteractiveTrackProducer interactiveTrackProducer;
    private String mStationName;
    private Quality mQuality = Quality.High;
    private Format mFormat = Format.AAC;
    /**
     * Bare mount name of the last live start. restartStream uses it when there is no list, and
     * stop clears it.
     */
    private String mLastMountPointName;
    /**
     * Stream URL last handed to a player, reported as mediaServiceRequestURL.
     */
    private String mLastStreamURL;
    /**
     * Passed to nextMountPoint whenever a stream URL is chosen.
     */
    private boolean mIsCarConnected;
    /**
     * The pending live lookup. Each play method and stop cancels it while it runs, so an old
     * lookup cannot start a stream later.
     */
    private AsyncTask<String, Integer, MountInfo> mountInfoTask;


    // Health Monitor
    private boolean mHealthMonitoring;
    /**
     * 600000 ms, ten minutes: the gap before a health report when no metadata arrives first.
     */
    private long mMonitorDelay = 600000;
    /**
     * Sum and count of buffering percentages since the last report; their quotient is the average
     * buffer level.
     */
    private float mBufferSum;
    private float mBufferCount;
    private int mDisconnections;
    private int mRunOuts;
    /**
     * Periodic report with no metadata, so only the default live parameters are sent.
     */
    private Runnable mMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            performDiagnostic(null);
        }
    };
    private Handler mMonitorHandler = new Handler();


    // Nielsen
    private AppSdk mAppSdk;


    /**
     * Distinct message codes for nielsenUpdater; PLAY and STOP start and end the two-second ping
     * loop.
     */
    private final static int NIELSEN_2SECOND_PING = 1283, NIELSEN_STOP = 1282, NIELSEN_PLAY = 1281;

    /**
     * All Nielsen calls go through this Handler, so they run on its thread in the order they were
     * posted. Every message is ignored while the SDK is missing or invalid.
     */
    private Handler nielsenUpdater = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (!(null == mAppSdk) && !(false == mAppSdk.isValid())) {

                // While a player is playing, the playhead is set to the wall-clock time in whole
                // seconds; for example, 1700000000500 ms gives 1700000000. The ping reschedules
                // itself every 2000 ms even when paused, until STOP removes it.
                if (msg.what == NIELSEN_2SECOND_PING) {
                    if (RadioLibrary.this.isPlaying()) {
                        // 2 second ping received, update the playhead and then start the delayed message again
                        long currentMS = System.currentTimeMillis();
                        long currentPositionInSeconds = currentMS / 1000;
                        mAppSdk.setPlayheadPosition(currentPositionInSeconds);

                    }
                    sendEmptyMessageDelayed(NIELSEN_2SECOND_PING, 2000);
                }
                else if (msg.what == NIELSEN_PLAY) {
                    Log.v(TAG, "NIELSEN:PLAY");
                    mAppSdk.play(getChannelInfo());
                    mAppSdk.loadMetadata(getStationMetadata());
                    // Removing pending pings first keeps a single ping loop when PLAY arrives
                    // twice, for example from onPrepared and then unpause.
                    removeMessages(NIELSEN_2SECOND_PING);
                    sendEmptyMessageDelayed(NIELSEN_2SECOND_PING, 1);
                }
                else if (msg.what == NIELSEN_STOP) {
                    Log.v(TAG, "NIELSEN:STOP");
                    // end() closes the SDK session, and dropping pending pings stops playhead
                    // updates until the next PLAY.
                    mAppSdk.end();
                    removeMessages(NIELSEN_2SECOND_PING);
                }

                // Any SDK error is logged after each message is handled.
                if (!(null == mAppSdk.getLastError()) && !mAppSdk.getLastError().equals("")) {
                    Log.v(TAG, String.format("Nielsen error: %s", mAppSdk.getLastError()));
                }
            }
        }
    };


    /**
     * The key becomes the HTTP User-Agent and userId becomes the listener id. Health monitoring is
     * on by default, and the native FFmpeg library is loaded before any player can be built.
     */
    public RadioLibrary(Context context, RadioLibraryInterface delegate, String distribution,
                        String source, String target, String key, String userId, String appName) {
        this.context = context;
        mDistribution = distribution;
        mSource = source;
        mTarget = target;
        this.delegate = delegate;
        mListenerId = userId;
        mUserAgent = key;
        mHealthMonitoring = true;
        mAppName = appName;

        // Load the native library used by the FFmpeg player
        FFMPEGPlayer.loadLibrary(context);

        // Get our audiomanager, wifimanager etc
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here; it is acquired when playback starts.
        wifiLock = wifiManager.createWifiLock("BrireVio");
        wifiLock.setReferenceCounted(false);

        this.cacheFolder = SystemUtils.getDiskCacheDir(context, "brirevio");
        if (!this.cacheFolder.exists()) {
            // mkdir creates only the last folder, so the parent returned by getDiskCacheDir must
            // already exist.
            this.cacheFolder.mkdir();
        }
    }

    /**
     * The target value also serves as the User-Agent, and the listener id starts null until
     * setListenerId is called.
     */
    public RadioLibrary(Context context, RadioLibraryInterface delegate, String distribution,
                        String source, String target, String appName) {
        this(context, delegate, distribution, source, target, target, null, appName);
    }


    /**
     * Needs initializeNielsen first; mAppSdk stays null until then.
     */
    public String getNielsenOptOutUrl() {
        return mAppSdk.userOptOutURLString();
    }

    public void optOutNielsen(String urlString) {
        mAppSdk.userOptOut(urlString);
    }


    // Getters and setters
    public void setListenerId(String id) {
        mListenerId = id;
    }

    /**
     * Takes effect on the next play call, where sortMounts and playInteractiveRadio read it.
     */
    public void setQuality(Quality quality) {
        mQuality = quality;
    }

    public Quality getQuality() {
        return mQuality;
    }

    public void setFormat(Format format) {
        mFormat = format;
    }

    public Format getFormat () {
        return mFormat;
    }

    public boolean getIsInteractive() {
        return isInteractive;
    }

    public int getCurrentAudioFocus() {
        return currentAudioFocus;
    }

    public void setCurrentAudioFocus(int focus) {
        currentAudioFocus = focus;
    }

    public boolean isCarConnected() {
        return mIsCarConnected;
    }

    public void setCarConnected(boolean connected) {
        mIsCarConnected = connected;
    }

    public boolean isHealthMonitoring() {
        return mHealthMonitoring;
    }

    public void setHealthMonitoring(boolean healthMonitoring) {
        mHealthMonitoring = healthMonitoring;
    }

    public void setListenerTracker(ListenerTracker listenerTracker) {
        this.listenerTracker = listenerTracker;
    }

    public void setStationName(String name) {
        mStationName = name;
    }

    /**
     * Lazily builds a tracker with fixed service endpoints and the constructor's distribution,
     * source and target. setListenerTracker before first use replaces it.
     */
    public ListenerTracker getListenerTracker() {
        if (listenerTracker == null) {
            listenerTracker = new ListenerTracker(mDistribution, mSource, mTarget,
                    "http://lt.tritondigital.com/lt",
                    "http://playhistory.play.it/PlayHistoryVerificationService/PlayHistoryVerificationService.svc/UpdateStatus",
                    "http://playhistory.play.it/PlayHistoryVerificationService/PlayHistoryVerificationService.svc/UpdateStatusOnClose",
                    "http://playerusersvc.play.it/PlayerUserService/PlayerLogin.aspx");
        }
        return listenerTracker;
    }

    public File getTempFolder() {
        return cacheFolder;
    }


    /**
     * Maps the preference pair to the producer's format code; for example, AAC with Low gives
     * "AAC_16" and MP3 with High gives "MP3_128".
     */
    private String formatFromEnum(Format format, Quality quality) {
        if (format == Format.AAC) {
            if (quality == Quality.High)
                return "AAC_64";
            return "AAC_16";
        } else {
            if (quality == Quality.High)
                return "MP3_128";
            return "MP3_32";
        }
    }


    // Playback methods
    public boolean isPlaying() {
        return currentPlayer != null && currentPlayer.isPlaying();
    }

    /**
     * Returns 0 when there is no player, as getDuration does.
     */
    public long getPosition() {
        if (currentPlayer != null) {
            return currentPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (currentPlayer != null) {
            return currentPlayer.getDuration();
        }
        return 0;
    }

    public void seekTo(int milliseconds) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(milliseconds);
        }
    }

    public boolean isAppInforeground() {
        return appInforeground;
    }

    public void setAppInforeground(boolean appInforeground) {
        this.appInforeground = appInforeground;
    }

    /**
     * Builds the app info JSON, adding lat and long only when both are given. If the SDK reports
     * itself invalid, it is still kept, and nielsenUpdater then ignores every message. Events come
     * back to onAppSdkEvent.
     */
    public void initializeNielsen(String appName, String appId, String version, String sfcode,
                                  String lat, String lng) {
        JSONObject appInfoData = new JSONObject();
        try {
            appInfoData.put("appName", appName);
            appInfoData.put("appVersion", version);
            appInfoData.put("sfcode", sfcode);
            appInfoData.put("appId", appId);
            if (lat != null && lng != null) {
                appInfoData.put("lat", lat);
                appInfoData.put("long", lng);
            }
            mAppSdk = new AppSdk(context, appInfoData, RadioLibrary.this);
            if (!mAppSdk.isValid()) {
                Log.e(TAG, "Failed in creating the App SDK framework");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct JSON");
        }
    }

    // Stream methods
    public boolean restartStream() {
        // A restart happens only while something other than a podcast is playing. It replays
        // whichever source started last: the mountpoint list, then the bare mount name, then
        // interactive.
        if (currentPlayer != null && currentPlayer.isPlaying() && !(currentPlayer instanceof PodcastPlayer)) {
            if (!isInteractive && mMountpoints != null) {
                playLiveRadio(mMountpoints, mNielsenChannelId, mUserData, mStationName);
                return true;
            } else if (!isInteractive && mLastMountPointName != null) {
                playLiveRadio(mLastMountPointName, mNielsenChannelId, mUserData);
                return true;
            } else if (isInteractive && mStationId != -1 && mAndomediaId != -1) {
                playInteractiveRadio(mStationId, mAndomediaId, mNielsenChannelId, "", mUserData);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets kStatePlaying at once rather than waiting for onStarted, and PLAY restarts the Nielsen
     * ping loop.
     */
    public void unpause() {

        if (null != currentPlayer) {
            currentPlayer.start();
            setState(State.kStatePlaying);
            nielsenUpdater.sendEmptyMessage(NIELSEN_PLAY);
        }
    }

    public void pause() {
        if (null != currentPlayer) {
            currentPlayer.pause();
            setState(State.kStatePaused);
            // STOP ends the Nielsen session and its pings while paused.
            nielsenUpdater.sendEmptyMessage(NIELSEN_STOP);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (null != currentPlayer) {
            currentPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Repeated identical states, such as a run of buffering updates, reach the delegate only once.
     */
    public void setState(State state) {
        if (this.state != state) {
            this.state = state;

            if (null != delegate)
                delegate.onState(state);
        }
    }

    public boolean skip() {
        return currentPlayer != null && currentPlayer.skip();
    }

    /************** INTERACTIVE RADIO */

    public void playInteractiveRadio(int stationId, int andomediaId, String nielsenChannel,
            String tritonId, String userData) {

        // The old player is released before anything else, so two players never sound at once.
        if (null != currentPlayer) {
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer = null;
        }

        // A live lookup still running would replace this player with its stream.
        if (mountInfoTask != null && mountInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(false) is enough because AsyncTask does not call onPostExecute on a cancelled
            // task.
            mountInfoTask.cancel(false);
        }

        mStationId = stationId;
        mAndomediaId = andomediaId;
        mNielsenChannelId = nielsenChannel;
        mUserData = userData;

        isInteractive = true;

        // The queue player is started below without a prepared listener, so focus, lock and
        // Nielsen PLAY are handled here instead of in onPrepared.
        setState(State.kStateConnecting);

        listenerTracker = getListenerTracker();

        // The producer is created once, so tritonId and userData from later calls are ignored.
        // Only the station is re-initialised.
        if (interactiveTrackProducer == null) {
            interactiveTrackProducer = new InteractiveTrackProducer(listenerTracker, cacheFolder,
                    context, mListenerId, tritonId, mUserAgent, mUserData);
        }

        Format format = getFormat();
        Quality quality = getQuality();

        // Both tracker and producer must know the station before the queue player is built,
        // because the player draws tracks from the producer.
        listenerTracker.initStation(stationId, andomediaId);
        interactiveTrackProducer.initStation(stationId, formatFromEnum(format, quality));

        currentPlayer = new InteractiveQueuePlayer(listenerTracker, interactiveTrackProducer);
        currentPlayer.setOnStartedListener(this);
        currentPlayer.setOnErrorListener(this);
        currentPlayer.setOnMetadataListener(this);
        currentPlayer.setOnCompletionListener(this);
        currentPlayer.setOnBufferingUpdateListener(this);

        currentPlayer.start();
        wifiLock.acquire();
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        nielsenUpdater.sendEmptyMessage(NIELSEN_PLAY);
    }

    /********************** LIVE RADIO */

    public void playLiveRadio(List<Mountpoint> mountpoints, String nielsenChannel, String userData, String stationName) {
        if (mountpoints != null && mountpoints.size() > 0) {
            mCurrentMountpointIndex = 0;
            sortMounts(mountpoints);
            mStationName = stationName;
            startHealthMonitor();

            playLiveRadio(mMountpoints.get(mCurrentMountpointIndex), nielsenChannel, userData);
        }
    }

    /**
     * A null mountpoint or name is skipped silently, leaving the state as it was.
     */
    private void playLiveRadio(Mountpoint mountpoint, String nielsenChannel, String userData) {
        if (mountpoint != null) {
            String mountPointName = mountpoint.getName();
            if (mountPointName != null) {
                playLiveRadio(mountPointName, nielsenChannel, userData);
            }
        }
    }

    /**
     * Does not touch mMountpoints, so when onError calls this for a fallback, the sorted list from
     * the earlier list call stays in use.
     */
    public void playLiveRadio(String mountpointName, String nielsenChannel, String userData) {
        mLastMountPointName = mountpointName;

        isInteractive = false;

        if (null != currentPlayer) {
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer = null;
        }

        if (mountInfoTask != null && mountInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) also interrupts the background thread, and a cancelled task never
            // reaches onPostExecute.
            mountInfoTask.cancel(true);
        }

        mountInfoTask = null;
        mUserData = userData;
        mNielsenChannelId = nielsenChannel;

        setState(State.kStateConnecting);

        // Fetches and parses mount info off the main thread, making up to ten attempts back to
        // back with no delay between them.
        mountInfoTask = new AsyncTask<String, Integer, MountInfo>() {
            @Override
            protected MountInfo doInBackground(String... params) {
                String playerServiceURL = String.format(
                    "http://playerservices.streamtheworld.com/api/livestream?version=1.9&lang=en&mount=%s&SRC=%s&DIST=%s&TGT=%s",
                    params[0], mSource, mDistribution, mTarget);
                // mUserData is appended as is, so any extra parameters must carry their own
                // separators.
                playerServiceURL = playerServiceURL + mUserData;

                Log.d(TAG, "doInBackground, clickUrl: " + playerServiceURL);
                SAXParserFactory factory = SAXParserFactory.newInstance();

                // Do not resolve external entities in the downloaded XML
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    Log.e(TAG, "doInBackground() could not disable external entities: " + e.toString());
                }

                int retry_count = 0;

                while (retry_count < 10) {
                    try {
                        SAXParser saxParser = factory.newSAXParser();
                        MountInfoSAXHandler saxHandler = new MountInfoSAXHandler();
                        URL url = new URL(playerServiceURL);
                        URLConnection urlConnection = url.openConnection();

                        urlConnection.setRequestProperty("User-Agent", mUserAgent);

                        saxParser.parse(urlConnection.getInputStream(), saxHandler);
                        return saxHandler.getMountInfo();
                    } catch (IOException e) {
                        Log.e(TAG, "doInBackground() IOException: " + e.toString());
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        Log.e(TAG, "doInBackground() ParserConfigurationException: " + e.toString());
                        e.printStackTrace();
                    } catch (SAXException e) {
                        Log.e(TAG, "doInBackground() SAXException: " + e.toString());
                        e.printStackTrace();
                    }
                    // Cancellation is checked only after a failed attempt. A successful parse
                    // still returns, but onPostExecute is skipped for a cancelled task.
                    if (isCancelled()) {
                        return null;
                    }

                    retry_count++;
                }

                // After ten failures, null goes to playMount, which treats it like a lost
                // connection.
                return null;
            }

            @Override
            protected void onPostExecute(MountInfo mountInfo) {
                // Runs on the main thread; a null result leads to the fallback or error path in
                // playMount.
                playMount(mountInfo);
            }

        };

        mountInfoTask.execute(mountpointName);

        // Reset here so a stale mark from the previous stream cannot cause a false run-out.
        lastBufferMark = -1;
    }

    /**
     * Splits mountpoints by quality, sorts each group with the preferred format first, and puts
     * the preferred quality group first. For example, with High and AAC, the input [MP3 low, AAC
     * high, MP3 high, AAC low] becomes [AAC high, MP3 high, AAC low, MP3 low].
     */
    private void sortMounts(List<Mountpoint> mountpoints) {
        if (mountpoints == null || mountpoints.size() == 0) {
            return;
        }

        mMountpoints = new ArrayList<>(mountpoints.size());

        List<Mountpoint> highBitrate = new ArrayList<>();
        List<Mountpoint> lowBitrate = new ArrayList<>();

        for (Mountpoint mp : mountpoints) {
            if (mp.getStreamQuality() == Quality.High) {
                highBitrate.add(mp);
            } else {
                lowBitrate.add(mp);
            }
        }

        // Returns 0 for equal formats, and Collections.sort is stable, so entries of the same
        // format keep the caller's order.
        Comparator<Mountpoint> comp = new Comparator<Mountpoint>() {
            @Override
            public int compare(Mountpoint m1, Mountpoint m2) {
                Format format = getFormat();
                int result = 0;
                if (m1.getStreamFormat() != m2.getStreamFormat()) {
                    if (m1.getStreamFormat() == format)
                        result = -1;
                    else if (m2.getStreamFormat() == format)
                        result = 1;
                }
                return result;
            }
        };

        Collections.sort(highBitrate, comp);
        Collections.sort(lowBitrate, comp);

        if (getQuality() == Quality.High) {
            mMountpoints.addAll(highBitrate);
            mMountpoints.addAll(lowBitrate);
        } else {
            mMountpoints.addAll(lowBitrate);
            mMountpoints.addAll(highBitrate);
        }

    }

    /**
     * Channel description passed to mAppSdk.play on each PLAY message.
     */
    private JSONObject getChannelInfo() {
        final JSONObject channelInfo = new JSONObject();
        try {
            channelInfo.put("channelName", mNielsenChannelId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct JSON");
        }

        return channelInfo;
    }

    /**
     * Content metadata loaded after each play call; stationType is picked by isInteractive at the
     * moment PLAY is handled.
     */
    private JSONObject getStationMetadata() {
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("type", "radio");
            metadata.put("provider", "CBS Radio");
            metadata.put("assetid", mNielsenChannelId);

            if (isInteractive)
                metadata.put("stationType", "3");
            else
                metadata.put("stationType", "2");

            metadata.put("dataSrc", "cms");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct JSON");
        }

        return metadata;
    }

    /**
     * Non-null info replaces mLastMountInfo and plays its next mount point. Null info, from a
     * failed lookup or a stream IO error, counts a disconnection and tries the last info again
     * while its list is not empty. Otherwise playback stops with an error.
     */
    private void playMount(MountInfo info) {
        if (info != null) {
            mLastMountInfo = info;
            playURL(mLastMountInfo.nextMountPoint(mDistribution, mTarget, mListenerId, mUserData, mIsCarConnected),
                mLastMountInfo.isMountPointHLS());
        } else {
            if (null != mLastMountInfo && mLastMountInfo.mountInfoListSize() > 0) {
                mDisconnections++;
                playURL(mLastMountInfo.nextMountPoint(mDistribution, mTarget, mListenerId, mUserData, mIsCarConnected),
                    mLastMountInfo.isMountPointHLS());
            } else {
                errorOnPlayingMount();
            }
        }
    }

    /**
     * stop runs first, so focus, lock and state are already released when the delegate hears of
     * the failure.
     */
    private void errorOnPlayingMount(){
        stop();
        if (null != delegate) {
            delegate.onError(new Exception("All streamtheworld mount points failed"));
        }
    }

    /**
     * HLS streams get an HlsPlayer with the side-band path from mLastMountInfo; other streams use
     * FFMPEGPlayer. Any setup exception goes to onError with a null player, which for live radio
     * tries the next server.
     */
    private void playURL(String url, boolean isMountPointHls) {
        try {
            if (null != currentPlayer) {
                currentPlayer.stop();
                currentPlayer.release();
                currentPlayer = null;
            }
            if (isMountPointHls) {
                Log.d(TAG, "Hls stream available, should start playing this with exo! \n\n" + url + "\n\n");
                currentPlayer = new HlsPlayer(context, mLastMountInfo.getSideBandResourcePath());
            } else {
                currentPlayer = new FFMPEGPlayer();
            }
            currentPlayer.setOnStartedListener(this);
            currentPlayer.setOnErrorListener(this);
            currentPlayer.setOnMetadataListener(this);
            currentPlayer.setOnCompletionListener(this);
            currentPlayer.setOnBufferingUpdateListener(this);
            currentPlayer.setOnPreparedListener(this);

            // Recorded before setDataSource, so health reports show the URL even if setup then
            // fails.
            mLastStreamURL = url;
            currentPlayer.setDataSource(url);
            currentPlayer.setUserAgent(mUserAgent);
            currentPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(null, MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    /**
     * Podcasts register a seek listener but no metadata listener. The delegate sees
     * kStateConnecting and then kStateBuffering straight away.
     */
    public void playPodcast(String url) {

        if (null != currentPlayer) {
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer = null;
        }

        // A live lookup still running would replace this player with its stream.
        if (mountInfoTask != null && mountInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
            mountInfoTask.cancel(false);
        }

        setState(State.kStateConnecting);

        currentPlayer = new PodcastPlayer(cacheFolder);
        currentPlayer.setOnErrorListener(this);
        currentPlayer.setOnCompletionListener(this);
        currentPlayer.setOnBufferingUpdateListener(this);
        currentPlayer.setOnPreparedListener(this);
        currentPlayer.setOnSeekListener(this);
        currentPlayer.setOnStartedListener(this);

        try {
            setState(State.kStateBuffering);
            currentPlayer.setDataSource(url);
            currentPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // For a podcast, both catch branches end in the same stopped-and-error path, because
            // onError never treats a PodcastPlayer as live.
            onError(null, MediaPlayer.MEDIA_ERROR_IO, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(null, 1, 0);
        }

    }

    /**
     * NIELSEN_STOP is sent only when a player existed. Clearing the list and the last mount name
     * makes a later restartStream return false for live radio; station ids and mLastMountInfo are
     * kept.
     */
    public void stop() {
        if (null != currentPlayer) {
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer = null;
            nielsenUpdater.sendEmptyMessage(NIELSEN_STOP);
        }

        if (mountInfoTask != null && mountInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
            mountInfoTask.cancel(true);
        }

        mountInfoTask = null;

        audioManager.abandonAudioFocus(this);
        wifiLock.release();

        // Cancels the pending health report so nothing is reported after playback ends.
        mMonitorHandler.removeCallbacks(mMonitorRunnable);

        mMountpoints = null;
        mLastMountPointName = null;
        setState(State.kStateStopped);
    }



    // Health monitoring

    private void startHealthMonitor() {
        if (isHealthMonitoring()) {
            mDisconnections = 0;
            mRunOuts = 0;
            mBufferSum = 0;
            mBufferCount = 0;

            mMonitorHandler.removeCallbacks(mMonitorRunnable);
            mMonitorHandler.postDelayed(mMonitorRunnable, mMonitorDelay);
        }
    }

    /**
     * Merges default live parameters with ones taken from the metadata, reschedules the next
     * periodic report, and sends everything through Reporter. A report failure is only logged.
     */
    private void performDiagnostic(Metadata metadata) {
        Map<String, String> params = defaultLiveMonitorParams();

        if (metadata != null) {
            if (metadata.type == Metadata.MetadataType.COMMERCIAL) {
                // Evaluate AdServiceType
                String adServiceType = "CM3";
                if (metadata.trackID.contains("-")) {
                    String[] adValues = metadata.trackID.split("-");
                    adServiceType = adValues[0].toUpperCase();
                }

                // Evaluate AdStatus
                String adStatus = metadata.title.equals("Commercial Break") ? "adTypeUnpaid" : "adTypePaid";

                // Evaluate ad_vast
                String adVast = (metadata.commercialType == Metadata.CommercialType.VAST ||
                        metadata.commercialType == Metadata.CommercialType.VAST_INLINE) ?
                        "VAST" : "";

                Map<String, String> commercialParams = new HashMap<>();
                commercialParams.put("adServiceType", adServiceType);
                commercialParams.put("adStatus", adStatus);
                commercialParams.put("ad_id", metadata.trackID);
                commercialParams.put("ad_type", metadata.adType);
                commercialParams.put("ad_vast", adVast);
                commercialParams.put("cue_id", metadata.cueId);
                commercialParams.put("cue_time_duration",  Float.toString(metadata.duration));
                commercialParams.put("cue_title", metadata.title);

                params.putAll(commercialParams);
            } else {
                if (metadata.type == Metadata.MetadataType.TRACK) {
                    Map<String, String> trackParams = new HashMap<>();

                    trackParams.put("adStatus", "adTypeContent");
                    trackParams.put("cueContentType", "MUS");
                    trackParams.put("cue_time_duration", Float.toString(metadata.duration));
                    trackParams.put("cue_title", metadata.title);
                    trackParams.put("custom_andoxml_type", metadata.customAndoXMLType);
                    trackParams.put("program_id", metadata.programID);
                    trackParams.put("track_album_name", metadata.album);
                    trackParams.put("track_artist_name",metadata.artist);
                    trackParams.put("track_cover_url", metadata.imageURL);
                    trackParams.put("track_id", metadata.trackID);
                    trackParams.put("track_product_url",metadata.trackHash);

                    params.putAll(trackParams);
                } else {
                    // Metadata that is neither commercial nor track sets only adStatus, based on
                    // its custom XML type.
                    if (metadata.customAndoXMLType.equals("LIN"))
                        params.put("adStatus", "adTypeContent");
                    else
                        params.put("adStatus", "adTypeUnpaid");
                }
            }
        }

        // Each metadata report pushes the next periodic report a full delay away.
        mMonitorHandler.removeCallbacks(mMonitorRunnable);
        mMonitorHandler.postDelayed(mMonitorRunnable, mMonitorDelay);

        try {
            Reporter.getInstance(context).reportParams(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map when there is no sorted list or the index has run past it. The counters
     * are reset in every case, so each report covers only the period since the last one.
     */
    private Map<String, String> defaultLiveMonitorParams() {
        Map<String, String> calculations = new HashMap<>();

        if (mMountpoints != null && mMountpoints.size() > mCurrentMountpointIndex) {
            Mountpoint mountpoint = mMountpoints.get(mCurrentMountpointIndex);
            // Average percent as a fraction; for example, a sum of 150 over a count of 3 gives 50,
            // then 0.50 after dividing by 100, formatted to two decimals.
            float bufferCalculation = mBufferCount > 0 ? mBufferSum/mBufferCount : 0;   // Getting average or 0
            bufferCalculation = bufferCalculation/100.0f; // Converting the percentage to a fraction

            // Whitespace is stripped from the station name and the User-Agent.
            calculations.put("station", mStationName.replaceAll("\\s+",""));
            calculations.put("format", mountpoint.getStreamFormat().name());
            calculations.put("bitrate", Integer.toString(mountpoint.getBitrate()));
            calculations.put("runouts", Integer.toString(mRunOuts));
            calculations.put("disconnections", Integer.toString(mDisconnections));
            calculations.put("buffer", String.format("%.2f", bufferCalculation));
            calculations.put("useragent", mUserAgent.replaceAll("\\s+",""));
            calculations.put("mTarget", mTarget);
            // The stream URL last played; asking nextMountPoint here would use up a fallback server.
            calculations.put("mediaServiceRequestURL", mLastStreamURL);
            calculations.put("mediaStreamLoaded", "Success");
            calculations.put("mount", mountpoint.getName());
            calculations.put("streamType", "streamTypeLive");
            calculations.put("mUserAgent", mUserAgent);
            calculations.put("appForeground", Boolean.toString(this.isAppInforeground()));
            calculations.put("userID", mListenerId);
            calculations.put("appName", mAppName);
        }

        mDisconnections = 0;
        mRunOuts = 0;
        mBufferSum = 0;
        mBufferCount = 0;

        return calculations;
    }

    // Android callbacks

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus restores full volume after ducking, or resumes a player that a
                // transient loss paused; in both cases the flag is then cleared.
                if (null != currentPlayer && currentPlayer.isPlaying()) {
                    currentPlayer.setVolume(1.0f, 1.0f);
                } else if (null != currentPlayer && !currentPlayer.isPlaying() && mCurrentPlayerPausedOnLossTransient) {
                    unpause();
                }
                mCurrentPlayerPausedOnLossTransient = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS: // lost focus for an unbounded amount of time
                // Permanent loss fully stops playback, releasing focus, lock and the mount list.
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // lost focus for a short time, pause until it comes back
                if (null != currentPlayer && currentPlayer.isPlaying())
                    mCurrentPlayerPausedOnLossTransient = true;
                // pause runs even when nothing was playing, which still sets kStatePaused and
                // sends Nielsen STOP if a player exists.
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (null != currentPlayer && currentPlayer.isPlaying()) {
                    // Ducking mutes the player completely instead of lowering it; AUDIOFOCUS_GAIN
                    // restores full volume.
                    currentPlayer.setVolume(0f, 0f);
                }
                break;
        }

        setCurrentAudioFocus(focusChange);
    }

    @Override
    public void onStarted(MediaPlayerInterface player) {
        // Live and interactive players reach kStatePlaying through this callback or a 100 percent
        // buffering update.
        setState(State.kStatePlaying);
    }

    @Override
    public void onPrepared(MediaPlayerInterface player) {
        Log.d(TAG, "Player prepared");
        currentPlayer.start();
        wifiLock.acquire();
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (currentPlayer instanceof PodcastPlayer) {
            setState(State.kStatePlaying);
        }

        nielsenUpdater.sendEmptyMessage(NIELSEN_PLAY);
    }

    @Override
    public void onError(MediaPlayerInterface player, int what, int extra) {

        // The index is advanced before branching, so the fallback plays the next entry. With two
        // mountpoints, a failure on the second makes the index 2, which equals the size and ends
        // playback.
        mCurrentMountpointIndex++;

        // For live radio, a null player, MEDIA_ERROR_IO or METADATA_IO_FAILED means the stream or connection
        // failed, so another stream from the last mount info is tried. Other codes move on to the next
        // mountpoint in the sorted list. Interactive radio and podcasts have no live fallback.
        boolean live = !isInteractive && !(currentPlayer instanceof PodcastPlayer);
        if (live && (player == null || what == MediaPlayer.MEDIA_ERROR_IO || what == SideBandMetadataManager.METADATA_IO_FAILED)) {
            playMount(null);
        } else {
            // Playback gives up once the index reaches the list size. The list also counts as
            // exhausted when playback started from a bare mount name with no list.
            if (!live || mMountpoints == null || mMountpoints.size() == 0 || mCurrentMountpointIndex >= mMountpoints.size()) {
                setState(State.kStateStopped);
                if (null != delegate) {
                    delegate.onError(new Exception("Error in playback"));
                }
            } else {

                // Logs the whole sorted list before each fallback attempt.
                for (Mountpoint mountpoint : mMountpoints) {
                    Log.d(TAG, String.format("Mountpoint: %s", mountpoint.getName()));
                }

                // An exception during the fallback is reported as a failed playback is above.
                try {
                    playLiveRadio(mMountpoints.get(mCurrentMountpointIndex), mNielsenChannelId, mUserData);
                } catch (Exception e) {
                    setState(State.kStateStopped);
                    if (null != delegate) {
                        delegate.onError(e);
                    }
                }
            }
        }
    }

    @Override
    public void onMetadata(MediaPlayerInterface player, Metadata metadata) {
        if (null != delegate && metadata.type != Metadata.MetadataType.IGNORE) {
            delegate.onMetadata(metadata);
        }
        if (!isInteractive && isHealthMonitoring()) {
            performDiagnostic(metadata);
        }
    }

    @Override
    public void onCompletion(MediaPlayerInterface player) {
        setState(State.kStateStopped);
        stop();
    }

    @Override
    public void onBufferingUpdate(MediaPlayerInterface player, int percent) {
        if (percent < WATERMARK_LOW && player.getCurrentPosition() > 0) {
            if ((percent == 0 || percent < lastBufferMark) && null != delegate) {
                delegate.onUnlikelyToKeepUp();
                mRunOuts++;
            }
        }

        // Every update feeds the average sent in the next health report.
        lastBufferMark = percent;
        mBufferSum += percent;
        mBufferCount++;

        if (percent < 100) {
            setState(State.kStateBuffering);
        } else {
            setState(State.kStatePlaying);
        }
    }

    @Override
    public void onSeek(MediaPlayerInterface player, int position) {
        delegate.onSeek(position);
    }

    // Nielsen callback
    @Override
    public void onAppSdkEvent(long l, int eventId, String s) {
        Log.v("NielsenEvent", String.format(Locale.US, "Nielsen event: %s (%d)", s, eventId));
    }


    /*
     * Below 2 callbacks of ActivityLifecycleCallbacks implemented to check when app is
     * in foreground/background
     */
    @Override
    public void onActivityResumed(Activity activity) {

        Log.i(activity.getClass().getSimpleName(), "onResume()");
        setAppInforeground(true);

        if (mAppSdk != null) {
            mAppSdk.appInForeground(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        Log.i(activity.getClass().getSimpleName(), "onPause()");
        setAppInforeground(false);

        if (mAppSdk != null) {
            mAppSdk.appInBackground(activity);
        }
    }

    /**
     * The remaining lifecycle callbacks do nothing; foreground tracking relies on resume and pause
     * only.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
