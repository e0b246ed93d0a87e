/*
 * Draws an analog watch face from bitmaps scaled to the surface: dial and hour, minute and second
 * hands in a light or dark theme and a round or square layout, with the date above the center and
 * the battery percentage below it. The inner Engine drives redraws. While the face is visible and
 * not ambient, a Handler message reschedules itself with a 1 ms, whole-second or whole-minute
 * delay; in ambient mode, redraws come from onTimeTick. Becoming visible connects the Google API
 * client and registers time-zone and battery receivers, and hiding undoes both. Once connected,
 * the config DataItem's SWEEP and THEME strings are fetched, filled with defaults, written back
 * and applied, and later changes arrive through onDataChanged.
 */
package com.fennotia.watchface.minmo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The service holds only constants shared with the inner Engine, which owns all drawing, timing
 * and connection state.
 */
public class AnalogWatchFaceService extends CanvasWatchFaceService {

    /**
     * Verbose and debug messages under this tag are written only when Log.isLoggable allows them.
     */
    private static final String TAG = "AnalogWatchFaceService";

    /*
     * Update rate in milliseconds for interactive mode. We update once a second to advance the
     * second hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /*
     * Update rate in milliseconds for the sweeping second hand.
     */
    private static final long SWEEP_UPDATE_RATE_MS = TimeUnit.MILLISECONDS.toMillis(1);
    /*
     * Update rate in milliseconds for mute mode. We update every minute, like in ambient mode.
     */
    private static final long MUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Starting value of the engine's stored rate, and the rate set again when mute mode ends; the
     * handler reads the stored rate only while muted.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 500;


    @Override
    public Engine onCreateEngine() {
        // Each call returns a fresh Engine, so every engine has its own handler, client, receivers
        // and bitmaps.
        return new Engine();
    }


    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        /**
         * onInterruptionFilterChanged sets this through setInteractiveUpdateRateMs, to
         * MUTE_UPDATE_RATE_MS or NORMAL_UPDATE_RATE_MS.
         */
        long mInteractiveUpdateRateMs = NORMAL_UPDATE_RATE_MS;

