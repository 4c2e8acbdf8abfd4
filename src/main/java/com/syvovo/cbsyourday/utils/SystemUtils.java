/*
 * Static helpers used across the app's screens: screen size and dp conversion, frame-animation and
 * fade toggling of views, alert dialogs, checks for email text, network, location and permissions,
 * version-string comparison, tag and URL string shaping, and image loading through Picasso. The
 * feed methods read the selected city from SyvoVoApplication.getMarket(), so a market and city
 * must be set before they run. The front-page and alarm-station methods also read saved values
 * from the default SharedPreferences. The only shared mutable state touched is the
 * application-wide isShowingNoInternetDialog flag, which the no-network dialog sets when shown and
 * clears when dismissed.
 */
package com.syvovo.cbsyourday.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.RadioStation;
import com.syvovo.cbsyourday.services.MediaPlayerService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Just a container for various utility methods used throughout the app.
 *
 */

public class SystemUtils {
    public static final String LOG_TAG = "SystemUtils";

    public static int getScreenWidth(Context context) {
        // Reads the default display through the window manager; the width returned is in pixels.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static void startAnimateAndShowImageView(ImageView img) {
        // The cast throws ClassCastException unless the view's drawable is an AnimationDrawable,
        // such as one inflated from an animation-list resource.
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.start();
        img.setVisibility(View.VISIBLE);
    }

    public static void stopAnimateAndHideImageView(ImageView img) {
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.stop();
        img.setVisibility(View.GONE);
    }

    /**
     * Checks shared prefs for alarm station and returns a RadioStation if found; otherwise null
     */
    public static RadioStation getAlarmStation(Context context) {

        // The station is stored as a JSON object string under "sp_alarm_station". A missing key
        // returns null, and malformed JSON is logged and also falls through to null.
        SharedPreferences mSettings =  PreferenceManager.getDefaultSharedPreferences(context);
        String json = mSettings.getString("sp_alarm_station", null);

        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                return new RadioStation(jsonObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    public static boolean isValidEmail(CharSequence email) {
        // TextUtils.isEmpty treats both null and "" as empty, so null input returns false before
        // the pattern is used.
        if (TextUtils.isEmpty(email))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static android.app.AlertDialog.Builder defaultAlertDialogBuilder(Context context) {
        // On API 22 and later the builder gets the device-default light alert theme. Older
        // versions use the context's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            return new android.app.AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            return new android.app.AlertDialog.Builder(context);
        }
    }

    public static AlertDialog createDialog(final Activity activity, String title, String msg, int icon) {
        AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(activity);

        builder.setTitle(title);
        builder.setMessage(msg);

        // Zero or a negative value means no icon is set.
        if(icon > 0) {
            builder.setIcon(icon);
        }
        // A null listener means tapping OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    public static void toggleView(final View view, final boolean hide) {
        // Alpha runs 1 to 0 when hiding and 0 to 1 when showing, over 300 ms.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, hide? 1 : 0, !hide? 1 : 0);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Showing makes the view visible when the fade starts, so the fade-in can be seen.
                if(!hide) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hiding sets GONE only after the fade ends, so the view keeps its layout space
                // until it is fully transparent.
                if(hide) {
                    view.setVisibility(View.GONE);
                }
            }
        });

