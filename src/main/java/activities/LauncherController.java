/*
 * Turns launcher actions into activity starts and runs the multi-select app picker dialogs. Every
 * navigation method goes through start, which can add a Starter extra naming the caller. The
 * opened screen can later hand that name to openStarter to return to the caller with CLEAR_TOP and
 * SINGLE_TOP. The edit methods open a pickApps dialog over the screen's apps. On OK they write the
 * checked apps as ';'-terminated package/activity keys into SharedPreferences, then call refresh
 * so the calling screen redraws. The controller keeps only the activity it was built with; the
 * screen passed to each edit call owns the dialog and its preferences.
 */
package activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launcher's screens for one activity, takes it back to the screen that started it,
 * and runs the multi-select app pickers.
 */
public class LauncherController {
    /**
     * Context for every intent and for the grid, and the target of update; fixed for the
     * controller's life.
     */
    private final BaseLauncherActivity activity;

    /**
     * Views of one app cell: icon, label and the check or badge mark over the icon.
     */
    public static class AppViewHolder {
        public ImageView icon;
        public TextView label;
        /**
         * Shown at a third of iconSize in the picker, holding the checked or unchecked mark.
         */
        public ImageView checkIcon;
    }

    public LauncherController(BaseLauncherActivity activity) {
        this.activity = activity;
    }

    /**
     * Starter is put only when non-null, so settings screens, opened with null, get no such extra
     * and read null from getStringExtra.
     */
    private void start(Class<?> screen, String starter) {
        Intent intent = new Intent(activity, screen);
        if (starter != null) {
            intent.putExtra("Starter", starter);
        }
        activity.startActivity(intent);
    }

    public void showAppsHub(String starter) {
        start(HomeAppsHubActivity.class, starter);
    }

    public void showInstalledApps(String starter) {
        start(InstalledAppsActivity.class, starter);
    }

    public void showThemingSettings() {
        start(ThemingSettingsActivity.class, null);
    }

    public void showWidgetsSettings() {
        start(WidgetsSettingsActivity.class, null);
    }

    public void showGestureSettings() {
        start(GesturesSettingsActivity.class, null);
    }

    public void showGeneralSettings() {
        start(GeneralSettingsActivity.class, null);
    }

    public void showBingWallpaperSettings() {
        start(BingSettingsActivity.class, null);
    }

    public void showHSAHSettings(String starter) {
        start(HomeAppsHubSettingsActivity.class, starter);
    }

    /**
     * The launcher settings screen.
     */
    public void showLauncherSettings() {
        start(SettingsActivity.class, null);
    }

    /**
     * Opens the list stored in the preference file sharedPrefName under key: a folder, or the
     * hidden, recently used or newly installed apps.
     */
    public void openAppsList(String sharedPrefName, String key, String title, String starter) {
        // The three extras tell FolderAppsActivity which preference file and key to read and what
        // title to show; unlike start, Starter is put even when null.
        Intent intent = new Intent(activity, FolderAppsActivity.class);
        intent.putExtra("shared_pref_name", sharedPrefName);
        intent.putExtra("folder_id", key);
        intent.putExtra("folder_title", title);
        intent.putExtra("Starter", starter);
        activity.startActivity(intent);
    }

