package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.VastAd;

/**
 * Passes ads straight to the VPAID view; release has nothing to free.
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
        vpaidView.loadAd(vastAd);
    }

    @Override
    protected void release() { }
}