        animator.start();
    }

    public static ArrayList<Feed> getAllFeeds() {
        // Flattens every collection of the selected city into one list, keeping collection order
        // and skipping featured feeds.
        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();
        ArrayList<Feed> feeds = new ArrayList<>();
        for(FeedCollection collection : collections) {
            for(Feed feed : collection.getFeeds()) {
                if(!feed.isFeatured()) {
                    feeds.add(feed);
                }
            }
        }

        return feeds;
    }

    public static void displayNoNetworkDialog(final Activity activity) {
        // The flag stops a second dialog from stacking on one already showing. It is set before
        // the dialog is shown and cleared only in the dismiss listener below.
        if(SyvoVoApplication.isShowingNoInternetDialog) return;
        SyvoVoApplication.isShowingNoInternetDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error_network_title).setMessage(R.string.error_network_message)
                .setIcon(R.drawable.ic_action_error)
                .setNegativeButton(R.string.update_connection_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the top-level system Settings screen.
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                })
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SyvoVoApplication.isShowingNoInternetDialog = false;
            }
        });
        dialog.show();
    }

    @SuppressLint("StringFormatMatches")
    public static ArrayList<Feed> getFrontPageOrdering(Context context) {
        ArrayList<Feed> feeds = new ArrayList<>();

        // The key carries the market id, so each city keeps its own order. For example, market id
        // 7 gives "sp_front_page_order_7". Locale.US keeps the digits ASCII.
        String id = String.format(Locale.US, "sp_front_page_order_%1$d", SyvoVoApplication.getMarket().getSelectedCity().getMarketId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonOrder = prefs.getString(id, null);

        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();

        // With no saved order, the default feeds from all collections are used, sorted by Feed's
        // own natural ordering.
        if(jsonOrder == null) {

            // Default ordering
            for(FeedCollection collection : collections) {
                for(Feed feed : collection.getFeeds()) {
                    if(feed.isDefault()) {
                        feeds.add(feed);
                    }
                }
            }

            Collections.sort(feeds);
        } else {

            // A saved order may name only non-featured feeds, so only those are candidates.
            ArrayList<Feed> nonFeaturedFeeds = new ArrayList<>();
            for(FeedCollection collection : collections) {
                for(Feed feed : collection.getFeeds()) {
                    if(!feed.isFeatured()) {
                        nonFeaturedFeeds.add(feed);
                    }
                }
            }

            // Custom ordering from JSON
            try {

                // The saved value is a JSON array of flow id strings, and the result follows its
                // order. For example, ["b","a"] yields feed b, then feed a. Ids with no matching
                // feed are skipped, and an id listed twice adds its feed twice.
                JSONArray array = new JSONArray(jsonOrder);
                for(int i = 0; i < array.length(); i++) {

                    String flowId = array.getString(i);

                    // There is no break, so every feed whose flow id matches is added.
                    for(int j = 0; j < nonFeaturedFeeds.size(); j++) {
                        if(nonFeaturedFeeds.get(j).getFlowId().equals(flowId))
                            feeds.add(nonFeaturedFeeds.get(j));
                    }
                }

            } catch(JSONException e) {
                // On a parse error, feeds added before the failure stay in the result. If the
                // whole string is not a JSON array, the list comes back empty.
                e.printStackTrace();
            }
        }

        return feeds;
    }

    public static String buildUrlWithAdobeParams(String url) {
      if(url != null) {
          // When an id is unavailable, the literal text "null" is sent in its place.
          String analyticsId = "null";
          String visitorId = "null";
          if(AnalyticsUtils.getInstance().retrieveAnalyticsVisitorIdentification() != null) {
              analyticsId = AnalyticsUtils.getInstance().retrieveAnalyticsVisitorIdentification();
          }
          if(AnalyticsUtils.getInstance().retrieveMarketingVisitorIdentification() != null) {
              visitorId = AnalyticsUtils.getInstance().retrieveMarketingVisitorIdentification();
          }

          // Parameters join the url's query string, or start one; urls containing
          // "ustrafficnetwork" are returned unchanged.
          if(!url.contains("ustrafficnetwork")) {
              url += (url.contains("?") ? "&" : "?") + "appaid=" + analyticsId + "&appmcid=" + visitorId + "&apprs=syvovo-app-unified-prod";
          }
      }

      return url;
    }

    public static String cleanTagString(String unclean) {
        // Removes every character except ASCII letters and digits, then lowercases. For example,
        // "Rock & Roll!" becomes "rockroll". Null input throws NullPointerException.
        return unclean.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.US);
    }

    public static String formatFlowNameIdentifier(String unformatted) {
        // Steps run in order. For example, "Food & Drink..." becomes "Food and Drink...", then
        // "Food and Drink", then "Food-and-Drink", then "food-and-drink".
        return unformatted.replace("&", "and").replace("...", "").replace(" ", "-").toLowerCase();
    }

    public static int convertDpToPixel(int d, Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // densityDpi/160 is the scale against the 160 dpi baseline. For example, 16 dp at 480 dpi
        // gives 16 × 3 = 48 px. The cast truncates, so 1 dp at 213 dpi (1.33) gives 1.
        return (int) ((d * (dm.densityDpi / 160f)));
    }

    public static boolean isNetworkAvailable (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    // Send a message to the service and then unbind
    public static void bindFireAndForget(final Activity activity, final int what, final int arg1, final int arg2, final Bundle data) {

        // Passing flag 0 rather than BIND_AUTO_CREATE means the bind does not create
        // MediaPlayerService. The message reaches it only while it is already running.
        activity.bindService(new Intent(activity, MediaPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Wrapping the binder in a Messenger requires the service to return a Messenger's
                // binder from onBind.
                Messenger myMessenger = new Messenger(service);

                try {
                    // The message is obtained with no target Handler; the Messenger delivers it to
                    // the service's handler.
                    Message msg = Message.obtain(null, what, arg1, arg2);
                    if(data != null)
                        msg.setData(data);
                    myMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unbinding inside the callback, after the send, makes each call a one-shot
                // connection.
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {}
        }, 0);
    }

    /**
     * Returns -1, 0 or 1. Equal leading segments are skipped, and the first differing pair is
     * compared as integers, so "1.2.10" vs "1.2.9" gives 1. When one string is a prefix of the
     * other, the longer one wins, so "1.2" vs "1.2.0" gives -1. A non-numeric segment at the first
     * difference throws NumberFormatException.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }
        else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Checks whether location services are turned on.
     * @param context the context.
     * @return  true if location is enabled, else false.
     */
    public static boolean isLocationEnabled(Context context) {
        // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so the
        // method reports false.
        if (android.os.Build.VERSION.SDK_INT >= 19) { //SDK_19 is kitkat
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else { //older sdk version
            // Older versions store a comma-separated list of allowed providers; null or empty
            // means none are allowed.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Ask for the user for run-time permission.
     * @param permissions string array of a permission.
     * @param requestCode request code.
     */
    public static void loadPermissions(String[] permissions, int requestCode, Activity activity) {
        // Only the first permission in the array decides whether a request is made. The check uses
        // the application context.
        if (ContextCompat.checkSelfPermission(SyvoVoApplication.getContext(),
                permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, no request is made and this method
            // does nothing further.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permissions[0])) {
                ActivityCompat.requestPermissions(activity, permissions,
                        requestCode);
            }
        }
    }

    /**
     * Verify whether the permissions have been granted by the user.
     * @param grantResults results from a request permission call.
     * @return  true if the permissions have been granted, else false.
     */
    public static boolean verifyPermissions(int[] grantResults) {

        // An empty result counts as not granted
        if (grantResults.length < 1) {
            return false;
        }

        /*
            Check all of the permissions and return false if any are not granted
         */
        for (int result : grantResults) {
            // For example, {GRANTED, DENIED} returns false at the second entry.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void loadImageIntoImageView(Context context, String url, ImageView imageView) {
        // A null or empty URL leaves the ImageView untouched: no placeholder and no load.
        if(!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).into(imageView);
        }
    }

    public static void loadImageIntoTarget(Context context, String imageUrl, Target target) {
        // A null or empty URL means the target's callbacks are never invoked.
        if(!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(context).load(imageUrl).into(target);
        }
    }

}
