package com.syvovo.cbsyourday.utils.infiniteArticlesPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Repeats the pages of the article slider many times over, so the pager can keep paging in either
 * direction; page n shows article n modulo the real count.
 */
public class InfinitePagerAdapter extends FragmentStatePagerAdapter {

    /** How many times the real pages are repeated. */
    static final int LOOPS = 100;

    private ArticlesSliderAdapter mAdapter;

    public InfinitePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setAdapter(ArticlesSliderAdapter adapter) {
        mAdapter = adapter;
    }

    public int getRealCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public int getCount() {
        // 7 articles give 700 pages, and no articles give 0.
        return getRealCount() * LOOPS;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 352 with 7 articles shows article 2. This is reached only when there are pages, so
        // the real count is not 0 here.
        return mAdapter.getItem(position % getRealCount());
    }
}
