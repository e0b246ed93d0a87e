/*
 * Runs the face once as on a watch and writes three PNGs of what it draws, for a person to look
 * at; nothing is asserted. It starts the service and engine, sends a sticky battery broadcast and
 * shows the face. It then acts as the phone: it fetches the stored settings, overwrites those
 * given as system properties and puts the map back, which reaches the face as a change event.
 * After 300 ms of timer frames it saves the interactive frame, then the ambient and mute ones, all
 * from the same bitmap.
 */
package com.fennotia.watchface.minmo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the watch face the way the watch does, with Robolectric as the watch's system, and saves
 * an interactive, an ambient and a mute frame as PNGs under target/. Options: -Dshape=square,
 * -Dbattery=N (percent), -Dtheme=Light|Dark and -Dsweep=Sweep|Tick.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWatchFace {
    /**
     * The settings in force, printed beside each saved file.
     */
    private final DataMap mSettings = new DataMap();

    @Test
    public void show() throws Exception {
        // The watch's clock, which the framework and the face read, starts at the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AnalogWatchFaceService service = Robolectric.setupService(AnalogWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(320, 320);
        engine.onCreate(holder);
        // Any shape other than square counts as round.
        boolean round = !"square".equals(System.getProperty("shape"));
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onPropertiesChanged(new Bundle());
        // Level from -Dbattery, 80 by default, on a scale of 100, so the percent equals the level.
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 80))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        engine.onVisibilityChanged(true);
        // Runs the work the face posted on becoming visible before the phone acts.
        shadowOf(Looper.getMainLooper()).idle();

        // The phone's side: its settings screen writes the chosen settings into the stored item.
        GoogleApiClient phone = new GoogleApiClient.Builder(service).addApi(Wearable.API).build();
        AnalogWatchFaceUtil.fetchConfigDataMap(phone, config -> {
            for (String[] setting : new String[][] {{"THEME", "theme"}, {"SWEEP", "sweep"}}) {
                String value = System.getProperty(setting[1]);
                if (value != null) {
                    config.putString(setting[0], value);
                }
                // Records the value in force even when no property was given, taken from the
                // stored map.
                mSettings.putString(setting[0], config.getString(setting[0]));
            }
            // Puts the whole map back, so settings not named by properties keep their stored
            // values.
            AnalogWatchFaceUtil.putConfigDataItem(phone, config);
        });
        // Runs the fetch callback, then the change event that the put posted.
        shadowOf(Looper.getMainLooper()).idle();
        mSettings.putString("shape", round ? "round" : "square");
        // Read from BatteryWrapper, so it shows the percent the face holds rather than the
        // property.
        mSettings.putString("battery", BatteryWrapper.getBatteryPct() + "%");

        // Lets the timer draw at the new settings before the first save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        save(holder, "interactive");
        engine.onAmbientModeChanged(true);
        save(holder, "ambient");
        engine.onAmbientModeChanged(false);
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        save(holder, "mute");
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    private void save(BitmapSurfaceHolder holder, String name) throws Exception {
        // The target directory must exist, or FileOutputStream throws; each run overwrites the
        // same three files.
        File file = new File("target", "watchface-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap holds the last frame drawn, so each save catches what the step before it
            // produced.
            holder.bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " frame: " + file + " " + mSettings);
    }
}
