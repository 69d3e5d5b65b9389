package helpers;

import activities.BaseLauncherActivity;
import activities.FolderAppsActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Wraps the folder content and passes every touch to a SwipeGestureListener first. A refresh swipe
 * reloads the content and a layout swipe cycles the one hand mode and its layout.
 */
public class SwipeDetectorFolder extends LinearLayout {

    FolderAppsActivity activity;
    SwipeGestureListener gestureListener;

    public SwipeDetectorFolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view must be inflated by a FolderAppsActivity; any other context fails this cast.
        activity = (FolderAppsActivity) getContext();

        gestureListener = new SwipeGestureListener(activity) {
            @Override
            public void onRefreshSwipe() {
                // Marks the gesture as consumed so the ACTION_UP that ends it is not passed on to
                // children.
                BaseLauncherActivity.swipeConsumed = true;
                refreshLayout();
            }

            @Override
            public void onLayoutSwipe() {
                BaseLauncherActivity.swipeConsumed = true;
                switchHandMode();
            }
        };
    }

    private void refreshLayout() {
        activity.controller.update(activity.starter);
        activity.refreshContent();
    }

    /**
     * Portrait only. Cycles one hand mode off, then on with layout 1 (full width), then on with
     * layout 0 (compact), then back to off with layout 0. Layouts other than 0 and 1 stay as they
     * are unless one hand mode is off.
     */
    private void switchHandMode() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!BaseLauncherActivity.oneHandMode && (BaseLauncherActivity.oneHandLayout == 0 || BaseLauncherActivity.oneHandLayout == 1)) {
                BaseLauncherActivity.oneHandMode = true;
                BaseLauncherActivity.oneHandLayout = 1;
            } else if (BaseLauncherActivity.oneHandMode && BaseLauncherActivity.oneHandLayout == 1) {
                BaseLauncherActivity.oneHandLayout = 0;
            } else if (BaseLauncherActivity.oneHandMode && BaseLauncherActivity.oneHandLayout == 0) {
                BaseLauncherActivity.oneHandMode = false;
                BaseLauncherActivity.oneHandLayout = 0;
            }

            // The root view is rebuilt before the new state is saved.
            activity.setupRootView();
            BaseLauncherActivity.settingsPrefs.edit().putBoolean(PreferenceKeys.ONE_HAND_MODE, BaseLauncherActivity.oneHandMode).apply();
            BaseLauncherActivity.settingsPrefs.edit().putInt(PreferenceKeys.ONE_HAND_RADIO, BaseLauncherActivity.oneHandLayout).apply();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before the children do.
        gestureListener.onTouch(SwipeDetectorFolder.this, ev);

        switch (ev.getActionMasked()) {
            // With no swipe pending, ACTION_UP falls through and clears the flag. ACTION_DOWN
            // clears it at the start of each gesture. After a swipe the children get a cancel.
            case MotionEvent.ACTION_UP:
                if (BaseLauncherActivity.swipeConsumed) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_UP);
                    return true;
                }
            case MotionEvent.ACTION_DOWN:
                BaseLauncherActivity.swipeConsumed = false;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
