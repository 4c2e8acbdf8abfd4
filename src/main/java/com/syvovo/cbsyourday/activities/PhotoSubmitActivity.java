/*
 * Starts a photo submission by capturing an image with the camera app or picking one from the
 * gallery, then opens PhotoSendActivity with it. The camera path writes to a file under the public
 * Pictures directory whose URI is kept in mFileUri across recreation, and onActivityResult decodes
 * it at reduced size and hands it to BitmapHelper; the gallery path passes the picked URI as an
 * intent extra instead. Camera access is gated by runtime permissions: when a request is needed,
 * the activity registers on EventBus and waits for a CameraPermissionEvent before opening the
 * camera.
 */
package com.syvovo.cbsyourday.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.events.CameraPermissionEvent;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.BitmapHelper;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.ResizableImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoSubmitActivity extends BaseActivity {

    public static final String LOG_TAG = "PhotoSubmitActivity";

    @BindView(R.id.toolbar) Toolbar mToolbar;

    /**
     * Target of the current camera capture; set in startCamera and read back in onActivityResult.
     */
    private Uri mFileUri;
    public static final String IMAGE_DIRECTORY_NAME = "SyvoVo Photos";
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int SELECT_PHOTO = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_submit);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.photo_submit_title));

        // A non-empty phone URL is the condition for loading any header; tablets then load the
        // tablet URL instead.
        if (!TextUtils.isEmpty(RemoteConfigHelper.getVideoPersonalityImageIphoneUrl())) {
            Log.d(LOG_TAG, "setting image");
            ResizableImageView imageView = (ResizableImageView)findViewById(R.id.station_header);
            String url = SyvoVoApplication.isTablet() ? RemoteConfigHelper.getVideoPersonalityImageIpadUrl() : RemoteConfigHelper.getVideoPersonalityImageIphoneUrl();
            SystemUtils.loadImageIntoImageView(getApplicationContext(), url, imageView);
        }

        // Requested up front because both the gallery pick and the camera output file need storage
        // permission.
        if (!isExternalStoragePermissionGranted())
            SystemUtils.loadPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL_STORAGE, this);

        AnalyticsUtils.getInstance().trackView("Submit Photo Home", "Submit Photo", "Submit Photo");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can run long enough for this activity to be destroyed; saving the URI
        // lets onActivityResult still find the captured file after recreation.
        outState.putParcelable("file_uri", mFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = null;
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of the width and height, so a 4000x3000 capture becomes
                // 500x375, one sixty-fourth of the pixels.
                options.inSampleSize = 8;

                final Bitmap bitmap = BitmapFactory.decodeFile(mFileUri.getPath(), options);

                intent = new Intent(this, PhotoSendActivity.class);
                // No URI extra is set on this path; the bitmap goes to BitmapHelper, and
                // PhotoSendActivity reads a stored image before falling back to a URI.
                BitmapHelper.createImageFromBitmap(bitmap, this);
            }
        } else if (requestCode == SELECT_PHOTO) {
            if (resultCode == RESULT_OK){
                Uri pictureUri = data.getData();
                // Removes any image BitmapHelper stored earlier so that only the picked URI
                // reaches PhotoSendActivity, which looks for a stored image first.
                deleteFile(BitmapHelper.IMAGE_NAME);
                intent = new Intent(this, PhotoSendActivity.class);
                intent.putExtra(getString(R.string.photo_submit_feature_photouri), pictureUri.toString());
            }
        }
        // Cancelled or unrecognised results leave intent null, and the user stays on this screen.
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void onTakePhotoPressed(View v) {
        // Both flags are read from this activity's private preferences; once a permission dialog
        // has been shown and the permission is still missing, an error is shown instead of asking
        // again.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (isCameraPermissionGranted()) {
            startCamera();
        } else if (sp.getBoolean("sp_write_external_storage_permission_dialog_shown", false) && !isExternalStoragePermissionGranted()) {
            showErrorDialog(getString(R.string.error_write_external_storage_permission_not_granted));
        } else if (sp.getBoolean("sp_camera_permission_dialog_shown", false) && !isCameraPermissionGranted()) {
            showErrorDialog(getString(R.string.error_camera_permission_not_granted));
        } else {
            // Registers only to receive the permission answer; onEvent(CameraPermissionEvent) and
            // startCamera unregister again.
            EventBus.getDefault().register(this);
            SystemUtils.loadPermissions(new String[]{ Manifest.permission.CAMERA }, REQUEST_CAMERA, this);
        }
    }

    public void onCancelClicked(View v) {
        AnalyticsUtils.getInstance().trackPhotoSubmission("Photo - Submission - Cancel");
        finish();
    }

    public void onLibraryClicked(View v) {
        if (!isExternalStoragePermissionGranted()) {
            showErrorDialog(getString(R.string.error_write_external_storage_permission_not_granted));
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PHOTO);
            AnalyticsUtils.getInstance().trackPhotoSubmission("Photo - Submission - Start");
        }
    }

    private void startCamera() {
        EventBus.getDefault().unregister(this);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mFileUri = getOutputMediaFileUri();
        // A null URI means the Pictures subfolder could not be created, which is reported as the
        // storage permission error.
        if (mFileUri == null) {
            showErrorDialog(getString(R.string.error_write_external_storage_permission_not_granted));
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        AnalyticsUtils.getInstance().trackPhotoSubmission("Photo - Submission - Start");
    }

    private void showErrorDialog(String message) {
        SystemUtils.createDialog(this, getString(R.string.error), message, R.drawable.ic_action_error).show();
    }

    private Uri getOutputMediaFileUri(){
        File file = getOutputMediaFile();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Builds a path of the form Pictures/SyvoVo Photos/IMG_<yyyyMMdd_HHmmss>.jpg without creating
     * the file; captures within the same second map to the same path.
     */
    private static File getOutputMediaFile(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    private boolean isCameraPermissionGranted() {
        // Before API 23 permissions are granted at install time, so the check passes without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(SyvoVoApplication.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isExternalStoragePermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(SyvoVoApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void onEvent(CameraPermissionEvent evt) {
        if (evt.isPermissionGranted()) {
            startCamera();
        }

        // Unregisters whether or not permission was granted, so a later tap registers afresh.
        EventBus.getDefault().unregister(this);
    }
}
