/*
 * Stand-in for the wearable watch face library's CanvasWatchFaceService, which no reachable
 * registry serves. invalidate() draws a frame at once, on the caller's thread, through the
 * SurfaceHolder that the host passed to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder mHolder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        /**
         * Draws at once on the calling thread, while the library's invalidate only schedules a
         * draw.
         */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
