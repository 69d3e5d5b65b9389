/*
 * Robolectric tests for the apps hub, folder screens and the hidden-apps list. They work by
 * driving the UI and then checking the lists stored in SharedPreferences. setUp installs six apps
 * and seeds the hub with a folder and two apps. The static helpers tap views, popup rows and
 * picker dialogs, send synthetic drag and fling events, and wait for background loads by polling
 * the main looper. Most assertions compare stored strings built by list(), so they depend on the
 * exact order the screens write keys in.
 */
package activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static helpers.PreferenceKeys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsHubJobsTest {
    /**
     * App keys take the form "package/activity" for the installed packages a to e. F is the folder
     * key that setUp stores in the hub.
     */
    static final String A = "a/a.Main", B = "b/b.Main", C = "c/c.Main", D = "d/d.Main", E = "e/e.Main", F = "sbl.folder.0";
    HomeActivity home;

    @Before
    public void setUp() {
        // Clears the state left by earlier tests before anything is installed, so each test starts
        // from the same seeded data.
        LauncherTestSupport.resetLauncherState();
        String[] labels = {"Alpha", "Beta", "Gamma", "Delta", "Eps", "Zeta"};
        for (int i = 0; i < 6; i++) {
            // Packages a to f get the labels Alpha to Zeta, and the third value grows with i (1000
            // to 6000). The first test expects the new-apps list to run from Zeta down to Beta.
            LauncherTestSupport.installLauncherApp("" + (char) ('a' + i), labels[i], 1000 * (i + 1), 1000);
        }
        // The hub holds F, A and B, and folder F holds C. The counter of 1 makes the next created
        // folder "sbl.folder.1", as hubMenusSwipesAndStoredOrder asserts.
        sp(APPS_HUB_PREFS).edit().putString(APPS_HUB_KEY, list(F, A, B)).putString(F, list(C)).putInt(FOLDER_COUNTER_KEY, 1).commit();
        sp(FOLDER_LABELS_PREFS).edit().putString(F, "Work").commit();
        home = LauncherTestSupport.startHome().get();
    }

    static SharedPreferences sp(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static String stored(String prefs, String key) {
        return sp(prefs).getString(key, "");
    }

    static String hub(String key) {
        return stored(APPS_HUB_PREFS, key);
    }

    /**
     * Every key ends with ";", for example list(F, A) gives "sbl.folder.0;a/a.Main;", and no keys
     * gives ";".
     */
    static String list(String... keys) {
        return String.join(";", keys) + ";";
    }

    static List<String> labels(List<AppEntry> apps) {
        return apps.stream().map(app -> app.label).collect(Collectors.toList());
    }

    /**
     * Runs only the main-looper tasks due within the next 20 ms of the simulated clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls at most 200 times, 10 ms apart, running posted UI work each time. The final assert
     * fails the test if the condition never becomes true.
     */
    static void poll(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the screens' background loads have run, leaving what they post to the UI thread. */
    static void awaitLoads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time in order, so this latch opens only after the
        // loads queued before it have finished. Their posted results stay unrun until the looper
        // is idled.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Takes the intent that from started, checks its target class, starts that activity with the
     * same intent, and waits until its adapters exist. For the hub, the new-apps adapter is not
     * needed when that section is hidden.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof FolderAppsActivity) {
            poll(() -> ((FolderAppsActivity) activity).appAdapter != null);
        } else if (activity instanceof HomeAppsHubActivity) {
            HomeAppsHubActivity hub = (HomeAppsHubActivity) activity;
            poll(() -> hub.favoriteAppsAdapter != null && (hub.newInstalledAppsHidden || hub.newInstalledAppsAdapter != null));
        }
        return activity;
    }

    HomeAppsHubActivity openHub() {
        home.findViewById(R.id.homescreen_tb_show_appshub).performClick();
        return next(home, HomeAppsHubActivity.class);
    }

    /**
     * The position doubles as the item id. A long press calls the listener directly, because a
     * synthetic click cannot trigger it.
     */
    static void click(AdapterView<?> grid, int position, boolean longPress) {
        View child = grid.getChildAt(position);
        if (longPress) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, child, position, position);
        } else {
            grid.performItemClick(child, position, position);
        }
        idle();
    }

    /**
     * Searches the most recent popup for the row whose pack_label matches the string resource,
     * clicks it, and fails with the label text when no row matches.
     */
    static void tap(int label) {
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.pack_label)).getText().toString().equals(str(label))) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail(str(label));
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Ticks every item in the latest picker dialog whose label is in labels, then confirms with
     * the positive button.
     */
    static void pick(String... labels) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            if (List.of(labels).contains(((AppEntry) grid.getItemAtPosition(i)).label)) {
                grid.performItemClick(null, i, i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A drag of an app or folder that starts, drops at (1, y) of target and ends: true when the drop is taken. */
    static boolean drop(View target, float y, String key, int source, Object from) {
        Intent drag = ((BaseLauncherActivity) target.getContext()).buildAppIntent(key.split("/")[0],
                key.contains("/") ? key.split("/")[1] : "", key.contains("/") ? TYPE_APP : TYPE_FOLDER, source);
        ClipData clip = ClipData.newIntent(DRAG_LABEL, drag);
        boolean taken = false;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            boolean result = target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(1).setY(y)
                    .setLocalState(from).setClipData(clip).setClipDescription(clip.getDescription()).build());
            // Only the drop event's result counts, so a target that accepts the drag start but
            // refuses the drop returns false.
            taken |= action == DragEvent.ACTION_DROP && result;
        }
        idle();
        return taken;
    }

    /**
     * The finger goes down at (100, 100), passes the halfway point after 10 ms and lifts at the
     * full offset after 20 ms. The short duration gives the detector enough speed to report a
     * fling.
     */
    static void fling(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void hubShowsSectionsOpensFoldersAndApps() throws InterruptedException {
        // Turns on the recent-apps section and makes B the only recent app.
        sp(COLOR_PREFS).edit().putBoolean(HIDE_RECENT_APPS, false).commit();
        sp(RECENT_APPS_PREFS).edit().putString(RECENT_APPS_KEY, list(B)).commit();
        HomeAppsHubActivity hub = openHub();
        poll(() -> hub.recentUsedAppsAdapter != null);
        // Favourites follow the stored order, with the folder shown by its label rather than its
        // key.
        assertEquals(List.of("Work", "Alpha", "Beta"), labels(hub.favoriteApps));
        assertEquals(List.of("Zeta", "Eps", "Delta", "Gamma", "Beta"), labels(hub.newInstalledApps));
        assertEquals(List.of("Beta"), labels(hub.recentUsedApps));

        click(hub.favoriteAppsGridView, 0, false);
        // Tapping the folder passes its label to the folder screen and finishes the hub.
        assertEquals("Work", shadowOf(hub).peekNextStartedActivity().getStringExtra("folder_title"));
        assertTrue(hub.isFinishing());
        FolderAppsActivity folder = next(hub, FolderAppsActivity.class);
        assertEquals(List.of("Gamma"), labels(folder.apps));
        folder.onBackPressed();
        HomeAppsHubActivity again = next(folder, HomeAppsHubActivity.class);
        // An apps-changed broadcast reloads the hub; a tap before the new list is shown opens the app shown
        sp(APPS_HUB_PREFS).edit().putString(APPS_HUB_KEY, list(F, B, A)).commit();
        again.statusReceiver.onReceive(again, new Intent().putExtra("Status", STATUS_APPS_CHANGED));
        // The reload has run but its new list is not yet shown, so position 1 still holds Alpha,
        // and tapping it starts a.Main.
        awaitLoads();
        click(again.favoriteAppsGridView, 1, false);
        assertEquals("a.Main", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The opened app is put in front of the existing recent list.
        assertEquals(list(A, B), stored(RECENT_APPS_PREFS, RECENT_APPS_KEY));
        assertTrue(again.isFinishing());
    }

    @Test
    public void hubMenusSwipesAndStoredOrder() {
        // Assigns F to the swipe-up gesture, so the removal below can be checked to clear that
        // gesture.
        sp(ACTIONS_PREFS).edit().putString(SWIPE_UP_KEY, F).commit();
        HomeAppsHubActivity hub = openHub();
        View menu = hub.findViewById(R.id.homescreen_appshub_settings);
        menu.performClick();
        tap(R.string.hide_new_apps_mnu);
        menu.performClick();
        tap(R.string.show_recent_apps_mnu);
        assertTrue(sp(COLOR_PREFS).getBoolean(HIDE_NEW_APPS, false) && !sp(COLOR_PREFS).getBoolean(HIDE_RECENT_APPS, true));
        assertEquals(View.GONE, hub.findViewById(R.id.new_installed_apps_header).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.recent_used_apps_header).getVisibility());
        menu.performClick();
        tap(R.string.add_folder_apps_mnu);
        tap(R.string.add_multiple_apps_mnu);
        pick("Delta", "Gamma");
        // The picked apps are added after the existing favourites.
        assertEquals(list(F, A, B, D, C), hub(APPS_HUB_KEY));
        poll(() -> hub.favoriteApps.size() == 5);
        menu.performClick();
        tap(R.string.add_folder_apps_mnu);
        // The new folder takes the counter value, goes first and gets the label "Folder".
        tap(R.string.create_new_folder);
        assertEquals(list("sbl.folder.1", F, A, B, D, C), hub(APPS_HUB_KEY));
        assertEquals("Folder", hub.favoriteApps.get(0).label);

        // item menus: a folder goes with its contents, label and gesture slot; an app goes on the home screen
        idle();
        // After the new folder, position 1 is F, which this removal deletes.
        click(hub.favoriteAppsGridView, 1, true);
        tap(R.string.remove);
        assertEquals(list("sbl.folder.1", A, B, D, C), hub(APPS_HUB_KEY));
        assertFalse(sp(APPS_HUB_PREFS).contains(F) || sp(FOLDER_LABELS_PREFS).contains(F) || sp(ACTIONS_PREFS).contains(SWIPE_UP_KEY));
        idle();
        // Position 1 is now A.
        click(hub.favoriteAppsGridView, 1, true);
        tap(R.string.add_to_homescreen);
        assertEquals(A + ",", hub(HOMESCREEN_ITEMS_KEY));

        // the refresh swipe reloads what changed behind the screen; the sideways swipe cycles the hand mode
        View swipeArea = (View) hub.findViewById(R.id.homescreen_appshub_scrollview).getParent();
        // E is added to the stored list without the screen knowing, so only a reload can show it.
        sp(APPS_HUB_PREFS).edit().putString(APPS_HUB_KEY, E + ";" + hub(APPS_HUB_KEY)).commit();
        fling(swipeArea, 0, 300);
        // Six items: E, sbl.folder.1, A, B, D and C.
        poll(() -> hub.favoriteAppsGridView.getAdapter().getCount() == 6);
        assertEquals("Eps", hub.favoriteApps.get(0).label);
        fling(swipeArea, 250, 0);
        // One sideways swipe moves the one-hand setting from unset to 0.
        assertEquals(0, sp(SETTINGS_PREFS).getInt(ONE_HAND_RADIO, -1));

        // an opened app goes first in the recent list, which keeps ten
        String recent = "p0/x;p1/x;p2/x;p3/x;p4/x;p5/x;p6/x;p7/x;p8/x;";
        sp(RECENT_APPS_PREFS).edit().putString(RECENT_APPS_KEY, recent + "p9/x;").commit();
        click(hub.favoriteAppsGridView, 0, false);
        assertEquals(E + ";" + recent, stored(RECENT_APPS_PREFS, RECENT_APPS_KEY));
        menu.performClick();
        tap(R.string.hidden_apps_mnu);
        // The hidden-apps menu opens the folder screen with the hidden list's key as folder_id.
        assertEquals(HIDDEN_APPS_KEY, shadowOf(hub).getNextStartedActivity().getStringExtra("folder_id"));
    }

    @Test
    public void hubDropRules() {
        HomeAppsHubActivity hub = openHub();
        GridView favorites = hub.favoriteAppsGridView;
        // a new or recent app: inserted before a favourite app, copied into a folder
        assertTrue(drop(favorites.getChildAt(1), 1, C, SOURCE_NEW_APPS, 0));
        assertEquals(list(F, C, A, B), hub(APPS_HUB_KEY));
        // Child 0 is the folder. The recent app D is copied to the end of its contents, and the
        // hub list stays unchanged.
        drop(favorites.getChildAt(0), 1, D, SOURCE_RECENT_APPS, 0);
        assertEquals(list(C, D), hub(F));
        // a favourite on a favourite: moved there, forward and back
        idle();
        // C, at position 1, is dropped on B at position 3 and ends up after B. Dropping it on A at
        // position 1 brings it back to position 1.
        drop(favorites.getChildAt(3), 1, C, SOURCE_APPS_HUB, 1);
        assertEquals(list(F, A, B, C), hub(APPS_HUB_KEY));
        drop(favorites.getChildAt(1), 1, C, SOURCE_APPS_HUB, 3);
        assertEquals(list(F, C, A, B), hub(APPS_HUB_KEY));
        assertEquals(List.of("Work", "Gamma", "Alpha", "Beta"), labels(hub.favoriteApps));
        // a favourite app on a folder with copy off: moved into it; a folder on an app: nothing
        drop(favorites.getChildAt(0), 1, A, SOURCE_APPS_HUB, 2);
        assertEquals(list(F, C, B), hub(APPS_HUB_KEY));
        assertEquals(list(C, D, A), hub(F));
        idle();
        // Dropping the folder on app C at position 1 changes nothing.
        drop(favorites.getChildAt(1), 1, F, SOURCE_APPS_HUB, 0);
        assertEquals(list(F, C, B), hub(APPS_HUB_KEY));
        // on empty space: a favourite app moves last, a folder stays, a new app is appended
        View space = hub.findViewById(R.id.homescreen_appshub_scrollview);
        // Two pixels above the bottom of the scroll view is taken to be empty space below the
        // grid.
        drop(space, space.getHeight() - 2, C, SOURCE_APPS_HUB, 1);
        drop(space, space.getHeight() - 2, F, SOURCE_APPS_HUB, 0);
        drop(space, space.getHeight() - 2, E, SOURCE_NEW_APPS, 0);
        // C moved to the end, the folder kept its place and E was appended.
        assertEquals(list(F, B, C, E), hub(APPS_HUB_KEY));
        assertEquals(List.of("Work", "Beta", "Gamma", "Eps"), labels(hub.favoriteApps));
    }

    @Test
    public void folderRenamesEditsLaunchesAndGoesBack() throws InterruptedException {
        // The folder starts with C and then A.
        sp(APPS_HUB_PREFS).edit().putString(F, list(C, A)).commit();
        HomeAppsHubActivity hub = openHub();
        click(hub.favoriteAppsGridView, 0, false);
        FolderAppsActivity folder = next(hub, FolderAppsActivity.class);
        TextView title = folder.findViewById(R.id.folder_title);
        title.setText("Games");
        // The Done action saves the title as the folder label.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Games", stored(FOLDER_LABELS_PREFS, F));
        title.setText("");
        // An empty title is refused with a toast, and the saved label is put back in the field.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(str(R.string.folder_label_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Games", title.getText().toString());
        folder.findViewById(R.id.folder_settings).performClick();
        tap(R.string.rename_folder_mnu);
        assertTrue(title.isFocused());
        folder.findViewById(R.id.folder_settings).performClick();
        tap(R.string.add_multiple_apps_mnu);
        // The picked app is appended to the folder's contents.
        pick("Beta");
        assertEquals(list(C, A, B), hub(F));
        poll(() -> folder.apps.size() == 3);

        // drag within the folder, drop from outside, item menu
        drop(folder.appGrid.getChildAt(2), 1, C, SOURCE_DEFAULT, 0);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(folder.apps));
        // An app dragged in from the hub with no local state is inserted before the target, at the
        // front.
        drop(folder.appGrid.getChildAt(0), 1, D, SOURCE_APPS_HUB, null);
        assertEquals(list(D, A, B, C), hub(F));
        idle();
        click(folder.appGrid, 0, true);
        // D is appended to the hub. The remove below comes from the same item menu and takes D out
        // of the folder.
        tap(R.string.add_to_apps_hub);
        assertEquals(list(F, A, B, D), hub(APPS_HUB_KEY));
        tap(R.string.remove);
        assertEquals(list(A, B, C), hub(F));

        // an uninstalled app leaves the open folder
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_STATUS).putExtra("Status", STATUS_APPS_CHANGED).putExtra("Package", "b"));
        idle();
        assertEquals(List.of("Alpha", "Gamma"), labels(folder.apps));
        // Reopened with another folder: a tap before its list is shown opens the app shown
        sp(APPS_HUB_PREFS).edit().putString("sbl.folder.5", list(E)).commit();
        folder.onNewIntent(new Intent().putExtra("folder_id", "sbl.folder.5").putExtra("shared_pref_name", APPS_HUB_PREFS).putExtra("folder_title", "New"));
        awaitLoads();
        // The list of sbl.folder.5 is loaded but not yet shown, so position 1 is still Gamma,
        // which starts c.Main and heads the recent list. The click's idle then shows Eps.
        click(folder.appGrid, 1, false);
        assertEquals(List.of("Eps"), labels(folder.apps));
        assertEquals("c.Main", shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stored(RECENT_APPS_PREFS, RECENT_APPS_KEY).startsWith(C));
        // Back from a folder screen starts the hub again.
        folder.onBackPressed();
        next(folder, HomeAppsHubActivity.class);
    }

    @Test
    public void hiddenAppsAreEditedLeaveTheListsAndComeBack() {
        // A is hidden before the launcher restarts, so the restarted launcher loads it as hidden.
        sp(HIDDEN_APPS_PREFS).edit().putString(HIDDEN_APPS_KEY, list(A)).commit();
        LauncherTestSupport.resetLauncherState();
        home = LauncherTestSupport.startHome().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.showSetHiddenAppsDlg(null);
        FolderAppsActivity hidden = next(settings, FolderAppsActivity.class);
        assertEquals(List.of("Alpha"), labels(hidden.apps));
        hidden.findViewById(R.id.folder_settings).performClick();
        tap(R.string.edit_hidden_apps_mnu);
        // Beta is added to the hidden list, and Alpha and Beta then leave the hub.
        pick("Beta");
        assertEquals(list(A, B), stored(HIDDEN_APPS_PREFS, HIDDEN_APPS_KEY));
        poll(() -> hidden.apps.size() == 2);
        assertEquals(List.of("Work"), labels(openHub().favoriteApps));

        // the built-in lists are locked: no rename, no drag; the hidden list's remove unhides
        assertFalse(hidden.findViewById(R.id.folder_title).isEnabled());
        // The hidden list refuses drops, so the drop result is false.
        assertFalse(drop(hidden.appGrid.getChildAt(0), 1, C, SOURCE_DEFAULT, null));
        click(hidden.appGrid, 0, true);
        tap(R.string.unhide);
        assertEquals(list(B), stored(HIDDEN_APPS_PREFS, HIDDEN_APPS_KEY));
        assertEquals(List.of("Work", "Alpha"), labels(openHub().favoriteApps));
        // The recent-apps list opens in the folder screen with its settings button hidden.
        home.controller.openAppsList(RECENT_APPS_PREFS, RECENT_APPS_KEY, "", "");
        assertEquals(View.GONE, next(home, FolderAppsActivity.class).findViewById(R.id.folder_settings).getVisibility());
    }

    @Test
    public void hubSettingsBoxesChangeTheHub() {
        HomeAppsHubActivity hub = openHub();
        hub.findViewById(R.id.homescreen_appshub_settings).performClick();
        tap(R.string.apps_hub_settings_mnu);
        HomeAppsHubSettingsActivity settings = next(hub, HomeAppsHubSettingsActivity.class);
        // Each box is clicked once, flipping it from its current value. The assertions below show
        // the combined result.
        for (int id : new int[]{R.id.hs_show_apps_label, R.id.hs_copy_apps_folder, R.id.hs_ah_hide_newly_installed_apps, R.id.hs_ah_hide_recently_used_apps}) {
            settings.findViewById(id).performClick();
        }
        settings.onBackPressed();
        hub = next(settings, HomeAppsHubActivity.class);
        assertEquals(View.GONE, hub.favoriteAppsGridView.getChildAt(1).findViewById(R.id.item_app_label).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.new_installed_apps_header).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.recent_used_apps_header).getVisibility());
        // With copying now on, A is copied into the folder and stays in the hub.
        drop(hub.favoriteAppsGridView.getChildAt(0), 1, A, SOURCE_APPS_HUB, 1);
        assertEquals(list(F, A, B), hub(APPS_HUB_KEY));
        assertEquals(list(C, A), hub(F));
    }
}
