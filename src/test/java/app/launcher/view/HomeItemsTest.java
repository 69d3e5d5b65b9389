/*
 * Exercises home screen shortcuts and widget frames end to end: adding, dragging, menus,
 * minimising, deleting and restoring saved layouts per orientation. AppWidgetHost's static system
 * service is replaced by a proxy that records each call, so widget id and host cleanup can be
 * asserted as a call list. Each test writes or reads the launcher's preference files through the
 * statically imported keys and preferences. Helpers send raw touch sequences, click popup rows by
 * text and read a view's shown layout as a comma-separated string in the same format the launcher
 * saves.
 */
package app.launcher.view;

import activities.FolderAppsActivity;
import activities.HomeActivity;
import activities.LauncherTestSupport;
import activities.SelectWidgetActivity;
import activities.WidgetsSettingsActivity;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.internal.appwidget.IAppWidgetService;
import com.mralshahawy.symbianbellelauncher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static activities.BaseLauncherActivity.*;
import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static helpers.PreferenceKeys.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeItemsTest {
    /** What reaches the system widget service, which Robolectric leaves out (AppWidgetHost.sService). */
    final List<String> widgetService = new ArrayList<>();
    /**
     * Handed back by the service proxy for any method that returns an IntentSender, so a widget's
     * configure screen opens as an ordinary started activity.
     */
    IntentSender configureSender;

    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
        // The proxy records each call as the method name plus its last argument, for example
        // "deleteHost 2".
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    widgetService.add(method.getName() + " " + args[args.length - 1]);
                    // Every other call answers null, which suits the void methods this test
                    // expects.
                    return method.getReturnType() == IntentSender.class ? configureSender : null;
                }));
    }

    @After
    public void tearDown() {
        // The service is a static field, so it is cleared so that no later test gets this test's
        // proxy and list.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", null);
    }

    @Test
    public void shortcutAddedOpenedMovedAndRemoved() {
        ComponentName notes = installLauncherApp("com.example.notes", "Notes");
        String key = notes.flattenToString();
        installAppDetailsScreen();
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        // The folder key must have a label before it is added, and opening the folder passes that
        // label as its title.
        folderLabelPrefs.edit().putString("sbl.folder.13", "Games").commit();
        addToHome(home, 3, notes.getPackageName(), notes.getClassName());
        addToHome(home, 6, "sbl.folder.13", "");
        // Adding the same app twice shows a toast and leaves the saved list with one entry.
        addToHome(home, 3, notes.getPackageName(), notes.getClassName());
        assertEquals("This item is already on the home screen", ShadowToast.getTextOfLatestToast());
        // The saved list is keys in the order added, each followed by a comma.
        assertEquals(key + ",sbl.folder.13,", appsHubPrefs.getString(HOMESCREEN_ITEMS_KEY, ""));
        // Pausing and resuming rebuilds the home screen views from the saved list.
        controller.pause().resume();
        List<DraggableItemView> shortcuts = items(home, DraggableItemView.class);
        DraggableItemView app = shortcuts.get(0), folder = shortcuts.get(1);
        folder.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FolderAppsActivity.class.getName() + " Games", opened.getComponent().getClassName() + " " + opened.getStringExtra("folder_title"));

        // Long press, then drag by (20, 30); a later tap opens the app and nothing else
        int left = app.layoutParams.leftMargin, top = app.layoutParams.topMargin;
        // Trace: down at (100, 100), held 1 s, then moves to (110, 110) and (130, 140) and
        // released there. The saved place moves by (20, 30), the distance from the first move to
        // the release.
        drag(app, 1000, 100, 100, 110, 110, 130, 140);
        assertEquals((left + 20) + "," + (top + 30) + ",", themePrefs.getString(WINDOW_SPECS_PORTRAIT + key, ""));
        // With no hold and a single point, this is a plain tap.
        drag(app, 0, 130, 140);
        idle(1000);
        assertEquals(notes, shadowOf(home).getNextStartedActivity().getComponent());
        // After a drag the tap only launches the app; the menu that the long press used stays
        // closed.
        assertFalse(app.dropDown.isShowing());

        // Its menu: app info, then remove (with the saved place)
        drag(app, 1000, 50, 50);
        clickRow(app.dropDown, "App info");
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.notes", opened.getAction() + " " + opened.getDataString());
        drag(app, 1000, 50, 50);
        clickRow(app.dropDown, "Remove");
        assertEquals("sbl.folder.13,", appsHubPrefs.getString(HOMESCREEN_ITEMS_KEY, ""));
        // Removing the shortcut also deletes its saved place.
        assertFalse(themePrefs.contains(WINDOW_SPECS_PORTRAIT + key));

        // Added again, then the app is uninstalled: the shortcut goes on the next resume
        addToHome(home, 3, notes.getPackageName(), notes.getClassName());
        controller.pause().resume();
        assertEquals(2, items(home, DraggableItemView.class).size());
        shadowOf(home.getPackageManager()).removePackage(notes.getPackageName());
        // The package is removed from the shadow package manager first, so that the broadcast
        // reports an app that really is gone.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        controller.pause().resume();
        // 1.5 s of looper time lets the removal work that was posted on resume finish.
        idle(1500);
        assertEquals(List.of(folder), items(home, DraggableItemView.class));
        // A key that begins a saved one is not on the home screen yet
        addToHome(home, 6, "sbl.folder.1", "");
        // "sbl.folder.1" is a prefix of the saved "sbl.folder.13", but it counts as a different
        // item and is appended.
        assertTrue(appsHubPrefs.getString(HOMESCREEN_ITEMS_KEY, "").endsWith(",sbl.folder.1,"));
    }

    @Test
    public void widgetPickedBoundAndConfiguredThenMinimisedRestoredAndDeleted() {
        installAppDetailsScreen();
        ComponentName setup = new ComponentName("com.example.weather", "com.example.weather.Setup");
        // Only the weather provider has a configure activity, which makes the bind-then-configure
        // path run for it.
        widgets().addInstalledProvider(provider("com.example.weather", "Weather", setup));
        widgets().addInstalledProvider(provider("com.example.clock", "clock", null));
        widgets().addInstalledProvider(provider("com.example.clock", "Analog clock", null));
        configureSender = PendingIntent.getActivity(getApplication(), 0, new Intent().setComponent(setup), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        HomeActivity home = startHome().get();

        // Options, "Add widget": providers by label, filtered by the search text
        IntentForResult pick = pickWidget(home);
        SelectWidgetActivity select = Robolectric.buildActivity(SelectWidgetActivity.class, pick.intent).setup().get();
        GridView grid = select.findViewById(R.id.select_widget_gv);
        // The labels are sorted without regard to case: in plain code-point order "Weather" would
        // come before "clock".
        assertEquals("Analog clock,clock,Weather,", labels(grid));
        ((SearchView) select.findViewById(R.id.apps_grid_list_search_view)).setQuery("WEA", false);
        // The search also ignores case, since "WEA" matches "Weather".
        assertEquals("Weather,", labels(grid));
        // Binding not allowed yet: Android is asked, the configure screen runs, then the widget is kept
        grid.performItemClick(null, 0, 0);
        IntentForResult bind = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        // provider() builds the class name from the label without spaces, so the weather
        // provider's short name is ".Weather".
        assertEquals(".Weather", ((ComponentName) bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER)).getShortClassName());
        // The bind request is answered with RESULT_OK, which lets the flow go on to configuration.
        shadowOf(select).receiveResult(bind.intent, Activity.RESULT_OK, null);
        assertEquals(setup, shadowOf(select).getNextStartedActivity().getComponent());
        // The configure screen's result is delivered under the request code of the intent sender
        // launch.
        shadowOf(select).callOnActivityResult(shadowOf(select).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        // The widget is only saved once configuration has returned RESULT_OK.
        assertEquals("0_1,", themePrefs.getString(WIDGET_IDS, ""));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // A second pick left with back frees its id and its host
        widgetService.clear();
        Robolectric.buildActivity(SelectWidgetActivity.class, pickWidget(home).intent).setup().get().onBackPressed();
        assertEquals("[deleteAppWidgetId 0, deleteHost 2]", widgetService.toString());

        // Returning the first pick's result to home is what places the configured widget on the
        // home screen.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, null);
        ResizableWidgetFrame frame = items(home, ResizableWidgetFrame.class).get(0);
        String shown = shown(frame);
        frame.findViewById(R.id.hide).performClick();
        // Hiding sets state 2, and tapping the body restores the layout the frame had before.
        assertEquals(2, frame.state);
        frame.findViewById(R.id.body).performClick();
        assertEquals(shown, spec(frame));
        menu(frame, "App info");
        assertEquals("package:com.example.weather", shadowOf(home).getNextStartedActivity().getDataString());
        menu(frame, "Configure");
        assertEquals(setup, shadowOf(home).getNextStartedActivity().getComponent());
        menu(frame, "Delete");
        assertTrue(items(home, ResizableWidgetFrame.class).isEmpty());
        assertTrue(widgetService.contains("deleteAppWidgetId 0"));
        assertEquals("", themePrefs.getString(WIDGET_IDS, null));
        // Deleting the widget also drops its saved portrait layout and state.
        assertFalse(themePrefs.contains(portraitNormalSpecs + 0) || themePrefs.contains(portraitState + 0));
    }

    @Test
    public void widgetsSettingsAreSavedUnderStartUpKeysAndTakeEffect() {
        // Widget ids 1 and 2 are bound to an installed provider, so start-up keeps both frames.
        bindClockWidgets(1, 2);
        edit(THEME_PREFS).putString(WIDGET_IDS, "1_1,2_2,").commit();
        // Activities of earlier tests may still count as started in the process-wide owner
        ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mStartedCounter", 0);
        ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mResumedCounter", 0);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        controller.pause();
        ActivityController<WidgetsSettingsActivity> settings = Robolectric.buildActivity(WidgetsSettingsActivity.class).setup();
        // Home stops only after settings is up, in the same order as Android uses when one
        // activity opens over another.
        controller.stop();
        // Each of these starts false after the reset, so one click turns it on.
        for (int id : new int[]{R.id.status_bar_visibility, R.id.hide_nav_bar, R.id.hide_taskbar, R.id.auto_min_widgets, R.id.when_max_widget}) {
            settings.get().findViewById(id).performClick();
        }
        ((SeekBar) settings.get().findViewById(R.id.seekBar_widget_size)).setProgress(3);
        settings.pause();
        // Home restarts before settings is destroyed, the same order as leaving the settings
        // screen with back.
        controller.restart().resume();
        settings.stop().destroy();
        assertEquals(View.GONE, home.findViewById(R.id.tb_layout).getVisibility());
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(3, themePrefs.getInt(WIDGET_SIZE, 1));

        // Auto-minimise when the launcher goes to the background; max-widget restores one frame alone
        List<ResizableWidgetFrame> frames = items(home, ResizableWidgetFrame.class);
        // With auto-minimise on, sending the launcher to the background minimises every frame
        // after a second.
        controller.pause().stop();
        idle(1000);
        assertEquals("2 2", frames.get(0).state + " " + frames.get(1).state);
        controller.restart().resume();
        frames.get(0).findViewById(R.id.body).performClick();
        frames.get(1).findViewById(R.id.body).performClick();
        // Restoring frame 1 minimises frame 0 again, because the last toggle turned on "max
        // widget".
        assertEquals("2 1", frames.get(0).state + " " + frames.get(1).state);

        controller.pause().stop().destroy();
        LauncherTestSupport.resetLauncherState();
        startHome();
        // Every toggle is read back from preferences on a fresh start.
        assertTrue(hideStatusBar && hideNavigationBar && hideTaskbar && autoMinimizeWidgets && ResizableWidgetFrame.minimizeOthersOnRestore);
    }

    @Test
    public void savedLayoutsAreClampedKeptPerOrientationAndStateAndGoneItemsCleared() {
        String key = installLauncherApp("com.example.notes", "Notes").flattenToString();
        // The first key belongs to an app that is not installed.
        edit(APPS_HUB_PREFS).putString(HOMESCREEN_ITEMS_KEY, "com.gone/com.gone.Main," + key + ",").commit();
        // Only id 1 is bound, so saved widget 2 has no provider.
        bindClockWidgets(1);
        edit(THEME_PREFS).putString(WINDOW_SPECS_PORTRAIT + key, "5000,-40,").putString(WINDOW_SPECS_LANDSCAPE + key, "7,9,")
                .putString(WIDGET_IDS, "2_5,1_1,").putString(portraitNormalSpecs + 2, "1,1,1,1,").putInt(portraitState + 2, 2)
                .putInt(portraitState + 1, 2).putString(portraitEditSpecs + 1, "48,48,60,70,")
                .putString(portraitNormalSpecs + 1, "200,150,10,20,").putString(landscapeNormalSpecs + 1, "120,100,30,40,").commit();
        ActivityController<HomeActivity> controller = startHome();
        // The shortcut of an app that is not installed and the widget whose provider is gone leave no trace
        List<DraggableItemView> shortcuts = items(controller.get(), DraggableItemView.class);
        assertEquals(1, shortcuts.size());
        assertEquals("1_1,", themePrefs.getString(WIDGET_IDS, ""));
        assertFalse(themePrefs.contains(portraitNormalSpecs + 2) || themePrefs.contains(portraitState + 2));
        // A saved place off the screen is pulled back in, and saved so
        String right = (contentWidth - iconSize) + ",0,";
        assertEquals(right, place(shortcuts.get(0)));
        assertEquals(right, themePrefs.getString(WINDOW_SPECS_PORTRAIT + key, ""));
        // Saved minimised: the preview at its own place; tapping it brings back the window's layout
        ResizableWidgetFrame frame = items(controller.get(), ResizableWidgetFrame.class).get(0);
        // While minimised, the frame's size is iconSize square and its place comes from the edit
        // specs; their 48,48 size is not used.
        assertEquals(iconSize + "," + iconSize + ",60,70,", spec(frame));
        frame.findViewById(R.id.body).performClick();
        assertEquals("200,150,10,20,", spec(frame));

        // Dragged far off it stays on screen; resizing keeps the minimum size and the bottom edge
        drag(frame.findViewById(R.id.titlebar), 0, 100, 100, 110, 110, 3000, 3000);
        // Dropped at (3000, 3000), the 200 x 150 frame is pulled back so its right and bottom
        // edges touch the screen edges.
        String place = (contentWidth - 200) + "," + (contentHeight - 150) + ",";
        assertEquals("200,150," + place, spec(frame));
        menu(frame, "Resize");
        // The corner first moves 500 left, shrinking the width to the 100 asserted below. It then
        // moves 300 down, but the frame's bottom already sits at the screen's bottom, so the
        // height stays 150.
        drag(frame.findViewById(R.id.corner), 0, 0, 0, -500, 0, -100, 300);
        assertEquals("100,150," + place, spec(frame));

        // Landscape has its own places and states; portrait's come back with it
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("7,9,", place(shortcuts.get(0)));
        assertEquals("120,100,30,40,", spec(frame));
        // Landscape has no saved state for this widget, and it comes up in state 1, not minimised.
        assertEquals(1, frame.state);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(right, place(shortcuts.get(0)));
        // Back in portrait, the resized and moved layout saved before the rotation is restored.
        assertEquals("100,150," + place, spec(frame));
    }

    /**
     * Advances the main looper by ms, running posted work such as long-press timers.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Presses at the first point, holds for holdMs, moves through the others and lifts at the last. */
    static void drag(View view, long holdMs, int... xy) {
        // The loop runs once more than there are points. The extra pass is the release, and
        // Math.min clamps its index onto the last point. With {100,100,130,140}: down at
        // (100,100), move to (130,140), up at (130,140).
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, 0, action, xy[Math.min(i, xy.length - 2)], xy[Math.min(i + 1, xy.length - 1)], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            // Holding after the press is what turns it into a long press when holdMs reaches the
            // platform's timeout.
            if (i == 0) idle(holdMs);
        }
    }

    /**
     * Clicks the parent of the first view showing label, since the click listener sits on the row
     * and not on its text.
     */
    static void clickRow(PopupWindow popup, String label) {
        ArrayList<View> found = new ArrayList<>();
        popup.getContentView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    static void addToHome(HomeActivity home, int menuType, String pkg, String name) {
        // createPopupMenu returns the popup, so its row can be clicked without it being shown
        // first.
        clickRow(home.createPopupMenu(menuType, pkg, name, 0, 0), "Add to home screen");
    }

    static void menu(ResizableWidgetFrame frame, String label) {
        frame.findViewById(R.id.widget_options_mnu).performClick();
        clickRow(frame.dropDown, label);
    }

    /**
     * Only direct children of the home screen layout are checked, and they come back in child
     * order.
     */
    static <T> List<T> items(Activity home, Class<T> type) {
        ViewGroup layout = home.findViewById(R.id.homescreen_relativelayout);
        List<T> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) found.add(type.cast(layout.getChildAt(i)));
        }
        return found;
    }

    /**
     * Same "left,top," format as the saved shortcut places.
     */
    static String place(DraggableItemView item) {
        return item.layoutParams.leftMargin + "," + item.layoutParams.topMargin + ",";
    }

    /** The frame's layout as shown, checked against what it saved for its orientation and state. */
    static String spec(ResizableWidgetFrame frame) {
        // The key joins the frame's orientation- and state-specific prefix with its widget id.
        assertEquals(shown(frame), themePrefs.getString(frame.getWindowSpecsSharedPrefKey() + frame.widgetId, ""));
        return shown(frame);
    }

    /**
     * Width, height, left and top, each followed by a comma, the format the frames save.
     */
    static String shown(ResizableWidgetFrame frame) {
        RelativeLayout.LayoutParams p = frame.windowParams;
        return p.width + "," + p.height + "," + p.leftMargin + "," + p.topMargin + ",";
    }

    static IntentForResult pickWidget(HomeActivity home) {
        // The options dialog is created in a posted step, so the looper is drained before it is
        // searched.
        home.findViewById(R.id.tb_options_btn).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Add widget", View.FIND_VIEWS_WITH_TEXT);
        View row = (View) found.get(0).getParent();
        ListView list = (ListView) row.getParent();
        // ListView clicks go through the list with the row's position, since the list's item
        // listener handles them.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Returns the launcher's widget-pick request and removes it from the queue of started
        // activities.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static String labels(GridView grid) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Labels are read in adapter order, each followed by a comma.
            labels.append(((SelectWidgetActivity.WidgetEntry) grid.getAdapter().getItem(i)).label).append(",");
        }
        return labels.toString();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(getApplication()));
    }

    static AppWidgetProviderInfo provider(String pkg, String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Spaces in the label are dropped from the class name: "Analog clock" becomes
        // "com.example.clock.Analogclock".
        info.provider = new ComponentName(pkg, pkg + "." + label.replace(" ", ""));
        info.providerInfo = new ActivityInfo();
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.packageName = pkg;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = pkg;
        info.minWidth = 150;
        info.minHeight = 40;
        info.configure = configure;
        return info;
    }

    static void bindClockWidgets(int... ids) {
        AppWidgetProviderInfo clock = provider("com.example.clock", "Clock", null);
        widgets().addInstalledProvider(clock);
        // All ids are bound to the same clock provider.
        for (int id : ids) widgets().bindAppWidgetId(id, clock.provider);
    }

    static SharedPreferences.Editor edit(String file) {
        // Writes straight into the named file; the caller must commit.
        return getApplication().getSharedPreferences(file, 0).edit();
    }

    static void installAppDetailsScreen() {
        // Gives app-details intents with package data an activity to resolve to, so the tests find
        // them among the started activities.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppInfo");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(details, filter);
    }
}
