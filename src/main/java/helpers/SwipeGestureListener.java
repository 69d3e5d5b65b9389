/*
 * Turns the touch events of one view into two callbacks. A GestureDetector reads each event passed
 * to onTouch, and its fling handler measures how far the finger moved from the first touch to the
 * release. A fling that is mostly downward calls onRefreshSwipe, and one that is mostly sideways
 * calls onLayoutSwipe. Subclasses supply both callbacks, and the listener is attached to a view
 * with setOnTouchListener.
 */
package helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches of a screen: a swipe down (mostly vertical) is the refresh swipe, a swipe
 * sideways (mostly horizontal) switches the one-hand layout.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {
    private final GestureDetector detector;
    private final float minDistance;

    public SwipeGestureListener(Context context) {
        // The threshold is 100 density-independent pixels converted to screen pixels, so on a
        // density of 2 a swipe must travel more than 200 px.
        minDistance = 100 * context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector following the gesture, so it can
                // later report the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // There is no start point when the detector did not see the down event, so the
                // fling is ignored.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Screen y grows downward, so only downward travel counts here, and it must be
                // more than twice the sideways travel: dy 300 with dx 100 qualifies, but dx 200
                // does not.
                if (dy > minDistance && dy > 2 * Math.abs(dx)) {
                    onRefreshSwipe();
                    return true;
                }
                // A sideways swipe in either direction counts, under the same rule of more than
                // twice the other axis.
                if (Math.abs(dx) > minDistance && Math.abs(dx) > 2 * Math.abs(dy)) {
                    onLayoutSwipe();
                    return true;
                }
                // Diagonal, short or upward flings fall through here and are left to other
                // handlers.
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public abstract void onRefreshSwipe();

    public abstract void onLayoutSwipe();
}
