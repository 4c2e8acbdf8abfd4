package com.syvovo.cbsyourday.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syvovo.cbsyourday.fragments.BaseFragment;

/**
 * FragmentStatePagerAdapter that displays a carousel of pages with duplicates of the first and last pages.  This allows the carousel
 * to page in an infinite loop manner.
 */
public abstract class DeepCarouselAdapter extends FragmentStatePagerAdapter {

    public DeepCarouselAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // If the fragment (aka page) implements BaseFragment, we return the result of its getActionBarTitle(),
        // otherwise just let the base class's implementation do its job.
        Fragment fragment = getCarouselItem(getCarouselPosition(position));
        return (fragment instanceof BaseFragment) ? (((BaseFragment)fragment).getActionBarTitle()) : (super.getPageTitle(position));
    }

    /** Maps the pager position (which includes a duplicate at the beginning/end) to the carousel position */
    public int getCarouselPosition(int pagerPosition) {
        // Pager position 0 is the duplicate of the last item, so with 3 items pager 0 maps to
        // carousel 2.
        if (pagerPosition == 0) {
            return (getCarouselCount() - 1);
        } else if (pagerPosition == (getCount() - 1)) {
            return 0;
        } else {
            // Real pages sit one slot to the right of their carousel index because of the leading
            // duplicate.
            return (pagerPosition - 1);
        }
    }

    /** Returns the Fragment (or page) for the given carousel position */
    public abstract Fragment getCarouselItem(int carouselPosition);

    /** Returns the count of the number of items in the carousel (which is two less than the number of pages because of the dupes */
    public abstract int getCarouselCount();

    @Override
    public int getCount() {

        // We add two to the carousel count to include the dupes (one at the beginning, one at the end) so we get paging to the
        // first item after the last one, as well as to the last item before the first one
        int carouselCount = getCarouselCount();
        // An empty carousel gets no duplicates, so the pager shows nothing instead of two phantom
        // pages.
        return ((carouselCount != 0) ? (carouselCount + 2) : (carouselCount));
    }

    @Override
    public Fragment getItem(int position) {
        // Both duplicate pages build a fresh fragment for the same carousel item, so a subclass
        // must allow two live fragments per item.
        return getCarouselItem(getCarouselPosition(position));
    }
}
