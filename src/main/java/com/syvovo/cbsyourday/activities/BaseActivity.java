package com.syvovo.cbsyourday.activities;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.syvovo.cbsyourday.events.CameraPermissionEvent;
import com.syvovo.cbsyourday.utils.SystemUtils;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: Up leaves the screen, and the answers to the camera (request 1) and
 * storage (request 2) permission requests are passed on and remembered.
 */
public class BaseActivity extends AppCompatActivity {

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sp_camera_permission_dialog_shown", true).apply();
            EventBus.getDefault().post(new CameraPermissionEvent(SystemUtils.verifyPermissions(grantResults)));
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sp_write_external_storage_permission_dialog_shown", true).apply();
        }
    }
}
