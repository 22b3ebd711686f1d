package app.core;

/**
 * Receives the gestures that MultiTouchTracker reports through a TouchTarget.
 */
public interface GestureHandler {
    void onGestureStart(TouchTarget target);

    void onGestureMove(TouchTarget target);

    void onGestureEnd(TouchTarget target);
}
