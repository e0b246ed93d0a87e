/*
 * Drives the face's engine under Robolectric by hand. Each test builds the service and engine and
 * hands them a BitmapSurfaceHolder whose Frame records rotations, bitmaps and texts. It then feeds
 * in visibility, ambient and interruption changes, battery broadcasts and data-layer writes. The
 * stub DataApi and GoogleApiClient post their work to the main looper, so steps that touch them
 * end with idle() before asserting. The stub invalidate draws at once, so draw() can read the
 * frame straight away. Every test must call start before touching mEngine, mHolder or mPhone.
 */
package com.fennotia.watchface.minmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import com.fennotia.watchface.minmo.BitmapSurfaceHolder.Frame;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Drives the face as the watch does, on a watch clock set to 10:08:30 today. */
@RunWith(RobolectricTestRunner.class)
public class AnalogWatchFaceServiceTest {
    /**
     * Must match AnalogWatchFaceUtil.CONFIG_PATH, since the face ignores writes at any other path.
     */
    private static final String CONFIG = "/watch_face_config/Analog";

    private long mNow;
    private AnalogWatchFaceService mService;
    private CanvasWatchFaceService.Engine mEngine;
    private BitmapSurfaceHolder mHolder;
    private GoogleApiClient mPhone;

    @Before
    public void setUp() {
        setClock(0);
    }

