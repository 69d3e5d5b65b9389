package helpers;

import activities.BaseLauncherActivity;
import activities.HomeAppsHubActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Wraps the apps hub content and passes every touch to a SwipeGestureListener first. A refresh
 * swipe reloads the content and a layout swipe cycles the tips and folder layout state.
 */
public class SwipeDetectorAppsHub extends LinearLayout {

    HomeAppsHubActivity activity;
    SwipeGestureListener gestureListener;

    public SwipeDetectorAppsHub(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view must be inflated by a HomeAppsHubActivity; any other context fails this cast.
        activity = (HomeAppsHubActivity) getContext();

        gestureListener = new SwipeGestureListener(activity) {
            @Override
            public void onRefreshSwipe() {
                // Marks the gesture as consumed so the ACTION_UP that ends it is not passed on to
                // children.
                BaseLauncherActivity.bingLoadPending = true;
                refreshLayout();
            }

            @Override
            public void onLayoutSwipe() {
                BaseLauncherActivity.bingLoadPending = true;
                toggleOrientationState();
            }
        };
    }

    private void refreshLayout() {
        activity.controller.update(activity.pendingLabel);
        activity.refreshContent();
    }

    /**
     * Portrait only. Cycles tips off, then tips on with mode 1, then tips on with mode 0, then
     * back to tips off with mode 0. Modes other than 0 and 1 stay as they are unless tips are off.
     */
    private void toggleOrientationState() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!BaseLauncherActivity.showTips && (BaseLauncherActivity.folderLayoutMode == 0 || BaseLauncherActivity.folderLayoutMode == 1)) {
                BaseLauncherActivity.showTips = true;
                BaseLauncherActivity.folderLayoutMode = 1;
            } else if (BaseLauncherActivity.showTips && BaseLauncherActivity.folderLayoutMode == 1) {
                BaseLauncherActivity.folderLayoutMode = 0;
            } else if (BaseLauncherActivity.showTips && BaseLauncherActivity.folderLayoutMode == 0) {
                BaseLauncherActivity.showTips = false;
                BaseLauncherActivity.folderLayoutMode = 0;
            }

            activity.refreshGridHeaders();
            // The new state is saved only after the headers are rebuilt.
            BaseLauncherActivity.settingsPrefs.edit().putBoolean(PreferenceKeys.SHOW_TIPS_KEY, BaseLauncherActivity.showTips).apply();
            BaseLauncherActivity.settingsPrefs.edit().putInt(PreferenceKeys.FOLDER_LAYOUT_MODE_KEY, BaseLauncherActivity.folderLayoutMode).apply();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before the children do.
        gestureListener.onTouch(SwipeDetectorAppsHub.this, ev);
        switch (ev.getActionMasked()) {
            // With no swipe pending, ACTION_UP falls through and clears the flag. ACTION_DOWN
            // clears it at the start of each gesture. After a swipe the children get a cancel.
            case MotionEvent.ACTION_UP:
                if (BaseLauncherActivity.bingLoadPending) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_UP);
                    return true;
                }
            case MotionEvent.ACTION_DOWN:
                BaseLauncherActivity.bingLoadPending = false;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
