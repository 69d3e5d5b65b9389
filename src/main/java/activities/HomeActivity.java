/*
 * Runs the launcher's home screen. On creation it finds its views, may show a one-time setup panel
 * and computes the usable content area. It then rebuilds widget frames and shortcut or folder
 * icons from comma-separated preference strings and listens for package add and remove broadcasts.
 * Widgets (ResizableWidgetFrame) and shortcuts (DraggableItemView) are all children of one
 * RelativeLayout, and most methods walk its children by type and by the frames' state field. Flags
 * inherited from the base activity, such as themeChanged, widgetSizeChanged, homescreenDirty and
 * showWidgetsOnResume, are checked and cleared in onResume. A widget picked from the options
 * dialog returns through onActivityResult and is added as a new frame.
 */
package activities;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.PackageChangeReceiver;
import helpers.PreferenceKeys;
import helpers.SwipeDetectorHomescreen;
import app.launcher.view.DraggableItemView;
import app.launcher.view.ResizableWidgetFrame;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseLauncherActivity implements LifecycleObserver {
    /**
     * Assigned only inside setupFirstScreenConfig, on its first run. navBarCheckBox is assigned
     * only when the device has a navigation bar.
     */
    CheckBox autoThemeCheckBox, navBarCheckBox, taskbarCheckBox, statusBarCheckBox, wallpaperCheckBox;
    public RelativeLayout titleBarLayout;
    /**
     * Holds every widget frame and shortcut view. Layout, visibility and theme passes loop over
     * its children.
     */
    RelativeLayout homescreenLayout;
    ImageView callButton, appsHubButton;
    public SwipeDetectorHomescreen swipeDetector;
    /**
     * Counts back presses inside a 500 ms window. A second press in the window toggles the
     * taskbar.
     */
    int backPressCount = 0;

    PackageChangeReceiver packageReceiver;
    /**
     * Forwards each package broadcast to packageReceiver. registerPackageReceiver creates that
     * object before registering this receiver, so it is set by the time a broadcast arrives.
     */
    BroadcastReceiver packageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            packageReceiver.onPackageChanged(context, intent);
        }
    };

    /**
     * Add the icons and folders added while in middle of operations
     */
    public void addPendingApps() {
        // The flag is cleared first and the queue is emptied after the loop, so a later onResume
        // does not add the same items again.
        homescreenDirty = false;
        for (String item: newHomescreenItems) {
            addShortcut(item);
        }
        newHomescreenItems.clear();
    }

    public void addShortcut(String id) {
        // Ids of the form "package/class" are app shortcuts. Ids containing "sbl.folder." are
        // folders and skip the lookup even when they contain a slash. For "com.x/com.x.Main", the
        // package is "com.x" and the class is "com.x.Main". An id without a slash also skips the
        // lookup.
        if (id.contains("/") && !id.contains("sbl.folder.")) { // App shortcut, skipped if the app is gone
            String pack = id.split("/")[0];
            String cls = id.split("/")[1];
            if (findApp(pack, cls) == null) {
                return;
            }
        }
        // The view reads its own layout params from the id, so they are passed along when it is
        // added.
        DraggableItemView view = new DraggableItemView(HomeActivity.this, id);
        homescreenLayout.addView(view, view.layoutParams);
    }

    public AppEntry createListItem(String label, Drawable icon) {
        AppEntry item = new AppEntry();
        item.label = label;
        item.icon = icon;
        return item;
    }

    public ResizableWidgetFrame addWidget(int widgetId, int hostId) {
        // After the frame is added, a frame whose state is 2 is minimized at once, and the frame
        // is returned so callers can post work on it.
        ResizableWidgetFrame widgetWindow = new ResizableWidgetFrame(HomeActivity.this, widgetId,
                hostId, false);
        homescreenLayout.addView(widgetWindow, widgetWindow.windowParams);
        if (widgetWindow.state == 2) {
            widgetWindow.minimize();
        }
        return widgetWindow;
    }

    public void setupFirstScreenConfig() {
        // The flag is written false before the panel is shown, so the panel appears only once even
        // if the user leaves mid-setup. Each checkbox listener below assigns the shared field and
        // saves it in the same expression, then applies the change right away.
        if (settingsPrefs.getBoolean(PreferenceKeys.FIRST_HOMESCREEN_CONFIG, true)) {
            settingsPrefs.edit().putBoolean(PreferenceKeys.FIRST_HOMESCREEN_CONFIG, false).apply();
            LinearLayout linearLayout = findViewById(R.id.homescreen_config_first_screen);
            linearLayout.setVisibility(View.VISIBLE);

            if (hasNavigationBar()) {
                View view = findViewById(R.id.homescreen_config_hide_navigationbar_desc);
                view.setVisibility(View.VISIBLE);
                navBarCheckBox = findViewById(R.id.homescreen_config_hide_navigationbar);
                navBarCheckBox.setVisibility(View.VISIBLE);
                navBarCheckBox.setChecked(hideNavigationBar);
                navBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Reapplies immersive mode and recomputes the content size, because the
                        // navigation bar height is added to or removed from the usable area.
                        settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_NAVIGATION_BAR, hideNavigationBar = isChecked).apply();
                        setImmersiveMode(hideNavigationBar);
                        updateWindowMetrics();
                    }
                });
            }
            taskbarCheckBox = findViewById(R.id.homescreen_config_hide_taskbar);
            taskbarCheckBox.setChecked(hideTaskbar);
            taskbarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_TASKBAR, hideTaskbar = isChecked).apply();
                    setHomeLayoutVisible(hideTaskbar);
                    updateWindowMetrics();
                }
            });

            statusBarCheckBox = findViewById(R.id.homescreen_config_hide_statusbar);
            statusBarCheckBox.setChecked(hideStatusBar);
            statusBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_STATUS_BAR, hideStatusBar = isChecked).apply();
                    applySystemBars(hideStatusBar);
                    updateWindowMetrics();
                }
            });

            wallpaperCheckBox = findViewById(R.id.homescreen_config_wallpaper);
            wallpaperCheckBox.setChecked(dailyWallpaperEnabled);
            wallpaperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingsPrefs.edit().putBoolean(PreferenceKeys.DAILY_WALLPAPER, dailyWallpaperEnabled = isChecked).apply();
                }
            });

            autoThemeCheckBox = findViewById(R.id.homescreen_config_auto_generate_theme_color);
            // Shown as checked only when the saved setting is on and external storage read
            // permission is granted.
            autoThemeCheckBox.setChecked(autoThemeColor & hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE));
            autoThemeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    autoThemeColor = isChecked;
                    // Reapplies the wallpaper bitmap so the theme colour follows the new setting.
                    // This value is saved in mainPrefs, unlike the other options here, which go to
                    // settingsPrefs.
                    applyWallpaperBitmap(false, false, null);
                    mainPrefs.edit().putBoolean(PreferenceKeys.AUTO_THEME_COLOR, autoThemeColor).apply();
                }
            });
        }
    }

    public boolean isTabletLayout() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Square screens and screens at least 600dp wide count as tablet sized
        boolean tabletSized = (displayMetrics.widthPixels == displayMetrics.heightPixels) || configuration.smallestScreenWidthDp >= 600;

        // Returns true for any tablet-sized screen and also for any screen taller than it is wide.
        // A 1080x2340 portrait phone gives true. The same phone in landscape (2340x1080, smallest
        // width under 600dp) gives false.
        return tabletSized || displayMetrics.widthPixels < displayMetrics.heightPixels;
    }


    /**
     * Add shortcuts from Saved preference.
     */
    public void restoreShortcuts() {
        // split(",") drops trailing empty strings. An empty preference gives one empty entry,
        // which the length check skips.
        String[] savedItems = appsHubPrefs.getString(PreferenceKeys.HOMESCREEN_SHORTCUTS, "").split(",");
        for (String item: savedItems){
            if (item.length() <= 0) {
                continue;
            }
            // Folder ids may be stored with a slash. The slash is removed so addShortcut treats
            // the id as a folder and not as a "package/class" app shortcut.
            if (item.contains("sbl.folder.") && item.contains("/")) {// Folder
                item = item.replace("/", "");
            }
            addShortcut(item);
        }
    }

    /**
     * Add widgets from saved preference. Remove Non-existent widgets
     */
    public void restoreWidgets() {
        // Saved widgets are comma-separated "widgetId_hostId" pairs. An empty preference yields
        // one empty string, which is skipped.
        String[] savedWidgets = themePrefs.getString(PreferenceKeys.HOMESCREEN_WIDGETS, "").split(",");
        for (String widget: savedWidgets){
            if (widget.length() <= 0) {
                continue;
            }
            String widgetIds[] = widget.split("_");
            if (widgetIds.length <= 0 || widgetIds[0].length() <= 0 || widgetIds[1].length() <= 0) {
                continue;
            }
            int widgetId = Integer.parseInt(widgetIds[0]);
            int hostId = Integer.parseInt(widgetIds[1]);
            // getAppWidgetInfo returns null when no provider is bound to the id. Such entries are
            // not shown, and their saved frame state is cleared through a temporary frame built
            // with the last argument true.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
            if (widgetInfo != null) {
                addWidget(widgetId, hostId);
            } else { // Remove widgets that no longer exist
                ResizableWidgetFrame tmpWidgetWindow = new ResizableWidgetFrame(HomeActivity.this, widgetId,
                        hostId, true);
                tmpWidgetWindow.clearSavedState();
           }
        }
    }

    public void updateWidgetsIfVisible() {
        // Nothing is minimized while widgets are hidden.
        if (!widgetsHidden) {
            refreshFloatingWidgets();
        }
    }

    public void refreshFloatingWidgets() {
        int numWidgets = homescreenLayout.getChildCount();
        for (int i = 0; i < numWidgets; i++) {
            View childView = homescreenLayout.getChildAt(i);
            if (childView instanceof ResizableWidgetFrame) {
                ResizableWidgetFrame widgetFrame = (ResizableWidgetFrame) childView;
                // Only frames whose state is 1 are minimized. Frames in any other state are left
                // as they are.
                if (widgetFrame.state == 1) {
                    widgetFrame.minimize();
                }
            }
        }
    }

    public void registerPackageReceiver() {
        packageReceiver = new PackageChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The "package" data scheme is needed because package added and removed broadcasts carry a
        // package: URI. Without it the filter would match none of them.
        intentFilter.setPriority(999);
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(packageChangeReceiver, intentFilter);
    }

    public void updateCallButtonIcon() {
        callButton = titleBarLayout.findViewById(R.id.tb_call_btn);
        // Devices with telephony get the dial icon. All others get the new email icon.
        if (hasTelephony()) {
            callButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_dial));
        } else {
            callButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_new_email));
        }
    }

    public void openFrequentApps(String action) {
        controller.showInstalledApps(PreferenceKeys.STARTER_INSTALLED_APPS);
    }

    public void toggleWidgetsVisibility(boolean showMessage) {
        // The toast text is chosen before the flag flips.
        if (showMessage) {
            String msg = getResources().getString(R.string.hiding_widgets_shortcuts);
            // The message is picked before the flag flips. When widgetsHidden is currently
            // true, the views are about to be shown.
            if (widgetsHidden) {
                msg = getResources().getString(R.string.showing_widgets_shortcuts);
            }
            Toast.makeText(HomeActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        // widgetsHidden true means widgets and shortcuts are GONE. Only those two view
        // types are affected.
        widgetsHidden = !widgetsHidden;
        int numViews = homescreenLayout.getChildCount();
        for (int i = 0; i < numViews; i++) {
            View view = homescreenLayout.getChildAt(i);
            if (view instanceof ResizableWidgetFrame || view instanceof DraggableItemView) {
                if (widgetsHidden) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void updateWindowMetrics() {
        if (hasNavigationBar()) {
            // Subtracted below. Without a navigation bar, the layout fits system windows instead.
            navigationBarHeight = getNavigationBarHeight();
        } else {
            // Without a navigation bar, navigationBarHeight is not refreshed here. Every later use
            // of it below also requires hasNavigationBar(), so the stale value is never
            // subtracted.
            homescreenLayout.setFitsSystemWindows(true);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // Subtract a visible soft navigation bar from the side it sits on
        contentWidth = displayMetrics.widthPixels - (hasNavigationBar() && !isPortrait() &&
                !isTabletLayout() && !hideNavigationBar ? navigationBarHeight : 0);
        // The height drops the status bar unless hideStatusBar is set and the taskbar unless
        // hideTaskbar is set. It drops the navigation bar only in portrait with hideNavigationBar
        // off.
        // For example, 2340 - 63 status - 120 taskbar - 126 nav = 2031.
        contentHeight = displayMetrics.heightPixels - (hideStatusBar ? 0 : getStatusBarHeight())
                - (hideTaskbar ? 0 : getTaskbarHeight()) -
                (hasNavigationBar() && isPortrait() && isTabletLayout() && !hideNavigationBar ?
                        navigationBarHeight : 0);
    }

    public void refreshShortcutStates() {
        int numViews = homescreenLayout.getChildCount();
        // Walks backwards, so removing a view leaves the ones still to check in place.
        for (int i = numViews - 1; i >= 0; i--) {
            View view = homescreenLayout.getChildAt(i);
            if (view instanceof DraggableItemView) {
                DraggableItemView shortcut = (DraggableItemView) view;
                if (shortcut.itemId.contains("/") && !shortcut.itemId.contains("sbl.folder.")) {
                    String pack = shortcut.itemId.split("/")[0];
                    String cls = shortcut.itemId.split("/")[1];
                    if (findApp(pack, cls) == null) {
                        ((RelativeLayout)view.getParent()).removeView(view);
                        continue; // It's broken link
                    }
                }
                // Surviving shortcuts recompute their start-up params, refresh their editor and
                // reload their icons, so icon or package changes show.
                shortcut.layoutParams = shortcut.getStartUpParams();
                shortcut.refreshEditor();
                shortcut.setupIcons();
            }
        }
    }

    public void applyThemeColors() {
        // Clears the flag that onResume checks, repaints the title bar, colours the navigation bar
        // with the theme colour at iconAlpha, and re-themes frames whose state is 1.
        themeChanged = false;
        titleBarLayout.setBackground(getThemeDrawable());
        getWindow().setNavigationBarColor(ColorUtils.setAlphaComponent(getThemeColor(), iconAlpha));
        applyBackgroundToWidgets();
    }

    public void applyPendingWidgetState() {
        // Clears the flag onResume checks, then reloads the recent count and reapplies saved specs
        // to frames whose state is 2.
        widgetSizeChanged = false;
        loadRecentCount();
        refreshDockedWidgets();
    }

    // Applies the theme background to widgets in state 1
    public void applyBackgroundToWidgets() {
        int numViews = homescreenLayout.getChildCount();
        for (int i = 0; i < numViews; i++) {
            View childView = homescreenLayout.getChildAt(i);
            if (childView instanceof ResizableWidgetFrame) {
                ResizableWidgetFrame widgetFrame = (ResizableWidgetFrame) childView;
                if (widgetFrame.state == 1) {
                    widgetFrame.setBackground(getThemeDrawable());
                    widgetFrame.findViewById(R.id.titlebar).setBackground(getThemeDrawable());
                }
            }
        }
    }

    public void refreshDockedWidgets() {
        int numViews = homescreenLayout.getChildCount();
        for (int i = 0; i < numViews; i++) {
            View childView = homescreenLayout.getChildAt(i);
            if (childView instanceof ResizableWidgetFrame) {
                ResizableWidgetFrame widgetFrame = (ResizableWidgetFrame) childView;
                if (widgetFrame.state == 2) {
                   // Only frames whose state is 2 reapply their saved specs.
                   widgetFrame.applySavedSpecs();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch(requestCode) {
            // 1648 is the request code used when the options dialog starts SelectWidgetActivity.
            // Only the last comma-separated entry of the saved widget list is read and added.
            case 1648:
                String[] widgets = themePrefs.getString(PreferenceKeys.HOMESCREEN_WIDGETS, "").split(",");
                String widget = widgets[widgets.length - 1];
                if (widget.length() <= 0) {
                    break;
                }
                String ids[] = widget.split("_");
                // The entry is used only when it has exactly two non-empty parts,
                // "widgetId_hostId".
                if (ids.length == 2 && ids[0].length() > 0 && ids[1].length() > 0) {
                    int widgetId = Integer.parseInt(ids[0]);
                    int hostId = Integer.parseInt(ids[1]);
                    final ResizableWidgetFrame addedWidget = addWidget(widgetId, hostId);
                    // Post: will get an appropriate status, then run
                    addedWidget.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (settingsPrefs.getBoolean(PreferenceKeys.FIRST_WIDGET_TIP, true)) {
                                        settingsPrefs.edit().putBoolean(PreferenceKeys.FIRST_WIDGET_TIP, false).apply();
                                        View title = addedWidget.findViewById(R.id.titlebar);
                                        showTip(title, getResources().getString(R.string.tip_widgets_size_loc_port_land));
                                    }
                                }
                            });
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first press of a window schedules the reset to zero after 500 ms. Presses
        // before the reset keep counting, so a second press within 500 ms reaches 2 and toggles
        // hideTaskbar.
        if (backPressCount == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 500);
        }
        backPressCount++;
        if (backPressCount >= 2) {
            // The toggled value is saved and applied in one step. A toast appears only when the
            // taskbar becomes hidden.
            settingsPrefs.edit().putBoolean(PreferenceKeys.HIDE_TASKBAR, hideTaskbar = !hideTaskbar).apply();
            setHomeLayoutVisible(hideTaskbar);

            if (hideTaskbar) {
                showCenteredToast(getResources().getString(R.string.tip_double_tap_back_btn));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs first so the content size matches the new orientation before each view recomputes
        // its start-up params.
        updateWindowMetrics();

        // We need to reset all widgets positions
        int numViews = homescreenLayout.getChildCount();
        for (int i = 0; i < numViews; i++) {
            View childView = homescreenLayout.getChildAt(i);
            if (childView instanceof ResizableWidgetFrame) {
                ResizableWidgetFrame widgetFrame = (ResizableWidgetFrame) childView;
                widgetFrame.windowParams = widgetFrame.getStartUpParams();
                // A frame whose state is 2 is minimized again. Every other frame is restored as a
                // window.
                if (widgetFrame.state == 2) {
                    widgetFrame.minimize();
                } else {
                    widgetFrame.restoreWindow();
                }
            } else if (childView instanceof DraggableItemView) {
                DraggableItemView shortcut = (DraggableItemView)childView;
                shortcut.layoutParams = shortcut.getStartUpParams();
                shortcut.refreshEditor();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homescreen);
        // Views are looked up before the calls below that use them. updateCallButtonIcon needs
        // titleBarLayout, and updateWindowMetrics and the restore methods need homescreenLayout.
        titleBarLayout = findViewById(R.id.tb_layout);
        titleBarLayout.setBackground(getThemeDrawable());
        swipeDetector = findViewById(R.id.homescreen_framelayout);
        homescreenLayout = findViewById(R.id.homescreen_relativelayout);
        getWindow().setNavigationBarColor(ColorUtils.setAlphaComponent(getThemeColor(), iconAlpha));
        appsHubButton = findViewById(R.id.homescreen_tb_show_appshub);
        appsHubButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleWidgetsVisibility(true);
                return true;
            }
        });

        setupFirstScreenConfig();
        updateCallButtonIcon();
        updateWindowMetrics();
        // Content metrics are computed before widgets and shortcuts are restored and placed.
        restoreWidgets();
        restoreShortcuts();
        registerPackageReceiver();
        // Observes the whole process lifecycle, not just this activity. ON_STOP fires only when
        // the app as a whole moves to the background. The observer is removed in onDestroy.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        try{
            // unregisterReceiver throws when the receiver is not registered. That exception is
            // swallowed so destruction continues.
            unregisterReceiver(packageChangeReceiver);
        } catch(Exception ignored) {}
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // When the setting is on, frames whose state is 1 are minimized as the app leaves the
        // foreground, unless widgets are hidden.
        if (autoMinimizeWidgets) {
            updateWidgetsIfVisible();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bar visibility and immersive mode are applied again on each resume, then metrics are
        // recomputed to match.
        setHomeLayoutVisible(hideTaskbar);
        if (hasNavigationBar()) {
            setImmersiveMode(hideNavigationBar);
        }

        updateWindowMetrics();

        if (showWidgetsOnResume) {
            showWidgetsOnResume = false;
            // Called without a toast. It flips widgetsHidden, so hidden widgets and shortcuts are
            // shown again.
            toggleWidgetsVisibility(false);
        }

        // Apply changes made while the activity was in the background
        if (themeChanged) {
            applyThemeColors();
        }

        if (widgetSizeChanged) {
            applyPendingWidgetState();
        }

        if (homescreenDirty) {
            addPendingApps();
        }

        // Shortcut states are refreshed one second after resume, removing shortcuts whose app is
        // gone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshShortcutStates();
            }
        }, 1000);

        boolean changedWallpaper = false;
        if (dailyWallpaperEnabled && isNetworkConnected()) { // Fetch a new daily wallpaper at most once a day
            long lastDailyWallpaperDownloadTime = settingsPrefs.getLong("daily_wallpaper", 0);
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, and fits in an int. A stored time of
            // 0 is the default when the key is absent, so that case also triggers a download.
            if (System.currentTimeMillis() > (lastDailyWallpaperDownloadTime + (1000 * 60 * 60 * 24)) || lastDailyWallpaperDownloadTime == 0) {
                downloadDailyWallpaper(false);
                changedWallpaper = true;
            }
        }
        // The wallpaper bitmap is reapplied only when no download was started in this resume.
        if (!changedWallpaper && autoThemeColor && hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            applyWallpaperBitmap(true, false, null);
            Log.d("++++", "onResume Not recycled");
        }

        ImageView plug = findViewById(R.id.img_nestedfolders_gplink);
        // Each promo image is hidden when the named app has a launch intent. Every image is still
        // sized to iconSize square whether hidden or not.
        if (getPackageManager().getLaunchIntentForPackage("com.mralshahawy.appsnestedfolders") != null) {
            plug.setVisibility(View.GONE);
        }
        plug.getLayoutParams().width = plug.getLayoutParams().height = iconSize;

        plug = findViewById(R.id.img_floatingwidgets_gplink);
        if (getPackageManager().getLaunchIntentForPackage("com.mralshahawy.floatingwidgets") != null) {
            plug.setVisibility(View.GONE);
        }
        plug.getLayoutParams().width = plug.getLayoutParams().height = iconSize;


        plug = findViewById(R.id.img_twittertrendshub_gplink);
        if (getPackageManager().getLaunchIntentForPackage("com.mralshahawy.twittertrendshub") != null) {
            plug.setVisibility(View.GONE);
        }
        plug.getLayoutParams().width = plug.getLayoutParams().height = iconSize;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && hasNavigationBar()) {
            // Immersive mode is reapplied each time the window regains focus, for example after a
            // dialog closes.
            setImmersiveMode(hideNavigationBar);
        }
    }

    public void showHomescreenAppsHubActivity(View view) {
        controller.showAppsHub("");
    }

    public void showInstalledAppsActivity(View view) {
        controller.showInstalledApps("");
    }

    public void showOptionsMenuDlg(View view) {
        final List<AppEntry> items = new ArrayList<AppEntry>();
            items.add(createListItem(getResources().getString(R.string.add_widget),
                    getResources().getDrawable(R.mipmap.ic_icon_widgets)));
        items.add(createListItem(getResources().getString(R.string.change_wallpaper),
                getResources().getDrawable(R.mipmap.ic_icon_wallpaper)));
        items.add(createListItem(getResources().getString(R.string.launcher_settings),
                getResources().getDrawable(R.mipmap.ic_icon_settings)));

        final ListView listview = new ListView(this);
        listview.setBackground(getResources().getDrawable(R.drawable.round_corner_dr));

        // Rows are inflated only when convertView is null, so recycled rows are reused. Icon and
        // label come from the item at the same position.
        ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(this, R.layout.img_txt_hor_list_item_2, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row with icon and label
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.img_txt_hor_list_item_2, parent, false);
                }
                ImageView icon = convertView.findViewById(R.id.pack_icon);
                icon.setImageDrawable(items.get(position).icon);

                TextView name = convertView.findViewById(R.id.pack_label);
                name.setText(items.get(position).label);
                return convertView;
            }
        };

        listview.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the list view's rounded corner drawable show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order in which the items were added.
                switch(position) {
                    case 0: // Add widget
                        // Request code 1648 is the one handled in onActivityResult.
                        startActivityForResult(new Intent(getApplicationContext(), SelectWidgetActivity.class),
                                1648);
                        break;
                    case 1: // Select wallpaper
                            launchIntentSafely(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                                            getResources().getString(R.string.select_wallpaper)),
                                            getResources().getString(R.string.failed_to_open_select_wallpaper_dlg),
                                            true, "", false, 0, "",
                                    "", false);
                        break;
                    case 2:
                        openLauncherSettings();
                        break;
                }
                // Runs after every position, so the dialog closes whichever item was picked.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens a store page through openPlayStore with a thank-you message. The other store-page
     * handlers below work the same way.
     */
    public void floatingwidgetsgppage(View v) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support),
                "com.mralshahawy.floatingwidgets", false);
    }

    public void homescreenConfigFirstScrContinue(View v) {
        // wallpaperCheckBox is assigned only in setupFirstScreenConfig, which also makes this
        // first panel visible.
        if (wallpaperCheckBox.isChecked()) {
            downloadDailyWallpaper(false);
        }
        LinearLayout linearLayout = findViewById(R.id.homescreen_config_first_screen);
        linearLayout.setVisibility(View.GONE);
        // The first panel is removed from its parent, not just hidden, before the second panel is
        // shown.
        RelativeLayout layout = ((RelativeLayout)linearLayout.getParent());
        layout.removeView(linearLayout);

        linearLayout = findViewById(R.id.homescreen_config_second_screen);
        linearLayout.setVisibility(View.VISIBLE);
    }

    public void homescreenConfigGesture(View view) {
        openLauncherSettings();
    }

    public void homescreenConfigSecondScrContinue(View v) {
        LinearLayout linearLayout = findViewById(R.id.homescreen_config_second_screen);
        linearLayout.setVisibility(View.GONE);
        RelativeLayout layout = ((RelativeLayout)linearLayout.getParent());
        // After the second panel is removed, setup ends by showing the support dialog.
        layout.removeView(linearLayout);
        showSupportDialog();
    }

    public void nestedfoldersgppage(View v) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support),
                "com.mralshahawy.appsnestedfolders", false);
    }

    public void twittertrendshubgppage(View v) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support),
                "com.mralshahawy.toneadjuster", false);
    }
}
