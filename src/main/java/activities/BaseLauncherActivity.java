/*
 * Provides the shared base for the launcher's screens, keeping launcher-wide state in static
 * fields so every screen sees the same preferences, app map, grid sizes and feature flags.
 * HomeActivity's initState fills that state once per process: it opens the preference stores,
 * reads settings, works out grid and icon sizes, scans launcher apps into appsByKey, resolves
 * hidden apps and stores the newest installs. Any other screen that starts while appsByKey is null
 * asks the controller to restart the launcher. Context menus are built as MenuEntry lists by
 * buildMenuItems and turned into popups by createPopupMenu. Most outward actions go through
 * launchIntentSafely, which can also record recent apps. The daily wallpaper path downloads with
 * Volley, sets the wallpaper off the main thread, then derives a theme color through Palette and
 * saves it in mainPrefs.
 */
package activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mralshahawy.symbianbellelauncher.R;

import helpers.AccessibilitySVC;
import helpers.Admin;
import helpers.AppEntry;
import helpers.IconCache;
import helpers.LoadingDialog;
import helpers.PreferenceKeys;
import helpers.WallpaperSaver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.launcher.view.ResizableWidgetFrame;

/**
 * Static fields here belong to the process, not to one screen, so a value set by HomeActivity is
 * read by every other subclass and outlives any single activity instance. Instance fields such as
 * controller, currentPickKey and valueView are per screen.
 */
@SuppressLint("Registered")
public class BaseLauncherActivity extends AppCompatActivity {
    /**
     * Each of these ten handles stays null until initPreferences runs. initState calls it only
     * from HomeActivity while appsByKey is still null, so other screens rely on HomeActivity
     * having been created first in the process.
     */
    public static SharedPreferences mainPrefs;
    public static SharedPreferences newAppsPrefs;
    public static SharedPreferences actionsPrefs;
    public static SharedPreferences appsHubPrefs;
    public static SharedPreferences hiddenAppsPrefs;
    public static SharedPreferences recentAppsPrefs;
    public static SharedPreferences settingsPrefs;
    public static SharedPreferences themePrefs;
    public static SharedPreferences folderLabelPrefs;
    public static SharedPreferences colorPrefs;
    public static int reservedValue;
    public static boolean swipeConsumed = false;
    public static int contentHeight;
    public static int contentWidth;
    /**
     * Base grid step in pixels. updateCellUnit sets it from the smallest screen width, and
     * iconSize, getSidePadding and getDoubleUnit are all derived from it, so it has to be set
     * before any of those are read.
     */
    public static int cellUnit;
    /**
     * Pixel size of icon views in grids, equal to cellUnit times getIconRowHeight. It also sets
     * the folder background's corner radius and the size of the folder preview grid.
     */
    public static int iconSize;
    public static int navigationBarHeight;
    /**
     * Square pixel size every loaded app icon is redrawn to. loadLargeIconSize sets it, falling
     * back to 100 when no ActivityManager is available.
     */
    public static int launcherIconSize;
    /**
     * Active icon pack, set by loadIconCache and set back to null after each batch of icon loads.
     * While it is null, loadAppIcon uses each activity's own icon.
     */
    public static IconCache.IconPack iconPackLookup;
    /**
     * Keys are 'package/activity'. A null map means launcher state has not been built yet in this
     * process; initState and onResume test for exactly that.
     */
    public static ArrayMap<String, AppEntry> appsByKey;
    /**
     * Hidden apps resolved to their AppEntry objects. loadFolderApps removes them from every list
     * except the hidden list, and launchIntentSafely does not record them as recent.
     */
    public static List<AppEntry> excludedApps;
    public static int themeColor;
    public static boolean hideStatusBar = false;
    public static boolean hideNavigationBar = false;
    public static boolean hideTaskbar = false;
    public static boolean showNotificationBadges = false;
    public static boolean dailyWallpaperEnabled = false;
    public static boolean saveWallpaperEnabled = false;
    /**
     * Only read on Android N and later. Any value other than 0 writes both the lock and system
     * wallpapers.
     */
    public static int wallpaperTarget = 1;  //0 system home screen, 1 both
    public static boolean oneHandMode = true;
    /**
     * Value 0 makes layoutGrid pad the one-hand grid and its title by getSidePadding on both
     * sides; any other value leaves no side padding.
     */
    public static int oneHandLayout = 1;
    /**
     * Created once per process in initState from HomeActivity; downloadDailyWallpaper adds both
     * its JSON and image requests to it.
     */
    private static RequestQueue requestQueue;
    public static boolean autoThemeColor = true;
    /**
     * setGridColumns stores the saved grid setting plus 4, so a saved 1 gives 5 columns.
     * getIconRowHeight subtracts it, so more columns give smaller icons.
     */
    public static int gridColumns = 5;
    /**
     * Passed to Drawable.setAlpha and ColorUtils.setAlphaComponent, which both take 0 to 255; the
     * default 100 is therefore partly transparent.
     */
    public static int iconAlpha = 100;
    /**
     * When set, onResume calls reloadAppIcons, which clears it before redrawing the icons.
     */
    public static boolean needsAppReload = false;
    public static boolean widgetsHidden = false;
    /**
     * Raised by addToHomescreen while widgetsHidden is true.
     */
    public static boolean showWidgetsOnResume = false;
    /**
     * Raised by saveThemeColor whenever a new theme color is written to mainPrefs.
     */
    public static boolean themeChanged = false;
    public static boolean widgetSizeChanged = false;
    /**
     * Set together with newHomescreenItems by addToHomescreen each time a new key is stored.
     */
    public static boolean homescreenDirty = false;
    public static List<String> newHomescreenItems = new ArrayList<>();
    public static boolean autoMinimizeWidgets = false;
    public static List<String> notifyingPackages = new ArrayList<>();
    /**
     * Values written by the sort menu are 0 (A to Z), 1 (Z to A), 2 (newly installed) and 4 (newly
     * updated); setSortOrder also persists them.
     */
    public static int sortMode = 0;
    /**
     * Guards downloadDailyWallpaper against running twice. Every failure path and the background
     * worker reset it to false.
     */
    public static boolean isDownloadingWallpaper = false;
    /**
     * actionsPrefs key that showAppPicker writes the chosen app or folder into; showActionChooser
     * sets it before opening the picker.
     */
    String currentPickKey;
    /**
     * Rebuilt on every initState call, so each screen gets its own controller bound to itself.
     */
    public LauncherController controller;
    /**
     * Starting value of the default-launcher countdown. checkDefaultLauncher subtracts one per
     * check and prompts at 0, so from a fresh start the prompt comes on the seventh check.
     */
    int defaultLauncherCheckCount = 6;
    /**
     * Starting value of the rate countdown. askRateApp prompts at 0, so the sixteenth call from a
     * fresh start shows the dialog.
     */
    int askRateCount = 15;
    /**
     * Sentinel stored in either countdown to switch its prompt off for good.
     */
    int disabledCount = -1;
    int unlimitedCount = Integer.MAX_VALUE;
    /**
     * Cap on the stored recent-apps list that addRecentApp keeps.
     */
    int maxRecentApps = 10;
    public String starter = "";
    /**
     * Set to false when initState has to restart the launcher because shared state is missing.
     */
    boolean initialized = true;
    /**
     * Keys are install times as decimal strings, compared as text in reverse order. This puts
     * newest first as long as all times have the same number of digits. Entries with an equal key
     * replace each other.
     */
    TreeMap<String, String> keysByInstallTime = new TreeMap<>(Collections.reverseOrder());
    /**
     * Label that shows the picked action once showAppPicker saves a choice. It stays set after the
     * pick, so a later pick updates it again unless showActionChooser replaces it.
     */
    TextView valueView = null;
    /**
     * Text shown by the type 8 tip menu; showTip writes it before building that menu.
     */
    String tipText = "Tip";