    /**
     * Sets the clock that Robolectric serves to code reading the time; millis adds a fraction of a
     * second, e.g. 500 puts the second hand at 30.5 × 6 = 183°.
     */
    private void setClock(int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 10, 8, 30);
        calendar.set(Calendar.MILLISECOND, millis);
        mNow = calendar.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(mNow);
    }

    private void start() {
        start(true, new Bundle(), 87);
    }

    /** Starts the face on a 320x320 screen, the battery's sticky intent at the given level. */
    private void start(boolean round, Bundle properties, int batteryLevel) {
        // The sticky broadcast goes out before the service exists, so a battery read at start
        // finds it: a level of 64 shows 64% on the first frame.
        battery(batteryLevel, 100);
        mService = Robolectric.setupService(AnalogWatchFaceService.class);
        mEngine = mService.onCreateEngine();
        mHolder = new BitmapSurfaceHolder(320, 320);
        // onCreate must come first, because the stub engine keeps this holder there and invalidate
        // draws through it.
        mEngine.onCreate(mHolder);
        mEngine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        mEngine.onPropertiesChanged(properties);
        // Built on the service, so the stub DataApi, which keys items by application context,
        // gives the phone and the face the same stored items and listeners.
        mPhone = new GoogleApiClient.Builder(mService).addApi(Wearable.API).build();
    }

    /**
     * Becoming visible is where the face starts its timer and receivers (see
     * timerRunsOnlyWhileVisible); idle then runs what the stubs posted, such as connecting and
     * fetching settings.
     */
    private void show() {
        mEngine.onVisibilityChanged(true);
        idle();
    }

    private static void battery(int level, int scale) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        // Delivers the broadcast to any receiver the face has registered; otherwise only the
        // sticky copy stays for a later read.
        idle();
    }

    /** The phone's side: writes the map, as key, value pairs, at the path. */
    private void phoneWrites(String path, String... keysAndValues) {
        DataMap map = new DataMap();
        // Takes key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Replaces the whole item at the path, so keys not given here vanish from it; idle then
        // delivers the change event to the face's listener.
        Wearable.DataApi.putDataItem(mPhone, path, map);
        idle();
    }

    private DataMap stored() {
        // A one-slot array, because the lambda can only set an effectively final local; idle runs
        // the posted callback before the read.
        DataMap[] stored = new DataMap[1];
        AnalogWatchFaceUtil.fetchConfigDataMap(mPhone, config -> stored[0] = config);
        idle();
        return stored[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Frame draw() {
        // The stub invalidate draws on this thread at once, so the holder's frame is the one just
        // drawn, and frames grows by one.
        mEngine.invalidate();
        return mHolder.frame;
    }

    private static void assertDrawn(String drawable, Bitmap bitmap) {
        String description = shadowOf(bitmap).getDescription();
        // The trailing space keeps a name from matching a longer name that begins with it.
        assertTrue(description, description.contains("drawable/" + drawable + " "));
    }

    /** The minute, second (where drawn) and hour hands' angles, in that order. */
    private static void assertHands(Frame frame, float... degrees) {
        // The count is checked too, so an extra or a missing hand fails: interactive frames rotate
        // three times, ambient ones twice.
        assertEquals(degrees.length, frame.rotations.size());
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(degrees[i], frame.rotations.get(i), 0.01f);
        }
    }

    private void assertTextColours(int date, int battery, Frame frame) {
        // Text paint 0 belongs to the date and paint 1 to the battery, the same order as texts.
        assertEquals(mService.getColor(date), frame.textPaints.get(0).getColor());
        assertEquals(mService.getColor(battery), frame.textPaints.get(1).getColor());
    }

    @Test
    public void showsTheHandsAtTheTimeOverTheRoundOrSquareDial() {
        for (boolean round : new boolean[] {true, false}) {
            start(round, new Bundle(), 87);
            Frame frame = draw();
            // The dial is the first bitmap, scaled to the full 320-pixel width; the second bitmap
            // is half the screen's height, 160.
            assertDrawn(round ? "dial_round_light" : "dial_square_light", frame.bitmaps.get(0));
            assertEquals(320, frame.bitmaps.get(0).getWidth());
            assertEquals(160, frame.bitmaps.get(1).getHeight());
            // Minute 8 × 6 = 48, second 30 × 6 = 180, hour (10 + 8/60) × 30 = 304.
            assertHands(frame, 48, 180, 304);
        }
    }

    @Test
    public void showsTheDateAndTheBatteryLevelFromStartAndEachChange() {
        start(true, new Bundle(), 64);
        String date = new SimpleDateFormat("EEE dd").format(new Date());
        assertEquals(List.of(date, "64%"), draw().texts);
        // Sent while the face is not yet visible, yet 50% shows after show().
        battery(50, 100);
        show();
        assertEquals("50%", draw().texts.get(1));
        // While visible, the face's battery receiver redraws by itself, so the frame is read
        // without draw().
        battery(45, 100);
        assertEquals(List.of(date, "45%"), mHolder.frame.texts);
    }

    @Test
    public void ambientModeShowsTheAmbientDialAndTwoHandsAndRedrawsOnTimeTick() {
        Bundle lowBit = new Bundle();
        lowBit.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        start(true, lowBit, 87);
        show();
        mEngine.onAmbientModeChanged(true);
        Frame frame = mHolder.frame;
        // Low-bit ambient draws only the dial and the minute and hour hands, with no second hand
        // and no texts, and the hand paint loses anti-aliasing.
        assertEquals(3, frame.bitmaps.size());
        assertDrawn("dial_round_ambient", frame.bitmaps.get(0));
        assertDrawn("dial_min_ambient", frame.bitmaps.get(1));
        assertDrawn("dial_hour_ambient", frame.bitmaps.get(2));
        assertHands(frame, 48, 304);
        assertTrue(frame.texts.isEmpty());
        assertFalse(frame.bitmapPaints.get(1).isAntiAlias());
        int frames = mHolder.frames;
        // In ambient the timer draws nothing: five seconds pass with no frame, and only onTimeTick
        // draws one.
        idleFor(5000);
        assertEquals(frames, mHolder.frames);
        mEngine.onTimeTick();
        assertEquals(frames + 1, mHolder.frames);
    }

    private static void assertAlpha(int alpha, Frame frame) {
        for (Paint paint : frame.textPaints) {
            assertEquals(alpha, paint.getAlpha());
        }
        // Bitmap paint 1 is the minute hand's paint in both interactive and ambient frames.
        assertEquals(alpha, frame.bitmapPaints.get(1).getAlpha());
    }

    @Test
    public void muteModeDimsTheFaceAndLeavingItRestoresIt() {
        start();
        show();
        // INTERRUPTION_FILTER_NONE dims the text and hand paints to alpha 100, and
        // INTERRUPTION_FILTER_ALL brings back 255.
        mEngine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        assertAlpha(100, mHolder.frame);
        mEngine.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertAlpha(255, mHolder.frame);
    }

    @Test
    public void secondHandSweepsEveryMillisecondOrTicksOnWholeSeconds() {
        setClock(500);
        start();
        show();
        // Sweep is the default: at 30.5 s the second hand is at 183°.
        assertEquals(183, draw().rotations.get(1), 0.01f);
        // Read after draw(), which adds a frame of its own; while sweeping, the timer then draws
        // once a millisecond, 100 frames in 100 ms.
        int frames = mHolder.frames;
        idleFor(100);
        assertEquals(frames + 100, mHolder.frames);
        phoneWrites(CONFIG, "SWEEP", "Tick");
        // Tick snaps the hand to the whole second, 180°, and the timer draws once per second.
        assertEquals(180, draw().rotations.get(1), 0.01f);
        frames = mHolder.frames;
        idleFor(1000);
        assertEquals(frames + 1, mHolder.frames);
    }

    @Test
    public void themePicksTheDarkOrLightBitmapsAndTextColours() {
        start();
        show();
        // Index 3 is the hour hand in interactive frames; the idle inside phoneWrites lets the
        // change redraw on its own.
        phoneWrites(CONFIG, "THEME", "Dark");
        Frame frame = mHolder.frame;
        assertDrawn("dial_round_dark", frame.bitmaps.get(0));
        assertDrawn("dial_min_dark", frame.bitmaps.get(1));
        assertDrawn("dial_hour_dark", frame.bitmaps.get(3));
        assertTextColours(R.color.date_text_dark, R.color.battery_text_dark, frame);
        phoneWrites(CONFIG, "THEME", "Light");
        frame = mHolder.frame;
        assertDrawn("dial_round_light", frame.bitmaps.get(0));
        assertDrawn("dial_min_light", frame.bitmaps.get(1));
        assertDrawn("dial_hour_light", frame.bitmaps.get(3));
        assertTextColours(R.color.date_text_light, R.color.battery_text_light, frame);
    }

    @Test
    public void settingsComeOverTheDataLayerWhileTheFaceIsVisible() {
        start();
        // Written before the face is visible, and applied once it is.
        phoneWrites(CONFIG, "THEME", "Dark");
        show();
        DataMap stored = stored();
        assertEquals("Dark", stored.getString("THEME"));
        // The phone wrote only THEME, yet the stored map now holds SWEEP as Sweep, so by this
        // point the face has filled in the missing key and stored it.
        assertEquals("Sweep", stored.getString("SWEEP"));
        assertDrawn("dial_round_dark", mHolder.frame.bitmaps.get(0));
        phoneWrites(CONFIG, "THEME", "Light");
        assertDrawn("dial_round_light", mHolder.frame.bitmaps.get(0));
        // Once hidden, the face stops listening: the Dark write is stored, but the face still
        // draws Light.
        mEngine.onVisibilityChanged(false);
        phoneWrites(CONFIG, "THEME", "Dark");
        assertDrawn("dial_round_light", draw().bitmaps.get(0));
    }

    @Test
    public void timeZoneChangeMovesTheHandsToTheNewZonesTime() {
        start();
        show();
        // The extra names the new zone; idle delivers the broadcast to the face's receiver.
        mService.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        idle();
        Calendar kolkata = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        kolkata.setTimeInMillis(mNow);
        int hour = kolkata.get(Calendar.HOUR_OF_DAY);
        int minute = kolkata.get(Calendar.MINUTE);
        // The expected hands come from the same instant read in the Kolkata zone; the second hand
        // stays at 180 because the zone's offset is a whole number of minutes.
        assertHands(draw(), minute * 6, 180, (hour + minute / 60f) * 30);
    }

    // The rules that the jobs rest on.

    @Test
    public void settingsDefaultWhenNothingIsStoredAndIgnoreUnknownKeysOtherPathsAndDeletions() {
        start();
        show();
        DataMap stored = stored();
        assertEquals("Sweep", stored.getString("SWEEP"));
        assertEquals("Light", stored.getString("THEME"));
        int frames = mHolder.frames;
        // Three things the face must ignore: a write holding only an unknown key, a write at
        // another path, and a deletion event at the config path even when it carries Dark.
        phoneWrites(CONFIG, "COLOUR", "Red");
        phoneWrites("/watch_face_config/Other", "THEME", "Dark");
        DataMap dark = new DataMap();
        dark.putString("THEME", "Dark");
        ((DataApi.DataListener) mEngine).onDataChanged(new DataEventBuffer(
                List.of(new DataEvent(DataEvent.TYPE_DELETED, new DataItem(CONFIG, dark)))));
        // No frame was drawn for any of them, and the dial stays light.
        assertEquals(frames, mHolder.frames);
        assertDrawn("dial_round_light", draw().bitmaps.get(0));
    }

    @Test
    public void anyOtherSweepValueSweepsTheHandButTicksTheTimerOnWholeSeconds() {
        setClock(500);
        start();
        show();
        phoneWrites(CONFIG, "SWEEP", "Smooth");
        // Any SWEEP value but Tick sweeps the hand, so it is at 183° at 30.5 s.
        assertEquals(183, draw().rotations.get(1), 0.01f);
        int frames = mHolder.frames;
        // The timer still fires on whole seconds: from .5 s, 500 ms reaches the next second and
        // gives one frame.
        idleFor(500);
        assertEquals(frames + 1, mHolder.frames);
    }

    @Test
    public void anyOtherThemePicksTheDarkBitmapsAndKeepsTheTextColours() {
        start();
        show();
        phoneWrites(CONFIG, "THEME", "Blue");
        // An unknown theme takes the dark bitmaps but keeps the light text colours.
        assertDrawn("dial_round_dark", mHolder.frame.bitmaps.get(0));
        assertTextColours(R.color.date_text_light, R.color.battery_text_light, mHolder.frame);
    }

    @Test
    public void timerRunsOnlyWhileVisible() {
        start();
        idleFor(100);
        // Not visible yet, so no timer runs, and start itself draws nothing.
        assertEquals(0, mHolder.frames);
        show();
        mEngine.onVisibilityChanged(false);
        int frames = mHolder.frames;
        idleFor(100);
        assertEquals(frames, mHolder.frames);
    }

    @Test
    public void receiversAreRegisteredOnceAndUnregisteredOnlyWhenRegistered() {
        start();
        // Hiding before the first show must not unregister, since Android throws for a receiver
        // that was never registered.
        mEngine.onVisibilityChanged(false);
        show();
        show();
        int frames = mHolder.frames;
        battery(50, 100);
        // Two shows, yet one frame per battery change; a second registration would give two.
        assertEquals(frames + 1, mHolder.frames);
        // Hiding twice must not unregister twice, and once hidden a battery change draws nothing.
        mEngine.onVisibilityChanged(false);
        mEngine.onVisibilityChanged(false);
        battery(60, 100);
        assertEquals(frames + 1, mHolder.frames);
    }

    @Test
    public void batteryPercentIsTheLevelOverTheScale() {
        start();
        show();
        battery(45, 50);
        // 45 of 50 gives 4500 / 50 = 90%.
        assertEquals("90%", mHolder.frame.texts.get(1));
        // An intent without extras takes level -1 and scale 100: -100 / 100 = -1%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertEquals("-1%", mHolder.frame.texts.get(1));
    }

    @Test
    public void muteRedrawsOnlyOnAChange() {
        start();
        // The filter starts as ALL, so ALL draws nothing; the first NONE draws one frame and the
        // repeat draws none, even while the face is not visible.
        mEngine.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertEquals(0, mHolder.frames);
        mEngine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        mEngine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        assertEquals(1, mHolder.frames);
    }

    @Test
    public void lowBitAmbientTurnsAntiAliasingOffAndBackOnWhileOtherDisplaysKeepIt() {
        Bundle lowBit = new Bundle();
        lowBit.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        start(true, lowBit, 87);
        mEngine.onAmbientModeChanged(true);
        mEngine.onAmbientModeChanged(false);
        // Leaving low-bit ambient restores anti-aliasing on the hand and text paints.
        assertTrue(mHolder.frame.bitmapPaints.get(1).isAntiAlias());
        for (Paint paint : mHolder.frame.textPaints) {
            assertTrue(paint.isAntiAlias());
        }
        // Without low-bit ambient, the hands keep anti-aliasing in ambient.
        start();
        mEngine.onAmbientModeChanged(true);
        assertTrue(mHolder.frame.bitmapPaints.get(1).isAntiAlias());
    }

    @Test
    public void roundAndSquareScreensPlaceAndSizeTheTextApart() {
        start(true, new Bundle(), 87);
        assertText(19, 99, 237, draw());
        start(false, new Bundle(), 87);
        assertText(17, 107, 227, draw());
    }

    private static void assertText(float size, float dateY, float batteryY, Frame frame) {
        for (Paint paint : frame.textPaints) {
            assertEquals(size, paint.getTextSize(), 0);
        }
        // Index 1 of each position is y; x is not checked.
        assertEquals(dateY, frame.textPositions.get(0)[1], 0);
        assertEquals(batteryY, frame.textPositions.get(1)[1], 0);
    }
}
