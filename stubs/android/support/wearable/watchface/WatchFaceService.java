/*
 * Stand-in for the wearable watch face library's WatchFaceService, which no reachable registry
 * serves. It is a plain stand-in for what the watch's system does, on WallpaperService: the
 * engine keeps the ambient and visibility state that the host passes in.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class WatchFaceService extends WallpaperService {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    public class Engine extends WallpaperService.Engine {
        private boolean mAmbient;
        private boolean mVisible;

        /** The style is for the system's UI, which no system here shows. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public boolean isInAmbientMode() {
            return mAmbient;
        }

        /** No wallpaper connection reports visibility here: this answers what the host last said. */
        @Override
        public boolean isVisible() {
            return mVisible;
        }
    }
}
