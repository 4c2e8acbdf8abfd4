/*
 * A ViewPager that pages a DeepCarouselAdapter in an endless loop. setAdapter installs a
 * page-change listener. When scrolling comes to rest on the leading duplicate page, the listener
 * jumps without animation to the real last page. When it rests on the trailing duplicate, it jumps
 * to the real first page. Each selected page is reported to the optional onNewPageListener as a
 * carousel index rather than a pager index.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class DeepCarouselViewPager extends ViewPager {

    public interface onNewPageListener {
        void onNewPage(int index);
    }
    private onNewPageListener mNewPageListener;
    public void setOnNewPageListener(onNewPageListener newPageListener) {
        mNewPageListener = newPageListener;
    }

    public DeepCarouselViewPager(Context context) {
        super(context);
    }

    public DeepCarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        super.setAdapter(adapter);

        // Make sure that it's the appropriate adapter type
        if (!(adapter instanceof DeepCarouselAdapter)) {
            throw new RuntimeException("Adapter must be of type DeepCarouselAdapter");
        }

        final DeepCarouselAdapter deepCarouselAdapter = (DeepCarouselAdapter)adapter;

        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

                // If we're not in the middle of scrolling...
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // Get the current page
                    int itemCount = deepCarouselAdapter.getCount();
                    // With 3 carousel items the pager has 5 pages. Page 0 duplicates carousel item
                    // 2, which really sits at page 3 (itemCount - 2). Page 4 duplicates carousel
                    // item 0, which sits at page 1.
                    int currentItem = getCurrentItem();
                    if (currentItem == 0) {
                        setCurrentItem(itemCount - 2, false);
                    } else if (currentItem == (itemCount - 1)) {
                        setCurrentItem(1, false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if(mNewPageListener != null) {
                    // Translating through the adapter gives the listener the same index for a
                    // duplicate and its real page. For example, pager positions 0 and 3 both
                    // report 2.
                    mNewPageListener.onNewPage(deepCarouselAdapter.getCarouselPosition(position));
                }
            }
        });
    }
}
