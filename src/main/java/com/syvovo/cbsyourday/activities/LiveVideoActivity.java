package com.syvovo.cbsyourday.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.fragments.LiveVideoFragment;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.flow.FlowItem;

/**
 * Plays a video station live. Its screen finds the user's location first and then starts the
 * player with it, or without one when none can be had.
 */
public class LiveVideoActivity extends LocationActivity implements NavigationListener {

    /** The video station's MCP id. */
    public static final String BUNDLE_JALVILIX_ID = "bundle.jalvilix_id";

    private LiveVideoFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video);
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFragment = (LiveVideoFragment) getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment_container);
        if (mFragment == null) {
            mFragment = LiveVideoFragment.newInstance(getIntent().getStringExtra(BUNDLE_JALVILIX_ID));
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout_fragment_container, mFragment).commit();
        }
    }

    @Override
    protected void saveLocation(Location location) {
        mFragment.initializeJalvilix(location);
    }

    @Override
    protected void deniedLocation() {
        mFragment.initializeJalvilix(null);
    }

    @Override
    public void onCustomTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    // The live screen opens nothing else.

    @Override
    public void onCategoryClicked(int[] categoryId) {
    }

    @Override
    public void onWebViewClicked(String url, String title) {
    }

    @Override
    public void onFlowItemClicked(FlowItem flowItem, int position) {
    }

    @Override
    public void onMenuItemClicked(CBSMenuItem menuItem) {
    }
}
