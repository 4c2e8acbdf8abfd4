/*
 * Runs photo submission end to end against the stub server's upload routes. The main screen's menu
 * opens the submit screen, and a camera shot or a gallery pick is handed over as an activity
 * result. The send form then loads the channel list and posts the upload, and the confirm screen
 * follows. A fake media provider and PNG files written to disk stand in for the camera and
 * gallery. PhotoRoutes.UPLOADS records what the server accepted, so setUp clears it before each
 * test.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.PhotoRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoSubmitActivityTest {

    /**
     * The Robolectric application, set in setUp; permissions are granted on it.
     */
    private Application mApp;

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Storage is granted up front for every test; CAMERA is granted or denied by each test
        // itself.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Boston, whose cell_journalist_id is 101, is the chosen city.
        Wait.loadMarket(1);
        // UPLOADS is static and outlives a test, so it is cleared here. That way its size and
        // index 0 refer to this test's upload.
        PhotoRoutes.UPLOADS.clear();
        // Registers the fake provider under the media store's authority, so calls the app makes on
        // that authority reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Stands in for the device's media provider as far as a camera request needs it: the scan of
     * the output file answers the file's own URI, where the camera then writes.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The argument is taken as a file path and answered with that file's URI, so the
            // capture output points at a real file the test can write.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Opens photo submission from the main screen's side menu. */
    private PhotoSubmitActivity openPhotoSubmission() {
        MainActivity main = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ListView menu = (ListView) main.findViewById(R.id.listview_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches entries by type rather than title; every PHOTO entry is clicked.
            if (((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).type == MainActivity.MenuEntry.PHOTO) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // The submit screen is built from the intent the menu click started, as the system would
        // start it.
        return Wait.track(Robolectric.buildActivity(PhotoSubmitActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
    }

    private static Uri png(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The parent folders may not exist yet, as with the camera's output location.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The camera app the activity started takes a photo and writes it where the app asked. */
    private Intent takePhoto(PhotoSubmitActivity activity, int width, int height) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(output.getPath()), width, height, Color.BLUE);
        // The result carries null data, because the camera wrote to EXTRA_OUTPUT. The activity
        // then starts its next screen, whose intent is returned here.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks a photo from the gallery. */
    private Intent pickPhoto(PhotoSubmitActivity activity, Uri photo) {
        activity.findViewById(R.id.button_library).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked photo's URI arrives as the result's data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills in the form, picks the second channel of the server's list and submits. */
    private PhotoSendActivity send(Intent sendIntent, String email, String description) {
        assertEquals(PhotoSendActivity.class.getName(), sendIntent.getComponent().getClassName());
        PhotoSendActivity activity = Wait.track(Robolectric.buildActivity(PhotoSendActivity.class, sendIntent).setup()).get();
        activity.findViewById(R.id.button_select_channel).performClick();
        // The channel dialog is awaited because it appears only after the channel list is loaded.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, channels.getListView().getAdapter().getCount());
        assertEquals("Weather", channels.getListView().getAdapter().getItem(1));
        // Item 1 is the second of the two channels; afterwards the button must show its name.
        shadowOf(channels).clickOnItem(1);
        assertEquals("Weather", ((Button) activity.findViewById(R.id.button_select_channel)).getText().toString());

        ((EditText) activity.findViewById(R.id.edittext_submit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edittext_submit_title)).setText("Snow on the Common");
        ((EditText) activity.findViewById(R.id.edittext_submit_description)).setText(description);
        // The check box is ticked just before submit, after all three text fields are filled.
        activity.findViewById(R.id.photo_submit_check).performClick();
        activity.findViewById(R.id.button_submit).performClick();
        return activity;
    }

    private static Intent waitForConfirm(final PhotoSendActivity activity) {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the start in the queue, so the get below still returns it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        return confirm;
    }

    @Test
    public void aCameraPhotoIsSentToTheChosenChannelAndConfirmed() throws Exception {
        PhotoSubmitActivity submit = openPhotoSubmission();
        submit.findViewById(R.id.button_take_photo).performClick();
        // The first click only asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(submit).getLastRequestedPermission().requestedPermissions[0]);
        // Drops whatever start the first click queued, if any. The capture intent started after
        // the grant is then the next one takePhoto reads.
        shadowOf(submit).getNextStartedActivity();
        // Granted before the result callback, so any permission check the callback makes passes.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        submit.onRequestPermissionsResult(BaseActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        PhotoSendActivity form = send(takePhoto(submit, 800, 600), "reader@example.com", "Heavy snow downtown");
        Intent confirm = waitForConfirm(form);
        assertTrue(form.isFinishing());

        // Exactly one upload was recorded. partitionId 101 is the chosen city's
        // cell_journalist_id, as noted in setUp.
        assertEquals(1, PhotoRoutes.UPLOADS.size());
        PhotoRoutes.Upload upload = PhotoRoutes.UPLOADS.get(0);
        assertEquals("101", upload.fields.get("partitionId"));
        assertEquals("1012", upload.fields.get("channelId"));
        assertEquals("reader@example.com", upload.fields.get("email"));
        assertEquals("Snow on the Common", upload.fields.get("title"));
        assertEquals(mApp.getString(R.string.cbs_vendor_id), upload.fields.get("vendorId"));
        // The photo goes up as PNG, the format the camera file was written in.
        assertEquals("image/png", upload.contentType);
        Bitmap sent = BitmapFactory.decodeByteArray(upload.photo, 0, upload.photo.length);
        // The upload is expected to be 100 pixels wide, not the 800 of the shot.
        assertEquals(100, sent.getWidth());

        PhotoConfirmActivity done = Wait.track(Robolectric.buildActivity(PhotoConfirmActivity.class, confirm).setup()).get();
        done.findViewById(R.id.button_photo_confirm_done).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void aGalleryPickAfterACameraShotSendsThePickedPhoto() throws Exception {
        // Granted before the first click, so the click starts the capture at once without a
        // permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        PhotoSubmitActivity submit = openPhotoSubmission();
        submit.findViewById(R.id.button_take_photo).performClick();
        // The camera's result and the send intent it leads to are discarded; only the later pick
        // is sent.
        takePhoto(submit, 800, 600);
        Uri picked = png(new File(mApp.getCacheDir(), "picked.png"), 600, 400, Color.RED);

        Intent confirm = waitForConfirm(send(pickPhoto(submit, picked), "reader@example.com", "Heavy snow downtown"));

        Bitmap sent = BitmapFactory.decodeByteArray(PhotoRoutes.UPLOADS.get(0).photo, 0, PhotoRoutes.UPLOADS.get(0).photo.length);
        // The upload is 600 wide, the picked photo's width, not the camera's 800, so the pick
        // replaced the shot.
        assertEquals(600, sent.getWidth());
        // The confirm intent carries the picked photo's URI string, and the confirm screen shows
        // an image.
        assertEquals(picked.toString(), confirm.getStringExtra(mApp.getString(R.string.photo_submit_feature_photouri)));
        PhotoConfirmActivity done = Wait.track(Robolectric.buildActivity(PhotoConfirmActivity.class, confirm).setup()).get();
        assertNotNull(((ImageView) done.findViewById(R.id.photo_confirm_image)).getDrawable());
    }

    @Test
    public void anInvalidEmailShowsTheAppsMessageAndSendsNothing() throws Exception {
        Uri picked = png(new File(mApp.getCacheDir(), "picked.png"), 600, 400, Color.RED);
        // The email has no @ sign, and the form is expected to reject it.
        send(pickPhoto(openPhotoSubmission(), picked), "reader-at-example", "Heavy snow downtown");

        assertEquals(mApp.getString(R.string.error_invalid_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Gives any background request 300 ms to reach the server before the recorded requests are
        // scanned for the email.
        Thread.sleep(300);
        for (String request : StubServer.start().requests()) {
            assertFalse(request, request.contains("reader-at-example"));
        }
    }

    @Test
    public void aPickedPhotoThatCannotBeOpenedLeavesNoFormToSend() {
        // gone.png is never written, so the URI points at no file.
        Uri gone = Uri.fromFile(new File(mApp.getCacheDir(), "gone.png"));
        Intent sendIntent = pickPhoto(openPhotoSubmission(), gone);
        // The send form finishes itself during setup, leaving nothing to fill in.
        assertTrue(Wait.track(Robolectric.buildActivity(PhotoSendActivity.class, sendIntent).setup()).get().isFinishing());
    }

    @Test
    public void anUploadTheServerRefusesKeepsTheForm() throws Exception {
        Uri picked = png(new File(mApp.getCacheDir(), "picked.png"), 600, 400, Color.RED);
        // A blank description passes the form's check but not the server's.
        final PhotoSendActivity form = send(pickPhoto(openPhotoSubmission(), picked), "reader@example.com", "   ");
        // The app logs the refusal's status.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal shows only as a log line with the status 400 under the client's tag.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CellJournalistClient")) {
                    if (item.msg.equals("400")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Nothing was accepted and no confirm screen was started. The form stays open.
        assertEquals(0, PhotoRoutes.UPLOADS.size());
        assertNull(shadowOf(form).peekNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aDeniedCameraPermissionShowsTheAppsMessage() {
        PhotoSubmitActivity submit = openPhotoSubmission();
        submit.findViewById(R.id.button_take_photo).performClick();
        // Denied without granting, so the permission stays missing.
        submit.onRequestPermissionsResult(BaseActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        // The second click, with the permission still missing, must show the app's message.
        submit.findViewById(R.id.button_take_photo).performClick();
        assertEquals(mApp.getString(R.string.error_camera_permission_not_granted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains every queued start and checks that none is an image capture.
        for (Intent started; (started = shadowOf(submit).getNextStartedActivity()) != null; ) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
        }
    }
}
