package com.syvovo.cbsyourday.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.SystemUtils;

/**
 * A screen that can ask for one location fix. findNearMe asks for the permission if needed, then
 * hands the fix, or null when none can be had, to saveLocation; a refused permission shows the
 * app's message and goes to deniedLocation.
 */
public abstract class LocationActivity extends BaseActivity {

    public static final int REQUEST_LOCATION = 3;
    private static final long FIX_TIMEOUT_MS = 15000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;
    private boolean mWaitingForFix;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    protected abstract void saveLocation(Location location);

    protected abstract void deniedLocation();

    public void findNearMe() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        requestFix();
    }

    @SuppressWarnings("MissingPermission")
    private void requestFix() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!SystemUtils.isLocationEnabled(this)) {
            saveLocation(null);
            return;
        }
        for (String provider : mLocationManager.getProviders(true)) {
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                saveLocation(last);
                return;
            }
        }
        mWaitingForFix = true;
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestSingleUpdate(provider, mListener, Looper.getMainLooper());
        }
        mHandler.postDelayed(mTimeout, FIX_TIMEOUT_MS);
    }

    private void deliver(Location location) {
        if (!mWaitingForFix) {
            return;
        }
        mWaitingForFix = false;
        mHandler.removeCallbacks(mTimeout);
        mLocationManager.removeUpdates(mListener);
        saveLocation(location);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        // Either location permission is enough for a fix.
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            requestFix();
        } else {
            Toast.makeText(this, R.string.error_enable_and_disable_location, Toast.LENGTH_LONG).show();
            deniedLocation();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTimeout);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        super.onDestroy();
    }
}
