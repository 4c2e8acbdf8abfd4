package com.syvovo.cbsyourday.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.activities.LiveVideoActivity;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a single live stream from the Jalvilix SDK. Setup is split: onCreateView reads the keys and
 * asks the activity to locate the user, and the activity then calls initializeJalvilix with the
 * location, which may be null.
 */
public class LiveVideoFragment extends BaseFragment implements JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener {

    private static final String LOG_TAG = "LiveVideoFragment";

    @BindView(R.id.jalvilixPlayer) JalvilixPlayerUI mPlayerUI;

    private JalvilixSDK mJalvilix;
    private String mCurrentJalvilixKey;
    private String mCurrentSecretKey;
    private boolean mIsUpdateConfig;

    public LiveVideoFragment() {
    }

    /**
     * The id is stored in the arguments bundle so it survives the fragment being recreated.
     * getFlowId reads it back under the same key.
     */
    public static LiveVideoFragment newInstance(String id) {
        LiveVideoFragment fragment = new LiveVideoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("bundle.flowthings_id", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    public String getFlowId() {
        Bundle bundle = getArguments();
        // This throws if the fragment was built without newInstance, because getArguments is then
        // null.
        return bundle.getString("bundle.flowthings_id");
    }

    @Override
    public String getActionBarTitle() {
        return SyvoVoApplication.getContext().getString(R.string.video);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, root);

        /*
         * Waiting View
         * ...displays while fetching/processing data
         */
        toggleWaitingView(true);

        /*
         * Device information
         */
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The metrics are filled in but never read afterwards.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        /*
         * Jalvilix Video Setup
         */
        mCurrentJalvilixKey = RemoteConfigHelper.getJalvilixKey();
        // The keys are captured here, before the activity calls back, so initializeJalvilix uses the
        // values read at view creation.
        mCurrentSecretKey = RemoteConfigHelper.getJalvilixSecret();

        // The activity locates the user and then calls initializeJalvilix
        LiveVideoActivity mLiveVideoActivity = ((LiveVideoActivity) getActivity());
        // This cast holds only while the fragment is placed inside LiveVideoActivity.
        mLiveVideoActivity.findNearMe();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mJalvilix stays null until initializeJalvilix succeeds, so every lifecycle forward is
        // guarded.
        if (mJalvilix != null)
            mJalvilix.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mJalvilix != null)
            mJalvilix.onPause();
    }

    @Override
    public void onDestroy() {
        // The SDK is released before super.onDestroy so that it is torn down while the fragment
        // still exists.
        if (mJalvilix != null) {
            mJalvilix.onDestroy();
        }
        super.onDestroy();
    }