    /**
     * Brings back the screen whose class name the Starter extra gave. Any other starter (none,
     * or a mode such as STARTER_INSTALLED_APPS) leaves whatever lies below.
     */
    public void openStarter(String starter) {
        // With nothing to return to, no intent is sent and the back stack stays as it is.
        if (starter == null || starter.isEmpty()) {
            return;
        }
        try {
            // Class.forName needs a full class name; a mode string such as STARTER_INSTALLED_APPS
            // is not one, throws ClassNotFoundException and is ignored below, so nothing starts.
            Intent intent = new Intent(activity, Class.forName(starter));
            // CLEAR_TOP finishes every activity above an existing instance of the starter, and
            // SINGLE_TOP hands the intent to that instance instead of making a new one, so the
            // user lands back on the earlier screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Starts the home screen afresh, which rebuilds the shared state.
     */
    public void restartLauncher() {
        Intent intent = new Intent(activity, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task before HomeActivity starts,
        // so no earlier screen is left to go back to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Brings the shared state that the lists read up to date before a screen reloads: the hidden
     * apps and, after an icon pack change, the icons.
     */
    public void update(String starter) {
        // The excluded apps are recomputed on every call; icons are reloaded only while
        // needsAppReload is set.
        activity.resetExcludedApps();
        if (BaseLauncherActivity.needsAppReload) {
            activity.reloadAppIcons();
        }
    }

    public GridView createAppsGrid() {
        GridView grid = new GridView(activity);
        // Column count comes from the static gridColumns, so every grid built here matches the
        // launcher's current setting.
        grid.setNumColumns(BaseLauncherActivity.gridColumns);
        grid.setVerticalSpacing(activity.getDoubleUnit());
        grid.setBackgroundColor(activity.getResources().getColor(R.color.apps_grid_color));
        return grid;
    }

    /**
     * Every app, with the hidden ones checked; saving stores the checked apps as the hidden list.
     */
    public void editHiddenApps(final BaseLauncherActivity screen) {
        // Loaded first so the picker opens with the currently hidden apps already checked.
        final List<AppEntry> hidden = new ArrayList<>();
        screen.loadHiddenApps(hidden);
        pickApps(screen, hidden, new PickListener() {
            @Override
            public void onPicked(List<AppEntry> checked) {
                // Replaces rather than appends: the checked set becomes the whole hidden list, so
                // unchecking an app unhides it; checking a/A and b/B stores "a/A;b/B;".
                BaseLauncherActivity.hiddenAppsPrefs.edit().putString(PreferenceKeys.HIDDEN_APPS_KEY, joinKeys(checked)).apply();
                // Recomputed before refresh so the redrawn list already leaves out the new hidden
                // set.
                screen.resetExcludedApps();
                refresh(screen);
            }
        });
    }

    /**
     * The checked apps are appended to the open folder.
     */
    public void addAppsToFolder(final BaseLauncherActivity screen) {
        // Precondition: screen must be a FolderAppsActivity, else this cast throws
        // ClassCastException before any dialog opens.
        final FolderAppsActivity folder = (FolderAppsActivity) screen;
        // Opens with nothing checked; the folder string is read only when OK is pressed, so the
        // append builds on what is stored at that moment.
        pickApps(screen, new ArrayList<AppEntry>(), new PickListener() {
            @Override
            public void onPicked(List<AppEntry> checked) {
                String stored = screen.getSharedPreferences(folder.sharedPrefName, Context.MODE_PRIVATE).getString(folder.folderId, "");
                screen.getSharedPreferences(folder.sharedPrefName, Context.MODE_PRIVATE).edit()
                        .putString(folder.folderId, stored + joinKeys(checked)).apply();
                refresh(screen);
            }
        });
    }

    /**
     * The checked apps are appended to the apps hub favourites.
     */
    public void addAppsToHub(final BaseLauncherActivity screen) {
        pickApps(screen, new ArrayList<AppEntry>(), new PickListener() {
            @Override
            public void onPicked(List<AppEntry> checked) {
                String stored = BaseLauncherActivity.appsHubPrefs.getString(PreferenceKeys.APPS_HUB_KEY, "");
                // Same append as for folders, on APPS_HUB_KEY in the shared appsHubPrefs.
                BaseLauncherActivity.appsHubPrefs.edit().putString(PreferenceKeys.APPS_HUB_KEY, stored + joinKeys(checked)).apply();
                refresh(screen);
            }
        });
    }

    /**
     * Each app becomes package/activity plus ';', so the result can be concatenated straight onto
     * a stored list; an empty list gives "" and leaves an appended list unchanged.
     */
    static String joinKeys(List<AppEntry> apps) {
        StringBuilder builder = new StringBuilder();
        for (AppEntry app : apps) {
            builder.append(app.packageName).append("/").append(app.activityName).append(";");
        }
        return builder.toString();
    }

    /**
     * Only these three screen types redraw at once; any other screen still has its preferences
     * saved but keeps showing old content.
     */
    private void refresh(BaseLauncherActivity screen) {
        if (screen instanceof FolderAppsActivity) {
            ((FolderAppsActivity) screen).refreshContent();
        } else if (screen instanceof HomeAppsHubActivity) {
            ((HomeAppsHubActivity) screen).refreshContent();
        } else if (screen instanceof InstalledAppsActivity) {
            ((InstalledAppsActivity) screen).refreshContent();
        }
    }

    /**
     * Called once per OK with the checked apps; Cancel never calls it.
     */
    interface PickListener {
        void onPicked(List<AppEntry> checked);
    }

    /**
     * A dialog with every app (sorted as the lists are); a tap checks or unchecks an app, OK hands
     * the checked ones on in list order.
     */
    private void pickApps(BaseLauncherActivity screen, final List<AppEntry> initiallyChecked, final PickListener listener) {
        final List<AppEntry> apps = screen.getAppsForType(PreferenceKeys.TYPE_APP);
        // A copy, so taps never change the caller's list; membership uses AppEntry.equals, so
        // entries loaded separately match the grid's objects by package and activity.
        final List<AppEntry> checked = new ArrayList<>(initiallyChecked);
        final GridView grid = createAppsGrid();
        // The adapter is backed by apps, so a position indexes apps directly both in getView and
        // in the click listener.
        final ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(screen, R.layout.select_app_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AppViewHolder holder;
                // Null only for a fresh cell; a recycled cell brings its holder in the tag and
                // skips inflation and the findViewById calls.
                if (convertView == null) {
                    convertView = screen.getLayoutInflater().inflate(R.layout.select_app_item, parent, false);
                    holder = new AppViewHolder();
                    holder.icon = convertView.findViewById(R.id.app_item_icon);
                    holder.icon.getLayoutParams().width = holder.icon.getLayoutParams().height = BaseLauncherActivity.iconSize;
                    holder.label = convertView.findViewById(R.id.item_app_label);
                    holder.checkIcon = convertView.findViewById(R.id.check_app_icon);
                    // The mark is a third of the icon side, for example iconSize 48 gives 16 by
                    // integer division.
                    holder.checkIcon.getLayoutParams().width = holder.checkIcon.getLayoutParams().height = BaseLauncherActivity.iconSize / 3;
                    convertView.setTag(holder);
                } else {
                    holder = (AppViewHolder) convertView.getTag();
                }
                holder.icon.setImageDrawable(apps.get(position).icon);
                holder.label.setText(apps.get(position).label);
                // Recomputed from checked on every bind, because a recycled cell may have shown a
                // different app before.
                holder.checkIcon.setImageResource(checked.contains(apps.get(position)) ?
                        R.drawable.ic_icon_checked_mnu : R.drawable.ic_icon_unchecked_mnu);
                return convertView;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // remove returns true when the app was checked and so unchecks it; otherwise it is
                // added, so each tap toggles.
                if (!checked.remove(apps.get(position))) {
                    checked.add(apps.get(position));
                }
                // Rebinds the visible cells so the toggled mark shows at once.
                adapter.notifyDataSetChanged();
            }
        });
        // OK filters and reports; the Cancel button has no listener, so it only closes the dialog
        // and the toggles are dropped.
        new AlertDialog.Builder(screen)
                .setView(grid)
                .setPositiveButton(screen.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilt from apps instead of handing on checked, so the result follows
                        // list order rather than tap order and leaves out initially checked
                        // entries that are not in apps.
                        List<AppEntry> result = new ArrayList<>();
                        for (AppEntry app : apps) {
                            if (checked.contains(app)) {
                                result.add(app);
                            }
                        }
                        listener.onPicked(result);
                    }
                })
                .setNegativeButton(screen.getResources().getString(R.string.cancel), null)
                .show();
    }
}
