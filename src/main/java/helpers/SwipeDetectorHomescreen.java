/*
 * Home screen layer that turns touch gestures into launcher actions. dispatchTouchEvent feeds
 * every event to a ScaleGestureDetector for pinches and to a GestureDetectorCompat for flings,
 * long press and double tap, and it tracks two-finger swipes itself from the pointer events. Each
 * gesture reads its action string from actionsPrefs and hands it to performAction. performAction
 * then calls a HomeActivity method, opens a folder or launches an app component. A 500 ms lock in
 * performAction, shared by all gestures, stops a second action from firing right after the first.
 */
package helpers;

import activities.BaseLauncherActivity;
import activities.HomeActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

/**
 * Home screen layer that takes all touches itself. It maps swipes, two-finger swipes, pinches,
 * long press and double tap to actions stored in actionsPrefs.
 */
public class SwipeDetectorHomescreen extends FrameLayout {

    /**
     * The four swipe directions, chosen from an angle in degrees where 0 points right and 90
     * points up.
     */
    public enum SwipeDirection {
        up, down, left, right;

        /**
         * Splits the circle into four 90 degree sectors centred on the axes. [45, 135) is up, [0,
         * 45) and [315, 360) are right, [225, 315) is down, and everything else is left, including
         * any value below 0 or at least 360. For example, 30 gives right and 200 gives left.
         */
        public static SwipeDirection fromAngle(double angle) {
            if (isInRange(angle, 45f, 135f)) {
                return up;
            } else if (isInRange(angle, 0f, 45f) || isInRange(angle, 315f, 360f)) {
                return right;
            } else if (isInRange(angle, 225f, 315f)) {
                return down;
            } else {
                return left;
            }
        }

        /**
         * Half-open test: init is included and end is not, so a boundary value such as 45 falls in
         * exactly one sector.
         */
        private static boolean isInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Set only when the hosting context is a HomeActivity. Every action, and the landscape check
     * in onFling, goes through it.
     */
    HomeActivity activity;
    /**
     * True for 500 ms after an action runs; performAction ignores calls while it is set.
     */
    boolean actionLocked = false;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetectorCompat gestureDetector;

    /**
     * True from a finger going down beside the first until 500 ms later. Only inside that window
     * are two-finger movements recorded and acted on.
     */
    private boolean swiping = false;
    /**
     * Start point and latest point of pointer 0 during a two-finger swipe, in view pixels.
     */
    private float startY, endY, startX, endX;

    public SwipeDetectorHomescreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (getContext() instanceof HomeActivity)
            activity = (HomeActivity) getContext();

        // Both detectors get every event from dispatchTouchEvent, and the listeners below call
        // back into performAction.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetectorCompat(context, new TouchGestureListener());
    }