    /**
     * Immersive sticky mode hides the navigation bar. The top padding keeps content below the
     * status bar unless the status bar is hidden. The relayout is posted so it runs after this call
     * returns.
     */
    private void setHomeFullscreen() {
        // Only HomeActivity has the homescreenLayout, titleBarLayout and swipeDetector this
        // touches; on any other screen the call does nothing.
        if (this instanceof HomeActivity) {
            final HomeActivity homeActivity = ((HomeActivity) this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Turning fitsSystemWindows off stops the system insets from overwriting the padding
            // set on the next line.
            homeActivity.homescreenLayout.setFitsSystemWindows(false);
            homeActivity.homescreenLayout.setPadding(0, hideStatusBar ? 0 : getStatusBarHeight(), 0, 0);
            homeActivity.homescreenLayout.post(new Runnable() {
                @Override
                public void run() {
                    // forceLayout marks each child as needing layout, so the requestLayout on the
                    // parent remeasures them against the new padding and window flags.
                    homeActivity.titleBarLayout.forceLayout();
                    homeActivity.swipeDetector.forceLayout();
                    homeActivity.homescreenLayout.invalidate();
                    homeActivity.homescreenLayout.requestLayout();
                }
            });
        }
    }

    /**
     * Builds appsByKey from every activity with a launcher entry, keyed 'package/activity'. Each
     * app also goes into keysByInstallTime under its first install time. Apps sharing an install
     * time keep only the last one scanned.
     */
    private void loadLauncherApps() {
        // Loads the chosen icon pack before the loop so every loadAppIcon call below uses it; the
        // pack is cleared again at the end of the method.
        loadIconCache(getApplicationContext());
        appsByKey = new ArrayMap<>();

        // This code is to load installed apps
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : pkgAppsList) {
            AppEntry app = new AppEntry();
            app.label = resolveInfo.loadLabel(getPackageManager()).toString();
            app.packageName = resolveInfo.activityInfo.packageName;
            app.activityName = resolveInfo.activityInfo.name;
            app.icon = loadAppIcon(getApplicationContext(), resolveInfo);
            app.type = PreferenceKeys.TYPE_APP;
            // If the package disappears between the query and this lookup, installTime and
            // updateTime keep whatever AppEntry defaults to.
            try {
                app.installTime = getPackageManager().getPackageInfo(app.packageName, 0).firstInstallTime;
                app.updateTime = getPackageManager().getPackageInfo(app.packageName, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
            }
            Log.d("+*+*", "Activity: " + app.activityName + " : Package" + app.packageName);
            // Putting a key again replaces the earlier entry, so a repeated package/activity pair
            // keeps only the last one scanned.
            appsByKey.put(app.packageName + "/" + app.activityName, app);
            // Each stored value already ends in ';', so saveNewestInstalledApps can join values
            // directly into a ';'-terminated list.
            keysByInstallTime.put(String.valueOf(app.installTime), app.packageName + "/" + app.activityName + ";");  // keyed by install time
        }
        pkgAppsList.clear();
        // Clearing the pack here releases it until the next load; later single-icon loads call
        // loadIconCache again themselves.
        iconPackLookup = null;
    }

    /**
     * Reads the pack id from mainPrefs, so initPreferences must have run first. An id with no
     * loaded pack makes get return null, which leaves loadAppIcon on stock icons.
     */
    public static void loadIconCache(Context context) {
        String iconPackPackage = mainPrefs.getString(PreferenceKeys.ICON_PACK_KEY,
                "com.example.symbianbellelauncher.system");
        ArrayMap<String, IconCache.IconPack> packs = new IconCache(context).loadIconPacks(false);
        iconPackLookup = packs.get(iconPackPackage);
        // Clearing the map leaves the pack already stored in iconPackLookup in place, since that
        // field holds its own reference.
        packs.clear();
    }

    /**
     * Draws any drawable into a new ARGB_8888 bitmap of exactly width by height, stretching it to
     * fill. setBounds changes the drawable's own bounds as a side effect.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable toSizedDrawable(Context context, Drawable original, int width, int height) {
        return new BitmapDrawable(context.getResources(), drawableToBitmap(original, width, height));
    }

    /**
     * With a pack set, the pack's getIcon picks the image by package and activity; otherwise the
     * activity's own icon is used. Either result is redrawn as a launcherIconSize square, so icons
     * of any source come out the same pixel size.
     */
    public static Drawable loadAppIcon(Context context, ResolveInfo result) {
        Drawable raw = iconPackLookup == null ? result.activityInfo.loadIcon(context.getPackageManager()) :
                iconPackLookup.getIcon(result.activityInfo.packageName, result.activityInfo.name);
        return toSizedDrawable(context, raw, launcherIconSize, launcherIconSize);
    }

    /**
     * Falls through three sources in order: a live wallpaper's thumbnail, then the static
     * wallpaper drawable, then the app's theme_drawable if neither exists.
     */
    public Bitmap getWallpaperBitmap() {
        Bitmap bitmap;
        WallpaperManager wallpaperManager = WallpaperManager
                .getInstance(getApplicationContext());
        final Drawable wallpaperDrawable =
                wallpaperManager.getWallpaperInfo() != null ?
                        wallpaperManager.getWallpaperInfo().loadThumbnail(getPackageManager()) :
                        null;
        Drawable drawable = wallpaperDrawable == null ?
                wallpaperManager.getDrawable() :
                wallpaperDrawable;
        drawable = drawable == null ? getResources().getDrawable(R.drawable.theme_drawable) : drawable;
        // In case the drawable can't be cast to a bitmap drawable,
        // draw it onto a small bitmap instead
        try {
            // Static wallpapers usually come back as BitmapDrawable, so their bitmap is used
            // directly at full size.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (ClassCastException e) {
            // Any other drawable type is rendered at 100 by 75, the same size scaleBitmap produces
            // for palette work.
            bitmap = drawableToBitmap(drawable, 100, 75);
        }
        return bitmap;
    }

    public void reloadAppIcons() {
        // Clearing the flag first means a reload that stops partway is not retried on the next
        // resume.
        needsAppReload = false;
        loadIconCache(getApplicationContext());
        for (AppEntry item : appsByKey.values()) {
            // Each entry is resolved again from its package and activity so the icon comes from
            // the current pack, not from the icon already stored.
            ResolveInfo info = resolveActivityInfo(item.packageName, item.activityName);
            item.icon = loadAppIcon(getApplicationContext(), info);
        }
        iconPackLookup = null;
    }

    public boolean hasNavigationBar() {
        // Looks up the framework's config_showNavigationBar by name. An id of 0 means the resource
        // was not found and the method answers false.
        int id = getResources().getIdentifier("config_showNavigationBar", "bool",
                "android");
        return id > 0 && getResources().getBoolean(id);
    }

    public boolean handleDragDrop(View v, DragEvent event, boolean doHapticFeedBack) {
        final ClipDescription clipDes = event.getClipDescription();
        // Accepts only drags whose clip label equals DRAG_CLIP_LABEL ignoring case, so drops from
        // outside the launcher return false; haptic feedback fires only for accepted drags.
        if (clipDes != null && clipDes.getLabel().toString().equalsIgnoreCase(PreferenceKeys.DRAG_CLIP_LABEL)) {
            if (doHapticFeedBack) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            return true;
        }
        return false;
    }

    public boolean hasPermissions(Context ctx, String... permissions) {
        // Below Android M, or with a null context or permission list, the loop is skipped and the
        // method returns true; an empty list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {// If any permission is not granted, return false;
                    return false;
                }
            }
        }

        return true;  //Otherwise return true
    }

    /**
     * Returns a store deep-link prefix to which a package id is appended. One specific installer
     * package switches to that store's own scheme, and any error while asking for the installer
     * keeps the default prefix.
     */
    public String getStoreUrlPrefix() {
        // Get app's installer
        String appStore = "market://details?id=";
        try {
            String installer =
                    getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
            if (installer != null &&
                    installer.equalsIgnoreCase("com.sec.android.app.samsungapps")) {
                appStore = "samsungapps://ProductDetail/";
            }
        } catch (Throwable t) {
            // ignore
        }
        return appStore;
    }

    public boolean hasTelephony() {
        return getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Every store is opened in MODE_PRIVATE. This must run before any method that reads the static
     * preference handles, or they will be null.
     */
    public void initPreferences() {
        mainPrefs = getSharedPreferences(PreferenceKeys.MAIN_PREFS, Context.MODE_PRIVATE);
        newAppsPrefs = getSharedPreferences(PreferenceKeys.NEW_APPS_PREFS, Context.MODE_PRIVATE);
        appsHubPrefs = getSharedPreferences(PreferenceKeys.APPS_HUB_PREFS, Context.MODE_PRIVATE);
        actionsPrefs = getSharedPreferences(PreferenceKeys.ACTIONS_PREFS, Context.MODE_PRIVATE);
        hiddenAppsPrefs = getSharedPreferences(PreferenceKeys.HIDDEN_APPS_PREFS, Context.MODE_PRIVATE);
        recentAppsPrefs = getSharedPreferences(PreferenceKeys.RECENT_APPS_PREFS, Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(PreferenceKeys.SETTINGS_PREFS, Context.MODE_PRIVATE);
        themePrefs = getSharedPreferences(PreferenceKeys.THEME_PREFS, Context.MODE_PRIVATE);
        folderLabelPrefs = getSharedPreferences(PreferenceKeys.FOLDER_LABELS_PREFS, Context.MODE_PRIVATE);
        colorPrefs = getSharedPreferences(PreferenceKeys.COLOR_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Asks AppOps whether this app's uid may read usage stats. Any mode other than MODE_ALLOWED,
     * including MODE_DEFAULT, counts as no access, and a failed lookup of this package also gives
     * false.
     */
    public boolean hasUsageStatsAccess() {
        boolean result = false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);

                result = mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network, as in airplane mode, returns false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    public void openLauncherSettings() {
        controller.showLauncherSettings();
    }

    /**
     * A new list replaces the old one rather than clearing it, so anyone still holding the old
     * list keeps its contents. It needs appsByKey filled to resolve any entry.
     */
    public void resetExcludedApps() {
        excludedApps = new ArrayList<>();

        loadHiddenApps(excludedApps);
    }

    public void addAddToAppsHubItem(final List<MenuEntry> mnu, final String pkg, final String name) {
        mnu.add(new MenuEntry(R.drawable.ic_icon_apps_hub_mnu, getResources().getString(R.string.add_to_apps_hub), new Runnable() {
            @Override
            public void run() {
                // Appends 'pkg/name;' without checking what is already stored, so picking this
                // item twice stores the same app twice.
                String existing = appsHubPrefs.getString(PreferenceKeys.APPS_HUB_KEY, "");
                appsHubPrefs.edit().putString(PreferenceKeys.APPS_HUB_KEY, existing + pkg + "/" + name + ";").apply();
                ResolveInfo resolveInfo = resolveActivityInfo(pkg, name);
                // The toast is shown only when the activity still resolves; the list is updated
                // either way.
                if (resolveInfo != null) {
                    Toast.makeText(getApplicationContext(), resolveInfo.activityInfo.loadLabel(getPackageManager()) + " " +
                            getResources().getString(R.string.added_to_apps_hub), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Parses the ';'-separated hidden list and adds each entry that appsByKey knows. Only the
     * first two '/' parts are used as the key; entries without '/' and unknown keys are skipped.
     */
    public void loadHiddenApps(List<AppEntry> apps) {
        String savedApps = hiddenAppsPrefs.
                getString(PreferenceKeys.HIDDEN_APPS_KEY, "");
        // A non-empty value with no ';' at all is ignored entirely, so every saved entry must be
        // ';'-terminated.
        if (savedApps.length() > 0 && savedApps.contains(";")) {
            List<String> savedAppList = Arrays.asList(savedApps.split(";"));
            // The cap is Integer.MAX_VALUE, so every saved entry is read.
            int max = Math.min(savedAppList.size(), Integer.MAX_VALUE);
            for (int i = 0; i < max; i += 1) {
                String str = savedAppList.get(i);
                if (str.length() > 0 && str.contains("/")) {
                    AppEntry item = appsByKey.get(str.split("/")[0] + "/" + str.split("/")[1]);
                    if (item != null) {
                        apps.add(item);
                    }
                }
            }
        }
    }

    public void addHomescreenItem(final List<MenuEntry> mnu, final String key) {
        mnu.add(new MenuEntry(R.mipmap.ic_icon_home, getResources().getString(R.string.add_to_homescreen), new Runnable() {
            @Override
            public void run() {
                addToHomescreen(key);
            }
        }));
    }

    /**
     * Reads a ';'-separated list of 'pkg/activity' entries and folder keys from the named store.
     * maxItems caps the raw tokens read, including empty tokens or apps that no longer exist. For
     * example, maxItems 4 on 'a/x;;b/y;c/z;d/w;' reads only a/x, the empty token, b/y and c/z.
     */
    public void loadFolderApps(List<AppEntry> apps, String pref, String key, boolean foldersOnly, int maxItems) {
        SharedPreferences sharedPrefs = getSharedPreferences(pref, Context.MODE_PRIVATE);
        String savedApps = sharedPrefs.
                getString(key, "");
        // Without any ';' the stored value is ignored and apps is left untouched.
        if (savedApps.length() > 0 && savedApps.contains(";")) {
            List<String> savedAppList = Arrays.asList(savedApps.split(";"));
            int max = Math.min(savedAppList.size(), maxItems);
            for (int i = 0; i < max; i += 1) {
                String str = savedAppList.get(i);
                if (str.length() > 0) {
                    AppEntry item = null;
                    // With foldersOnly true, app entries are skipped and only folders are returned.
                    // getAppsForType relies on this for its folder list.
                    if (str.contains("/") && !foldersOnly) {
                        // findApp returns null for an app no longer installed, so stale entries
                        // drop out of the result instead of failing.
                        item = findApp(Arrays.asList(str.split("/")).get(0),
                                Arrays.asList(str.split("/")).get(1));
                    } else if (str.contains("sbl.folder.")) { // if it is a folder, not app
                        item = new AppEntry();
                        item.packageName = str;
                        item.activityName = "";
                        item.label = folderLabelPrefs.getString(str, PreferenceKeys.DEFAULT_FOLDER_NAME);
                        // Each folder gets a fresh background in the current theme color and icon
                        // alpha, so theme changes show up the next time lists load.
                        item.icon = createFolderBackground();
                        item.type = PreferenceKeys.TYPE_FOLDER;
                    }
                    if (item != null) {
                        apps.add(item);
                    }
                }
            }
            // remove any apps hidden
            if (!key.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_KEY)) {
                // removeAll matches through AppEntry.equals. Folder entries are new objects each
                // time, so they stay in the list unless equals says otherwise.
                apps.removeAll(excludedApps);
            }
        }
    }

    public void addAppInfoItem(final List<MenuEntry> mnu, final String pkg) {
        mnu.add(new MenuEntry(R.drawable.ic_icon_information, getResources().getString(R.string.app_info), new Runnable() {
            @Override
            public void run() {
                final Intent infoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The 'package:' scheme URI tells the settings screen which app's details page to
                // open.
                infoIntent.setData(Uri.parse("package:" + pkg));
                launchIntentSafely(infoIntent,
                        getResources().getString(R.string.failed_to_open_app_info_page), true,
                        "", false, Toast.LENGTH_SHORT, "", "", false);
            }
        }));
    }

    /**
     * On Android P and later, locking goes through the accessibility service's global action.
     * Earlier versions use device-admin lockNow, or offer to enable the admin component if it is
     * not active yet.
     */
    public void lockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Intent svcIntent = new Intent(getApplication(), AccessibilitySVC.class);
            svcIntent.putExtra("PerformGlobalAction", true);
            svcIntent.putExtra("SystemLockScreen", true);
            startService(svcIntent);
        } else {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The Admin component must be declared as a device admin receiver for isAdminActive to
            // ever return true.
            ComponentName adminComponent = new ComponentName(this, Admin.class);
            // Try using DevicePolicyManager
            if (devicePolicyManager != null) {
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.lockNow();
                } else {
                    AlertDialog.Builder permissionDlg = new AlertDialog.Builder(BaseLauncherActivity.this, R.style.AlertDialogTheme);
                    permissionDlg.setTitle(getResources().getString(R.string.permission_required));
                    permissionDlg.setMessage(getResources().getString(R.string.lock_scr_permission_msg));
                    permissionDlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlgInterface, int i) {
                            Intent intent = new Intent(
                                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            // The add-admin screen needs the component and an explanation; the
                            // user still has to confirm there, so lockNow works only after that.
                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources()
                                    .getString(R.string.lock_scr_permission_settings_msg));
                            startActivity(intent);
                        }
                    });
                    permissionDlg.setNegativeButton(getResources().getString(R.string.cancel), null);
                    permissionDlg.create().show();
                }
            }
        }
    }

    public void addRemoveItem(final List<MenuEntry> mnu, final int position) {
        mnu.add(new MenuEntry(R.drawable.ic_icon_cancel, getResources().getString(R.string.remove), new Runnable() {
            @Override
            public void run() {
                // The cast means this action only works when the menu was built in
                // HomeAppsHubActivity; buildMenuItems adds it for type 5 with the apps-hub source
                // and for type 6.
                final HomeAppsHubActivity appsActivity = (HomeAppsHubActivity) BaseLauncherActivity.this;
                appsActivity.removeFromStoredList(position, PreferenceKeys.APPS_HUB_PREFS,
                        PreferenceKeys.APPS_HUB_KEY,
                        appsActivity.favoriteApps, appsActivity.favoriteAppsAdapter);
            }
        }));
    }

    public void openPlayStore(String label, String id, boolean webBrowser) {
        final Intent defaultIntent = new Intent(Intent.ACTION_VIEW);
        String uri = (webBrowser ? "" : getStoreUrlPrefix()) + id;
        defaultIntent.setData(Uri.parse(uri));
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntentSafely(defaultIntent,
                getResources().getString(R.string.failed_to_open_google_play_store), true,
                label, true, Toast.LENGTH_SHORT, "", "", false);
    }

    public void addUninstallItem(final List<MenuEntry> mnu, final String pkg) {
        mnu.add(new MenuEntry(R.drawable.ic_icon_delete, getResources().getString(R.string.uninstall), new Runnable() {
            @Override
            public void run() {
                final Intent removeIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                removeIntent.setData(Uri.parse("package:" + pkg));
                launchIntentSafely(removeIntent,
                        getResources().getString(R.string.failed_to_start_uninstall_process), true,
                        "", false, Toast.LENGTH_SHORT, "", "", false);
            }
        }));
    }

    /**
     * The four extras are read back by appFromIntent and buildIntentKey under the same names.
     */
    public Intent buildAppIntent(String pkg, String name, int type, int adapterFlag) {
        final Intent intent = new Intent();
        intent.putExtra("Package", pkg);
        intent.putExtra("Name", name);
        intent.putExtra("Type", type);
        intent.putExtra("Source", adapterFlag);
        return intent;
    }

    /**
     * Sets the main icon for any entry. For anything that is not TYPE_APP it also sizes the 2x2
     * preview table and fills it from the folder's own stored list.
     */
    public void bindFolderIcon(View v, int position, List<AppEntry> items, int resId) {
        ImageView icon = v.findViewById(resId);
        icon.getLayoutParams().width = icon.getLayoutParams().height = iconSize;
        icon.setImageDrawable(items.get(position).icon);

        if (items.get(position).type == PreferenceKeys.TYPE_APP)
            return;

        // The folder layout must contain the preview table and all four mini icon ids, or these
        // lookups return null.
        TableLayout folderIconsGrid = v.findViewById(R.id.item_folder_icons_grid);
        folderIconsGrid.getLayoutParams().width = folderIconsGrid.getLayoutParams().height = iconSize;

        ImageView firstAppIcon = v.findViewById(R.id.first_app_icon);
        ImageView secondAppIcon = v.findViewById(R.id.second_app_icon);
        ImageView thirdAppIcon = v.findViewById(R.id.third_app_icon);
        ImageView fourthAppIcon = v.findViewById(R.id.fourth_app_icon);

        setFolderIconLayout(firstAppIcon, secondAppIcon, thirdAppIcon, fourthAppIcon,
                iconSize);
        bindFolderPreview(firstAppIcon, secondAppIcon, thirdAppIcon, fourthAppIcon,
                items.get(position).packageName);
    }

    /**
     * Callers pass the full icon size. Each mini icon is a third of it, e.g. 126 px gives 42 px.
     */
    public void setFolderIconLayout(ImageView firstAppIcon, ImageView secondAppIcon, ImageView thirdAppIcon,
                                    ImageView fourthAppIcon, int size) {
        final int folderIconMiniSize = size / 3;

        // One LayoutParams object is shared by all four views, so changing it later would change
        // all four at once.
        final TableRow.LayoutParams param = new TableRow.LayoutParams(folderIconMiniSize, folderIconMiniSize);
        firstAppIcon.setLayoutParams(param);
        secondAppIcon.setLayoutParams(param);
        thirdAppIcon.setLayoutParams(param);
        fourthAppIcon.setLayoutParams(param);
    }

    public void showSupportDialog() {
        // Both buttons share this listener; the positive button opens launcher settings and the
        // neutral one only shows a hint toast.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        openLauncherSettings();
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        showCenteredToast(getResources().getString(R.string.find_links_to_paid_apps));
                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString
                (R.string.your_support_is_needed_title));
        builder.setMessage(getResources().getString(R.string.your_support_is_needed_msg));
        builder.setPositiveButton(getResources().getString(R.string.sure), listener);
        builder.setNeutralButton(getResources().getString(R.string.later), listener);
        // Not cancelable, so back or an outside tap cannot close it; one of the two buttons must
        // be pressed.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Loads the folder's members from the apps-hub store under the folder key, capped at four raw
     * tokens. Slots with no matching app are not touched, so they keep whatever image they already
     * had.
     */
    public void bindFolderPreview(ImageView firstAppIcon, ImageView secondAppIcon, ImageView thirdAppIcon,
                                  ImageView fourthAppIcon, String key) {
        List<AppEntry> apps = new ArrayList<>();
        loadFolderApps(apps, PreferenceKeys.APPS_HUB_PREFS, key, false, 4);

        for (int i = 0; i < apps.size(); i++) {
            switch (i) {
                case 0:
                    firstAppIcon.setImageDrawable(apps.get(i).icon);
                    break;
                case 1:
                    secondAppIcon.setImageDrawable(apps.get(i).icon);
                    break;
                case 2:
                    thirdAppIcon.setImageDrawable(apps.get(i).icon);
                    break;
                case 3:
                    fourthAppIcon.setImageDrawable(apps.get(i).icon);
                    break;
            }
        }
    }

    public void updateCellUnit() {
        final int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        // Integer division drops the remainder, e.g. smallestScreenWidthDp 411 gives 8 dp, which
        // at density 2.625 becomes 21 px.
        final int gridDpSize = (smallestWidth / 50);
        cellUnit = dpToPx(gridDpSize);
    }

    /**
     * Runs only for HomeActivity. The stored count goes down by one per call and the dialog shows
     * at 0; 'yes' opens this app's store page and disables the prompt, while 'maybe later'
     * restarts the countdown at askRateCount.
     */
    public void askRateApp() {
        if (this instanceof HomeActivity) {
            int rateCount = settingsPrefs.getInt("Ask_Rate_Count", askRateCount);
            // A stored -1 means the user already agreed to rate, so the method returns without
            // writing anything.
            if (rateCount != disabledCount) {
                if (rateCount == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseLauncherActivity.this, R.style.AlertDialogTheme);
                    builder.setView(R.layout.rate_app_dlg_layout);
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStore(getResources().getString(R.string.thank_you_for_your_support), getApplicationContext().getPackageName(), false);
                            settingsPrefs.edit().putInt("Ask_Rate_Count", disabledCount).apply();
                        }
                    });
                    builder.setNeutralButton(getResources().getString(R.string.maybe_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsPrefs.edit().putInt("Ask_Rate_Count", askRateCount).apply();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    settingsPrefs.edit().putInt("Ask_Rate_Count", --rateCount).apply();
                }
            }
        }
    }

    public void updateIconSize() {
        // With cellUnit 21 and getIconRowHeight 6, iconSize is 126 px. cellUnit and gridColumns
        // must be set before this runs.
        iconSize = cellUnit * getIconRowHeight();
    }

    public void requestReadStoragePermission() {
        // Request code 3 is the one onRequestPermissionsResult acts on, to retry theme color
        // extraction once granted.
        ActivityCompat.requestPermissions(BaseLauncherActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
    }

    public void showCenteredToast(String text) {
        final Toast toast = Toast.makeText(BaseLauncherActivity.this, text,
                Toast.LENGTH_SHORT);
        // Toast.getView can return null, in which case the toast is shown with its default text
        // alignment.
        final TextView view = toast.getView() == null ? null : (TextView) toast.getView().
                findViewById(android.R.id.message);
        if (view != null) {
            view.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Does nothing unless autoThemeColor is on. Without read permission and without
     * forcePermissionGranted, it only shows a dialog that can start the permission request.
     * Otherwise it scales a wallpaper bitmap to 100 by 75 and extracts a theme color from it.
     */
    public void applyWallpaperBitmap(final boolean forDrawer, final boolean forcePermissionGranted, Bitmap permittedWP) {
        if (!autoThemeColor) {
            return;
        }

        if (!forcePermissionGranted && !hasPermissions(BaseLauncherActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            final AlertDialog.Builder permitDlgBld = new AlertDialog.Builder(BaseLauncherActivity.this, R.style.AlertDialogTheme);
            permitDlgBld.setTitle(getResources().getString(R.string.permission_required));
            permitDlgBld.setMessage(getResources().getString(R.string.read_external_permission_msg));
            permitDlgBld.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestReadStoragePermission();
                }
            });
            permitDlgBld.setNegativeButton(getResources().getString(R.string.dismiss), null);
            final AlertDialog permitDlg = permitDlgBld.create();
            permitDlg.show();
        } else {
            if (forDrawer) {
                // When forced, the caller supplies the bitmap; this is how a freshly downloaded
                // wallpaper is used without reading the system wallpaper back.
                extractPaletteAsync(forcePermissionGranted ? scaleBitmap(permittedWP) :
                                scaleBitmap(getWallpaperBitmap()),
                        BaseLauncherActivity.this);
            } else {
                // The synchronous path always reads the current system wallpaper and ignores
                // permittedWP.
                extractPaletteSync(scaleBitmap(getWallpaperBitmap()));
            }
        }
    }

    /**
     * Fetches a JSON description, takes the first image's relative url, downloads that image, then
     * sets it as wallpaper on a background thread, optionally saves it, and extracts a theme color
     * from it.
     */
    public void downloadDailyWallpaper(final boolean showDlg) {
        // The flag makes a second call while a download is running return at once, without showing
        // a second loading dialog.
        if (isDownloadingWallpaper) {
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        if (showDlg) {
            loadingDialog.show();
        }
        isDownloadingWallpaper = true;
        // The image server's host is a setting, so runs and tests can point it at a local stand-in.
        final String host = settingsPrefs.getString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY,
                PreferenceKeys.DAILY_WALLPAPER_HOST);
        // The query asks for one image, the first entry, so the response is read from images index
        // 0.
        final String url = host + "/HPImageArchive.aspx?format=js&idx=0&n=1&mkt=en-US";

        final Request<JSONObject> request = new JsonObjectRequest
                (Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    final JSONArray imagesArray = response.getJSONArray("images");
                                    // The image url in the response is relative, so it is joined
                                    // to the same configured host.
                                    final String imageUrl = host + imagesArray.getJSONObject(0).
                                            getString("url");

                                    /* Now request the bitmap
                                     */
                                    final Request<Bitmap> imageRequest = new ImageRequest
                                            (imageUrl, new Response.Listener<Bitmap>() {
                                                @Override
                                                public void onResponse(final Bitmap bitmap) {

                                                    // setBitmap does file and system work, so it runs on
                                                    // AsyncTask's pool instead of the Volley response
                                                    // thread.
                                                    AsyncTask.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            WallpaperManager myWallpaperManager
                                                                    = WallpaperManager
                                                                    .getInstance(getApplicationContext());

                                                            try {
                                                                if (Build.VERSION.SDK_INT >=
                                                                        Build.VERSION_CODES.N) {
                                                                    // FLAG_SYSTEM alone changes only the home screen
                                                                    // wallpaper; the other branch writes the lock screen
                                                                    // too.
                                                                    if (wallpaperTarget == 0) {
                                                                        myWallpaperManager.setBitmap(bitmap,
                                                                                null, true,
                                                                                WallpaperManager.FLAG_SYSTEM);
                                                                    } else {
                                                                        myWallpaperManager.setBitmap(bitmap,
                                                                                null, true,
                                                                                WallpaperManager.FLAG_LOCK |
                                                                                        WallpaperManager.FLAG_SYSTEM);
                                                                    }
                                                                } else {
                                                                    myWallpaperManager.setBitmap(bitmap);
                                                                }

                                                                saveBingWallpaper(bitmap);
                                                                // Passing true for forcePermissionGranted skips the
                                                                // permission check and uses this bitmap for palette
                                                                // extraction.
                                                                applyWallpaperBitmap(true, true, bitmap);
                                                            } catch (IOException e) {
                                                            }

                                                            // Cleared only after setting and saving finish, or
                                                            // after an IOException, so a new download cannot
                                                            // start while this one is still writing.
                                                            isDownloadingWallpaper = false;
                                                        }
                                                    });
                                                    // The dialog closes as soon as the image arrives,
                                                    // while the wallpaper is still being set in the
                                                    // background.
                                                    loadingDialog.dismiss();
                                                    // The timestamp records when an image was received,
                                                    // whether or not setting it succeeds afterwards.
                                                    settingsPrefs.edit()
                                                            .putLong("daily_wallpaper",
                                                                    System.currentTimeMillis()).apply();
                                                }
                                            }, getResources().getDisplayMetrics().widthPixels,
                                                    getResources().getDisplayMetrics().heightPixels,
                                                    ImageView.ScaleType.CENTER_CROP, null,
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            isDownloadingWallpaper = false;
                                                            error.printStackTrace();
                                                            loadingDialog.dismiss();
                                                        }
                                                    });
                                    //Add the request to the RequestQueue.
                                    imageRequest.setShouldCache(true);
                                    requestQueue.add(imageRequest);

                                } catch (JSONException e) {
                                    // A response without the expected images array or url field
                                    // lands here, and the flag and dialog are reset.
                                    isDownloadingWallpaper = false;
                                    loadingDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isDownloadingWallpaper = false;
                        error.printStackTrace();
                        loadingDialog.dismiss();
                    }
                });
        //Add the request to the RequestQueue.
        request.setShouldCache(true);
        requestQueue.add(request);
    }

    public void requestWriteStoragePermission() {
        // Request code 4 is not handled in onRequestPermissionsResult, so granting it triggers no
        // follow-up action.
        ActivityCompat.requestPermissions(BaseLauncherActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
    }

    /**
     * Runs only for HomeActivity, and only when the home intent resolves to another package. That
     * includes the system chooser when no default home is set. The stored count falls by one per
     * call and the dialog shows at 0.
     */
    public void checkDefaultLauncher() {
        if (this instanceof HomeActivity) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null &&
                    !info.activityInfo.packageName.equalsIgnoreCase(getPackageName())) {
                int launcherCount = settingsPrefs.getInt("Check_Default_Launcher_Count",
                        defaultLauncherCheckCount);
                if (launcherCount != disabledCount) {
                    if (launcherCount == 0) {
                        // The countdown is reset before the dialog shows, so it restarts even if
                        // the app closes before a button is pressed.
                        settingsPrefs.edit().putInt("Check_Default_Launcher_Count", defaultLauncherCheckCount).apply();
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        promptSetDefaultLauncher();
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        // The negative button disables the check for good and
                                        // tells the user where to change the launcher.
                                        settingsPrefs.edit().putInt("Check_Default_Launcher_Count", disabledCount).apply();
                                        Toast.makeText(getApplicationContext(), getResources().
                                                getString(R.string.change_def_launcher_via_settings), Toast.LENGTH_LONG).show();
                                        break;
                                    case AlertDialog.BUTTON_NEUTRAL:
                                        settingsPrefs.edit().putInt("Check_Default_Launcher_Count",
                                                defaultLauncherCheckCount).apply();
                                        break;
                                }
                            }
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseLauncherActivity.this, R.style.AlertDialogTheme);
                        builder.setTitle(getResources().getString(R.string.set_belle_as_def_launcher));
                        builder.setMessage(getResources().getString(R.string.set_belle_as_def_msg));
                        builder.setPositiveButton(getResources().getString(R.string.yes), listener);
                        builder.setNegativeButton(getResources().getString(R.string.no), listener);
                        builder.setNeutralButton(getResources().getString(R.string.maybe_later), listener);
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        settingsPrefs.edit().putInt("Check_Default_Launcher_Count", --launcherCount).apply();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless saveWallpaperEnabled is on. With write permission, a non-null bitmap is
     * saved under a dd-MM-yyyy.png name, so two saves on the same day get the same file name.
     */
    public void saveBingWallpaper(Bitmap bitmap) {
        if (!saveWallpaperEnabled) {
            return;
        }
        if (hasPermissions(BaseLauncherActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (bitmap != null) {
                String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());

                final WallpaperSaver wallpaperSaver = new WallpaperSaver(getApplicationContext());

                wallpaperSaver.setExternal(true);

                // set image file name
                wallpaperSaver.setFileName(date + ".png");

                //set root directory name
                wallpaperSaver.setDirectoryName("BelleLauncherBingWallpapers");

                //save image bitmap
                wallpaperSaver.save(bitmap);
            }
        } else if (bitmap == null) {
            final AlertDialog.Builder permitDlgBld = new AlertDialog.Builder(BaseLauncherActivity.this,
                    R.style.AlertDialogTheme);
            permitDlgBld.setTitle(getResources().getString(R.string.permission_required));
            permitDlgBld.setMessage(getResources().getString(R.string.write_external_permission_settings_msg));
            permitDlgBld.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestWriteStoragePermission();
                }
            });
            permitDlgBld.setNegativeButton(getResources().getString(R.string.dismiss), null);
            final AlertDialog permitDlg = permitDlgBld.create();
            permitDlg.show();
        }
    }

    /**
     * The secure setting lists enabled listener components; a plain substring test on the package
     * name decides. A missing setting makes contains throw, and the catch turns that into false.
     */
    public boolean isNotificationAccessEnabled() {
        try {
            String enabledNotificationListeners =
                    Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            return enabledNotificationListeners.contains(getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Enables a second home-category component, starts the home intent so the system offers a
     * launcher choice, then puts the component back to its default state.
     */
    public void promptSetDefaultLauncher() {
        PackageManager packageManager = getPackageManager();
        final ComponentName componentName = new ComponentName(BaseLauncherActivity.this, FakeLauncherActivity.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntentSafely(intent,
                getResources().getString(R.string.failed_to_open_select_launcher_dlg), true,
                getResources().getString(R.string.select_belle_always), true, Toast.LENGTH_LONG,
                "", "", false);
        // Resetting right after the start call keeps the extra home component from staying enabled
        // after the chooser is shown.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    /**
     * The saved counter makes each folder key unique: a counter of 3 gives 'sbl.folder.3' and
     * stores 4. The folder starts with the default name and is added at position 0 of the
     * favorites.
     */
    public void createFolder(HomeAppsHubActivity context) {
        int result = appsHubPrefs.getInt(PreferenceKeys.FOLDER_COUNTER_KEY, 0);
        appsHubPrefs.edit().putInt(PreferenceKeys.FOLDER_COUNTER_KEY, result + 1).apply();
        String key = "sbl.folder." + result;
        folderLabelPrefs.edit().putString(key, PreferenceKeys.DEFAULT_FOLDER_NAME).apply();
        final Intent intent = new Intent();
        intent.putExtra("Package", key);
        intent.putExtra("Name", "");
        intent.putExtra("Type", PreferenceKeys.TYPE_FOLDER);
        context.addAppToFavorites(0, intent);
    }

    /**
     * Moves the app to the front of the recent list and trims it to maxRecentApps. For example,
     * saved 'a/x;b/y;' plus b/y gives 'b/y;a/x;'. Non-home screens finish afterwards.
     */
    public void addRecentApp(String pkg, String name) {
        String key = pkg + "/" + name + ";";
        String saved = recentAppsPrefs.getString(PreferenceKeys.RECENT_APPS_KEY, "");
        StringBuilder builder;
        if (saved.length() > 0) {
            // remove the app to add it at the top again
            builder = new StringBuilder(saved.replace(key, ""));
            builder.insert(0, key);

            List<String> list = Arrays.asList(builder.toString().split(";"));
            int max = Math.min(list.size(), maxRecentApps);
            // The builder is emptied and refilled with at most maxRecentApps entries, each
            // ';'-terminated again.
            builder.setLength(0);
            for (int i = 0; i < max; i += 1) {
                builder.append(list.get(i));
                builder.append(";");
            }
        } else {
            builder = new StringBuilder(key);
        }
        recentAppsPrefs.edit().putString(PreferenceKeys.RECENT_APPS_KEY, builder.toString()).apply();
        if (!(this instanceof HomeActivity)) { // only close the activity if it is not HomeActivity
            // After an app launches from a secondary screen, that screen finishes so the user
            // returns to the home screen afterwards.
            closeActivity();
        }
    }

    /**
     * Homescreen items are stored comma-separated, and a key already in the saved list is
     * rejected. showWidgetsOnResume is raised before that check, so an add while widgets are
     * hidden sets it even when the key is rejected.
     */
    public void addToHomescreen(String key) {
        if (widgetsHidden) {
            showWidgetsOnResume = true;
        }
        String saved = appsHubPrefs.getString(PreferenceKeys.HOMESCREEN_ITEMS_KEY, "");
        // Prefixing ',' lets the first entry match as well: saved 'p/a,q/b,' and key 'q/b' give
        // ',p/a,q/b,', which contains ',q/b,'.
        if (saved != null && ("," + saved).contains("," + key + ",")) {
            Toast.makeText(BaseLauncherActivity.this,
                    getResources().getString(R.string.app_already_on_homescreen), Toast.LENGTH_SHORT).show();
            return;
        }
        // Every stored key ends with ',', which the duplicate test above depends on.
        saved = saved + key + ",";
        appsHubPrefs.edit().putString(PreferenceKeys.HOMESCREEN_ITEMS_KEY, saved).apply();
        homescreenDirty = true;
        newHomescreenItems.add(key);
        Toast.makeText(BaseLauncherActivity.this,
                getResources().getString(R.string.added_to_homescreen), Toast.LENGTH_SHORT).show();
    }

    public void setSortOrder(int order) {
        // sortMode is assigned inside the putInt call, so the field and the stored value always
        // match. The cast below means this only works from InstalledAppsActivity.
        settingsPrefs.edit().putInt(PreferenceKeys.SORT_MODE_KEY, (sortMode = order)).apply();
        ((InstalledAppsActivity) this).startAppLoading();
    }

    public void loadLargeIconSize() {
        final ActivityManager activityManager =
                (ActivityManager)
                        getSystemService(Context.ACTIVITY_SERVICE);
        // getLauncherLargeIconSize reports the system's preferred launcher icon size in pixels.
        launcherIconSize = activityManager != null ? activityManager.getLauncherLargeIconSize() : 100;
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        // Always 100 by 75 regardless of aspect ratio and without filtering, which is enough for
        // palette extraction and cheap to process.
        return Bitmap.createScaledBitmap(bitmap, 100, 75, false);
    }

    /**
     * Stores the first ten entries of keysByInstallTime as one ';'-terminated list, then empties
     * the map. It must run after loadLauncherApps has filled the map.
     */
    public void saveNewestInstalledApps() {
        // Taking the first ten keys of the reverse-ordered map gives the ten newest installs.
        int max = 10;
        int count = 0;
        StringBuilder orderedApps = new StringBuilder();
        for (String key : keysByInstallTime.keySet()) {
            orderedApps.append(keysByInstallTime.get(key));
            count += 1;
            if (count == max) {
                break;
            }
        }
        // Clearing means a second call stores an empty list unless loadLauncherApps has refilled
        // the map in between.
        keysByInstallTime.clear();
        newAppsPrefs.edit().putString(PreferenceKeys.NEW_APPS_KEY, orderedApps.toString()).apply();
    }

    public void setGridColumns(int lines) {
        gridColumns = lines + 4;
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Runs on the calling thread. The dominant color falls back to the current theme color, is
     * stored as the theme color, and the bitmap is recycled, so callers must not use it
     * afterwards.
     */
    public void extractPaletteSync(Bitmap bmp) {
        Palette palette = Palette
                .from(bmp).generate();
        int defaultColor = getThemeColor();
        themeColor = palette.getDominantColor(defaultColor);
        saveThemeColor(themeColor);
        bmp.recycle();
        Log.d("++++", "Bitmap Not recycled NOT Async");
        // The theming settings screen repaints its taskbar preview right away, since it is showing
        // the color being changed.
        if (this instanceof ThemingSettingsActivity) {
            ((ThemingSettingsActivity) this).refreshTaskbarColors();
        }
    }

    /**
     * Generates the palette in the background. The theme color changes only when the dominant
     * color differs from the current one, and HomeActivity repaints only when autoThemeColor is
     * on. The bitmap is recycled after the callback either way.
     */
    public void extractPaletteAsync(final Bitmap bmp, final BaseLauncherActivity activity) {
        Log.d("++++", "Bitmap NOT recycled Async");
        Palette.from(bmp)
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            int defaultColor = getThemeColor();
                            // Use generated instance
                            if (palette.getDominantColor(defaultColor) != defaultColor) {
                                themeColor = palette.getDominantColor(defaultColor);
                                saveThemeColor(themeColor);
                                if (autoThemeColor && activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).applyThemeColors();
                                }
                            }
                        }
                        bmp.recycle();
                    }
                });
    }

    public AppEntry findApp(String pkg, String name) {
        // Returns null when the pair was not found in the last scan, e.g. an app installed or
        // removed since then.
        return appsByKey.get(pkg + "/" + name);
    }

    public void saveThemeColor(int color) {
        // Setting themeChanged tells screens that read it that colors must be reapplied.
        themeChanged = true;
        mainPrefs.edit().putInt(PreferenceKeys.THEME_COLOR_KEY, color).apply();
    }

    /**
     * Builds an entry from the Package and Name extras. For TYPE_APP it loads the icon pack,
     * resolves the activity for label and icon, and reads install times; other types keep only the
     * keys and type.
     */
    public AppEntry appFromIntent(Intent intent, int type) {
        final AppEntry entry = new AppEntry();
        final String pkg = intent.getStringExtra("Package");
        final String name = intent.getStringExtra("Name");
        entry.packageName = pkg;
        entry.activityName = name;
        if (type == PreferenceKeys.TYPE_APP) {
            loadIconCache(getApplicationContext());
            // The icon pack is loaded just for this one icon and cleared again before returning.
            ResolveInfo resolveInfo = resolveActivityInfo(pkg, name);
            entry.label =
                    resolveInfo.loadLabel(getPackageManager()).toString();
            entry.icon = loadAppIcon(getApplicationContext(), resolveInfo);
            try {
                entry.installTime = getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
                entry.updateTime = getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        entry.type = type;
        iconPackLookup = null;
        return entry;
    }

    public void loadRecentCount() {
        themePrefs.getInt(PreferenceKeys.RECENT_COUNT_KEY, 1);
    }

    public void delegateAction(String sharedPrefName, String sharedPrefKey, String title, String starter) {
        controller.openAppsList(sharedPrefName, sharedPrefKey, title, starter);
    }

    /**
     * Apps come from the scanned map, sorted by AppEntry's natural order. Folders come from the
     * apps-hub list with app entries skipped. Any other type returns null.
     */
    public List<AppEntry> getAppsForType(int type) {
        List<AppEntry> apps = null;
        if (type == PreferenceKeys.TYPE_APP) {
            apps = new ArrayList<>(appsByKey.values());
            Collections.sort(apps);
        } else if (type == PreferenceKeys.TYPE_FOLDER) {
            apps = new ArrayList<>();
            loadFolderApps(apps, PreferenceKeys.APPS_HUB_PREFS,
                    PreferenceKeys.APPS_HUB_KEY, true, Integer.MAX_VALUE);
        }
        return apps;
    }

    /**
     * Estimates the popup height as the anchor's height plus 34 dp per item. With a 100 px anchor,
     * 3 items and density 2.625, that is 100 + 3 * 89 = 367 px. If more than that fits below the
     * anchor, it drops down; otherwise it is shifted up by that amount.
     */
    public void showPopupAbove(final View v, PopupWindow popupWindow, int itemCount) {
        final int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        int popupHeight = v.getHeight() + dpToPx(34) * itemCount;
        //Determine whether there's enough space below the view
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.heightPixels - pos[1] > popupHeight) {
            popupWindow.showAsDropDown(v);
        } else {
            // The negative y offset moves the popup up by its estimated height so it sits above
            // the anchor.
            popupWindow.showAsDropDown(v, 0, -popupHeight, Gravity.START | Gravity.TOP);
        }
    }

    /**
     * Builds one row per MenuEntry in a vertical panel and wraps it in a popup. Clicking a row
     * runs its action and then dismisses the popup.
     */
    public PopupWindow createPopupMenu(final int type, final String pkg, final String name, final int position, final int source) {
        List<MenuEntry> mnu = buildMenuItems(type, pkg, name, position, source);
        if (mnu == null) {
            mnu = new ArrayList<>();
        }
        final LinearLayout pnl = new LinearLayout(BaseLauncherActivity.this);
        pnl.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popup = new PopupWindow(pnl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (final MenuEntry entry : mnu) {
            // The tip menu (type 8) uses its own row layout; every other type shares the second
            // layout.
            final int layout = (type == 8) ? R.layout.img_txt_hor_list_item :
                    R.layout.img_txt_hor_list_item_2;
            final ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(layout, null);
            pnl.addView(vg);
            final TextView txt = vg.findViewById(R.id.pack_label);
            txt.setText(entry.label);
            final ImageView icon = vg.findViewById(R.id.pack_icon);
            // Entries created with icon id 0 have no icon, so their row keeps the layout's default
            // icon state and padding.
            if (entry.icon != null) {
                icon.setImageDrawable(entry.icon);
                icon.getLayoutParams().width = icon.getLayoutParams().height = dpToPx(20);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                icon.setVisibility(View.VISIBLE);
                ((LinearLayout) icon.getParent()).setPadding(dpToPx(10), dpToPx(7), dpToPx(20), dpToPx(7));
            }
            vg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.action.run();
                    popup.dismiss();
                }
            });
        }
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        // Context menus of types 4, 5 and 6 are not focusable; the others take focus, so key
        // events such as back go to the popup first.
        if (type != 4 && type != 5 && type != 6) {
            popup.setFocusable(true);
        } else {
            popup.setFocusable(false);
        }
        // A background drawable is set so the outside-touch dismissal enabled above takes effect.
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_dr_2));
        return popup;
    }

    public void clearFullscreen() {
        if (this instanceof HomeActivity) {
            final HomeActivity homeActivity = ((HomeActivity) this);
            // Only LAYOUT_STABLE remains, which brings the navigation bar back and ends immersive
            // mode.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Fitting system windows again lets the system insets drive the layout's padding.
            homeActivity.homescreenLayout.setFitsSystemWindows(true);
            homeActivity.homescreenLayout.post(new Runnable() {
                @Override
                public void run() {
                    homeActivity.titleBarLayout.forceLayout();
                    homeActivity.swipeDetector.forceLayout();
                    homeActivity.homescreenLayout.invalidate();
                    homeActivity.homescreenLayout.requestLayout();
                }
            });
        }
    }

    /**
     * position is read by types 4, 5 and 6, and source by type 5. Type 9 is opened from type 7,
     * and type 10 from type 0.
     */
    public List<MenuEntry>
    buildMenuItems(final int type, final String pkg, final String name, final int position, final int source) {
        final List<MenuEntry> mnu = new ArrayList<>();
        if (type == 0) {    // Apps hub menu
            // The apps-hub menu reads fields of HomeAppsHubActivity, so any other screen gets an
            // empty list.
            if (!(this instanceof HomeAppsHubActivity)) {
                return mnu;
            }
            final HomeAppsHubActivity drawerActivity = (HomeAppsHubActivity) this;
            // The labels show the action a tap will take, based on the current hidden state.
            String newAppsLabel = drawerActivity.newInstalledAppsHidden ?
                    getResources().getString(R.string.show_new_apps_mnu) :
                    getResources().getString(R.string.hide_new_apps_mnu);
            String recentAppsLabel = drawerActivity.recentUsedAppsHidden ?
                    getResources().getString(R.string.show_recent_apps_mnu) :
                    getResources().getString(R.string.hide_recent_apps_mnu);
            mnu.add(new MenuEntry(R.drawable.ic_icon_hidden_mnu, getResources().getString(R.string.hidden_apps_mnu), new Runnable() {
                @Override
                public void run() {
                    delegateAction(PreferenceKeys.HIDDEN_APPS_PREFS,
                            PreferenceKeys.HIDDEN_APPS_KEY,
                            getResources().getString(R.string.hidden_apps_mnu), HomeAppsHubActivity.class.getName());
                    // The list opens through the controller, then this screen finishes.
                    closeActivity();
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_new_apps_mnu, newAppsLabel, new Runnable() {
                @Override
                public void run() {
                    // Each toggle flips one hidden flag and passes the other one through
                    // unchanged.
                    drawerActivity.applyPrefsAndRefresh(true, false,
                            PreferenceKeys.NEW_APPS_HIDDEN_KEY,
                            !drawerActivity.newInstalledAppsHidden, !drawerActivity.newInstalledAppsHidden, drawerActivity.recentUsedAppsHidden);

                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_recent_mnu, recentAppsLabel, new Runnable() {
                @Override
                public void run() {
                    drawerActivity.applyPrefsAndRefresh(false, true,
                            PreferenceKeys.RECENT_APPS_HIDDEN_KEY,
                            !drawerActivity.recentUsedAppsHidden, drawerActivity.newInstalledAppsHidden, !drawerActivity.recentUsedAppsHidden);
                }
            }));

            mnu.add(new MenuEntry(R.drawable.ic_icon_new, getResources().getString(R.string.add_folder_apps_mnu), new Runnable() {
                @Override
                public void run() {
                    // The nested menu (type 10) anchors to the apps-hub settings view, which must
                    // be in the current layout.
                    final View target = findViewById(R.id.homescreen_appshub_settings);
                    final PopupWindow window = createPopupMenu(10, "", "", 0, PreferenceKeys.SOURCE_APPS_HUB);
                    window.showAsDropDown(target);
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_settings_mnu, getResources().getString(R.string.apps_hub_settings_mnu), new Runnable() {
                @Override
                public void run() {
                    controller.showHSAHSettings(HomeAppsHubActivity.class.getName());
                    closeActivity();
                }
            }));
        } else if (type == 1) {
            mnu.add(new MenuEntry(R.drawable.ic_icon_select_mnu, getResources().getString(R.string.edit_hidden_apps_mnu), new Runnable() {
                @Override
                public void run() {
                    controller.editHiddenApps(BaseLauncherActivity.this);
                }
            }));
        } else if (type == 2) {    // Folder menu
            mnu.add(new MenuEntry(R.drawable.ic_icon_rename_mnu, getResources().getString(R.string.rename_folder_mnu), new Runnable() {
                @Override
                public void run() {
                    // The rename action only works inside FolderAppsActivity; it focuses the title
                    // and shows the keyboard 200 ms later so the focus change is in place first.
                    if (BaseLauncherActivity.this instanceof FolderAppsActivity) {
                        ((FolderAppsActivity) BaseLauncherActivity.this).titleView.requestFocus();
                        ((FolderAppsActivity) BaseLauncherActivity.this).titleView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(((FolderAppsActivity) BaseLauncherActivity.this).titleView, 0);
                                }
                            }
                        }, 200);
                    }
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_select_mnu, getResources().getString(R.string.add_multiple_apps_mnu), new Runnable() {
                @Override
                public void run() {
                    controller.addAppsToFolder(BaseLauncherActivity.this);
                }
            }));
        } else if (type == 3) {    // App context menu
            addAppInfoItem(mnu, pkg);
            addUninstallItem(mnu, pkg);
            addAddToAppsHubItem(mnu, pkg, name);
            // Homescreen keys for apps use the same 'pkg/activity' form as appsByKey.
            addHomescreenItem(mnu, pkg + "/" + name);
        } else if (type == 4) {    // Folder item context menu
            addAppInfoItem(mnu, pkg);
            // The type 4 menu casts to FolderAppsActivity, so it only works from that screen.
            FolderAppsActivity folderActivity = (FolderAppsActivity) this;
            final String unhideOrRemove = folderActivity.sharedPrefName.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_PREFS) ?
                    getResources().getString(R.string.unhide) :
                    getResources().getString(R.string.remove);
            // Lists from the recent and new-apps stores get no remove item; the hidden list gets
            // an unhide label instead of remove.
            if (!folderActivity.sharedPrefName.equalsIgnoreCase(PreferenceKeys.RECENT_APPS_PREFS) &&
                    !folderActivity.sharedPrefName.equalsIgnoreCase(PreferenceKeys.NEW_APPS_PREFS)) {
                mnu.add(new MenuEntry(R.drawable.ic_icon_cancel, unhideOrRemove, new Runnable() {
                    @Override
                    public void run() {
                        folderActivity.removeAppAt(position);
                    }
                }));
            }
            addUninstallItem(mnu, pkg);
            // Hidden apps are offered neither the apps-hub nor the homescreen item.
            if (!folderActivity.sharedPrefName.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_PREFS)) {
                addAddToAppsHubItem(mnu, pkg, name);
            }
            if (!folderActivity.sharedPrefName.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_PREFS)) {
                addHomescreenItem(mnu, pkg + "/" + name);
            }
        } else if (type == 5) {    // App item context menu
            addAppInfoItem(mnu, pkg);
            if (source == PreferenceKeys.SOURCE_APPS_HUB) {
                addRemoveItem(mnu, position);
            }
            addUninstallItem(mnu, pkg);
            addHomescreenItem(mnu, pkg + "/" + name);
        } else if (type == 6) {    // Other
            addRemoveItem(mnu, position);
            // In type 6, pkg is passed as the whole homescreen key, with no name appended.
            addHomescreenItem(mnu, pkg);
        } else if (type == 7) {
            mnu.add(new MenuEntry(R.drawable.ic_icon_sort_mnu, getResources().getString(R.string.sort_by), new Runnable() {
                @Override
                public void run() {
                    final PopupWindow window = createPopupMenu(9, "", "", 0, PreferenceKeys.SOURCE_INSTALLED_APPS);
                    window.showAsDropDown(findViewById(R.id.installed_apps_menu_settings));
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_app_mgr_mnu, getResources().getString(R.string.manage_apps), new Runnable() {
                @Override
                public void run() {
                    launchIntentSafely(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
                            getResources().getString(R.string.failed_to_open_system_apps_mgr), true,
                            "", false, Toast.LENGTH_SHORT, "", "", false);
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_settings_mnu, getResources().getString(R.string.system_settings), new Runnable() {
                @Override
                public void run() {
                    launchIntentSafely(new Intent(Settings.ACTION_SETTINGS),
                            getResources().getString(R.string.failed_to_open_system_settings), true,
                            "", false, Toast.LENGTH_SHORT, "", "", false);
                }
            }));
        } else if (type == 8) {    // Generic tip popup menu
            // Icon id 0 makes the row text-only, and the empty action means a tap only dismisses
            // the tip.
            mnu.add(new MenuEntry(0, tipText, new Runnable() {
                @Override
                public void run() {

                }
            }));
        } else if (type == 9) {    // Sort menu
            // The checked icon marks the current sortMode; rows are listed in the order 0, 1, 4,
            // 2.
            mnu.add(new MenuEntry((sortMode == 0 ? R.drawable.ic_icon_checked_mnu : R.drawable.ic_icon_unchecked_mnu), getResources().getString(R.string.from_a_z), new Runnable() {
                @Override
                public void run() {
                    setSortOrder(0);
                }
            }));
            mnu.add(new MenuEntry((sortMode == 1 ? R.drawable.ic_icon_checked_mnu : R.drawable.ic_icon_unchecked_mnu), getResources().getString(R.string.from_z_a), new Runnable() {
                @Override
                public void run() {
                    setSortOrder(1);
                }
            }));
            mnu.add(new MenuEntry((sortMode == 4 ? R.drawable.ic_icon_checked_mnu : R.drawable.ic_icon_unchecked_mnu), getResources().getString(R.string.newly_updated), new Runnable() {
                @Override
                public void run() {
                    setSortOrder(4);
                }
            }));
            mnu.add(new MenuEntry((sortMode == 2 ? R.drawable.ic_icon_checked_mnu : R.drawable.ic_icon_unchecked_mnu), getResources().getString(R.string.newly_installed), new Runnable() {
                @Override
                public void run() {
                    setSortOrder(2);
                }
            }));
        } else if (type == 10) {    // Folder & folder apps menu
            // The type 10 menu casts to HomeAppsHubActivity, so it only works from that screen.
            HomeAppsHubActivity activity = (HomeAppsHubActivity) this;
            mnu.add(new MenuEntry(R.drawable.ic_icon_select_mnu, getResources().getString(R.string.add_multiple_apps_mnu), new Runnable() {
                @Override
                public void run() {
                    controller.addAppsToHub(BaseLauncherActivity.this);
                }
            }));
            mnu.add(new MenuEntry(R.drawable.ic_icon_new_folder_mnu, getResources().getString(R.string.create_new_folder), new Runnable() {
                @Override
                public void run() {
                    activity.createFolder(activity);
                }
            }));
        }
        return mnu;
    }

    public void showHandModeTip(final int v) {
        // Shown once at most: the flag is written false before the tip appears, so it will not
        // repeat even if the popup fails to show.
        if (isPortrait() && settingsPrefs.getBoolean(PreferenceKeys.HAND_MODE_TIP_KEY, true) && oneHandMode) {
            settingsPrefs.edit().putBoolean(PreferenceKeys.HAND_MODE_TIP_KEY, false).apply();
            // Posting to the view defers the tip until after layout, so the popup has an attached
            // anchor.
            findViewById(v).post(new Runnable() {
                @Override
                public void run() {

                    showTip(findViewById(v),
                            getResources().getString(R.string.tip_swipe_switch_hand_mode));
                }
            });
        }

    }

    public Drawable createFolderBackground() {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A radius of 0.43 of the icon size makes a rounded square; for 126 px that is about 54
        // px.
        drawable.setCornerRadius(iconSize * 0.43f);
        drawable.setColor(getThemeColor());
        // A 1 px half-transparent white edge separates the folder shape from the background.
        drawable.setStroke(1, 0x80ffffff);
        drawable.setAlpha(iconAlpha);
        return drawable;
    }

    /**
     * Saves the chosen app ('pkg/activity') or folder key into actionsPrefs under currentPickKey,
     * then shows its label in valueView if set. showActionChooser sets both before calling.
     */
    public void showAppPicker(final int type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseLauncherActivity.this);
        final GridView targetsGrid;
        targetsGrid = controller.createAppsGrid();
        final List<AppEntry> list = getAppsForType(type);
        // Folder rows and app rows use different layouts, so the adapter handles each type
        // separately.
        final ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(getApplicationContext(), getItemLayout(type, false), list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (type == PreferenceKeys.TYPE_FOLDER) {
                    // Folder rows are inflated fresh on every call instead of reused, so each gets
                    // its own preview grid.
                    convertView = getLayoutInflater().inflate(getItemLayout(type, false), parent, false);
                    bindFolderIcon(convertView, position, list, R.id.folder_item_icon);
                    TextView label = convertView.findViewById(R.id.item_app_label);
                    label.setText(list.get(position).label);
                    return convertView;
                } else if (type == PreferenceKeys.TYPE_APP) {
                    LauncherController.AppViewHolder item;
                    // App rows reuse convertView through a view holder stored in the tag, avoiding
                    // repeated findViewById calls.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(getItemLayout(type, false), parent, false);
                        item = new LauncherController.AppViewHolder();
                        item.icon = convertView.findViewById(R.id.app_item_icon);
                        item.icon.getLayoutParams().width = item.icon.getLayoutParams().height = iconSize;
                        item.label = convertView.findViewById(R.id.item_app_label);
                        convertView.setTag(item);
                    } else {
                        item = (LauncherController.AppViewHolder) convertView.getTag();
                    }
                    item.icon.setImageDrawable(list.get(position).icon);
                    item.label.setText(list.get(position).label);
                    return convertView;
                }
                return convertView;
            }
        };
        targetsGrid.setAdapter(adapter);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setView(targetsGrid);
        final AlertDialog dialog = builder.create();
        targetsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Apps are stored as 'pkg/activity' and folders by their folder key alone, the two
                // forms getLabelForKey reads back.
                String value = type == PreferenceKeys.TYPE_APP ?
                        list.get(position).packageName + "/" + list.get(position).activityName :
                        list.get(position).packageName;
                actionsPrefs.
                        edit().putString(currentPickKey, value).apply();
                // valueView shows the new choice at once, using the same label lookup used
                // elsewhere for stored actions.
                if (valueView != null) {
                    valueView.setText(getLabelForKey(value));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps a stored action key to a display label. Known action constants get fixed labels. Folder
     * keys get their saved name. A 'pkg/activity' key with two non-empty parts gets the activity
     * label. Anything else, or an app that no longer resolves, shows 'none'.
     */
    public String getLabelForKey(String customActionKey) {
        String label = getResources().getString(R.string.none);
        if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_TOGGLE_HOMESCREEN)) {
            label = getResources().getString(R.string.toggle_homescreen);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_INSTALLED_APPS)) {
            label = getResources().getString(R.string.installed_apps_menu);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_APPS_HUB)) {
            label = getResources().getString(R.string.homescreen_apps_hub);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_LAUNCHER_SETTINGS)) {
            label = getResources().getString(R.string.launcher_settings);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_OPTIONS_MENU)) {
            label = getResources().getString(R.string.options_menu);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_RECENT_APPS)) {
            label = getResources().getString(R.string.recently_used_apps);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_NEW_APPS)) {
            label = getResources().getString(R.string.newly_installed_apps);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_HIDDEN_APPS)) {
            label = getResources().getString(R.string.hidden_applications);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_RECENT_SCREENS)) {
            label = getResources().getString(R.string.recent_screens);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_LOCK_SCREEN)) {
            label = getResources().getString(R.string.lock_screen);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_NOTIFICATIONS)) {
            label = getResources().getString(R.string.notifications);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_QUICK_SETTINGS)) {
            label = getResources().getString(R.string.quick_settings);
        } else if (customActionKey.equalsIgnoreCase(PreferenceKeys.ACTION_FREQUENT_APPS)) {
            label = getResources().getString(R.string.frequently_used_apps);
        } else if (!customActionKey.contains("sbl.folder.")) {
            final String[] parts = customActionKey.split("/");
            // For example, 'com.a/com.a.Main' splits into two non-empty parts, while 'com.a/' or
            // 'a/b/c' fail this check.
            if (parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
                final ResolveInfo resolveInfo = resolveActivityInfo(parts[0], parts[1]);
                if (resolveInfo != null) {
                    label = resolveInfo.loadLabel(getPackageManager()).toString();
                }
            }
        } else {
            label = folderLabelPrefs.getString(customActionKey, PreferenceKeys.DEFAULT_FOLDER_NAME);
        }
        return label;
    }

    /**
     * Each list index maps to one action constant saved under prefKey. Indexes 1 and 2 save
     * nothing here and leave the write to showAppPicker.
     */
    public void showActionChooser(final String prefKey, final TextView valueLabel) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(BaseLauncherActivity.this);
        mBuilder.setItems(new CharSequence[]{
                getResources().getString(R.string.none),
                getResources().getString(R.string.select_application),
                getResources().getString(R.string.select_apps_folder),
                getResources().getString(R.string.hidden_applications),
                getResources().getString(R.string.recently_used_apps),
                getResources().getString(R.string.newly_installed_apps),
                getResources().getString(R.string.frequently_used_apps),
                getResources().getString(R.string.installed_apps_menu),
                getResources().getString(R.string.homescreen_apps_hub),
                getResources().getString(R.string.launcher_settings),
                getResources().getString(R.string.options_menu),
                getResources().getString(R.string.toggle_homescreen),
                getResources().getString(R.string.lock_screen),
                getResources().getString(R.string.recent_screens),
                getResources().getString(R.string.notifications),
                getResources().getString(R.string.quick_settings),
        },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_NONE).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_NONE));
                                }
                                break;
                            case 1:
                                // currentPickKey must be set before showAppPicker, since the
                                // picker writes the choice under it.
                                currentPickKey = prefKey;
                                // A null valueLabel leaves the previous valueView in place, so an
                                // earlier screen's label could still be updated by this pick.
                                if (valueLabel != null) {
                                    valueView = valueLabel;
                                }
                                showAppPicker(PreferenceKeys.TYPE_APP);
                                break;
                            case 2:
                                currentPickKey = prefKey;
                                if (valueLabel != null) {
                                    valueView = valueLabel;
                                }
                                showAppPicker(PreferenceKeys.TYPE_FOLDER);
                                break;
                            case 3:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_HIDDEN_APPS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_HIDDEN_APPS));
                                }
                                break;
                            case 4:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_RECENT_APPS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_RECENT_APPS));
                                }
                                break;
                            case 5:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_NEW_APPS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_NEW_APPS));
                                }
                                break;
                            case 6:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_FREQUENT_APPS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_FREQUENT_APPS));
                                }
                                break;
                            case 7:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_INSTALLED_APPS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_INSTALLED_APPS));
                                }
                                break;
                            case 8:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_APPS_HUB).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_APPS_HUB));
                                }
                                break;
                            case 9:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_LAUNCHER_SETTINGS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_LAUNCHER_SETTINGS));
                                }
                                break;
                            case 10:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_OPTIONS_MENU).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_OPTIONS_MENU));
                                }
                                break;
                            case 11:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_TOGGLE_HOMESCREEN).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_TOGGLE_HOMESCREEN));
                                }
                                break;
                            case 12:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_LOCK_SCREEN).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_LOCK_SCREEN));
                                }
                                break;
                            case 13:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_RECENT_SCREENS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_RECENT_SCREENS));
                                }
                                break;
                            case 14:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_NOTIFICATIONS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_NOTIFICATIONS));
                                }
                                break;
                            case 15:
                                actionsPrefs.edit().putString(prefKey, PreferenceKeys.ACTION_QUICK_SETTINGS).apply();
                                if (valueLabel != null) {
                                    valueLabel.setText(getLabelForKey(PreferenceKeys.ACTION_QUICK_SETTINGS));
                                }
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                });
        mBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        final AlertDialog actionsDlg = mBuilder.create();
        actionsDlg.show();
    }

    /**
     * On Android P and later, HomeActivity asks to draw into the display cutout on short edges
     * before super.onCreate, so the window starts with that mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable P display cutout option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (this instanceof HomeActivity) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }
        super.onCreate(savedInstanceState);
        // initState runs after super.onCreate so the controller and resources are ready.
        initState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.change_wallpaper) {
            final Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            // The chooser lets the user pick any app that handles ACTION_SET_WALLPAPER.
            final Intent wallpaperChooser = Intent.createChooser(intent,
                    getResources().getString(R.string.select_wallpaper));
            launchIntentSafely(wallpaperChooser,
                    getResources().getString(R.string.failed_to_open_select_wallpaper_dlg), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
            return true;
        } else if (id == R.id.manage_apps) {
            launchIntentSafely(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
                    getResources().getString(R.string.failed_to_open_system_apps_mgr), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
            return true;
        } else if (id == R.id.system_settings) {
            launchIntentSafely(new Intent(Settings.ACTION_SETTINGS),
                    getResources().getString(R.string.failed_to_open_system_settings), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 3, read storage, is handled. HomeActivity retries the async drawer
        // path and ThemingSettingsActivity the sync path, both without forcing.
        if (requestCode == 3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this instanceof HomeActivity) {
                    applyWallpaperBitmap(true, false, null);
                } else if (this instanceof ThemingSettingsActivity) {
                    applyWallpaperBitmap(false, false, null);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null appsByKey means the process was recreated while this screen was in the
        // background, so state is built again.
        if (appsByKey == null) {
            initState();
        } else {
            if (needsAppReload) {
                reloadAppIcons();
            }
            // The rate and default-launcher countdowns advance on each resume; both return at once
            // on non-home screens.
            askRateApp();
            checkDefaultLauncher();
        }
        // System bars are reapplied on every resume, since other apps can change the window's bar
        // state.
        applySystemBars(hideStatusBar);
    }

    public int getIconRowHeight() {
        // Equals the saved icon size setting plus 10 minus gridColumns. With setting 1 and 5
        // columns that is 6; with 7 columns it is 4, so more columns give smaller icons.
        return mainPrefs.getInt(PreferenceKeys.ICON_SIZE_KEY, 1) + 8 - gridColumns + 2;
    }

    public void showNotifications() {
        // The accessibility service performs the global action on request; it must be enabled for
        // these extras to have any effect.
        final Intent svcIntent = new Intent(getApplication(), AccessibilitySVC.class);
        svcIntent.putExtra("PerformGlobalAction", true);
        svcIntent.putExtra("SystemNotifications", true);
        startService(svcIntent);
    }

    public int getItemLayout(int type, boolean selectApp) {
        // selectApp chooses the selection row layout for apps; folders always use the folder
        // layout.
        return type == PreferenceKeys.TYPE_APP ? (selectApp ? R.layout.select_app_item :
                R.layout.app_item_layout) :
                R.layout.folder_item_layout;
    }

    public void showQuickSettings() {
        final Intent svcIntent = new Intent(getApplication(), AccessibilitySVC.class);
        svcIntent.putExtra("PerformGlobalAction", true);
        svcIntent.putExtra("SystemQuickSettings", true);
        startService(svcIntent);
    }

    public int getNavigationBarHeight() {
        int result = 0;
        // Looks up the framework dimension by name; 0 is returned when the resource is not found.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result =
                    getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showRecentApps() {
        final Intent svcIntent = new Intent(getApplication(), AccessibilitySVC.class);
        svcIntent.putExtra("PerformGlobalAction", true);
        svcIntent.putExtra("SystemRecentAppsMenu", true);
        startService(svcIntent);
    }

    public int getSidePadding() {
        // Integer division happens first: cellUnit 21 gives 10 * 15 = 150 px.
        return (cellUnit / 2) * 15;
    }

    public void showTip(View v, String tip) {
        // tipText must be set before createPopupMenu, because the type 8 menu reads it while
        // building.
        tipText = tip;
        final PopupWindow tipPopup = createPopupMenu(8, "", "", -1, PreferenceKeys.SOURCE_DEFAULT);
        if (tipPopup != null) {
            // Any exception while showing, such as from an anchor no longer attached, is dropped
            // and no tip appears.
            try {
                tipPopup.showAsDropDown(v);
            } catch (Exception e) {
            }
        }
    }


    public void showDialler(View v) {
        // Devices without telephony open a mail app instead of the dialler.
        if (hasTelephony()) {
            final Intent diallerIntent = new Intent(Intent.ACTION_DIAL);
            launchIntentSafely(diallerIntent,
                    getResources().getString(R.string.failed_to_open_phone_dialer), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
        } else {
            final Intent diallerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
            launchIntentSafely(diallerIntent,
                    getResources().getString(R.string.failed_to_open_mail_app), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
        }
    }

    public void showSearch(View v) {
        // Prefers the launch intent of one fixed search app package; when it is not installed, a
        // generic web search intent with an empty query is used instead.
        String googleSearchPkg = "com.google.android.googlequicksearchbox";
        Intent result = getPackageManager().getLaunchIntentForPackage(googleSearchPkg);
        if (result != null) {
            result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntentSafely(result,
                    getResources().getString(R.string.failed_to_open_google_search), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
        } else {
            final Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, "");
            launchIntentSafely(searchIntent,
                    getResources().getString(R.string.failed_to_open_google_search), true,
                    "", false, Toast.LENGTH_SHORT, "", "", false);
        }
    }

    public String
    buildIntentKey(Intent data) {
        return data.getStringExtra("Package") + "/" + data.getStringExtra("Name");
    }

    /**
     * Starts the intent only when some activity handles it and shows the chosen toasts. With
     * logRecent it also records pkg/name as recent unless the app is hidden.
     */
    public void launchIntentSafely(Intent intent, String failMsg, boolean showFailMsg,
                                   String successMsg, boolean showSuccessMsg, int duration,
                                   final String pkg, final String name, boolean logRecent) {
        try {
            // Querying first avoids ActivityNotFoundException for intents no app can handle, so
            // that case gets the failure toast under showFailMsg.
            boolean exists = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
            if (exists) {
                startActivity(intent);
                if (showSuccessMsg) {
                    Toast.makeText(BaseLauncherActivity.this, successMsg, duration).show();
                }
                // A key missing from appsByKey looks up null, which excludedApps does not contain,
                // so it is still recorded.
                if (logRecent && !excludedApps.contains(appsByKey.get(pkg + "/" + name))) {
                    addRecentApp(pkg, name);
                }
            } else {
                if (showFailMsg) {
                    Toast.makeText(BaseLauncherActivity.this,
                            failMsg, duration).show();
                }
            }
        } catch (Exception e) {
            // Any other exception, such as a refused start, always shows failMsg, even when
            // showFailMsg is false.
            Toast.makeText(BaseLauncherActivity.this,
                    failMsg, duration).show();
        }
    }

    public ResolveInfo resolveActivityInfo(String pkg, String name) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, name));
        // Returns null when the component does not exist, e.g. after the app was uninstalled.
        return getPackageManager().resolveActivity(intent, 0);
    }

    public void initState() {
        controller = new LauncherController(this);
        // A non-home screen started without shared state cannot work, so the controller restarts
        // the launcher and this screen goes no further.
        if (!(this instanceof HomeActivity) && appsByKey == null) {
            initialized = false;
            controller.restartLauncher();
        } else {
            // HomeActivity builds the shared state once per process; later HomeActivity creations
            // skip this while appsByKey is set.
            if (this instanceof HomeActivity && appsByKey == null) {
                requestQueue = Volley.newRequestQueue
                        (getApplicationContext());
                initPreferences();
                // Each setting falls back to the field's current value, so the defaults declared
                // on the fields apply on first run.
                hideStatusBar = settingsPrefs.getBoolean(PreferenceKeys.HIDE_STATUS_BAR,
                        hideStatusBar);
                hideNavigationBar = settingsPrefs.getBoolean(PreferenceKeys.HIDE_NAVIGATION_BAR, hideNavigationBar);
                hideTaskbar = settingsPrefs.getBoolean(PreferenceKeys.HIDE_TASKBAR, hideTaskbar);
                showNotificationBadges = settingsPrefs.getBoolean(PreferenceKeys.NOTIFICATION_BADGES, showNotificationBadges);
                dailyWallpaperEnabled = settingsPrefs.getBoolean(PreferenceKeys.DAILY_WALLPAPER, dailyWallpaperEnabled);
                saveWallpaperEnabled = settingsPrefs.getBoolean(PreferenceKeys.SAVE_WALLPAPER_KEY, saveWallpaperEnabled);
                wallpaperTarget = settingsPrefs.getInt(PreferenceKeys.WALLPAPER_TARGET_KEY, wallpaperTarget);
                oneHandMode = settingsPrefs.getBoolean(PreferenceKeys.ONE_HAND_MODE, oneHandMode);
                oneHandLayout = settingsPrefs.getInt(PreferenceKeys.ONE_HAND_RADIO, oneHandLayout);
                sortMode = settingsPrefs.getInt(PreferenceKeys.SORT_MODE_KEY, sortMode);
                autoThemeColor = mainPrefs.getBoolean(PreferenceKeys.WALLPAPER_COLORS_KEY, autoThemeColor);
                iconAlpha = mainPrefs.getInt(PreferenceKeys.ALPHA_KEY, iconAlpha);
                autoMinimizeWidgets = themePrefs.getBoolean(PreferenceKeys.AUTO_MIN_WIDGETS, autoMinimizeWidgets);
                ResizableWidgetFrame.minimizeOthersOnRestore = themePrefs.getBoolean(PreferenceKeys.MAX_WIDGET, ResizableWidgetFrame.minimizeOthersOnRestore);
                // cellUnit and gridColumns must be set before updateIconSize, since iconSize reads
                // both.
                updateCellUnit();
                setGridColumns(mainPrefs.getInt(PreferenceKeys.GRID_LINES_KEY, 1));
                updateIconSize();
                // The large icon size must be known before loadLauncherApps, which sizes every
                // icon to it.
                loadLargeIconSize();
                loadRecentCount();
                // resetExcludedApps looks keys up in appsByKey, and saveNewestInstalledApps drains
                // keysByInstallTime, so both must follow the app scan.
                loadLauncherApps();
                resetExcludedApps();
                saveNewestInstalledApps();
                // Reads the saved theme color, or tb_grey if none is saved yet.
                themeColor = getThemeColor();
                isNotificationAccessEnabled();
            }
        }
    }

    public Drawable getThemeDrawable() {
        // mutate gives this drawable its own state, so the alpha and color set below do not change
        // other users of the same resource.
        final LayerDrawable layerDrawable = (LayerDrawable)
                getResources().getDrawable(R.drawable.theme_drawable).mutate();
        // Apply opacity
        layerDrawable.setAlpha(iconAlpha);
        // The layer list must contain a GradientDrawable with id theme_color for this cast to
        // work.
        final GradientDrawable solidLayerDrawable = (GradientDrawable)
                layerDrawable.findDrawableByLayerId(R.id.theme_color);
        solidLayerDrawable.setColor(getThemeColor());
        return layerDrawable;
    }

    public int dpToPx(int dps) {
        // The cast truncates, e.g. 34 dp at density 2.625 is 89.25 and becomes 89 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                getResources().getDisplayMetrics());
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework status bar dimension by name; 0 is returned if it is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result =
                    getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setImmersiveMode(boolean value) {
        if (value) {
            setHomeFullscreen();
        } else {
            clearFullscreen();
        }
    }

    public int getTaskbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.taskbar_height);
    }

    /**
     * HomeActivity uses full-screen flags when the status bar is hidden, and tints the navigation
     * bar only when the device shows one. Other activities paint both bars in the grid color.
     */
    public void applySystemBars(boolean transparent) {
        if (this instanceof HomeActivity) {
            // transparent hides the status bar through both the window flag and the decor view's
            // system UI flags.
            if (transparent) {
                getWindow().
                        setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            if (!hasNavigationBar()) {
                return;
            }
            // The navigation bar is tinted with the theme color at iconAlpha, matching the home
            // screen's translucent elements.
            getWindow().setNavigationBarColor(
                    ColorUtils
                            .setAlphaComponent(getThemeColor(), iconAlpha));
        } else {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor and
            // setNavigationBarColor to take effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor
                    (ContextCompat.getColor
                            (this,
                                    R.color.apps_grid_color));
            if (!hasNavigationBar()) {
                return;
            }
            getWindow().setNavigationBarColor
                            (ContextCompat
                                    .getColor(this, R.color.apps_grid_color));
        }
    }

    public int getThemeColor() {
        // mainPrefs must be initialized; the color falls back to tb_grey until a theme color is
        // saved.
        return mainPrefs.getInt(PreferenceKeys.THEME_COLOR_KEY, getResources().getColor(R.color.tb_grey));
    }

    public void setHomeLayoutVisible(boolean hidden) {
        ((HomeActivity) this).titleBarLayout.
                setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public int getDoubleUnit() {
        return cellUnit * 2;
    }

    /**
     * With one hand mode off or in landscape, the grid fills its parent. In portrait with one hand
     * mode on, it takes the bottom half of the screen, e.g. 1200 of 2400 px. In
     * InstalledAppsActivity with the status bar hidden and the keyboard shown, the height is the
     * screen minus keyboardHeight instead.
     * oneHandLayout 0 adds getSidePadding on both sides.
     */
    public void layoutGrid(GridView gridView, int parentViewId, int titleLabelId) {
        if (gridView == null) return;
        // The parent must sit inside a FrameLayout; that frame gets the grid background color and
        // the FrameLayout params set below.
        final LinearLayout parent = findViewById(parentViewId);
        ((FrameLayout) parent.getParent()).setBackground(new
                ColorDrawable(getResources().getColor(R.color.apps_grid_color)));
        final TextView title = findViewById(titleLabelId);
        if (!oneHandMode || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            final FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
            // In this branch the keyboard shortening applies only in portrait.
            if (hideStatusBar && this instanceof InstalledAppsActivity
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                final InstalledAppsActivity activity = (InstalledAppsActivity) this;
                if (activity.keyboardVisible) {
                    params.height = getResources().getDisplayMetrics().heightPixels -
                            activity.keyboardHeight;
                }
            }
            parent.setLayoutParams(params);
            // Only vertical padding is set here, so the full-width grid has no side padding.
            gridView.setPadding(0, dpToPx(5), 0, dpToPx(5));
            gridView.setNumColumns(gridColumns);
            if (title != null) {
                title.setPadding(0, 0, 0, 0);
            }
        } else {
            final FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDisplayMetrics().heightPixels / 2);
            params.gravity = Gravity.BOTTOM;
            if (hideStatusBar && this instanceof InstalledAppsActivity) {
                final InstalledAppsActivity activity = (InstalledAppsActivity) this;
                if (activity.keyboardVisible) {
                    // With the keyboard up, the grid moves to the top and shrinks so it stays
                    // above the keyboard.
                    params.gravity = Gravity.TOP;
                    params.height = getResources().getDisplayMetrics().heightPixels - activity.keyboardHeight;
                }
            }
            parent.setLayoutParams(params);
            gridView.setPadding(oneHandLayout == 0? getSidePadding() : 0, dpToPx(5),
                    oneHandLayout == 0 ? getSidePadding() : 0, dpToPx(5));
            gridView.setNumColumns(gridColumns);
            if (title != null) {
                title.setPadding(oneHandLayout == 0? getSidePadding() : 0, 0,
                        oneHandLayout == 0 ? getSidePadding() : 0, 0);
            }
        }
    }

    /**
     * One row of a popup menu: label text, action run on click, and an optional icon.
     */
    protected class MenuEntry {
        String label;
        Runnable action;
        Drawable icon = null;

        MenuEntry(final int icon, final String label, final Runnable runnable) {
            this.label = label;
            action = runnable;
            // An icon id of 0 means no icon; createPopupMenu checks for the null icon and leaves
            // that row text-only.
            if (icon != 0) {
                this.icon = getResources().getDrawable(icon);
            }
        }
    }
}
