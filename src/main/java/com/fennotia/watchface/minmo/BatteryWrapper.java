/*
 * Holds the battery percent in one static field shared by every caller: init seeds it from the
 * sticky battery broadcast, onBatteryLevelChanged replaces it, and getBatteryPct reads it for
 * drawing.
 */
package com.fennotia.watchface.minmo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps the battery percentage that the face shows.
 */
public class BatteryWrapper {

    private static int sBatteryPct;

    /**
     * Reads the current level from the sticky ACTION_BATTERY_CHANGED intent, when there is one.
     */
    public static void init(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Integer percent: level 45 of scale 50 gives 4500 / 50 = 90, and a missing level
            // extra gives -100 / 100 = -1.
            onBatteryLevelChanged((100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        }
    }

    public static void onBatteryLevelChanged(int batteryPct) {
        sBatteryPct = batteryPct;
    }

    public static int getBatteryPct() {
        return sBatteryPct;
    }
}
