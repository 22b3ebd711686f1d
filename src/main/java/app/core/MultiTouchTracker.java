package app.core;

import android.view.MotionEvent;

/**
 * Theo dõi đa chạm
 */
public class MultiTouchTracker {

    // ------------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------------

    /**
     * Callback interface for multi-touch tracking events.
     */
    public interface Callback {
    }

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    /** Ids of the currently tracked pointers. */
    public final int[] pointerIds = new int[2];

    /** Initial X coordinate for each tracked pointer. */
    public final float[] startX = new float[2];

    /** Initial Y coordinate for each tracked pointer. */
    public final float[] startY = new float[2];

    /** Latest X coordinate for each tracked pointer. */
    public final float[] currentX = new float[2];

    /** Latest Y coordinate for each tracked pointer. */
    public final float[] currentY = new float[2];

    /** True while a gesture is being tracked. */
    public boolean isTracking;

    /** Number of pointers currently tracked (0..2). */
    public int pointerCount;

    /** Registered listener/callback. */
    public Callback listener = null;

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public MultiTouchTracker() {
        // Starts with no tracked pointers; -1 marks an empty slot.
        reset();
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /** Reset all tracking state. */
    public void reset() {
        isTracking = false;
        pointerCount = 0;
        for (int i = 0; i < 2; i++) {
            pointerIds[i] = -1;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Notify the listener that a gesture has started.
     */
    public final void startTracking() {
        // Does nothing if already tracking. listener must be a TouchTarget, or the cast throws
        // ClassCastException.
        if (isTracking) return;

        if (listener != null) {
            TouchTarget tt = (TouchTarget) listener;
            if (tt.gestureListener != null) {
                tt.gestureListener.onGestureStart(tt);
            }
        }
        isTracking = true;
    }

    /**
     * Notify the listener that the gesture has ended.
     */
    public final void stopTracking() {
        if (!isTracking) return;

        // The flag is cleared before the callback, so a nested stopTracking call from onGestureEnd
        // returns early.
        isTracking = false;

        if (listener != null) {
            TouchTarget tt = (TouchTarget) listener;
            if (tt.gestureListener != null) {
                tt.gestureListener.onGestureEnd(tt);
            }
        }
    }

    // ------------------------------------------------------------------
    // Touch event processing
    // ------------------------------------------------------------------

    /**
     * Feed a {@link MotionEvent} into the tracker.
     *
     * @param event the touch event
     * @return always {@code true}
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // Any down or up ends the current gesture and picks the first two remaining pointers
        // again. Start positions are reset, so later moves are measured from this event.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                stopTracking();
                pointerCount = 0;
                for (int i = 0; i < 2; i++) {
                    int count = event.getPointerCount();
                    int actionIndex = event.getActionIndex();
                    int pi = i;
                    // Skip the pointer that is going up.
                    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                            && i >= actionIndex) {
                        pi = i + 1;
                    }
                    // With fewer than two pointers the spare slot stays -1 and is not counted.
                    if (pi >= count) {
                        pi = -1;
                    }
                    if (pi == -1) {
                        pointerIds[i] = -1;
                    } else {
                        pointerIds[i] = event.getPointerId(pi);
                        float x = event.getX(pi);
                        startX[i] = x;
                        currentX[i] = x;
                        float y = event.getY(pi);
                        startY[i] = y;
                        currentY[i] = y;
                        pointerCount++;
                    }
                }
                if (pointerCount > 0) {
                    startTracking();
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < 2; i++) {
                    // A slot whose pointer is not in this event keeps its last position.
                    int idx = event.findPointerIndex(pointerIds[i]);
                    if (idx != -1) {
                        currentX[i] = event.getX(idx);
                        currentY[i] = event.getY(idx);
                    }
                }
                // Restarts tracking if a move arrives while pointers are held but no gesture is
                // active.
                if (!isTracking && pointerCount > 0) {
                    startTracking();
                }
                if (isTracking && listener != null) {
                    TouchTarget tt = (TouchTarget) listener;
                    if (tt.gestureListener != null) {
                        tt.gestureListener.onGestureMove(tt);
                    }
                }
                return true;
            }

            // Cancel ends the gesture and clears every slot.
            case MotionEvent.ACTION_CANCEL: {
                stopTracking();
                reset();
                return true;
            }
        }

        // Other actions are ignored but still reported as handled.
        return true;
    }
}
