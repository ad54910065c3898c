/*
 * Shows one rendered document page fitted inside the view. A double tap zooms in around the tapped
 * point and a second double tap fits the page again; while zoomed, dragging moves the page.
 */
package it.fentevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/** Bitmap view that zooms 2.5 times on a double tap. */
final class ZoomImage extends ImageView {
    private static final float ZOOM = 2.5f;
    private final Matrix matrix = new Matrix();
    private final GestureDetector gestures;
    private float zoom = 1;

    ZoomImage(Context context, Bitmap bitmap) {
        super(context);
        setImageBitmap(bitmap);
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent event) {
                zoom = zoom == 1 ? ZOOM : 1;
                fit();
                if (zoom != 1) matrix.postScale(zoom, zoom, event.getX(), event.getY());
                show();
                return true;
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent event, float dx,
                                            float dy) {
                if (zoom == 1) return false;
                matrix.postTranslate(-dx, -dy);
                show();
                return true;
            }
        });
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        zoom = 1;
        fit();
        show();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Scales the page to fit both the view's width and height, centred in the view. */
    private void fit() {
        matrix.reset();
        if (getDrawable() == null || getWidth() == 0) return;
        float width = getDrawable().getIntrinsicWidth(), height = getDrawable().getIntrinsicHeight();
        float scale = Math.min(getWidth() / width, getHeight() > 0 ? getHeight() / height : 1e9f);
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
    }

    private void show() {
        setImageMatrix(matrix);
        invalidate();
    }
}
