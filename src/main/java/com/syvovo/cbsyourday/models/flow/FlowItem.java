package com.syvovo.cbsyourday.models.flow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.network.Flow;

/**
 * One item of a feed from the flow API, which draws its own preview row.
 */
public abstract class FlowItem {

    /**
     * Null until setFeed; Flow.parseFeed sets it on every item it keeps.
     */
    private Feed feed;

    public FlowItem() {
    }

    /** Inflates the preview row; parent may be null. */
    public abstract View generatePreview(LayoutInflater inflater, ViewGroup parent);

    /**
     * Fills a row made by generatePreview with this item's values.
     */
    public abstract void setPreviewValues(View view);

    public abstract Flow.FlowType getFlowType();

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    /** Items of the same class may be equal; subclasses compare their own fields. */
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        // Since equals depends only on the class, all instances of one class share this hash and
        // stay consistent with it.
        return getClass().getName().hashCode();
    }
}
