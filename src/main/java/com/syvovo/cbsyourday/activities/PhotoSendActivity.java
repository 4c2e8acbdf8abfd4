/*
 * Shows the submission form for one photo, which onCreate loads from an internal file or, failing
 * that, from a content URI passed in the intent. Choosing a channel asks CellJournalistClient for
 * the channel list, and the selection dialog is built when a ChannelListEvent arrives; picking a
 * row sets mChannelId. Submitting validates the form, writes the bitmap as PNG to a cache file and
 * hands it to submitPhoto, and a later PhotoSubmitEvent opens PhotoConfirmActivity. Both events
 * reach the activity only between onResume and onPause, while it is registered on the default
 * EventBus.
 */
package com.syvovo.cbsyourday.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.events.ChannelListEvent;
import com.syvovo.cbsyourday.events.PhotoSubmitEvent;
import com.syvovo.cbsyourday.network.CellJournalist.CellJournalistClient;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.BitmapHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.google.gson.internal.LinkedTreeMap;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoSendActivity extends BaseActivity {

    @BindView(R.id.toolbar) Toolbar mToolbar;

    /**
     * Set only when the photo came from the intent URI; onEvent(PhotoSubmitEvent) forwards it to
     * the confirmation screen, so a photo read from the internal file sends no URI.
     */
    private Uri mPhotoUri;
    private Bitmap mPhoto;
    /**
     * Channel chosen in the channel dialog; 0 means none has been chosen yet and makes
     * submitClicked refuse the form.
     */
    private int mChannelId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_send);
        ButterKnife.bind(this);
        
        // First check if the photo is stored locally, otherwise we will get it from intent
        try {
            // decodeStream returns null for data it cannot decode, which also sends control to the
            // URI fallback below.
            FileInputStream fis = openFileInput("CBSImage");
            mPhoto = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (mPhoto == null) {
            // The extra must hold a URI string; PhotoSubmitActivity sets it on its gallery path.
            mPhotoUri = Uri.parse(getIntent().getStringExtra(getString(R.string.photo_submit_feature_photouri)));
            try {
                mPhoto = BitmapHelper.decodeUri(getContentResolver(), mPhotoUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Without a decodable photo there is nothing to send, so the screen is closed.
                finish();
            }
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.photo_submit_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsUtils.getInstance().trackView("Submit Photo Form", "Submit Photo", "Submit Photo");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the visible
        // activity, so a reply posted while it is paused is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void selectChannelClicked(View v) {
        // Only starts the request; the dialog is built in onEvent(ChannelListEvent) once the list
        // arrives.
        CellJournalistClient.getInstance().getChannelList();
    }

    public void submitClicked(View v) {
        String email = ((EditText) findViewById(R.id.edittext_submit_email)).getText().toString();
        String title = ((EditText) findViewById(R.id.edittext_submit_title)).getText().toString();
        String description = ((EditText) findViewById(R.id.edittext_submit_description)).getText().toString();

        // Blocks submission when any text field is empty, no channel is chosen (mChannelId is 0)
        // or the terms box is unchecked; the email format is checked only after all of these pass.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(title) || TextUtils.isEmpty(description) || mChannelId == 0 || !((CheckedTextView)findViewById(R.id.photo_submit_check)).isChecked()) {
            AlertDialog.Builder dialogBuilder = SystemUtils.defaultAlertDialogBuilder(this);
            dialogBuilder.setMessage(getString(R.string.submit_fail_message));
            dialogBuilder.setTitle(getString(R.string.submit_fail_title));
            dialogBuilder.setIcon(R.drawable.ic_action_warning);
            dialogBuilder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.create().show();
        } else if (!SystemUtils.isValidEmail(email)) {
            AlertDialog.Builder dialogBuilder = SystemUtils.defaultAlertDialogBuilder(this);
            dialogBuilder.setMessage(getString(R.string.error_invalid_email));
            dialogBuilder.setTitle(getString(R.string.error));
            dialogBuilder.setIcon(R.drawable.ic_action_warning);
            dialogBuilder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.create().show();
        } else {
            // Fixed name in the cache directory, so each submission overwrites the previous
            // temporary file; an IOException while writing is only logged, and submitPhoto is
            // still called with the file.
            File f=new File(getApplicationContext().getCacheDir(), "tempfile");
            try {
                f.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mPhoto.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The outcome is handled asynchronously in onEvent(PhotoSubmitEvent); this method does
            // not leave the screen itself.
            CellJournalistClient.getInstance().submitPhoto(f, getString(R.string.cbs_vendor_id), mChannelId, email, title, description);
            AnalyticsUtils.getInstance().trackPhotoSubmission("Photo - Submission - Confirmed");
        }
    }

    public void onEvent(ChannelListEvent evt) {
        // Two response shapes are accepted, lowercase keys (channels, name, id) and capitalized
        // ones (Channels, Name, Id); this flag picks which set is read for every entry.
        Boolean isQuickBiteEndpoint = true;
        AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.photo_submit_feature_select));

        // Gson parses an untyped JSON object into a LinkedTreeMap and a JSON array into an
        // ArrayList, hence these casts.
        LinkedTreeMap<String,Object> object = (LinkedTreeMap<String,Object>)evt.getObject();
        ArrayList<LinkedTreeMap<String,Object>> objects = (ArrayList<LinkedTreeMap<String,Object>>)object.get("channels");
        // Fall back to the capitalized keys when the lowercase ones are missing
        if (objects == null) {
            objects = (ArrayList<LinkedTreeMap<String,Object>>)object.get("Channels");
            isQuickBiteEndpoint = false;
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        // Parallel to the adapter: row i in the dialog maps to ids.get(i).
        final ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < objects.size(); i++) {
            LinkedTreeMap<String,Object> obj = objects.get(i);
            arrayAdapter.add((String)obj.get(isQuickBiteEndpoint ? "name" : "Name"));
            // Gson reads untyped JSON numbers as Double, so an id of 7 arrives as 7.0 and intValue
            // gives 7.
            ids.add(((Double)obj.get(isQuickBiteEndpoint ? "id" : "Id")).intValue());
        }

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: tapping the third row gives which = 2, storing ids.get(2) and showing
                // that same row's name on the button.
                mChannelId = ids.get(which);
                Button button = ((Button)findViewById(R.id.button_select_channel));
                button.setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void onEvent(PhotoSubmitEvent evt) {
        Intent intent = new Intent(this, PhotoConfirmActivity.class);
        if (mPhotoUri != null) {
            intent.putExtra(getString(R.string.photo_submit_feature_photouri), mPhotoUri.toString());
        }
        // Finishing before starting the confirmation screen removes this form from the back stack,
        // so going back from there does not return to it.
        finish();
        startActivity(intent);
    }

    public void toggleTerms(View v) {
        CheckedTextView ctv = (CheckedTextView)v;
        // Flips the check by hand, since a CheckedTextView outside a list does not toggle itself
        // on click; submitClicked reads this state.
        ctv.setChecked(!ctv.isChecked());
    }

    public void cancelClicked(View v) {
        AnalyticsUtils.getInstance().trackPhotoSubmission("Photo - Submission - Cancel");
        finish();
    }
}
