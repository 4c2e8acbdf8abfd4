package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.VastAd;

/**
 * Passes ads straight to the VPAID view, shown while its ad is the current item.
 */
public class VpaidAdLoader extends PlayerBase
{
    private JalvilixVpaidView vpaidView;

    public VpaidAdLoader(JalvilixVpaidView vpaidView) {
        super();
        this.vpaidView = vpaidView;
    }

    /**
     * vpaidView must be non-null; it was fixed at construction.
     */
    public void requestAd(VastAd vastAd) {
        show(View.VISIBLE);
        vpaidView.loadAd(vastAd);
    }

    @Override
    protected void release() {
        show(View.GONE);
    }

    private void show(final int visibility) {
        vpaidView.post(new Runnable() {
            @Override
            public void run() {
                vpaidView.setVisibility(visibility);
            }
        });
    }
}
