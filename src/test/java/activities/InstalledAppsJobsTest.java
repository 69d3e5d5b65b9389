/*
 * Exercises the installed-apps screen opened from the home taskbar. It covers listing and
 * launching visible apps, package broadcasts, sorting, search with store and voice fallbacks, the
 * usage-access flow behind frequent apps, the long-press menu and the refresh swipe. setUp
 * installs four apps with fixed install and update times, hides Secret and the launcher's own
 * entry through the hidden-apps preference, and starts HomeActivity. Each test then opens the
 * screen from the intent the taskbar button started. Grid loads finish after background work, so
 * waitFor polls with short sleeps and main-looper idles, and fails after about five seconds.
 */
package activities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    /**
     * Set only by openInstalledApps, which every test calls before touching the screen.
     */
    private InstalledAppsActivity screen;

    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
        // Installed: apple, cherry, Banana; updated: Banana, apple, cherry
        installLauncherApp("com.example.apple", "apple", 1000, 2000);
        installLauncherApp("com.example.banana", "Banana", 3000, 1000);
        installLauncherApp("com.example.cherry", "cherry", 2000, 3000);
        // Secret has no times given and is hidden right after, so no list or sort order below
        // includes it.
        installLauncherApp("com.example.secret", "Secret");
        // The hidden list is written before the home screen starts, so that start already reads
        // it. The empty extra leaves the list ending in ";".
        hide("");
        home = startHome().get();
    }

    private static String key(String fruit) {
        // The package/package.Main form matches the keys used in appsByKey and in the saved app
        // lists.
        return "com.example." + fruit + "/com.example." + fruit + ".Main";
    }

    /** Hides the launcher's own entry, Secret and more. */
    private void hide(String more) {
        // Entries are separated by ";"; the launcher's own HomeActivity is hidden along with
        // Secret.
        prefs(PreferenceKeys.HIDDEN_APPS_PREFS).edit().putString(PreferenceKeys.HIDDEN_APPS_KEY, app.getPackageName()
                + "/" + HomeActivity.class.getName() + ";" + key("secret") + ";" + more).commit();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 100 tries of 50 ms each, idling the main looper between tries so results posted
        // from background work are delivered.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the taskbar's installed-apps button and starts the screen it asks for. */
    private void openInstalledApps() {
        home.findViewById(R.id.tb_installed_apps_btn).performClick();
        // Building from the intent the click started hands its extras to the screen; setup runs it
        // through its startup lifecycle.
        screen = Robolectric.buildActivity(InstalledAppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The adapter is set only when the background load has finished.
        waitFor(() -> grid().getAdapter() != null);
    }

    private GridView grid() {
        return screen.findViewById(R.id.apps_grid_list);
    }

    /**
     * Labels are joined with single spaces in adapter order, which is the form every order check
     * compares against.
     */
    private String labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            labels.add(((AppEntry) grid().getAdapter().getItem(i)).label);
        }
        return String.join(" ", labels);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private void sendPackageBroadcast(String action, String pkg) {
        // The data is a package: URI, as the system's package broadcasts use; idling lets the
        // registered receivers run.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row with this label in the popup menu shown last. */
    private void clickMenu(int label) {
        // Each popup is its own window, so the last view the window manager added is the newest
        // menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ArrayList<View> found = new ArrayList<>();
        windows.get(windows.size() - 1).findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void addActivityFor(String action) {
        // The hash of the action gives each action a distinct class name in one package.
        ComponentName component = new ComponentName("com.example.system", "com.example.system.S" + action.hashCode());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity calls add CATEGORY_DEFAULT, so the filter needs it to resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void job8_listsVisibleAppsAndTapLaunchesAndRecordsRecent() {
        openInstalledApps();
        // Secret and the launcher are hidden, and the rest are ordered A to Z ignoring case.
        assertEquals("apple Banana cherry", labels());

        // Position 1 in that order is Banana.
        shadowOf(grid()).performItemClick(1);
        assertEquals(new ComponentName("com.example.banana", "com.example.banana.Main"), started().getComponent());
        // The launch records Banana as the only recent app, followed by the ";" separator.
        assertEquals(key("banana") + ";", prefs(PreferenceKeys.RECENT_APPS_PREFS).getString(PreferenceKeys.RECENT_APPS_KEY, ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void job9_packageBroadcastUpdatesMapNewListAndOpenScreens() {
        // Folder f1 holds only apple, so removing apple later must leave it empty.
        prefs(PreferenceKeys.APPS_HUB_PREFS).edit().putString("f1", key("apple") + ";").commit();
        openInstalledApps();
        home.controller.openAppsList(PreferenceKeys.APPS_HUB_PREFS, "f1", "Fruit", "");
        FolderAppsActivity folder = Robolectric.buildActivity(FolderAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        home.controller.showAppsHub("");
        HomeAppsHubActivity hub = Robolectric.buildActivity(HomeAppsHubActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The hub registers its receiver from its background load
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(PreferenceKeys.ACTION_STATUS)).size() == 3);

        // By now three receivers are listening for ACTION_STATUS: the installed-apps screen, the
        // folder and the hub.
        installLauncherApp("com.example.date", "date");
        // The added broadcast updates the app map, puts date at the front of the new-apps list and
        // adds it to the open grid and the hub.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.date");
        assertEquals("date", BaseLauncherActivity.appsByKey.get(key("date")).label);
        assertTrue(prefs(PreferenceKeys.NEW_APPS_PREFS).getString(PreferenceKeys.NEW_APPS_KEY, "")
                .startsWith(key("date") + ";"));
        assertEquals("apple Banana cherry date", labels());
        waitFor(() -> !hub.newInstalledApps.isEmpty() && "date".equals(hub.newInstalledApps.get(0).label));

        shadowOf(app.getPackageManager()).deletePackage("com.example.apple");
        // The removed broadcast drops apple from the map, from the grid and from the folder that
        // held it.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.apple");
        assertNull(BaseLauncherActivity.appsByKey.get(key("apple")));
        assertEquals("Banana cherry date", labels());
        assertTrue(folder.apps.isEmpty());
    }

    @Test
    public void optionsMenuSortsInEachOrderSavesItAndOpensSystemScreens() {
        openInstalledApps();
        int[] names = {R.string.from_z_a, R.string.newly_updated, R.string.from_a_z, R.string.newly_installed};
        // Saved sort modes for each menu entry, in the same order as names.
        int[] modes = {1, 4, 0, 2};
        // Worked orders from the setUp times. By update time, cherry 3000, apple 2000, Banana
        // 1000. By install time, Banana 3000, cherry 2000, apple 1000. The name orders ignore
        // case.
        String[] orders = {"cherry Banana apple", "cherry apple Banana", "apple Banana cherry", "Banana cherry apple"};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.installed_apps_menu_settings);
            clickMenu(R.string.sort_by);
            clickMenu(names[i]);
            String order = orders[i];
            // The lambda needs an effectively final copy of the expected order.
            waitFor(() -> labels().equals(order));
            assertEquals(modes[i], prefs(PreferenceKeys.SETTINGS_PREFS).getInt(PreferenceKeys.SORT_MODE_KEY, -1));
        }
        // An app installed now goes first, once, however often the list was reloaded
        installLauncherApp("com.example.date", "date", 5000, 5000);
        // The last mode chosen is newly installed, so date, with install time 5000, goes first and
        // appears only once.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.date");
        assertEquals("date Banana cherry apple", labels());

        String[] actions = {Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, Settings.ACTION_SETTINGS};
        for (int i = 0; i < actions.length; i++) {
            // Each system screen opens only after an activity resolves its action.
            addActivityFor(actions[i]);
            click(R.id.installed_apps_menu_settings);
            clickMenu(i == 0 ? R.string.manage_apps : R.string.system_settings);
            assertEquals(actions[i], started().getAction());
        }
    }

    @Test
    public void searchFiltersIgnoringCaseOpensStoreSearchAndVoiceSearch() {
        openInstalledApps();
        SearchView search = screen.findViewById(R.id.apps_grid_list_search_view);

        // Matching ignores case: "AN" is found in Banana but not in apple or cherry.
        search.setQuery("AN", false);
        assertEquals("Banana", labels());
        // The store-search button shows while a query is set and opens a market search for it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_gplay).getVisibility());
        click(R.id.search_gplay);
        assertEquals(Uri.parse("market://search?q=AN"), started().getData());

        // No activity handles speech recognition yet, so a toast says the device lacks speech
        // input.
        click(R.id.search_voice);
        assertEquals(screen.getString(R.string.device_doesnt_support_speech_input), ShadowToast.getTextOfLatestToast());
        addActivityFor(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        click(R.id.search_voice);
        Intent voice = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The first recognised string becomes the search query, here filtering the grid down to
        // cherry.
        shadowOf(screen).receiveResult(voice, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("CHER"))));
        assertEquals("CHER", search.getQuery().toString());
        assertEquals("cherry", labels());

        // A tap opens the app the filtered grid shows
        shadowOf(grid()).performItemClick(0);
        // Position 0 of the filtered grid is cherry.
        assertEquals("com.example.cherry", started().getComponent().getPackageName());
    }

    private void setUsageAccess(int mode) {
        // The op mode is set for this app's own uid and package, which is what the screen checks.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, screen.getApplicationInfo().uid, screen.getPackageName(), mode);
    }

    /**
     * Returns the dialog so a test can later check that it was dismissed.
     */
    private static AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void frequentAppsAskForUsageAccessThenShowTheDaysApps() {
        openInstalledApps();
        SearchView search = screen.findViewById(R.id.apps_grid_list_search_view);
        // Clearing focus and then requesting it gives the search view a fresh focus gain, which
        // starts the frequent-apps check.
        Runnable focusSearch = () -> {
            search.clearFocus();
            search.requestFocus();
        };
        setUsageAccess(AppOpsManager.MODE_IGNORED);

        focusSearch.run();
        // Without usage access, yes on the prompt opens the usage-access settings for a result.
        press(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Back from the settings still without access: asked again; "No" shows every app
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // No leaves the full, unfiltered list.
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals("apple Banana cherry", labels());

        focusSearch.run();
        // The neutral answer stops further prompts, so the next focus leaves the same dismissed
        // dialog as the latest one.
        AlertDialog dialog = press(Dialog.BUTTON_NEUTRAL);
        focusSearch.run();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Yesterday's and today's buckets: cherry 20 minutes in all, apple 15, Banana none in the foreground
        long now = System.currentTimeMillis(), hour = 3600000;
        // Package and minute pairs. The first three span the last hour up to now; the last cherry
        // entry spans 30 to 20 hours ago. Totals: cherry 10 plus 10 = 20, apple 15, Banana 0.
        String[] used = {"banana", "0", "cherry", "10", "apple", "15", "cherry", "10"};
        for (int i = 0; i < used.length; i += 2) {
            shadowOf((UsageStatsManager) screen.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                            .setPackageName("com.example." + used[i]).setFirstTimeStamp(now - (i < 6 ? 1 : 30) * hour)
                            .setLastTimeStamp(now - (i < 6 ? 0 : 20) * hour)
                            .setTotalTimeInForeground(Long.parseLong(used[i + 1]) * 60000).build());
        }
        // With access granted, focus shows the frequent-apps view. It lists apps by foreground
        // time and leaves out Banana's zero.
        focusSearch.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.freq_used_apps).getVisibility());
        assertEquals("cherry apple", labels());
        shadowOf(grid()).performItemClick(0);
        assertEquals("com.example.cherry", started().getComponent().getPackageName());
    }

    @Test
    public void longPressMenuRefreshSwipeAndBack() {
        openInstalledApps();
        // Long-pressing position 1, Banana, opens its popup menu.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(1), 1, 0);
        clickMenu(R.string.add_to_apps_hub);
        // Adding to the apps hub appends Banana's key with its ";" separator.
        assertTrue(prefs(PreferenceKeys.APPS_HUB_PREFS).getString(PreferenceKeys.APPS_HUB_KEY, "")
                .contains(key("banana") + ";"));

        // The refresh swipe (down) rereads the hidden apps and reloads the grid
        hide(key("apple") + ";");
        // The grid's parent is the view that takes the pull-to-refresh touch events.
        View swipeArea = (View) grid().getParent();
        long t = SystemClock.uptimeMillis();
        // 300 dp is converted to pixels so the drag covers the same distance on any density.
        float y = 300 * screen.getResources().getDisplayMetrics().density;
        // Down, a move halfway, then up at the full distance, all with timestamps 20 ms apart.
        swipeArea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        swipeArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y / 2, 0));
        swipeArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, y, 0));
        // Apple is now hidden too, so the reloaded grid shows only Banana and cherry.
        waitFor(() -> labels().equals("Banana cherry"));

        // Back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
