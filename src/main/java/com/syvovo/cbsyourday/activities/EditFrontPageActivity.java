package com.syvovo.cbsyourday.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.DynamicAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The home page editor: every feed that can be on the front page, the shown ones ticked and first
 * in their order. Ticking and dragging a row by its handle save the new order at once, which the
 * front page reads when it shows again.
 */
public class EditFrontPageActivity extends BaseActivity {

    private ListView mListView;
    private FeedAdapter mAdapter;
    private HashSet<Feed> mShownFeeds;
    private int mDragPosition = ListView.INVALID_POSITION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_front_page);
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));
        getSupportActionBar().setTitle(R.string.edit_home_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<Feed> feeds = SystemUtils.getFrontPageOrdering(this);
        mShownFeeds = new HashSet<>(feeds);
        for (Feed feed : SystemUtils.getAllFeeds()) {
            if (!mShownFeeds.contains(feed)) {
                feeds.add(feed);
            }
        }

        mAdapter = new FeedAdapter(this, feeds);
        mListView = ButterKnife.findById(this, R.id.listview_front_page_feeds);
        mListView.setAdapter(mAdapter);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onDrag(event);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A touch that starts on a row's drag handle moves that row to the row under the finger. */
    private boolean onDrag(MotionEvent event) {
        int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View row = position == ListView.INVALID_POSITION ? null
                        : mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                View handle = row == null ? null : row.findViewById(mAdapter.getDragId());
                if (handle != null && event.getX() >= row.getLeft() + handle.getLeft()
                        && event.getX() < row.getLeft() + handle.getRight()) {
                    mDragPosition = position;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != ListView.INVALID_POSITION && position != ListView.INVALID_POSITION
                        && position != mDragPosition) {
                    Feed feed = mAdapter.getItem(mDragPosition);
                    mAdapter.remove(feed);
                    mAdapter.insert(feed, position);
                    mDragPosition = position;
                    mAdapter.notifyDataSetChangedAnimated();
                    saveOrder();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragged = mDragPosition != ListView.INVALID_POSITION;
                mDragPosition = ListView.INVALID_POSITION;
                return dragged;
        }
        return mDragPosition != ListView.INVALID_POSITION;
    }

    /** Saves the ticked feeds' flow ids, in list order, as the city's front page order. */
    private void saveOrder() {
        JSONArray order = new JSONArray();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mShownFeeds.contains(mAdapter.getItem(i))) {
                order.put(mAdapter.getItem(i).getFlowId());
            }
        }
        String key = String.format(Locale.US, "sp_front_page_order_%1$d",
                SyvoVoApplication.getMarket().getSelectedCity().getMarketId());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, order.toString());
        editor.apply();
    }

    /** One row per feed: a tick box with its name and a drag handle. */
    private class FeedAdapter extends DynamicAdapter<Feed> {

        FeedAdapter(Context context, List<Feed> feeds) {
            super(context, R.layout.front_page_feed_item, R.id.view_drag_handle, feeds);
        }

        @Override
        public void notifyDataSetChangedAnimated() {
            refreshIdMap();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.front_page_feed_item, parent, false);
            final Feed feed = getItem(position);
            CheckBox checkBox = ButterKnife.findById(row, R.id.checkbox_front_page_feed);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setText(feed.getName());
            checkBox.setChecked(mShownFeeds.contains(feed));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        mShownFeeds.add(feed);
                    } else {
                        mShownFeeds.remove(feed);
                    }
                    saveOrder();
                }
            });
            return row;
        }
    }
}
