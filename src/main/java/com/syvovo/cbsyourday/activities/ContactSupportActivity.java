package com.syvovo.cbsyourday.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;

/**
 * Where the rating prompt sends an unhappy user: the way to the market's support page.
 */
public class ContactSupportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_support);
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));
        getSupportActionBar().setTitle(R.string.contact_support);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final String helpUrl = SyvoVoApplication.getMarket().getHelpUrl();
        View button = ButterKnife.findById(this, R.id.button_contact_support);
        button.setEnabled(!TextUtils.isEmpty(helpUrl));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));
            }
        });
    }
}
