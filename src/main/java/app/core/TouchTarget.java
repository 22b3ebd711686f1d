package app.core;

/**
 * Joins a MultiTouchTracker to the GestureHandler that reads its pointers.
 */
public class TouchTarget implements MultiTouchTracker.Callback {
    public MultiTouchTracker tracker;
    public GestureHandler gestureListener;

    public TouchTarget(MultiTouchTracker tracker, GestureHandler gestureListener) {
        this.tracker = tracker;
        this.gestureListener = gestureListener;
        tracker.listener = this;
    }
}
