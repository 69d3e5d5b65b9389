/*
 * Keeps the shared app data in step with the package added and removed broadcasts passed to
 * onPackageChanged. An install resolves the package's launcher activities into
 * BaseLauncherActivity.appsByKey, puts each one first in the newly installed list and broadcasts
 * STATUS_APPS_INSTALLED for it. A removal deletes the package's keys from the map and from the
 * list, then broadcasts STATUS_APPS_CHANGED. An update refreshes the map entries but leaves the
 * list alone and sends nothing. Nothing happens until the shared app map exists.
 */
package helpers;

import activities.BaseLauncherActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the shared app map and the newly installed list in step with package installs and
 * removals, and tells the open screens through the status broadcast ("Status", "Package",
 * "Name").
 */
public class PackageChangeReceiver {
    /**
     * The new key plus at most nine older ones are kept.
     */
    static final int MAX_NEW_APPS = 10;

    public void onPackageChanged(Context context, Intent intent) {
        // Without a data URI there is no package name; without the map the apps are not loaded
        // yet, so there is nothing to keep in step.
        if (intent.getData() == null || BaseLauncherActivity.appsByKey == null) {
            return;
        }
        // For a package: URI the scheme-specific part is the package name.
        String pkg = intent.getData().getSchemeSpecificPart();
        // An update arrives as a removal and an install that both carry EXTRA_REPLACING
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            for (AppEntry app : putLauncherApps(context, pkg)) {
                // An update re-puts the entries for fresh labels and icons but is not treated as a
                // newly installed app.
                if (!replacing) {
                    addNewApp(app.packageName + "/" + app.activityName + ";");
                    sendStatus(context, PreferenceKeys.STATUS_APPS_INSTALLED, pkg, app.activityName);
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing) {
            // The removal half of an update is skipped, so the entries stay until the install half
            // replaces them.
            Iterator<String> keys = BaseLauncherActivity.appsByKey.keySet().iterator();
            while (keys.hasNext()) {
                // The trailing '/' keeps the package from matching a longer package name that
                // begins with it.
                if (keys.next().startsWith(pkg + "/")) {
                    keys.remove();
                }
            }
            removeNewApps(pkg);
            sendStatus(context, PreferenceKeys.STATUS_APPS_CHANGED, pkg, null);
        }
    }

    /**
     * Adds (or refreshes) every launcher activity of the package in the app map.
     */
    List<AppEntry> putLauncherApps(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<AppEntry> apps = new ArrayList<>();
        BaseLauncherActivity.loadIconCache(context);
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            AppEntry app = new AppEntry();
            app.label = info.loadLabel(pm).toString();
            app.packageName = pkg;
            app.activityName = info.activityInfo.name;
            app.icon = BaseLauncherActivity.loadAppIcon(context, info);
            app.type = PreferenceKeys.TYPE_APP;
            try {
                // If the package cannot be found, both times stay 0, which sorts it last in the
                // newest-first modes.
                PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
                app.installTime = packageInfo.firstInstallTime;
                app.updateTime = packageInfo.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            BaseLauncherActivity.appsByKey.put(pkg + "/" + app.activityName, app);
            apps.add(app);
        }
        BaseLauncherActivity.iconPackLookup = null;
        return apps;
    }

    /**
     * Puts the key first in the newly installed list, which keeps at most MAX_NEW_APPS keys.
     */
    void addNewApp(String key) {
        // An earlier copy of the key is cut out first, so a reinstall moves the app to the front
        // instead of listing it twice.
        String saved = BaseLauncherActivity.newAppsPrefs.getString(PreferenceKeys.NEW_APPS_KEY, "").replace(key, "");
        StringBuilder builder = new StringBuilder(key);
        String[] keys = saved.split(";");
        // With ten saved keys, nine are kept and the oldest drops; an empty piece, as split gives
        // for "", is skipped.
        for (int i = 0; i < keys.length && i < MAX_NEW_APPS - 1; i++) {
            if (keys[i].length() > 0) {
                builder.append(keys[i]).append(";");
            }
        }
        BaseLauncherActivity.newAppsPrefs.edit().putString(PreferenceKeys.NEW_APPS_KEY, builder.toString()).apply();
    }

    void removeNewApps(String pkg) {
        StringBuilder builder = new StringBuilder();
        for (String key : BaseLauncherActivity.newAppsPrefs.getString(PreferenceKeys.NEW_APPS_KEY, "").split(";")) {
            // The same '/' prefix test as for the map; every other key is kept in its order.
            if (key.length() > 0 && !key.startsWith(pkg + "/")) {
                builder.append(key).append(";");
            }
        }
        BaseLauncherActivity.newAppsPrefs.edit().putString(PreferenceKeys.NEW_APPS_KEY, builder.toString()).apply();
    }

    void sendStatus(Context context, String status, String pkg, String name) {
        Intent intent = new Intent(PreferenceKeys.ACTION_STATUS);
        // Screens register the receiver not exported, so the broadcast must stay in this app
        intent.setPackage(context.getPackageName());
        intent.putExtra("Status", status);
        intent.putExtra("Package", pkg);
        // Name is the activity on installs and null on removals.
        intent.putExtra("Name", name);
        context.sendBroadcast(intent);
    }
}
