package activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

/**
 * General settings activity...
 */
public class GeneralSettingsActivity extends BaseLauncherActivity {

  CheckBox notificationBadgesBox;
  CheckBox oneHandModeBox;
  RadioGroup oneHandRadioGroup;

  // enables or disables the one hand mode options; optionally checks the saved option
  public void setOneHandRadioState(boolean viewable, boolean setDefault) {

    // update states
    for (int i = 0; i < oneHandRadioGroup.getChildCount(); i++) {
      // Each child is toggled one by one, since disabling the RadioGroup itself does not disable
      // its buttons.
      oneHandRadioGroup.getChildAt(i).setEnabled(viewable);
    }
    // set the default mode
    if (setDefault) {
      ((RadioButton) oneHandRadioGroup.getChildAt(oneHandLayout)).setChecked(true);
    }
  }
  // callback handler; setup UI elements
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
      setContentView(R.layout.activity_settings_general);
      // build notification badges view
      notificationBadgesBox = findViewById(R.id.notification_badges);
      // checked only when badges are enabled and notification access is granted
      notificationBadgesBox.setChecked(showNotificationBadges & isNotificationAccessEnabled());
      // setup the change listener
      notificationBadgesBox.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton haveNotificationBadges, boolean isBadged) {
            // The assignment updates the field and the saved preference together, so the check
            // below sees the new value.
            settingsPrefs.edit().putBoolean(PreferenceKeys.NOTIFICATION_BADGES, showNotificationBadges = isBadged).apply();
            // The system listener settings open only when badges are being turned on and access is
            // still missing.
            if (showNotificationBadges && !isNotificationAccessEnabled()) {
              launchIntentSafely(
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                getResources().getString(R.string.failed_to_open_app_settings),
                true,
                "",
                false,
                0,
                "",
                "",
                false
              );
            }
          }
        }
      );
      // build "one hand mode" view
      oneHandModeBox = findViewById(R.id.one_hand_mode);
      // The state is set before the listener is attached, so it is not written back.
      oneHandModeBox.setChecked(oneHandMode);
      // setup the state change handler
      oneHandModeBox.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton element, boolean isChecked) {
            // check if we are toggling it by user-action or not
            if (element.isPressed()) {
              // Only presses by the user are saved; changes made in code are ignored.
              settingsPrefs.edit().putBoolean(PreferenceKeys.ONE_HAND_MODE, oneHandMode = isChecked).apply();
              // Passing false leaves the current radio selection as it is.
              setOneHandRadioState(isChecked, false);
            }
          }
        }
      );
      // setup one hand mode; get radio group
      oneHandRadioGroup = findViewById(R.id.one_hand_mode_radiogroup);
      // bind the interaction handler
      oneHandRadioGroup.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup radioGroup, int activeId) {
            // The position of the checked button within the group is stored, not its view id, so
            // it lines up with getChildAt(oneHandLayout) in setOneHandRadioState; reordering
            // the buttons in the layout changes what saved values mean.
            settingsPrefs.edit().putInt(
              PreferenceKeys.ONE_HAND_RADIO,
              oneHandLayout = oneHandRadioGroup.indexOfChild(
                oneHandRadioGroup.findViewById(activeId)
              )
            ).apply();
          }
        }
      );
      // set up the option states according to settings
      setOneHandRadioState(oneHandMode, true);
    }
  }
}
