/*
 * Stand-in for Play Services' Wearable entry point. Its DataApi is the in-memory data layer of
 * this folder, for this one watch: the real one needs the Google Play Services app, which no
 * machine here has.
 */
package com.google.android.gms.wearable;

public class Wearable {
    /**
     * This stub's API is a plain Object, where Play Services gives an Api value to pass to
     * GoogleApiClient.
     */
    public static final Object API = new Object();

    public static final DataApi DataApi = new DataApi();
}
