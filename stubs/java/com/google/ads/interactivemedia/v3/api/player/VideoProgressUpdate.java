/*
 * Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3), which is not served to this
 * build. Plain: only the members the video SDK calls; an ad request never yields an ad, it
 * answers with an ad error event.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long position;
    private final long duration;

    public VideoProgressUpdate(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentTime() {
        return position;
    }
}
