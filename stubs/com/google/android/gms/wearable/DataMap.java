/*
 * Stand-in for Play Services' DataMap, with the string values that the watch face keeps.
 */
package com.google.android.gms.wearable;

import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    /**
     * Only string values, kept in sorted key order; Play Services' DataMap also holds other value
     * types.
     */
    private final TreeMap<String, String> mMap = new TreeMap<>();

    public DataMap() {
    }

    DataMap(DataMap other) {
        mMap.putAll(other.mMap);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        return mMap.get(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
