/*
 * Stand-in for the wearable watch face library's WatchFaceStyle, which no reachable registry
 * serves. It says how the system's UI is to be shown over the face; no system UI runs here, so
 * the builder takes the settings and nothing reads them.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    public static class Builder {
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            return this;
        }

        public Builder setPeekOpacityMode(int opacityMode) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            return this;
        }

        /**
         * Returns a style carrying none of the builder's settings, unlike the library's, which
         * keeps them.
         */
        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
