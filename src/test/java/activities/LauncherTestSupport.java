/*
 * Sets up the Robolectric world the launcher tests run in. resetLauncherState puts the launcher's
 * shared static fields back before a test, installLauncherApp registers fake apps in the shadow
 * package manager, and startHome brings HomeActivity up to resumed and drains the main looper.
 * Tests install their apps before calling startHome, so the app list built at start-up already
 * sees them.
 */
package activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.launcher.view.ResizableWidgetFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the launcher keeps its state in static fields, which outlive each test's
 * application, so each test starts from the values the classes declare.
 */
public class LauncherTestSupport {

    /**
     * Collections are emptied with clear() rather than replaced, so anything already holding them
     * keeps the same instance. A static field that is not reset here carries one test's value into
     * the next test.
     */
    public static void resetLauncherState() {
        BaseLauncherActivity.appsByKey = null;
        BaseLauncherActivity.excludedApps = null;
        BaseLauncherActivity.hideStatusBar = false;
        BaseLauncherActivity.hideNavigationBar = false;
        BaseLauncherActivity.hideTaskbar = false;
        BaseLauncherActivity.showNotificationBadges = false;
        BaseLauncherActivity.dailyWallpaperEnabled = false;
        BaseLauncherActivity.saveWallpaperEnabled = false;
        BaseLauncherActivity.wallpaperTarget = 1;
        BaseLauncherActivity.oneHandMode = true;
        BaseLauncherActivity.oneHandLayout = 1;
        BaseLauncherActivity.autoThemeColor = true;
        BaseLauncherActivity.gridColumns = 5;
        BaseLauncherActivity.iconAlpha = 100;
        BaseLauncherActivity.needsAppReload = false;
        BaseLauncherActivity.widgetsHidden = false;
        BaseLauncherActivity.showWidgetsOnResume = false;
        BaseLauncherActivity.themeChanged = false;
        BaseLauncherActivity.widgetSizeChanged = false;
        BaseLauncherActivity.homescreenDirty = false;
        BaseLauncherActivity.newHomescreenItems.clear();
        BaseLauncherActivity.autoMinimizeWidgets = false;
        BaseLauncherActivity.notifyingPackages.clear();
        BaseLauncherActivity.sortMode = 0;
        BaseLauncherActivity.isDownloadingWallpaper = false;
        BaseLauncherActivity.swipeConsumed = false;
        // The frame's minimise-others option is static as well, and start-up sets it again from
        // the saved settings, which HomeItemsTest checks after a restart.
        ResizableWidgetFrame.minimizeOthersOnRestore = false;
    }

    /**
     * Installs a package with one launcher activity, pkg + ".Main", labelled label.
     */
    public static ComponentName installLauncherApp(String pkg, String label, long installTime, long updateTime) {
        // The MAIN/LAUNCHER filter added below is what makes the activity answer a launcher query.
        // The returned component flattens to "pkg/pkg.Main", the key that appsByKey is looked up
        // with in the tests.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.firstInstallTime = installTime;
        packageInfo.lastUpdateTime = updateTime;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = pkg;
        activity.exported = true;
        activity.nonLocalizedLabel = label;
        // Package and activity share one ApplicationInfo, so the same label is found whichever of
        // the two is read.
        activity.applicationInfo = packageInfo.applicationInfo;
        pm.installPackage(packageInfo);
        pm.addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(pkg, activity.name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    public static ComponentName installLauncherApp(String pkg, String label) {
        // Equal install and update times, both 1000, describe an app that has never been updated.
        return installLauncherApp(pkg, label, 1000, 1000);
    }

    /**
     * Starts the home screen the way Android does: the manifest's launcher intent.
     */
    public static ActivityController<HomeActivity> startHome() {
        // The intent comes from the manifest, so HomeActivity receives the action and categories
        // of a real launch; setup() then takes it through create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        // Work that HomeActivity posted during start-up runs here, so callers get a finished home
        // screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
