/*
 * Builds the settings screen for widgets and system bars. Each check box or slider is bound to a
 * flag inherited from BaseLauncherActivity, or to the static
 * ResizableWidgetFrame.minimizeOthersOnRestore. A change updates the flag and saves it at once:
 * bar options go to settingsPrefs and widget options to themePrefs. Of the bar options, only the
 * status-bar box applies its change on screen right away, through applySystemBars. The layout is
 * set before the initialized check, and the init methods run only when initialization has
 * happened.
 */
package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

import app.launcher.view.ResizableWidgetFrame;

public class WidgetsSettingsActivity extends BaseLauncherActivity {

    SeekBar widgetSizeBar;
    CheckBox autoMinWidgetsCheck, statusBarCheck, hideNavBarCheck, hideTaskbarCheck, maxWidgetCheck;

    public void initStatusBarOptions() {
        statusBarCheck = findViewById(R.id.status_bar_visibility);
        statusBarCheck.setChecked(hideStatusBar);
        statusBarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                hideStatusBar = enabled;
                // Applies the new status bar state before saving it.
                applySystemBars(enabled);
                settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_STATUS_BAR, hideStatusBar).apply();
            }
        });
        hideNavBarCheck = findViewById(R.id.hide_nav_bar);
        // The box is made visible only when hasNavigationBar reports a bar. Otherwise it keeps the
        // layout's visibility but is still bound and saved.
        if (hasNavigationBar())
            hideNavBarCheck.setVisibility(View.VISIBLE);
        // The hide-navigation-bar box reads and writes hideNavigationBar.
        hideNavBarCheck.setChecked(hideNavigationBar);
        hideNavBarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // The assignment inside putBoolean updates hideNavigationBar and stores the same
                // value in one step.
                settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_NAVIGATION_BAR, hideNavigationBar = enabled).apply();
            }
        });
        hideTaskbarCheck = findViewById(R.id.hide_taskbar);
        // The hide-taskbar box is bound to hideTaskbar.
        hideTaskbarCheck.setChecked(hideTaskbar);
        hideTaskbarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // Uses the same combined assign-and-store step as the navigation bar box.
                settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_TASKBAR, hideTaskbar = enabled).apply();

            }
        });
    }

    public void initAutoMinWidgets() {
        autoMinWidgetsCheck = findViewById(R.id.auto_min_widgets);
        autoMinWidgetsCheck.setChecked(autoMinimizeWidgets);
        autoMinWidgetsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                autoMinimizeWidgets = enabled;
                themePrefs.edit().putBoolean(PreferenceKeys.AUTO_MIN_WIDGETS, autoMinimizeWidgets).apply();
            }
        });
    }

    public void initWidgetSize() {
        widgetSizeBar = findViewById(R.id.seekBar_widget_size);
        // Defaults to 1 when no size is saved. The listener is attached afterwards, so this sets
        // no flag.
        widgetSizeBar.setProgress(themePrefs.getInt(PreferenceKeys.WIDGET_SIZE, 1));
        widgetSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                // The size is only stored here; widgetSizeChanged is set on every step.
                widgetSizeChanged = true;
                themePrefs.edit().putInt(PreferenceKeys.WIDGET_SIZE, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void initMaxWidget() {
        maxWidgetCheck = findViewById(R.id.when_max_widget);
        // With no saved value, the current ResizableWidgetFrame.minimizeOthersOnRestore is the
        // default. Toggling writes both the static field and the preference.
        maxWidgetCheck.setChecked(themePrefs.getBoolean(PreferenceKeys.MAX_WIDGET, ResizableWidgetFrame.minimizeOthersOnRestore));
        maxWidgetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isMaxSize) {
                // One assignment updates the static ResizableWidgetFrame flag and supplies the
                // value that is stored.
                themePrefs.edit().putBoolean(PreferenceKeys.MAX_WIDGET, ResizableWidgetFrame.minimizeOthersOnRestore = isMaxSize).apply();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_widgets);
        // The content view is set even when the activity is about to close.
        if (!initialized) closeActivity();
        else {
            initMaxWidget();
            initAutoMinWidgets();
            initWidgetSize();
            initStatusBarOptions();
        }
    }
}
