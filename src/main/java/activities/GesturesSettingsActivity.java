package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

/**
 * Gesture settings activity...
 */
public class GesturesSettingsActivity extends BaseLauncherActivity {

  // setup activity; associate the template and show the configured action of each gesture
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // handle its parent
    super.onCreate(savedInstanceState);
    // check the flag for initialization
    if (!initialized) {
      // close the activity on initialization failure
      closeActivity();
    } else {
      // Inflate layout data
      setContentView(R.layout.activity_settings_gestures);
      // set value of swipe left gesture
      ((TextView) findViewById(R.id.swipe_left_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_LEFT_GESTURE,
            PreferenceKeys.SWIPE_LEFT_GESTURE_DEFAULT
          )
        )
      );
      // set value of the two-finger
      // swipe left gesture
      ((TextView) findViewById(R.id.swipe_left_2_fingers_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_LEFT_2_FINGERS_GESTURE,
            PreferenceKeys.SWIPE_LEFT_2_FINGERS_GESTURE_DEFAULT
          )
        )
      );
      // set value of swipe right gesture
      ((TextView) findViewById(R.id.swipe_right_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_RIGHT_GESTURE,
            PreferenceKeys.SWIPE_RIGHT_GESTURE_DEFAULT
          )
        )
      );
      // set value of the two-finger
      // swipe right gesture
      ((TextView) findViewById(R.id.swipe_right_2_fingers_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_RIGHT_2_FINGERS_GESTURE,
            PreferenceKeys.SWIPE_RIGHT_2_FINGERS_GESTURE_DEFAULT
          )
        )
      );
      // set value of swipe up gesture
      ((TextView) findViewById(R.id.swipe_up_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_UP_GESTURE,
            PreferenceKeys.SWIPE_UP_GESTURE_DEFAULT
          )
        )
      );
      // set value of the two-finger
      // swipe up gesture
      ((TextView) findViewById(R.id.swipe_up_2_fingers_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_UP_2_FINGERS_GESTURE,
            PreferenceKeys.SWIPE_UP_2_FINGERS_GESTURE_DEFAULT
          )
        )
      );
      // set value of swipe down gesture
      ((TextView) findViewById(R.id.swipe_down_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_DOWN_GESTURE,
            PreferenceKeys.SWIPE_DOWN_GESTURE_DEFAULT
          )
        )
      );
      // set value of the two-finger
      // swipe down gesture
      ((TextView) findViewById(R.id.swipe_down_2_fingers_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.SWIPE_DOWN_2_FINGERS_GESTURE,
            PreferenceKeys.SWIPE_DOWN_2_FINGERS_GESTURE_DEFAULT
          )
        )
      );
      // set value of long tap gesture
      ((TextView) findViewById(R.id.long_tap_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.LONG_TAP_GESTURE,
            PreferenceKeys.LONG_TAP_GESTURE_DEFAULT
          )
        )
      );
      // set value of the double tap gesture
      ((TextView) findViewById(R.id.double_tap_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.DOUBLE_TAP_GESTURE,
            PreferenceKeys.DOUBLE_TAP_GESTURE_DEFAULT
          )
        )
      );
      // set value of the pinch in gesture
      ((TextView) findViewById(R.id.pinch_in_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.PINCH_IN_GESTURE,
            PreferenceKeys.PINCH_IN_GESTURE_DEFAULT
          )
        )
      );
      // set value of the pinch out gesture
      ((TextView) findViewById(R.id.pinch_out_txtview)).setText(
        getLabelForKey(
          actionsPrefs.getString(
            PreferenceKeys.PINCH_OUT_GESTURE,
            PreferenceKeys.PINCH_OUT_GESTURE_DEFAULT
          )
        )
      );
    }
  }
  // click handler for the double tap gesture
  public void setDoubleTapGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.DOUBLE_TAP_GESTURE,
      findViewById(R.id.double_tap_txtview)
    );
  }
  // click handler for the long tap gesture
  public void setLongTapGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.LONG_TAP_GESTURE,
      findViewById(R.id.long_tap_txtview)
    );
  }
  // click handler for the pinch in gesture
  public void setPinchInGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.PINCH_IN_GESTURE,
      findViewById(R.id.pinch_in_txtview)
    );
  }
  // click handler for the pinch out gesture
  public void setPinchOutGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.PINCH_OUT_GESTURE,
      findViewById(R.id.pinch_out_txtview)
    );
  }
  // click handler for the two-finger swipe down gesture
  public void setSwipeDown2FingersGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_DOWN_2_FINGERS_GESTURE,
      findViewById(R.id.swipe_down_2_fingers_txtview)
    );
  }
  // click handler for the swipe down gesture
  public void setSwipeDownGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_DOWN_GESTURE,
      findViewById(R.id.swipe_down_txtview)
    );
  }
  // click handler for the two-finger swipe left gesture
  public void setSwipeLeft2FingersGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_LEFT_2_FINGERS_GESTURE,
      findViewById(R.id.swipe_left_2_fingers_txtview)
    );
  }
  // click handler for the swipe left gesture
  public void setSwipeLeftGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_LEFT_GESTURE,
      findViewById(R.id.swipe_left_txtview)
    );
  }
  // click handler for the two-finger swipe right gesture
  public void setSwipeRight2FingersGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_RIGHT_2_FINGERS_GESTURE,
      findViewById(R.id.swipe_right_2_fingers_txtview)
    );
  }
  // click handler for the swipe right gesture
  public void setSwipeRightGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_RIGHT_GESTURE,
      findViewById(R.id.swipe_right_txtview)
    );
  }
  // click handler for the two-finger swipe up gesture
  public void setSwipeUp2FingersGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_UP_2_FINGERS_GESTURE,
      findViewById(R.id.swipe_up_2_fingers_txtview)
    );
  }
  // click handler for the swipe up gesture
  public void setSwipeUpGestureCmd(View ignored) {
    // display the list of available options
    showActionChooser(
      PreferenceKeys.SWIPE_UP_GESTURE,
      findViewById(R.id.swipe_up_txtview)
    );
  }
}
