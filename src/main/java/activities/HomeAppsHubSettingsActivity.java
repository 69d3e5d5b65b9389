/*
 * Shows four checkboxes for home-screen apps hub options. Each is loaded from colorPrefs and
 * written back whenever it is toggled, so changes persist without a save step. The activity closes
 * right away when the inherited initialized flag is false, before any view is set up. A "Starter"
 * intent extra is read on creation and again on each new intent, and is handed to
 * controller.openStarter when back is pressed, just before the activity closes.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

public class HomeAppsHubSettingsActivity extends BaseLauncherActivity {

    CheckBox showAppsLabelCheckBox, copyAppsFolderCheckBox, hideRecentlyUsedAppsCheckBox;
    CheckBox hideNewlyInstalledAppsCheckBox;


    private void loadStarterExtra(Intent intent) {

        // starter is replaced only when the extra is present. Otherwise the earlier value
        // stays.
        if (intent.hasExtra("Starter")) starter = intent.getStringExtra("Starter");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadStarterExtra(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returning right after closeActivity skips setContentView, so none of the checkbox fields
        // are assigned on this path.
        if (!initialized) {

            closeActivity();
            return;
        }

        setContentView(R.layout.activity_settings_homescreen_apps_hub);

        showAppsLabelCheckBox = findViewById(R.id.hs_show_apps_label);
        // The checked state is set before the listener is attached, so this initial load does not
        // write the preference back.
        showAppsLabelCheckBox.setChecked(colorPrefs.getBoolean(PreferenceKeys.HS_SHOW_APPS_LABEL, false));
        showAppsLabelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // apply() saves asynchronously, so the listener returns without waiting for the
                // write to finish.
                colorPrefs.edit().putBoolean(PreferenceKeys.HS_SHOW_APPS_LABEL, isChecked).apply();
            }
        });

        copyAppsFolderCheckBox = findViewById(R.id.hs_copy_apps_folder);
        copyAppsFolderCheckBox.setChecked(colorPrefs.getBoolean(PreferenceKeys.HS_COPY_APPS_FOLDER, false));
        copyAppsFolderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                colorPrefs.edit().putBoolean(PreferenceKeys.HS_COPY_APPS_FOLDER, isChecked).apply();
            }
        });

        hideNewlyInstalledAppsCheckBox = findViewById(R.id.hs_ah_hide_newly_installed_apps);
        hideNewlyInstalledAppsCheckBox.setChecked(colorPrefs.getBoolean(PreferenceKeys.HS_HIDE_NEWLY_INSTALLED_APPS, false));
        hideNewlyInstalledAppsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                colorPrefs.edit().putBoolean(PreferenceKeys.HS_HIDE_NEWLY_INSTALLED_APPS, isChecked).apply();
            }
        });

        hideRecentlyUsedAppsCheckBox = findViewById(R.id.hs_ah_hide_recently_used_apps);
        // Unlike the other three options, this one defaults to true when the key has never been
        // stored.
        hideRecentlyUsedAppsCheckBox.setChecked(colorPrefs.getBoolean(PreferenceKeys.HS_HIDE_RECENTLY_USED_APPS, true));
        hideRecentlyUsedAppsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                colorPrefs.edit().putBoolean(PreferenceKeys.HS_HIDE_RECENTLY_USED_APPS, isChecked).apply();
            }
        });

        // This reads the extra from the launching intent; onNewIntent repeats the read for intents
        // delivered to an instance that already exists.
        loadStarterExtra(getIntent());
    }

    @Override
    public void onBackPressed() {

        // starter may still be null if no intent carried "Starter".
        controller.openStarter(starter);
        closeActivity();
    }
}
