/*
 * Stands in for the watch's SurfaceHolder. Every lockCanvas counts a frame and returns a fresh
 * Frame canvas over the one shared bitmap. The Frame records each rotate, drawBitmap and drawText
 * before passing it on, so tests can read what the last onDraw asked for while the bitmap keeps
 * the pixels. unlockCanvasAndPost does nothing, since the drawing is already in the bitmap, and
 * callbacks, sizes and formats are ignored.
 */
package com.fennotia.watchface.minmo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch's screen, as the host hands it to the engine: a SurfaceHolder over a bitmap. Each
 * frame is a {@link Frame}, which notes what onDraw asks of the canvas.
 */
class BitmapSurfaceHolder implements SurfaceHolder {
    /**
     * Shared by every frame, so each draw paints over the previous frame's pixels.
     */
    final Bitmap bitmap;
    /** The last frame drawn, or null. */
    Frame frame;
    /**
     * Counts lockCanvas calls; tests compare it before and after a step to tell whether the face
     * redrew.
     */
    int frames;

    BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** A canvas that notes the rotations, and the bitmaps and texts with their paints. */
    static class Frame extends Canvas {
        final List<Float> rotations = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Paint> bitmapPaints = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Paint> textPaints = new ArrayList<>();
        final List<float[]> textPositions = new ArrayList<>();

        Frame(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void rotate(float degrees) {
            rotations.add(degrees);
            super.rotate(degrees);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
            // The copy keeps the paint as it was at draw time, since the face can later change the
            // same Paint, e.g. its alpha or anti-aliasing.
            bitmapPaints.add(paint == null ? null : new Paint(paint));
            super.drawBitmap(bitmap, left, top, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            Paint copy = new Paint(paint);
            copy.setTextSize(paint.getTextSize()); // Robolectric's legacy copy leaves it out
            textPaints.add(copy);
            textPositions.add(new float[] {x, y});
            super.drawText(text, x, y, paint);
        }
    }

    @Override
    public Canvas lockCanvas() {
        frames++;
        // A new Frame per lock, so its lists only ever hold one frame's calls, and the earlier
        // frame is dropped.
        frame = new Frame(bitmap);
        return frame;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // Reports the bitmap's size, 320 × 320 in the tests, as the bounds onDraw gets.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        // Callers wanting a real Surface get null.
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
