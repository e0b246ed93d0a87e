/*
 * Reads and writes the face's settings as one DataMap at a single data-layer path.
 * fetchConfigDataMap answers later, through its callback. putConfigDataItem replaces the whole
 * map, so a caller that changes one key must fetch the map, change it and put the full map back.
 */
package com.fennotia.watchface.minmo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

/**
 * Keeps the face's settings on the data layer, as one DataMap at {@link #CONFIG_PATH}.
 */
public class AnalogWatchFaceUtil {

    public static final String CONFIG_PATH = "/watch_face_config/Analog";

    public interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Hands the callback the stored settings, or an empty DataMap when none are stored yet, once
     * the data layer answers.
     */
    public static void fetchConfigDataMap(GoogleApiClient client,
                                          final FetchConfigDataMapCallback callback) {
        Wearable.DataApi.getDataItem(client, CONFIG_PATH, new DataApi.GetDataItemCallback() {
            @Override
            public void onDataItem(DataItem item) {
                // A missing item becomes an empty DataMap, so the callback never sees null and
                // reads every key as absent.
                callback.onConfigDataMapFetched(
                        item == null ? new DataMap() : DataMapItem.fromDataItem(item).getDataMap());
            }
        });
    }

    /**
     * Writes the settings, replacing what was stored.
     */
    public static void putConfigDataItem(GoogleApiClient client, DataMap config) {
        Wearable.DataApi.putDataItem(client, CONFIG_PATH, config);
    }
}