    /*
     * Initializes Jalvilix with the user's current location
     */
    public void initializeJalvilix(Location currentLocation) {

        // Disable Waiting view
        toggleWaitingView(false);

        /*
         * Check for internet connectivity
         */
        if (!SystemUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            // No internet
            Bundle bundle = new Bundle();
            // The "type" extra tags the dialog so that its handler can tell this connectivity
            // prompt apart from the others.
            bundle.putString("type", "InternetCheck");
            mPlayerUI.player.showMessageDialog(getString(R.string.jalvilix_no_internet), getString(R.string.jalvilix_try_again), bundle);
        } else {
            try {
                // A fresh config is created on every call. The instance is then checked because
                // createNew can leave it null without throwing.
                JalvilixConfig.createNew(SyvoVoApplication.getContext(), mCurrentJalvilixKey, mCurrentSecretKey, new JSONObject());
                if (JalvilixConfig.getInstance() != null) {
                    // Plugins and ad parameters must be set on the config before
                    // JalvilixSDK.getInstance, which is what starts the SDK.
                    setupJalvilixConfigInstance(currentLocation);

                    JalvilixConfig config = JalvilixConfig.getInstance();

                    // Allow closed captioning to be turned on/off by end user
                    config.ui.isExternalCCActive = true;

                    // Init the Jalvilix SDK
                    mJalvilix = JalvilixSDK.getInstance(SyvoVoApplication.getContext(), this, this);
                    // The player is bound here for the first time. PostJalvilixInitComplete binds it
                    // again only when mIsUpdateConfig is set.
                    mJalvilix.video.initPlayer(SyvoVoApplication.getContext(), mPlayerUI);

                    // hide the fullscreen button for LiveVideo fragment
                    mPlayerUI.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.INVISIBLE);

                }
            } catch (JalvilixSDKException e) {
                // On an SDK exception the player is never created, and mJalvilix stays at whatever
                // it held before.
                e.printStackTrace();
                Log.d(LOG_TAG, "JalvilixSDKException: " + e.getMessage());
            }
        }
    }

    /**
     * This writes the plugin set, the comscore ids and the DFP targeting into the shared
     * JalvilixConfig singleton.
     */
    private void setupJalvilixConfigInstance(Location currentLocation){

        JalvilixConfig config = JalvilixConfig.getInstance();

        // Enable plugins
        config.plugin.enablePlugin(JalvilixConfig.Plugin.dfp);
        config.plugin.enablePlugin(JalvilixConfig.Plugin.heartbeat);
        config.plugin.enablePlugin(JalvilixConfig.Plugin.comscore);
        config.plugin.enablePlugin(JalvilixConfig.Plugin.comscorevce);

        // Set comscore params
        config.comscore.setParam(JalvilixConfig.ComscoreParam.appname.toString(), getString(R.string.jalvilix_config_comscore_app_name));
        config.comscore.setParam(JalvilixConfig.ComscoreParam.c2.toString(), getString(R.string.jalvilix_config_comscore_c2));
        config.comscore.setParam(JalvilixConfig.ComscoreParam.c3.toString(), getString(R.string.jalvilix_config_comscore_c3));
        config.comscore.setParam(JalvilixConfig.ComscoreParam.c4.toString(), getString(R.string.jalvilix_config_comscore_c4));

        // Set DFP custom tags
        config.dfp.setDFPClientCustomParam("tag", SyvoVoApplication.getMarket().getSelectedCity().getName());

        // Set Location Data in GPS Tag
        if (currentLocation != null) {
            // Latitude and longitude are sent only when a location was found. Without one, the ads
            // are targeted by the city tag alone.
            config.dfp.setDFPClientCustomParam("lat", Double.toString(currentLocation.getLatitude()));
            config.dfp.setDFPClientCustomParam("long", Double.toString(currentLocation.getLongitude()));
        }

        // Set IDFA id
        config.dfp.setDFPClientCustomParam("idfa", SyvoVoApplication.getAdvertiserId());
    }

    /*
     * Returns the playback options with the plugin configuration data
     */
    private JalvilixPlaybackOptions getPlaybackOptions() {
        // These options come from an SDK singleton, so this customData replaces whatever was set
        // on them earlier.
        JalvilixPlaybackOptions playerUIOptions = JalvilixPlaybackOptions.getInstance();

        // Add options not available by Config
        JSONObject customData = new JSONObject();

        // Plugin data
        JSONObject heartbeatData = new JSONObject();
        JSONObject comscoreData = new JSONObject();

        try {
            // Set heartbeat params
            heartbeatData.put("videoapp", getString(R.string.jalvilix_config_heartbeat_videoapp));

            // Set comscore params
            comscoreData.put("ns_st_st", getString(R.string.jalvilix_config_comscore_ns_st_st));
            comscoreData.put("ns_st_pu", getString(R.string.jalvilix_config_comscore_ns_st_pu));
            // The "comscore" and "heartbeat" keys sit under customData, one per plugin enabled in
            // setupJalvilixConfigInstance.
            customData.put("comscore", comscoreData);

            // Add the two objects to the main json object for plugins
            customData.put("heartbeat", heartbeatData);
            playerUIOptions.customData = customData;
        } catch (JSONException e) {
            // If a put fails, customData is not assigned and the options go back without plugin
            // data.
            e.printStackTrace();
        }

        return playerUIOptions;
    }

    private void handleInitJalvilixComplete() {
        PostJalvilixInitComplete initComplete = new PostJalvilixInitComplete();
        initComplete.execute();
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle bundle) {
        if (dataEvent == JalvilixGlobals.DataEvent.SDK_READY) {

            /*
             * The SDK is ready to begin processing mJalvilix videos or be used by the mJalvilix API.
             */
            handleInitJalvilixComplete();

            // request play
            final String mcpid = getFlowId();
            // This placeholder id means no station has been picked yet. Returning before the
            // delayed load means nothing plays.
            if(mcpid.equalsIgnoreCase("Choose your live station"))return true;

            // The load waits 500 ms after SDK_READY. The Handler is bound to the looper of the
            // thread that delivers this event.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left before the load: the fragment and its SDK are gone.
                    if (!isAdded()) return;
                    try {
                    // A false return and an exception both show the same error dialog. The player
                    // becomes visible only after a successful load.
                    if (!mJalvilix.video.load(mcpid, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, getPlaybackOptions())) {
                        mPlayerUI.player.showMessageDialog(getString(R.string.jalvilix_play_video_error), getString(R.string.jalvilix_play_video_error_continue), new Bundle());
                    } else {
                          mPlayerUI.setVisibility(View.VISIBLE);
                    }
                    } catch (JalvilixSDKException e) {
                        Log.e(LOG_TAG, e.getLocalizedMessage());
                        mPlayerUI.player.showMessageDialog(getString(R.string.jalvilix_play_video_error), getString(R.string.jalvilix_play_video_error_continue), new Bundle());

                    }
                }

            }, 500);

        } else if (dataEvent == JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID) {
            // This assumes the event bundle carries an "extra" bundle holding "mvpd_id"; otherwise
            // it throws.
            Bundle b = bundle.getBundle("extra");
            final String mvpd = b.getString("mvpd_id");
            // Jalvilix callbacks may arrive off the UI thread, so the toast is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), "AuthN: " + mvpd, Toast.LENGTH_LONG).show();
                }
            });

        }


        // SDK_READY returns true only when there is no station to load; all other paths return
        // false.
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle eventMetaData) {
        Log.d(LOG_TAG, "Jalvilix video event : " + videoEvent.toString());
        if (videoEvent.equals(JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED)
                || videoEvent.equals(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR)
                || videoEvent.equals(JalvilixGlobals.VideoEvent.VIDEO_ENDED)) {
            Log.d(LOG_TAG, "Jalvilix video finished, proceed to finish activity");
            // The playlist ending, a playback error and a normal end all close the hosting
            // activity. Nothing retries.
            getActivity().finish();
        }
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_live_video;
    }

    /**
     * The background step does nothing. It only moves the post-ready work to onPostExecute on the
     * UI thread.
     */
    private class PostJalvilixInitComplete extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {

            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            Log.d(LOG_TAG, "SDK Ready");

            // mIsUpdateConfig is never set to true anywhere in this class, so this rebind does not
            // run from here.
            if (mIsUpdateConfig) {
                mJalvilix.video.initPlayer(SyvoVoApplication.getContext(), mPlayerUI);
                mIsUpdateConfig = false;
            }

            Log.d(LOG_TAG, "MCP Channels are ready");

        }
    }
}
