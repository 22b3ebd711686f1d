package quavilia.hot.anime.girls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

import app.core.DisplayConfig;
import app.core.GestureHandler;
import app.core.GestureListenerWrapper;
import app.core.MultiTouchTracker;
import app.core.TouchTarget;

/**
 * A drawee view that zooms with a pinch or the tap listener and pans with a drag. The zoom state
 * lives in DisplayConfig: baseWidth and baseHeight are the view's size, maxWidth the image's width
 * at scale 1 (fitted inside the view), drawRect where the image is drawn now, and scale.
 */
public class ZoomableDraweeView extends SimpleDraweeView implements GestureHandler {
    public static final float MAX_SCALE = 4.0f;

    public MultiTouchTracker tracker = new MultiTouchTracker();
    public TouchTarget touchTarget = new TouchTarget(tracker, this);
    public GestureListenerWrapper gestureListener = new GestureListenerWrapper();
    public GestureDetector gestureDetector;
    public int imageWidth;
    public int imageHeight;
    public RectF fitRect = new RectF();
    public RectF startRect = new RectF();
    public Matrix drawMatrix = new Matrix();
    public float startScale;

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureListener.delegate = listener;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        resetZoom();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Back to scale 1, the image fitted and centred.
     */
    public void resetZoom() {
        if (imageWidth <= 0 || getWidth() <= 0) return;
        DisplayConfig.baseWidth = getWidth();
        DisplayConfig.baseHeight = getHeight();
        float fit = Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
        DisplayConfig.maxWidth = imageWidth * fit;
        float height = imageHeight * fit;
        fitRect.set((getWidth() - DisplayConfig.maxWidth) / 2, (getHeight() - height) / 2,
                (getWidth() + DisplayConfig.maxWidth) / 2, (getHeight() + height) / 2);
        DisplayConfig.drawRect.set(fitRect);
        DisplayConfig.scale = 1.0f;
        DisplayConfig.isZoomed = false;
        invalidate();
    }

    /**
     * Scales from the rect and scale given, keeping (focusX, focusY) in place, then moves by
     * (dx, dy). The image is centred on an axis where it is smaller than the view, and otherwise
     * kept over the whole view.
     */
    public void transform(RectF from, float fromScale, float newScale, float focusX, float focusY, float dx, float dy) {
        newScale = Math.max(1.0f, Math.min(MAX_SCALE, newScale));
        float ratio = newScale / fromScale;
        RectF rect = new RectF(focusX - (focusX - from.left) * ratio, focusY - (focusY - from.top) * ratio,
                focusX + (from.right - focusX) * ratio, focusY + (from.bottom - focusY) * ratio);
        rect.offset(dx, dy);
        rect.offset(clamp(rect.left, rect.right, DisplayConfig.baseWidth), clamp(rect.top, rect.bottom, DisplayConfig.baseHeight));
        DisplayConfig.drawRect.set(rect);
        DisplayConfig.scale = newScale;
        DisplayConfig.isZoomed = newScale > 1.0f;
        invalidate();
    }

    public static float clamp(float start, float end, float size) {
        if (end - start <= size) return (size - start - end) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    public void zoomTo(float newScale, float focusX, float focusY) {
        transform(DisplayConfig.drawRect, DisplayConfig.scale, newScale, focusX, focusY, 0, 0);
    }

    @Override
    public void onGestureStart(TouchTarget target) {
        startRect.set(DisplayConfig.drawRect);
        startScale = DisplayConfig.scale;
    }

    /**
     * One pointer pans; two pinch around the point between them.
     */
    @Override
    public void onGestureMove(TouchTarget target) {
        if (imageWidth <= 0) return;
        MultiTouchTracker t = target.tracker;
        if (t.pointerCount < 2) {
            transform(startRect, startScale, startScale, 0, 0, t.currentX[0] - t.startX[0], t.currentY[0] - t.startY[0]);
            return;
        }
        float startSpan = (float) Math.hypot(t.startX[1] - t.startX[0], t.startY[1] - t.startY[0]);
        float span = (float) Math.hypot(t.currentX[1] - t.currentX[0], t.currentY[1] - t.currentY[0]);
        float focusX = (t.startX[0] + t.startX[1]) / 2;
        float focusY = (t.startY[0] + t.startY[1]) / 2;
        transform(startRect, startScale, startSpan > 0 ? startScale * span / startSpan : startScale, focusX, focusY,
                (t.currentX[0] + t.currentX[1]) / 2 - focusX, (t.currentY[0] + t.currentY[1]) / 2 - focusY);
    }

    @Override
    public void onGestureEnd(TouchTarget target) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return tracker.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawMatrix.setRectToRect(fitRect, DisplayConfig.drawRect, Matrix.ScaleToFit.FILL);
        canvas.save();
        canvas.concat(drawMatrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
