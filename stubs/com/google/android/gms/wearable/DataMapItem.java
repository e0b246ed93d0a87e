/*
 * Stand-in for Play Services' DataMapItem: the DataMap that a DataItem of the in-memory data
 * layer of this folder holds.
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(dataItem.mDataMap));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
