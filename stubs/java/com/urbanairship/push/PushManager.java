/*
 * Stand-in for the Urban Airship push manager (not served): plain. Keeps the tags and the
 * notifications flag.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private Set<String> mTags = new HashSet<>();
    private boolean mUserNotificationsEnabled;

    public Set<String> getTags() {
        return new HashSet<>(mTags);
    }

    public void setTags(Set<String> tags) {
        mTags = new HashSet<>(tags);
    }

    public boolean getUserNotificationsEnabled() {
        return mUserNotificationsEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }
}
