/*
 * Shows the daily wallpaper settings screen and writes each change straight to settingsPrefs,
 * updating the shared fields dailyWallpaperEnabled, wallpaperTarget and saveWallpaperEnabled in
 * the same assignment. The daily switch controls the other options: it enables the save checkbox
 * and, on Android N and later, the target radio group. That group is only looked up and made
 * visible on N and later, so bingRadioGroup stays null on older versions. The checkboxes get their
 * saved state before their listeners are attached, so loading them writes nothing back.
 */
package activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

/**
 * The Bing wallpaper switch is stored in dailyWallpaperEnabled, and the target radio choice is
 * stored in wallpaperTarget as a child index.
 */
public class BingSettingsActivity extends BaseLauncherActivity {

    CheckBox dailyWallpaperCheckBox;
    RadioGroup bingRadioGroup;
    CheckBox saveWallpaperCheckBox;

    // Enables or disables the wallpaper target options and optionally re-checks the saved target.
    public void setBingOptionsEnabled(boolean enabled, boolean resetTarget) {
        for (int i = 0; i < bingRadioGroup.getChildCount(); i++) {
            bingRadioGroup.getChildAt(i).setEnabled(enabled);
        }
        if (resetTarget) {
            ((RadioButton) bingRadioGroup.getChildAt(wallpaperTarget)).setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing before setContentView means no view below is ever looked up when the launcher
        // state is not ready.
        if (!initialized) {
            closeActivity();
            return;
        }
        setContentView(R.layout.activity_settings_bing);
        dailyWallpaperCheckBox = findViewById(R.id.bing_daily_wallpaper);
        dailyWallpaperCheckBox.setChecked(dailyWallpaperEnabled);
        dailyWallpaperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsPrefs.edit().putBoolean(PreferenceKeys.DAILY_WALLPAPER, dailyWallpaperEnabled = isChecked).apply();
                // saveWallpaperCheckBox is assigned further down, but this listener only fires on
                // user changes after onCreate has finished.
                saveWallpaperCheckBox.setEnabled(dailyWallpaperEnabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setBingOptionsEnabled(dailyWallpaperEnabled, false);
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bingRadioGroup = findViewById(R.id.daily_bing_wp_radiogroup);
            bingRadioGroup.setVisibility(View.VISIBLE);
            bingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stores the child position rather than the view id, e.g. the second button
                    // gives 1, which setBingOptionsEnabled later uses with getChildAt.
                    settingsPrefs.edit().putInt(PreferenceKeys.bingWallpaperTargetKey, wallpaperTarget = bingRadioGroup.indexOfChild(bingRadioGroup.findViewById(checkedId))).apply();
                }
            });
            // The listener is already attached, so re-checking the saved target fires it and
            // stores the same index again.
            setBingOptionsEnabled(dailyWallpaperEnabled, true);
        }
        saveWallpaperCheckBox = findViewById(R.id.save_bing_daily_wallpaper);
        // Shown as checked only when the storage permission is granted and the saved flag is set;
        // the non-short-circuit & evaluates both sides.
        saveWallpaperCheckBox.setChecked(hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) & saveWallpaperEnabled);
        saveWallpaperCheckBox.setEnabled(dailyWallpaperEnabled);
        saveWallpaperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsPrefs.edit().putBoolean(PreferenceKeys.saveBingWallpaperKey, saveWallpaperEnabled = isChecked).apply();
                // Runs on every toggle, both on and off, after the new flag is stored.
                saveBingWallpaper(null);
            }
        });
    }
}
