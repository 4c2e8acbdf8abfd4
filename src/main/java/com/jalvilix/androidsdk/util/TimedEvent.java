/*
 * Pairs a playhead time and a MetadataType with a Bundle of details. The bundle is always present,
 * so getInteger and addString use it without checks.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * A piece of metadata that is due at a playhead time (ms).
 */
public class TimedEvent {

    public enum MetadataType {
        EVENT_METADATA,
        EVENT_AD,
        EVENT_AD_FINISHED,
        EVENT_608,
        EVENT_TTML,
        EVENT_CC
    }

    private final long time;
    private final MetadataType type;
    private final Bundle bundle;

    public TimedEvent(long time, MetadataType type) {
        this(time, type, new Bundle());
    }

    public TimedEvent(long time, MetadataType type, Bundle bundle) {
        this.time = time;
        this.type = type;
        // A null bundle becomes an empty one. A given bundle is kept by reference, so later
        // changes by the caller show here.
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public long getTime() {
        return time;
    }

    public MetadataType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getInteger(String key) {
        return bundle.getInt(key);
    }

    public void addString(String key, String value) {
        bundle.putString(key, value);
    }
}
