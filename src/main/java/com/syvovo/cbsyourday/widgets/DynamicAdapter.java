/*
 * An ArrayAdapter that gives each item an id equal to its index in the list at the last
 * refreshIdMap call. Rows therefore keep their ids while they are reordered, until the map is
 * rebuilt. Manage-mode changes call the subclass's animated refresh.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class DynamicAdapter<T> extends ArrayAdapter<T> {

    private int mDragId;
    private boolean isInManageMode;
    final int INVALID_ID = -1;
    HashMap<T, Integer> mIdMap = new HashMap<>();
    private List<T> mObjects;


    public DynamicAdapter(Context context, int textViewResourceId, int dragId, List<T> items) {
        super(context, textViewResourceId, items);
        mDragId = dragId;
        mObjects = items;
        refreshIdMap();
    }

    /**
     * Equal items share one map key, so they get the index of the last such item.
     */
    public void refreshIdMap() {
        mIdMap.clear();
        for (int i = 0; i < mObjects.size(); ++i) {
            mIdMap.put(mObjects.get(i), i);
        }
    }

    public int getDragId() {
        return mDragId;
    }

    public boolean isInManageMode() {
        return (isInManageMode);
    }

    public void toggleManageMode() {
        isInManageMode = !isInManageMode;
        notifyDataSetChangedAnimated();
    }

    public void setManageMode(boolean manageMode) {
        isInManageMode = manageMode;
        notifyDataSetChangedAnimated();
    }

    public abstract void notifyDataSetChangedAnimated();

    @Override
    public long getItemId(int position) {
        // The check uses the map's size, which counts distinct items rather than rows.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        T item = getItem(position);
        // For example, with [a, b] mapped and then reordered to [b, a], position 0 returns id 1.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return (Build.VERSION.SDK_INT < 21);
    }
}
