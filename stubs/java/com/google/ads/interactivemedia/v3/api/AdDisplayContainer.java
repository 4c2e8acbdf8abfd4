/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK calls; an ad request never yields an ad, it
 * answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup container;

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public void setAdContainer(ViewGroup container) {
        this.container = container;
    }
}