    // Runs the action stored for a gesture; further actions are ignored for 500 ms afterwards
    public void performAction(String actionType) {
        // While locked, the call is dropped rather than queued, so a gesture inside the 500 ms
        // window has no effect.
        if (actionLocked) return;

        // actionType must not be null, since methods are called on it. The none action runs
        // nothing and does not take the lock.
        if (!actionType.equalsIgnoreCase(PreferenceKeys.ACTION_NONE)) {
            actionLocked = true;

            // Built-in actions are matched case-insensitively against PreferenceKeys constants.
            // The first match runs and the rest are skipped.
            if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_TOGGLE_HOMESCREEN))
                activity.toggleWidgetsVisibility(true);
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_INSTALLED_APPS))
                activity.showInstalledAppsActivity(null);
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_APPS_HUB))
                activity.showHomescreenAppsHubActivity(null);
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_LAUNCHER_SETTINGS))
                activity.openLauncherSettings();
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_OPTIONS_MENU))
                activity.showOptionsMenuDlg(null);

            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_RECENT_APPS))
                activity.delegateAction(PreferenceKeys.RECENT_APPS_PREFS, PreferenceKeys.RECENT_APPS_KEY, "Recently used apps", "");
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_NEW_APPS))
                activity.delegateAction(PreferenceKeys.NEW_APPS_PREFS, PreferenceKeys.NEW_APPS_KEY, "Newly installed apps", "");
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_HIDDEN_APPS))
                activity.delegateAction(PreferenceKeys.HIDDEN_APPS_PREFS, PreferenceKeys.HIDDEN_APPS_KEY, "Hidden apps", "");

            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_FREQUENT_APPS))
                activity.openFrequentApps(PreferenceKeys.ACTION_FREQUENT_APPS);
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_RECENT_SCREENS))
                activity.showRecentApps();
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_LOCK_SCREEN))
                activity.lockScreen();
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_NOTIFICATIONS))
                activity.showNotifications();
            else if (actionType.equalsIgnoreCase(PreferenceKeys.ACTION_QUICK_SETTINGS))
                activity.showQuickSettings();

            else if (!actionType.contains("sbl.folder.")) {
                // Any other value is an application component in "package/class" form
                String[] parts = actionType.split("/");

                // Only a string with exactly one slash and text on both sides is launched.
                // "a.b/a.b.C" splits into two parts and launches. "a.b/" splits into one part,
                // because split drops trailing empty strings, and "a/b/c" splits into three; both
                // are ignored, though the lock is still taken.
                if (parts.length == 2
                        && parts[0].length() > 0
                        && parts[1].length() > 0) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(parts[0], parts[1]));
                    activity.launchIntentSafely(intent, "Sorry! Failed to open application\nIt might be Disabled or Uninstalled",
                            true, "", false, 0, parts[0], parts[1], true);
                }

            } else
                activity.delegateAction(PreferenceKeys.APPS_HUB_PREFS, actionType, BaseLauncherActivity.folderLabelPrefs.getString(actionType, PreferenceKeys.DEFAULT_FOLDER_LABEL), "");
            // The no-argument Handler binds to the current thread's looper. The unlock runs 500 ms
            // later whichever branch above ran.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionLocked = false;
                }
            }, 500L);
        }
    }

    /**
     * Each gesture's action comes from actionsPrefs, with a per-gesture default when nothing is
     * stored.
     */
    public void runDownAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.SWIPE_DOWN_KEY, PreferenceKeys.SWIPE_DOWN_DEFAULT));
    }

    public void runLeftAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.SWIPE_LEFT_KEY, PreferenceKeys.SWIPE_LEFT_DEFAULT));
    }

    public void runRightAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.SWIPE_RIGHT_KEY, PreferenceKeys.SWIPE_RIGHT_DEFAULT));
    }

    /**
     * Two-finger actions are run from dispatchTouchEvent on ACTION_POINTER_UP, not from either
     * detector.
     */
    public void runTwoFingerDownAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.TWO_FINGER_DOWN_KEY, PreferenceKeys.TWO_FINGER_DOWN_DEFAULT));
    }

    public void runTwoFingerLeftAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.TWO_FINGER_LEFT_KEY, PreferenceKeys.TWO_FINGER_LEFT_DEFAULT));
    }

    public void runTwoFingerRightAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.TWO_FINGER_RIGHT_KEY, PreferenceKeys.TWO_FINGER_RIGHT_DEFAULT));
    }

    public void runTwoFingerUpAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.TWO_FINGER_UP_KEY, PreferenceKeys.TWO_FINGER_UP_DEFAULT));
    }

    public void runUpAction() {
        performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.SWIPE_UP_KEY, PreferenceKeys.SWIPE_UP_DEFAULT));
    }

    /**
     * Turns a pinch into the pinch-in or pinch-out action only once the gesture ends; nothing
     * fires while the fingers are still moving.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Finger span at the start and at the end of the pinch, in pixels. The two must differ by
         * more than 400 for any action to run.
         */
        float startSpan;
        float endSpan;
        /**
         * lastScaleFactor holds the factor from the last onScale call, and scaleFactor holds the
         * one the detector reports in onScaleEnd.
         */
        float lastScaleFactor;
        float scaleFactor;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true marks the event as handled, so the detector measures the next factor
            // from the current span instead of accumulating movement.
            lastScaleFactor = detector.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true is what makes the detector keep recognising this gesture and later
            // call onScaleEnd.
            startSpan = detector.getCurrentSpan();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            endSpan = detector.getCurrentSpan();
            // Example: spans of 300 then 800 differ by 500 and pass, while 300 then 600 differ by
            // 300 and the pinch is ignored.
            if (Math.abs(startSpan - endSpan) > 400) {
                scaleFactor = detector.getScaleFactor();
                // A larger earlier factor runs pinch in and a smaller one runs pinch out; equal
                // factors run neither action.
                if (lastScaleFactor > scaleFactor) {
                    performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.PINCH_IN_KEY, PreferenceKeys.PINCH_IN_DEFAULT));
                } else if (lastScaleFactor < scaleFactor) {
                    performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.PINCH_OUT_KEY, PreferenceKeys.PINCH_OUT_DEFAULT));
                }
            }
        }
    }

    /**
     * Handles single-finger gestures for the GestureDetectorCompat: flings become direction
     * actions, alongside long press and double tap.
     */
    private class TouchGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        // Angle in degrees of the movement from (x1, y1) to (x2, y2), counter-clockwise from the right
        double angleBetween(float x1, float y1, float x2, float y2) {
            // Screen y grows downward, so y1 - y2 is positive for upward motion. atan2 gives -180
            // to 180 degrees, and adding 180 twice then taking % 360 maps that into 0 to 360.
            // Example: (100, 500) to (100, 200) gives atan2(300, 0) = 90 degrees, so theta is 270
            // degrees and (270 + 180) % 360 = 90, which is up.
            double theta = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
            return (theta * 180 / Math.PI + 180) % 360;
        }

        SwipeDirection directionBetween(float x1, float y1, float x2, float y2) {
            double angle = angleBetween(x1, y1, x2, y2);
            return SwipeDirection.fromAngle(angle);
        }

        /**
         * Runs the action for the direction. The result is always false, so onFling reports the
         * fling as unhandled even when an action ran.
         */
        boolean performDirectionAction(SwipeDirection direction) {
            switch (direction) {
                case up:
                    runUpAction();
                    break;
                case down:
                    runDownAction();
                    break;
                case left:
                    runLeftAction();
                    break;
                case right:
                    runRightAction();
                    break;
            }

            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Haptic feedback is given before the action, even when the lock or the none action
            // means nothing runs.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.LONG_PRESS_KEY, PreferenceKeys.LONG_PRESS_DEFAULT));
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings starting in the top 100 px, or within one navigation bar height of the bottom
            // edge, are ignored.
            if (e1.getY() < 100
                    || e1.getY() > getResources().getDisplayMetrics().heightPixels - BaseLauncherActivity.navigationBarHeight)
                return false;

            // In landscape, flings starting within one navigation bar height of the right edge are
            // ignored too.
            if ((e1.getX() > getResources().getDisplayMetrics().widthPixels - BaseLauncherActivity.navigationBarHeight
                    && !activity.isPortrait()))
                return false;

            return performDirectionAction(
                    directionBetween(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The detector calls this on the down event of the second tap.
            performAction(BaseLauncherActivity.actionsPrefs.getString(PreferenceKeys.DOUBLE_TAP_KEY, PreferenceKeys.DOUBLE_TAP_DEFAULT));
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches both detectors before the two-finger tracking below, so the same
        // two-finger movement is also seen by the scale detector.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        // Two-finger swipes are tracked from the second pointer going down for 500 ms
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            // This fires for each extra finger. A third finger resets the start point and posts
            // another timer, but the earlier pending timer still ends the window on time.
            case (MotionEvent.ACTION_POINTER_DOWN):
                swiping = true;
                // Start and end both use pointer 0, so the swipe is measured on the first finger;
                // the end starts where the swipe starts.
                endY = startY = ev.getY(0);
                endX = startX = ev.getX(0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swiping = false;
                    }
                }, 500L);
                break;

            case (MotionEvent.ACTION_MOVE):
                // Moves are recorded only inside the window, so the end point freezes where
                // pointer 0 was when the 500 ms ran out.
                if (swiping) {
                    endY = ev.getY(0);
                    endX = ev.getX(0);
                }
                break;

            case (MotionEvent.ACTION_POINTER_UP):

                // Vertical movement is checked first and wins. With start (300, 900) and end (600,
                // 600), both differences are 300, so the two-finger up action runs, not right.
                // Horizontal movement over 200 is only considered when vertical movement is 200 or
                // less.
                if (swiping && Math.abs(startY - endY) > 200) {
                    if (startY > endY) {
                        runTwoFingerUpAction();
                    } else {
                        runTwoFingerDownAction();
                    }

                } else if (swiping && Math.abs(startX - endX) > 200) {
                    if (startX > endX) {
                        runTwoFingerLeftAction();

                    } else {
                        runTwoFingerRightAction();
                    }

                }

                break;
        }

        // Returning true without calling super means child views never receive touches through
        // this layer, and the parent treats every event as consumed.
        return true;
    }
}
