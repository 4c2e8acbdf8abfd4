/*
 * Shows the confirmation screen with a toolbar titled from resources and an Up arrow. If the
 * intent carries a photo URI string, it decodes the URI through the content resolver and shows the
 * image. If the decode fails with FileNotFoundException, the image view keeps its layout
 * visibility.
 */
package com.syvovo.cbsyourday.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.BitmapHelper;

import java.io.FileNotFoundException;

/**
 * Confirms a sent photo. PhotoSendActivity opens it after the upload; the photo is shown when its
 * URI comes in the intent. Done and Up go back.
 */
public class PhotoConfirmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_confirm);

        // getSupportActionBar on the next lines returns this toolbar's bar, so the toolbar must be
        // set first.
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.photo_submit_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra's key is a string resource, so the sending screen must use the same resource.
        String photoUri = getIntent().getStringExtra(getString(R.string.photo_submit_feature_photouri));
        if (photoUri != null) {
            ImageView imageView = ButterKnife.findById(this, R.id.photo_confirm_image);
            try {
                imageView.setImageBitmap(BitmapHelper.decodeUri(getContentResolver(), Uri.parse(photoUri)));
                // The view is shown only after decoding succeeds.
                imageView.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the clicked View as a click handler does, and closes this screen.
     */
    public void doneClicked(View v) {
        finish();
    }
}
