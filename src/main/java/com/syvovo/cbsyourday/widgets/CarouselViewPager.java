/*
 * A ViewPager that accepts only a CarouselAdapter and reports each selected page to an optional
 * listener, after mapping the index through the adapter's getCarouselPosition.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CarouselViewPager extends ViewPager {

    private onNewPageListener mNewPageListener;

    /**
     * May be set before or after setAdapter, because the page listener reads this field on each
     * selection; null silences it.
     */
    public void setOnNewPageListener(onNewPageListener listener) {
        mNewPageListener = listener; 
    }

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The type check runs after super.setAdapter, so the pager already holds the adapter when
        // the exception is thrown. A null adapter also fails instanceof and throws.
        if (adapter instanceof CarouselAdapter) {
            final CarouselAdapter carouselAdapter = (CarouselAdapter) adapter;
            // Replaces any listener set earlier through setOnPageChangeListener. With the default
            // one-to-one mapping, the listener gets the raw pager index.
            setOnPageChangeListener(new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Inform the callbacks of a position change event immediately.
                    if (mNewPageListener != null)
                        mNewPageListener.onNewPage(carouselAdapter.getCarouselPosition(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {
            throw new RuntimeException("Adapter must be of type CarouselAdapter");
        }
    }

    public interface onNewPageListener {
        public void onNewPage(int position);
    }
}
