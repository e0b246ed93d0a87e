/*
 * Stand-in for Play Services' DataItem: one item of the in-memory data layer of this folder, a
 * copy of the DataMap that was put at its path.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri mUri;
    final DataMap mDataMap;

    public DataItem(String path, DataMap dataMap) {
        mUri = new Uri.Builder().scheme("wear").path(path).build();
        mDataMap = new DataMap(dataMap);
    }

    public Uri getUri() {
        return mUri;
    }
}
