/*
 * Wraps one untyped object, set at construction, which readers must cast themselves.
 */
package com.syvovo.cbsyourday.events;

public class ChannelListEvent {
    private Object mObject;

    public ChannelListEvent(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }
}
