/*
 * Stand-in for Play Services' DataApi: an in-memory data layer for this one watch. It keeps each
 * app's items by path, and its listeners, as the data layer keeps them per app. Answers and
 * events come on the main looper, as the real data layer's do.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface GetDataItemCallback {
        /** Gets the item, or null when none is stored at the path. */
        void onDataItem(DataItem item);
    }

    private static class AppData {
        final Map<String, DataItem> items = new HashMap<>();
        final List<DataListener> listeners = new ArrayList<>();
    }

    private final Map<Context, AppData> mApps = new WeakHashMap<>();

    private AppData appData(GoogleApiClient client) {
        Context app = client.getContext().getApplicationContext();
        AppData data = mApps.get(app);
        if (data == null) {
            data = new AppData();
            mApps.put(app, data);
        }
        return data;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        appData(client).listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        appData(client).listeners.remove(listener);
    }

    /**
     * Needs no connect here and takes a path and a callback, unlike Play Services, which takes a
     * Uri and returns a PendingResult.
     */
    public void getDataItem(GoogleApiClient client, String path, final GetDataItemCallback callback) {
        final DataItem item = appData(client).items.get(path);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onDataItem(item);
            }
        });
    }

    /** Replaces the item at the path and tells every listener of the change. */
    public void putDataItem(GoogleApiClient client, String path, DataMap dataMap) {
        final AppData data = appData(client);
        final DataItem item = new DataItem(path, dataMap);
        // Every put sends an event here, even for an unchanged map, while the real data layer
        // sends none when the data is the same.
        data.items.put(path, item);
        post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : new ArrayList<>(data.listeners)) {
                    listener.onDataChanged(new DataEventBuffer(Collections.singletonList(
                            new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        });
    }
}
