package com.syvovo.cbsyourday.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syvovo.cbsyourday.fragments.BaseFragment;

/**
 * Pager adapter whose carousel positions can be remapped by subclasses through
 * getCarouselPosition.
 */
public abstract class CarouselAdapter extends FragmentStatePagerAdapter {

    public CarouselAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from the raw pager position, while getItem uses the mapped position, so
        // the two agree only when no remapping is done.
        Fragment carouselItem = getCarouselItem(position);
        if (carouselItem instanceof BaseFragment)
            return ((BaseFragment) carouselItem).getActionBarTitle();
        else {
            // Non-BaseFragment pages fall back to the default title, which is null.
            return super.getPageTitle(position);
        }
    }

    /**
     * Return the number of views available.
     */
    public abstract int getCarouselCount();

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getCarouselItem(int position);

    /**
     * Return the int associated with a specified position.  Subclasses may override
     * this method to provide access to map a carousel position (which starts at 0)
     * to any other index.
     */
    public int getCarouselPosition(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return getCarouselCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Maps the pager position first, so a subclass can show the same fragments at other
        // indices.
        return getCarouselItem(getCarouselPosition(position));
    }
}