        /* Handler to update the time periodically in interactive mode. */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Each MSG_UPDATE_TIME redraws once and posts the next message only while
                // shouldTimerBeRunning holds, so the chain stops by itself when the face hides or
                // goes ambient; updateTimer restarts it.
                switch (message.what) {
                    case MSG_UPDATE_TIME:

                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // In "Sweep" mode the delay is always 1 ms, because any time modulo 1
                            // is 0. In every other mode the next tick lands on the next whole
                            // second; at a clock ending in 12,234 ms the delay is 1000 - 234 = 766
                            // ms. In mute mode the stored rate applies: the next whole minute.
                            long delayMs = (mSweepMode.equalsIgnoreCase("Sweep")) ? SWEEP_UPDATE_RATE_MS - (timeMs % SWEEP_UPDATE_RATE_MS) : INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            // Mute overrides the sweep choice: with the 60,000 ms rate and 45,234
                            // ms past the current minute, the delay is 60,000 - 45,234 = 14,766
                            // ms, so the next redraw falls on the minute.
                            if (mMute) {
                                delayMs = mInteractiveUpdateRateMs - (timeMs % mInteractiveUpdateRateMs);
                            }

                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }

            }
        };

        /**
         * Built once per engine but connected only while visible; onConnected registers this
         * engine as data listener and loads the config.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(
                AnalogWatchFaceService.this)
                .addConnectionCallbacks(Engine.this)
                .addOnConnectionFailedListener(Engine.this)
                .addApi(Wearable.API)
                .build();

        /**
         * On a time-zone broadcast, mTime is reset to the zone named in the intent's "time-zone"
         * extra and reloaded, so later frames use the new local time.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };


        /**
         * Unscaled hand and dial bitmaps for both themes, loaded once from drawable resources in
         * onCreate; onDraw picks one set by mTheme and mIsRound.
         */
        Bitmap mHourBitmapLight;
        Bitmap mHourBitmapDark;
        Bitmap mBackgroundBitmapLight, mBackgroundSquareBitmapLight;
        Bitmap mBackgroundScaledBitmapLight, mBackgroundSquareScaledBitmapLight;
        Bitmap mMinBitmapLight;
        Bitmap mSecBitmap;
        Bitmap mMinBitmapDark;
        Bitmap mBackgroundBitmapDark, mBackgroundSquareBitmapDark;
        Bitmap mBackgroundScaledBitmapDark, mBackgroundSquareScaledBitmapDark;

        /**
         * Scaled copies of the hands; onDraw scales new ones from the unscaled bitmaps whenever
         * the chosen background copy is null or its size does not match the surface.
         */
        Bitmap mHourScaledBitmapLight;
        Bitmap mHourScaledBitmapDark;
        Bitmap mMinScaledBitmapLight;
        Bitmap mSecScaledBitmap;
        Bitmap mMinScaledBitmapDark;


        /**
         * No ambient second hand exists, as onDraw skips the second hand in ambient mode.
         */
        Bitmap mBackgroundBitmapAmbient;
        Bitmap mHourBitmapAmbient;
        Bitmap mMinBitmapAmbient;
        /**
         * Rebuilt in onDraw from the unscaled ambient bitmaps on every frame; only the background
         * matching mIsRound is rebuilt.
         */
        Bitmap mBackgroundScaledBitmapAmbient, mBackgroundScaledSquareBitmapAmbient,
                mHourScaledBitmapAmbient, mMinScaledBitmapAmbient, mBackgroundSquareBitmapAmbient;

        /**
         * One flag covers both the time-zone and battery receivers, so registerReceiver and
         * unregisterReceiver pair up and repeated calls do nothing.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Whether ambient mode requires low-bit rendering for hour and minute hands.
         */
        boolean mLowBitAmbient;

        /**
         * Whether the display supports burn-in protection.
         */
        boolean mBurnInProtection;

        /**
         * True while the interruption filter is INTERRUPTION_FILTER_NONE; it dims paints to alpha
         * 100 and switches the handler to whole-minute delays.
         */
        boolean mMute;
        /**
         * Set from the window insets; it stays false until onApplyWindowInsets runs, so until then
         * the square bitmaps and offsets are used.
         */
        boolean mIsRound;

        /**
         * Text sizes in pixels for the date and battery: 19 is set in onCreate, and 17 replaces it
         * once insets report a square screen.
         */
        float roundTextSize = 19f;
        float squareTextSize = 17f;
        Paint mBattPaint;
        Paint mDatePaint;

        Paint mPaint;
        Time mTime;

        /**
         * "Tick" (ignoring case) moves the second hand in whole seconds; any other value draws the
         * fractional second, and only "Sweep" also gets the 1 ms delay. Both defaults match the
         * ones setDefaultValuesForMissingConfigKeys writes.
         */
        String mSweepMode = "Sweep";
        /**
         * Any value other than "Light" (ignoring case) selects the dark bitmaps.
         */
        String mTheme = "Light";


        /* Receiver to update the battery level*/
        private BroadcastReceiver batteryReceiver;

        /**
         * Each battery broadcast recomputes the percentage and requests a redraw, so the shown
         * level follows system updates while registered.
         */
        private BroadcastReceiver createBatteryEventReceiver() {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    readBatteryStats(intent);
                    invalidate();
                }
            };
        }


        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The battery receiver must exist before onVisibilityChanged calls registerReceiver,
            // which registers it.
            initializeBatteryReceiverIfNeeded();

            // The face shows short translucent peek cards, interruptive background visibility and
            // the hotword indicator at the bottom, and hides the system clock because onDraw draws
            // the time itself.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setHotwordIndicatorGravity(Gravity.BOTTOM)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setShowSystemUiTime(false)
                    .build());

            // BatteryWrapper gets the service context here, before readBatteryStats can pass any
            // reading to it.
            BatteryWrapper.init(AnalogWatchFaceService.this);


            Resources resources = AnalogWatchFaceService.this.getResources();

            // Each drawable is cast to BitmapDrawable, so these resources must be bitmap images;
            // any other drawable type throws ClassCastException here.
            mBackgroundBitmapLight = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_round_light)).getBitmap();

            mBackgroundBitmapDark = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_round_dark)).getBitmap();

            mBackgroundSquareBitmapLight = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_square_light)).getBitmap();

            mBackgroundSquareBitmapDark = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_square_dark)).getBitmap();

            mSecBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_sec)).getBitmap();

            mMinBitmapLight = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_min_light)).getBitmap();

            mMinBitmapDark = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_min_dark)).getBitmap();

            mHourBitmapLight = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_hour_light)).getBitmap();

            mHourBitmapDark = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_hour_dark)).getBitmap();

            // ambient mode bitmaps
            mBackgroundBitmapAmbient = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_round_ambient)).getBitmap();

            mBackgroundSquareBitmapAmbient = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_square_ambient)).getBitmap();

            mMinBitmapAmbient = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_min_ambient)).getBitmap();

            mHourBitmapAmbient = ((BitmapDrawable) resources.getDrawable(R.drawable.dial_hour_ambient)).getBitmap();

            mBattPaint = new Paint();
            // Both text paints use the same condensed font from the app's assets and center
            // alignment, so the x given to drawText is the middle of the text.
            mBattPaint.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "RobotoCondensed-Regular.ttf"));
            mBattPaint.setAntiAlias(true);
            mBattPaint.setTextAlign(Paint.Align.CENTER);
            mBattPaint.setTextSize(roundTextSize);
            mBattPaint.setStyle(Paint.Style.FILL);

            mDatePaint = new Paint();
            mDatePaint.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "RobotoCondensed-Regular.ttf"));
            mDatePaint.setAntiAlias(true);
            mDatePaint.setTextAlign(Paint.Align.CENTER);
            mDatePaint.setTextSize(roundTextSize);
            mDatePaint.setStyle(Paint.Style.FILL);


            // One paint draws every hand; bitmap filtering smooths the rotated bitmaps, and its
            // alpha carries the mute dimming.
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            // A new Time starts in the default time zone; onVisibilityChanged and the time-zone
            // receiver reset it later.
            mTime = new Time();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Only the square case changes text sizes; round screens keep the 19 px set in
            // onCreate.
            mIsRound = insets.isRound();
            if (!mIsRound) {
                mDatePaint.setTextSize(squareTextSize);
                mBattPaint.setTextSize(squareTextSize);
            }

        }


        @Override
        public void onDestroy() {
            // Pending ticks are dropped so the handler cannot invalidate after the engine is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the device does not report them.
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();


            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the handler is stopped, so this per-minute callback is the only
            // source of redraws.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            // Only low-bit ambient screens turn antialiasing off in ambient mode and back on when
            // leaving it; other screens keep it on throughout.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mBattPaint.setAntiAlias(antiAlias);
                mDatePaint.setAntiAlias(antiAlias);
                mPaint.setAntiAlias(antiAlias);
            }
            invalidate();
            // Restarts or stops the handler chain, since shouldTimerBeRunning is false in ambient
            // mode.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // INTERRUPTION_FILTER_NONE is the only filter treated as mute.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            /* Update less often and dim display in mute mode. */
            setInteractiveUpdateRateMs(inMuteMode ? MUTE_UPDATE_RATE_MS : NORMAL_UPDATE_RATE_MS);

            // Alpha changes only when the mute state flips; 100 of 255 dims text and hands to
            // about 39%.
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                mBattPaint.setAlpha(inMuteMode ? 100 : 255);
                mDatePaint.setAlpha(inMuteMode ? 100 : 255);
                mPaint.setAlpha(inMuteMode ? 100 : 255);
                invalidate();
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // millis stays 0 in Tick mode, so the second hand sits on whole seconds; otherwise it
            // holds the milliseconds into the current second, for example 437 at a clock ending in
            // 12,437 ms.
            int millis = 0;

            if (mSweepMode.equalsIgnoreCase("Tick")) {
                mTime.setToNow();
            } else {
                long nowMs = System.currentTimeMillis();
                mTime.set(nowMs);
                millis = (int) (nowMs % 1000);
            }


            int width = bounds.width();
            int height = bounds.height();

            // One factor, taken from the round dark dial's width, scales every bitmap: a 320 px
            // surface and a 400 px dial give 0.8, which turns a 40 x 200 hand into 32 x 160.
            float scale = ((float) width) / mBackgroundBitmapDark.getWidth();
            Bitmap Back, BackS, Hour, HourS, Minute, MinuteS, Second, SecondS;

            boolean darkTheme = !mTheme.equalsIgnoreCase("Light");

            // Only the backgrounds differ between shapes; both shapes use the same hand bitmaps.
            if (mIsRound) {
                Back = darkTheme ? mBackgroundBitmapDark : mBackgroundBitmapLight;
                BackS = darkTheme ? mBackgroundScaledBitmapDark : mBackgroundScaledBitmapLight;
                Hour = darkTheme ? mHourBitmapDark : mHourBitmapLight;
                HourS = darkTheme ? mHourScaledBitmapDark : mHourScaledBitmapLight;
                Minute = darkTheme ? mMinBitmapDark : mMinBitmapLight;
                MinuteS = darkTheme ? mMinScaledBitmapDark : mMinScaledBitmapLight;
                Second = mSecBitmap;
                SecondS = mSecScaledBitmap;
            } else {
                Back = darkTheme ? mBackgroundSquareBitmapDark : mBackgroundSquareBitmapLight;
                BackS = darkTheme ? mBackgroundSquareScaledBitmapDark : mBackgroundSquareScaledBitmapLight;
                Hour = darkTheme ? mHourBitmapDark : mHourBitmapLight;
                HourS = darkTheme ? mHourScaledBitmapDark : mHourScaledBitmapLight;
                Minute = darkTheme ? mMinBitmapDark : mMinBitmapLight;
                MinuteS = darkTheme ? mMinScaledBitmapDark : mMinScaledBitmapLight;
                Second = mSecBitmap;
                SecondS = mSecScaledBitmap;
            }

            // The chosen set is rescaled from the unscaled bitmaps when the background copy is
            // missing or does not match the surface; the results live only in these locals for
            // this frame.
            if (BackS == null || BackS.getWidth() != width || BackS.getHeight() != height) {
                BackS = Bitmap.createScaledBitmap(Back, (int) (Back.getWidth() * scale), (int) (Back.getHeight() * scale), true);
                MinuteS = Bitmap.createScaledBitmap(Minute, (int) (Minute.getWidth() * scale), (int) (Minute.getHeight() * scale), true);
                HourS = Bitmap.createScaledBitmap(Hour, (int) (Hour.getWidth() * scale), (int) (Hour.getHeight() * scale), true);
                SecondS = Bitmap.createScaledBitmap(Second, (int) (Second.getWidth() * scale), (int) (Second.getHeight() * scale), true);

            }
            /*
             * Scale the ambient background and hands to the surface on every frame.
             */


            if (mIsRound) {
                mBackgroundScaledBitmapAmbient = Bitmap.createScaledBitmap(mBackgroundBitmapAmbient,
                        (int) (mBackgroundBitmapAmbient.getWidth() * scale),
                        (int) (mBackgroundBitmapAmbient.getHeight() * scale), true);
            } else {
                mBackgroundScaledSquareBitmapAmbient = Bitmap.createScaledBitmap(mBackgroundSquareBitmapAmbient,
                        (int) (mBackgroundSquareBitmapAmbient.getWidth() * scale),
                        (int) (mBackgroundSquareBitmapAmbient.getHeight() * scale), true);
            }

            mMinScaledBitmapAmbient = Bitmap.createScaledBitmap(mMinBitmapAmbient,
                    (int) (mMinBitmapAmbient.getWidth() * scale),
                    (int) (mMinBitmapAmbient.getHeight() * scale), true);


            mHourScaledBitmapAmbient = Bitmap.createScaledBitmap(mHourBitmapAmbient,
                    (int) (mHourBitmapAmbient.getWidth() * scale),
                    (int) (mHourBitmapAmbient.getHeight() * scale), true);


            // The background goes first so the text and hands draw over it; ambient mode uses the
            // ambient dial for the current shape.
            canvas.drawBitmap((isInAmbientMode() ? (mIsRound ? mBackgroundScaledBitmapAmbient : mBackgroundScaledSquareBitmapAmbient) : BackS), 0, 0, null);

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Colors come from theme-specific resources; a theme other than "Dark" or "Light"
            // leaves the paints with their previous colors.
            if (mTheme.equalsIgnoreCase("Dark")) {
                mDatePaint.setColor(getResources().getColor(R.color.date_text_dark));
                mBattPaint.setColor(getResources().getColor(R.color.battery_text_dark));
            } else if (mTheme.equalsIgnoreCase("Light")) {
                mDatePaint.setColor(getResources().getColor(R.color.date_text_light));
                mBattPaint.setColor(getResources().getColor(R.color.battery_text_light));
            }
            // setColor also sets the alpha, so the mute mode's dimming is applied again.
            mDatePaint.setAlpha(mMute ? 100 : 255);
            mBattPaint.setAlpha(mMute ? 100 : 255);

            // The date and battery text appear only in interactive mode.
            if (!isInAmbientMode()) {
                /*
                 * Draw the formatted date string
                 */

                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd");
                // SimpleDateFormat uses the default locale and time zone, giving a short weekday
                // and two-digit day such as "Mon 07".
                String dateText = sdf.format(new Date());
                Rect textBounds = new Rect();
                mDatePaint.getTextBounds(dateText, 0, dateText.length(), textBounds);

                canvas.save();

                if (mIsRound) {
                    // The text baseline sits 61 px above center on round screens and 53 px on
                    // square ones, offsets that do not scale with the surface.
                    canvas.drawText(dateText, centerX, centerY - 61, mDatePaint);
                } else {
                    canvas.drawText(dateText, centerX, centerY - 53, mDatePaint);
                }
                canvas.restore();

                /* Draw the battery level */

                int batteryLevel = BatteryWrapper.getBatteryPct();
                // The percent sign is escaped as %%, so 76 becomes "76%".
                String battString = String.format("%d%%", batteryLevel);

                canvas.save();

                if (mIsRound) {
                    // Battery text sits 77 px below center on round screens and 67 px on square
                    // ones, shifted 1 px right.
                    canvas.drawText(battString, centerX + 1, centerY + 77, mBattPaint); //draw battery level
                } else {
                    canvas.drawText(battString, centerX + 1, centerY + 67, mBattPaint); //draw battery level
                }
                canvas.restore();
            }


            /*
             * Hand rotations in radians.
             */

            float secRot = (mSweepMode.equalsIgnoreCase("Tick")) ? mTime.second / 30f * (float) Math.PI : (mTime.second + millis / 1000f) / 30f * (float) Math.PI;
            // Seconds and minutes use 30 units per half turn: minute 15 gives 15 / 30 * pi = pi /
            // 2, or 90 degrees, and second 10 with 500 ms in sweep gives 10.5 / 30 * pi, or 63
            // degrees.
            float minRot = mTime.minute / 30f * (float) Math.PI;
            // The hour angle adds the minute fraction and uses 6 units per half turn: 3:30 gives
            // 3.5 / 6 * pi, or 105 degrees, and 15:30 gives 465 degrees, the same position, since
            // Time.hour runs 0 to 23.
            float hrRot = ((mTime.hour + (mTime.minute / 60f)) / 6f) * (float) Math.PI;

            // The pivot is the point 50% across and 78.5% down each hand bitmap; translating by
            // its negative offset after rotating puts that point on the dial center, so the hand
            // turns about it.
            float minuteRotationOriginX = 0.500f;
            float minuteRotationOriginY = 0.785f;
            canvas.save();
            canvas.translate(centerX, centerY);
            // Canvas.rotate takes degrees, hence radians / pi * 180; positive angles turn
            // clockwise on screen.
            canvas.rotate(minRot / (float) Math.PI * 180);
            {
                canvas.translate(-minuteRotationOriginX * MinuteS.getWidth(), -minuteRotationOriginY * MinuteS.getHeight());
                // In ambient mode the ambient minute bitmap is drawn with mPaint, whose
                // antialiasing is off on low-bit screens.
                Bitmap used = isInAmbientMode() ? mMinScaledBitmapAmbient : MinuteS;


                canvas.drawBitmap(used, 0, 0, mPaint);
            } // minute line
            canvas.restore();

            // The second hand is drawn between the minute and hour hands, and is skipped in
            // ambient mode, where redraws come once a minute.
            if (!isInAmbientMode()) {
                float secondRotationOriginX = 0.500f;
                float secondRotationOriginY = 0.785f;
                canvas.save();
                canvas.translate(centerX, centerY);
                canvas.rotate(secRot / (float) Math.PI * 180);
                {
                    canvas.translate(-secondRotationOriginX * SecondS.getWidth(), -secondRotationOriginY * SecondS.getHeight());
                    canvas.drawBitmap(SecondS, 0, 0, mPaint);
                } // second line
                canvas.restore();
            }


            // The hour hand is drawn last, so it lies on top of the other two hands.
            float hourRotationOriginX = 0.500f;
            float hourRotationOriginY = 0.785f;
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(hrRot / (float) Math.PI * 180);
            {
                canvas.translate(-hourRotationOriginX * HourS.getWidth(), -hourRotationOriginY * HourS.getHeight());
                Bitmap used = isInAmbientMode() ? mHourScaledBitmapAmbient : HourS;
                canvas.drawBitmap(used, 0, 0, mPaint);
            } //hour line
            canvas.restore();

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }
            if (visible) {
                // connect returns at once; the data listener and the config load wait for
                // onConnected.
                mGoogleApiClient.connect();

                // The time zone is reloaded here because the time-zone receiver is unregistered
                // while the face is hidden.
                registerReceiver();
                /* Update time zone, in case it changed while we weren't visible. */
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

            } else {
                unregisterReceiver();
                // The client connects asynchronously, and the data listener is added only in
                // onConnected, so it is removed only when the connection exists. The client is
                // disconnected even while still connecting, so onConnected never runs while hidden.
                if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                }
                mGoogleApiClient.disconnect();
            }
            /* Check and trigger whether or not timer should be running (only in active mode). */
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery
            // intent, which seeds the percentage now instead of at the next broadcast.
            Intent batteryIntent = AnalogWatchFaceService.this.registerReceiver(batteryReceiver, batteryFilter);
            readBatteryStats(batteryIntent);  // Initialize default battery values
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            // The flag is cleared before unregistering, so a later registerReceiver call registers
            // both receivers again.
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            AnalogWatchFaceService.this.unregisterReceiver(batteryReceiver);
        }

        /**
         * The handler runs only while the face is visible and interactive; in ambient mode redraws
         * come from onTimeTick.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * This runs only from onCreate, before any registration, so the same receiver object is
         * both registered and unregistered.
         */
        private void initializeBatteryReceiverIfNeeded() {
            batteryReceiver = createBatteryEventReceiver();
        }

        /* Reads device's battery stats and updates the rendering details for next onDraw. */
        private void readBatteryStats(Intent batteryIntent) {
            // Integer division scales the level to 0-100: level 45 of scale 50 gives 4500 / 50 =
            // 90. A missing level (-1) with the default scale of 100 gives -1.
            int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int batteryPct = (100 * batteryLevel) / batteryScale;

            BatteryWrapper.onBatteryLevelChanged(batteryPct);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Removing first keeps at most one message chain alive; without it, each call would
            // start another chain and multiply the redraws.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // Sent without delay, so a redraw happens now and the handler picks the next
                // delay.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Handle updating the second hand sweeping
         */
        private void setSecondSweep(String sweep) {

            // The timer restarts because the handler's delay depends on this mode.
            mSweepMode = sweep;

            updateTimer();
            invalidate();
        }

        private void setTheme(String theme) {
            // Only a redraw is needed, as onDraw reads the theme on each frame.
            mTheme = theme;
            invalidate();
        }

        public void setInteractiveUpdateRateMs(long updateRateMs) {
            // Returns early when the rate is unchanged, so repeated filter callbacks do not
            // restart the timer.
            if (updateRateMs == mInteractiveUpdateRateMs) {
                return;
            }
            mInteractiveUpdateRateMs = updateRateMs;

            /* Update timer directly as new interval could be faster/slower than current. */
            if (shouldTimerBeRunning()) {
                updateTimer();
            }
        }


        /**
         * Called from onConnected: it fetches the stored config, fills in defaults, writes the
         * completed map back and then applies it.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            AnalogWatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new AnalogWatchFaceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            // If the DataItem hasn't been created yet or some keys are missing,
                            // use the default values.
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            // Writing the map back stores the defaults, so after the first
                            // connection the config DataItem holds both keys.
                            AnalogWatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);

                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            addStringKeyIfMissing(config, "SWEEP", "Sweep");
            addStringKeyIfMissing(config, "THEME", "Light");

        }

        /**
         * Keys that already exist keep their value.
         */
        private void addStringKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }


        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    // Only changes on the config path are applied; deletions and other paths are
                    // skipped.
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals(
                            AnalogWatchFaceUtil.CONFIG_PATH)) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Config DataItem updated:" + config);
                    }
                    updateUiForConfigDataMap(config);
                }
            } finally {
                // The buffer is closed in finally, so it is released even if applying a config
                // throws.
                dataEvents.close();
            }
        }

        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            // Each key's value is read as a string; only SWEEP and THEME change state, and
            // invalidate runs once after the loop if either was present.
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                String configValue = config.getString(configKey);


                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Found watch face config key: " + configKey + " -> " + configValue);
                }
                if (updateUiForKey(configKey, configValue)) {
                    uiUpdated = true;
                }
            }
            if (uiUpdated) {
                invalidate();
            }
        }

        /**
         * Returns whether the key was recognized; setSecondSweep also restarts the timer, and both
         * setters invalidate on their own.
         */
        private boolean updateUiForKey(String configKey, String configValue) {
            if (configKey.equals("SWEEP")) {
                setSecondSweep(configValue);
                return true;
            } else if (configKey.equals("THEME")) {
                setTheme(configValue);
                return true;
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            // The listener is added before the startup fetch, so config changes made after it are
            // received too.
            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            // Suspension is only logged; no reconnect is started here.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        @Override  // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            // A failed connection leaves the face on its current SWEEP and THEME values, which are
            // the field defaults if no config was loaded.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }


    }
}
