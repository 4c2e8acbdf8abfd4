package com.syvovo.cbsyourday.utils.infiniteArticlesPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.syvovo.cbsyourday.widgets.SmartViewPager;

/**
 * SmartViewPager over an InfinitePagerAdapter: it starts in the middle of the repeated pages, on
 * the first article, so it can page both ways.
 */
public class InfiniteSmartViewPager extends SmartViewPager {

    public InfiniteSmartViewPager(Context context) {
        super(context);
    }

    public InfiniteSmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Without animation, so the jump to the middle is not seen.
        setCurrentItem(getMiddle(), false);
    }

    /**
     * Advances one page; past the last article it shows the first again.
     */
    public void pageRight() {
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }
        // On the very last page it jumps, without animation, to the next article's page near the
        // middle. With 5 articles, page 499 goes to 250 + 0 = 250.
        if (getCurrentItem() + 1 >= getAdapter().getCount()) {
            setCurrentItem(getMiddle() + (getCurrentItem() + 1) % getRealCount(), false);
        } else {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) adapter).getRealCount()
                : adapter == null ? 0 : adapter.getCount();
    }

    /** The first article's page nearest the middle. */
    private int getMiddle() {
        // 5 articles give 5 × 50 = 250, which shows article 0.
        return getRealCount() * (InfinitePagerAdapter.LOOPS / 2);
    }
}
