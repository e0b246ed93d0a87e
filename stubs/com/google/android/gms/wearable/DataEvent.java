/*
 * Stand-in for Play Services' DataEvent: a change to one item of the in-memory data layer of this
 * folder.
 */
package com.google.android.gms.wearable;

/**
 * This stub is a class with a public constructor, while Play Services declares DataEvent as an
 * interface.
 */
public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int mType;
    private final DataItem mDataItem;

    public DataEvent(int type, DataItem dataItem) {
        mType = type;
        mDataItem = dataItem;
    }

    public int getType() {
        return mType;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }
}
