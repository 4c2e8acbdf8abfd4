/*
 * Lets the user choose the city that decides which market configuration the app loads, either from
 * a list or as the city nearest to the device's location. It is used both at first launch and from
 * the menu. onCreate skips the screen entirely when a configuration and a stored market id already
 * exist. Picking a different city, tapping near-me and restoring a stored id all end in
 * loadMarketConfig, whose listener stores the id under "rc_config_location", rebuilds the shared
 * Market, sets push tags through setupUA and then either returns a result or opens MainActivity
 * through finishWork.
 */
package com.syvovo.cbsyourday.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.City;
import com.syvovo.cbsyourday.models.Market;
import com.syvovo.cbsyourday.models.NotificationTag;
import com.syvovo.cbsyourday.services.RefreshService;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import is.gangverk.remoteconfig.RemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SelectCityActivity extends LocationActivity {

    public static final String LOG_TAG = "SelectCityActivity";
    public static final String BUNDLE_FROM_MENU = "bundle.from_menu";

    /**
     * Cities shown in the list and searched by foundLocation for the nearest one; set only when
     * the list screen is built.
     */
    private ArrayList<City> mCities;
    /**
     * True only when the intent carries BUNDLE_FROM_MENU set to true; then the screen returns a
     * result to its caller instead of starting MainActivity.
     */
    private boolean isFromMenu;
    /**
     * One non-cancelable spinner reused by every loadMarketConfig call and dismissed either by the
     * listener or by showErrorWithMessage.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Market current when the screen opened, used to detect a tap on the already selected city and
     * to highlight that city in the list.
     */
    private Market mMarket;
    /**
     * Latest listener registered by loadMarketConfig, kept so onDestroy can unregister it if the
     * screen closes before the load finishes.
     */
    private RemoteConfig.RemoteConfigListener mConfigListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = this.getIntent();

        // Each check guards the next, so missing extras and a missing key both give false.
        isFromMenu = intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_FROM_MENU) && intent.getExtras().getBoolean(BUNDLE_FROM_MENU);

        // Built before any branch below, because the restore path calls loadMarketConfig, which
        // shows this dialog without the layout ever being set.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        super.onCreate(savedInstanceState);

        JSONObject config = RemoteConfig.getInstance().getConfig();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Fast path for launches that are not from the menu: with both a loaded configuration and
        // a stored market id, the alarm is scheduled, the Market is rebuilt from the configuration
        // and MainActivity opens, so the list is never shown.
        if (!isFromMenu && config != null && prefs.contains("rc_config_location")) {

            RefreshService.setRepeatingAlarm(this);

            SyvoVoApplication.setMarket(new Market(config));

            startMainActivity();

            return;

        } else if (config == null && prefs.contains("rc_config_location")) {

            // A stored id without a loaded configuration, reachable from the menu too: the
            // configuration for that id is fetched again and no layout is set; -1 is only getInt's
            // fallback.
            int loc = prefs.getInt("rc_config_location", -1);

            loadMarketConfig(loc);

            return;
        }

        // From the menu the Market is rebuilt from the current configuration before mMarket reads
        // it, so the highlight and the same-city check see it.
        if (isFromMenu) {
            SyvoVoApplication.setMarket(new Market(config));
        }

        mMarket = SyvoVoApplication.getMarket();

        setContentView(R.layout.activity_select_city);

        ButterKnife.bind(this);

        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView cityListView = (ListView) ButterKnife.findById(this, R.id.listview_select_city);

        //Add header to listview depending on the source of this access
        if (!isFromMenu) {
            View headerDefault = getLayoutInflater().inflate(R.layout.city_header_default, cityListView, false);
            headerDefault.findViewById(R.id.button_near_me).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findNearMe();
                }
            });
            // Added with isSelectable false, so the row itself takes no clicks; its near-me button
            // calls findNearMe directly.
            cityListView.addHeaderView(headerDefault, null, false);
        } else {
            cityListView.addHeaderView(getLayoutInflater().inflate(R.layout.city_header_menu, cityListView, false));

            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.ab_logo);
                getSupportActionBar().setTitle(getString(R.string.location));
            }

            cityListView.setBackgroundColor(getResources().getColor(R.color.white));

            // A view is tracked only when a city was already chosen, that is, a change of location
            // rather than a first pick.
            if (SyvoVoApplication.getMarket().getSelectedCity() != null) {
                AnalyticsUtils.getInstance().trackView("Location Change", "Location Change", "Settings");
            }
        }

        // The adapter wraps this same list object, so rows after the header map onto mCities in
        // order.
        mCities = RemoteConfigHelper.getCities();
        cityListView.setAdapter(new CityAdapter(this, R.layout.city_item, mCities));

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row in both modes, because the ListView counts headers
                // as positions; the menu header is selectable, so tapping it also searches near
                // me.
                if (position == 0) {
                    findNearMe();
                } else {
                    // parent.getAdapter() is the ListView's header-aware wrapper, so getItem skips
                    // the header; position 1 gives the first city in mCities.
                    City selectedCity = (City) parent.getAdapter().getItem(position);

                    // Compares market ids: choosing the current city again closes the screen with
                    // RESULT_CANCELED and loads nothing.
                    if (mMarket != null && mMarket.getSelectedCity() != null && selectedCity.getMarketId() == mMarket.getSelectedCity().getMarketId()) {
                        //user clicked on same city they're in. No work needed.
                        SelectCityActivity.this.setResult(RESULT_CANCELED);
                        SelectCityActivity.this.finish();
                        return;
                    }

                    loadMarketConfig(selectedCity.getMarketId());
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the latest listener; on success or error the listener removes itself, so
        // this matters when the screen closes mid-load.
        RemoteConfig.getInstance().removeRemoteConfigListener(mConfigListener);
        super.onDestroy();
    }

    /**
     * Shows the spinner, registers a one-shot listener, then asks RemoteConfig for the
     * configuration named by R.string.rc_config_location formatted with marketId; the outcome
     * arrives only through the listener callbacks.
     */
    private void loadMarketConfig(final int marketId) {

        mProgressDialog.setMessage(getString(R.string.loading));

        // The restore path and a later retry can both reach here, so show runs only when the
        // dialog is not already up.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        RemoteConfig.RemoteConfigListener listener = new RemoteConfig.RemoteConfigListener() {
            @Override
            public void onConfigComplete() {

                // Stored first, so the next launch restores this id whatever the checks below
                // decide.
                prefs.edit().putInt("rc_config_location", marketId).apply();

                mProgressDialog.dismiss();

                // Removes itself so later setConfig calls do not run this completion again.
                RemoteConfig.getInstance().removeRemoteConfigListener(this);

                // The shared Market is replaced before the check below, so the rest of the app
                // sees the new configuration even when it is rejected here.
                final Market market = new Market(RemoteConfig.getInstance().getConfig());

                SyvoVoApplication.setMarket(market);

                // A configuration without a selected city counts as a failed load; the error
                // dialog appears and the screen is not finished.
                if (market.getSelectedCity() == null) {
                    showErrorWithMessage(getString(R.string.error_loading_remote_config));
                    return;
                }

                if (!prefs.getBoolean("sp_push_has_popped_up", false)) {
                    //The first time, the app pops up asking the user if they want push notifications
                    //When the user opts out or in, the app is ready to go
                    prefs.edit().putBoolean("sp_push_has_popped_up", true).apply();

                    // The dialog cannot be dismissed without a button, so exactly one of the two
                    // handlers runs setupUA and finishWork.
                    AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(SelectCityActivity.this);
                    builder.setTitle(R.string.push_alert_header)
                            .setMessage(R.string.push_alert_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setupUA(true, market);
                                    finishWork();
                                }
                            })
                            .setNegativeButton(R.string.push_alert_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setupUA(false, market);
                                    finishWork();
                                }
                            })
                            .setCancelable(false);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {

                    // After the first prompt, the user's current notification setting is kept and
                    // only the tags are refreshed.
                    PushManager manager = UAirship.shared().getPushManager();

                    setupUA(manager.getUserNotificationsEnabled(), market);
                    finishWork();
                }

                // Runs as soon as the prompt is shown or finishWork has been called, not after the
                // user answers.
                RefreshService.setRepeatingAlarm(SelectCityActivity.this);
            }

            @Override
            public void onValueUpdated(String key, Object value) {

            }

            @Override
            public void onConfigError(String errorMsg) {

                // Unregistered first so the fallback setConfig calls below do not call back into
                // this listener.
                RemoteConfig.getInstance().removeRemoteConfigListener(this);

                // Falls back to the last market id that loaded successfully, because a failed id
                // is never written to preferences.
                int loc = prefs.getInt("rc_config_location", -1);
                if (loc != -1) {
                    RemoteConfig.getInstance().setConfig(getString(R.string.rc_config_location, String.valueOf(loc)));
                }

                if (RemoteConfig.getInstance().getConfig() == null) {
                    RemoteConfig.getInstance().setConfig(getString(R.string.rc_config_location, "global"));
                    //When everything fails, default to the global config.
                }

                // Shown whether or not a fallback configuration was set.
                showErrorWithMessage(getString(R.string.error_select_city));
            }
        };

        // Registered before setConfig so a completion reported during that call is not missed.
        RemoteConfig.getInstance().addRemoteConfigListener(listener);
        mConfigListener = listener;
        RemoteConfig.getInstance().setConfig(getString(R.string.rc_config_location, String.valueOf(marketId)));
    }

    /**
     * Rebuilds the push tags from the selected city's tag plus every tag in
     * market.getNotificationTags(); as a Set, a repeated tag is kept once. Notifications are then
     * switched on or off as asked.
     */
    private void setupUA(boolean push_enabled, Market market) {
        PushManager manager = UAirship.shared().getPushManager();
        Set<String> tags = manager.getTags();
        // Clearing drops the tags of any previously chosen city.
        tags.clear();
        tags.add(market.getSelectedCity().getTag());

        List<NotificationTag> notificationTags = market.getNotificationTags();
        for (NotificationTag notificationTag : notificationTags) {
            tags.add(notificationTag.getTag());
        }

        manager.setTags(tags);
        manager.setUserNotificationsEnabled(push_enabled);
    }

    /**
     * From the menu the caller receives RESULT_OK; otherwise MainActivity opens and this screen
     * closes.
     */
    private void finishWork() {
        if (isFromMenu) {
            SelectCityActivity.this.setResult(RESULT_OK);
            SelectCityActivity.this.finish();
        } else {
            startMainActivity();
        }
    }

    /**
     * Callback from LocationActivity: the coordinates are saved as strings under sp_lat and
     * sp_lng, which VideoActivity.requestAd reads for ad targeting, before the nearest city is
     * found.
     */
    @Override
    protected void saveLocation(Location location) {
        if (location == null) {
            showLocatingErrorDialog();
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("sp_lat", String.valueOf(location.getLatitude()));
        editor.putString("sp_lng", String.valueOf(location.getLongitude()));
        editor.apply();

        foundLocation(location);
    }

    /**
     * Linear search over mCities for the city closest to the fix.
     */
    private void foundLocation(Location location) {
        if (location == null) {
            showLocatingErrorDialog();
            return;
        }

        int smallestDistance = Integer.MAX_VALUE;
        City closestCity = null;

        for (City city : mCities) {
            float[] result = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.getLatitude(), city.getLongitude(), result);

            // distanceBetween writes metres into result[0]; the cast truncates, so 1500.9 m
            // becomes 1500.
            int distance = (int) result[0];

            // Strict less-than keeps the earlier city on a tie; cities at 1200 m and 850 m select
            // the second, leaving smallestDistance at 850.
            if (distance < smallestDistance) {
                closestCity = city;
                smallestDistance = distance;
            }
        }

        // Stays null when mCities is empty.
        if (closestCity == null) {
            showLocatingErrorDialog();
        } else {
            loadMarketConfig(closestCity.getMarketId());
        }
    }

    /**
     * Joins the two message strings with a line break into one error dialog.
     */
    private void showLocatingErrorDialog() {
        showErrorWithMessage(getString(R.string.no_location_detected) + "\n" + getString(R.string.error_enable_and_disable_location));
    }

    /**
     * Dismisses the spinner first so a blocking progress dialog is not left over the error dialog.
     */
    private void showErrorWithMessage(String message) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        SystemUtils.createDialog(this, getString(R.string.error), message, R.drawable.ic_action_error).show();
    }

    /**
     * finish() removes this screen so going back from MainActivity does not return to city
     * selection.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A denied location permission leaves the screen as it is.
     */
    @Override
    protected void deniedLocation() {
        //Do nothing
    }

    /**
     * Renders each City's name and highlights the city of mMarket.
     */
    private class CityAdapter extends ArrayAdapter<City> {

        private int mResource;
        private LayoutInflater mInflater;

        public CityAdapter(Context context, int resource, List<City> objects) {
            super(context, resource, objects);
            mResource = resource;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            City data = getItem(position);
            View view;

            // Only new rows are inflated and given a ViewHolder; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                view = mInflater.inflate(mResource, parent, false);
                view.setTag(new ViewHolder(view));
            } else {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.cityName.setText(data.getName());

            // Both colours are set explicitly because a recycled row may still carry the highlight
            // from the city it showed before.
            if (mMarket != null && mMarket.getSelectedCity() != null && mMarket.getSelectedCity().getMarketId() == data.getMarketId()) {
                holder.cityName.setTextColor(getResources().getColor(R.color.dark_blue));
            } else {
                holder.cityName.setTextColor(getResources().getColor(R.color.black));
            }

            return view;
        }
    }

    /**
     * Row holder; cityName is assigned by SelectCityActivity$ViewHolder_ViewBinding when
     * ButterKnife.bind runs on the row.
     */
    static class ViewHolder {
        @BindView(R.id.textview_city) TextView cityName;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
