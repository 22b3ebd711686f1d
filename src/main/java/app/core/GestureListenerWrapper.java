/*
 * Forwards nine gesture callbacks to a replaceable delegate, so a GestureDetector can be built
 * once around this wrapper and its behaviour changed later by assigning delegate. The default
 * delegate is a plain SimpleOnGestureListener, which does nothing and returns false for each
 * boolean callback.
 */
package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListenerWrapper extends GestureDetector.SimpleOnGestureListener {
    /**
     * Public and reassignable; it must never be null, because each callback dereferences it.
     */
    public GestureDetector.SimpleOnGestureListener delegate = new GestureDetector.SimpleOnGestureListener();

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return delegate.onDoubleTap(event);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return delegate.onDoubleTapEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return delegate.onDown(event);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return delegate.onFling(event1, event2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        delegate.onLongPress(event);
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
        return delegate.onScroll(event, event2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent event) {
        delegate.onShowPress(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return delegate.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return delegate.onSingleTapUp(event);
    }
}
