/*
 * Drives the home screen's gesture layer with synthetic touch events and checks which screen or
 * service each gesture starts, along with the settings screen that picks each gesture's action.
 * setUp resets launcher state, installs one app, starts home and clears anything already started,
 * so started() reports only what a test triggers. The touch helpers share one event clock (down,
 * now) that advances 50 ms per event, and each gesture ends with settle(), which idles the main
 * looper for one second. started() takes the next activity first, then the next service, and
 * renders it as a simple class name plus sorted extras.
 */
package helpers;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import activities.BaseLauncherActivity;
import activities.GesturesSettingsActivity;
import activities.HomeActivity;
import activities.LauncherTestSupport;

import com.mralshahawy.symbianbellelauncher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static activities.BaseLauncherActivity.folderLabelPrefs;
import static activities.BaseLauncherActivity.actionsPrefs;
import static activities.BaseLauncherActivity.appsHubPrefs;
import static android.view.MotionEvent.*;
import static helpers.PreferenceKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home gestures (job 3) and their settings (job 13); touches go to the gesture layer, 720 x 1280 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeGesturesTest {
    /**
     * Flattened package/class form of the app installed in setUp, stored as a gesture's action
     * value.
     */
    private static final String NOTES = "com.example.notes/com.example.notes.Main";
    /**
     * Start of started()'s rendering of the accessibility service intent; each system action adds
     * one more true extra and the closing brace, and TreeMap order puts PerformGlobalAction first.
     */
    private static final String SVC = "AccessibilitySVC{PerformGlobalAction=true, ";
    /**
     * Pointer index 1 is packed into the index bits, so the event says the second pointer went
     * down: ACTION_POINTER_DOWN (5) | 1 << 8 = 261.
     */
    private static final int POINTER_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);
    private HomeActivity home;
    private SwipeDetectorHomescreen layer;
    /**
     * down is the time of the current gesture's ACTION_DOWN and now is the time of the next event;
     * both persist across gestures so event times never go backwards.
     */
    private long down, now;

    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
        LauncherTestSupport.installLauncherApp("com.example.notes", "Notes");
        home = LauncherTestSupport.startHome().get();
        // findViewById's generic result is cast to SwipeDetectorHomescreen on assignment, so any
        // other view type here throws ClassCastException.
        layer = home.findViewById(R.id.homescreen_framelayout);
        // Anything home started while starting up is cleared so started() cannot report it in a
        // test.
        shadowOf(getApplication()).clearNextStartedActivities();
        shadowOf(getApplication()).clearStartedServices();
    }

    @Test
    public void chooserSetsTheActionTheHomeGestureThenRuns() {
        // Stored beforehand so the settings list must show a stored app by its label, Notes.
        actionsPrefs.edit().putString(DOUBLE_TAP_KEY, NOTES).commit();
        GesturesSettingsActivity settings = openSettings();
        // Each row's first child is the gesture name and its second child is the current action;
        // the value view's grandparent holds all the rows.
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.swipe_up_txtview).getParent().getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            shown.append(((TextView) row.getChildAt(0)).getText()).append(": ")
                    .append(((TextView) row.getChildAt(1)).getText()).append("; ");
        }
        assertEquals("Swipe up: Installed apps; Swipe down: Notifications; Swipe left: Home screen apps hub; "
                + "Swipe right: Recently used apps; Swipe up with two fingers: Quick settings; "
                + "Swipe down with two fingers: Recent screens; Swipe left with two fingers: Newly installed apps; "
                + "Swipe right with two fingers: Frequently used apps; Long tap: Options menu; Double tap: Notes; "
                + "Pinch in: Show or hide widgets and shortcuts; Pinch out: Launcher settings; ", shown.toString());

        ListView chooser = openChooser(settings, R.id.swipe_up_txtview);
        // Position 8 is the apps hub entry; index 8 of the values array in
        // everyChooserEntryStoresItsValueAndThePickersStoreThePick is ACTION_APPS_HUB.
        chooser.performItemClick(null, 8, 8);
        assertEquals(settings.getString(R.string.homescreen_apps_hub), text(settings, R.id.swipe_up_txtview));

        // An upward fling from y 900 to 300 at mid-width is swipe up, which now opens the hub
        // instead of installed apps.
        fling(360, 900, 360, 300);
        assertEquals("HomeAppsHubActivity{Starter=}", started());
    }

    @Test
    public void eachHomeGestureRunsItsDefaultAction() {
        fling(360, 900, 360, 300);
        assertEquals("InstalledAppsActivity{Starter=}", started());
        fling(360, 300, 360, 900);
        assertEquals(SVC + "SystemNotifications=true}", started());
        // Right to left from x 600 to 100 is swipe left; the next fling reverses it.
        fling(600, 640, 100, 640);
        assertEquals("HomeAppsHubActivity{Starter=}", started());
        fling(100, 640, 600, 640);
        assertEquals(list(RECENT_APPS_PREFS, RECENT_APPS_KEY, "Recently used apps"), started());
        // Both fingers move 400 px up, a two-finger swipe up.
        twoFingers(0, -400);
        assertEquals(SVC + "SystemQuickSettings=true}", started());
        twoFingers(0, 400);
        assertEquals(SVC + "SystemRecentAppsMenu=true}", started());
        twoFingers(-300, 0);
        assertEquals(list(NEW_APPS_PREFS, NEW_APPS_KEY, "Newly installed apps"), started());
        twoFingers(300, 0);
        // The two-finger right swipe opens installed apps with a starter extra, unlike swipe up,
        // whose starter is empty.
        assertEquals("InstalledAppsActivity{Starter=" + STARTER_INSTALLED_APPS + "}", started());
        // A two-finger tap runs nothing, whatever swipe came before it
        touch(ACTION_DOWN, 260, 640);
        // The second finger at x 460 goes down and up without moving, so no distance is covered.
        touch(POINTER_DOWN, 260, 640, 460, 640);
        touch(POINTER_UP, 260, 640, 460, 640);
        touch(ACTION_UP, 260, 640);
        settle();
        assertNull(started());
        // Double tap defaults to locking the screen through the accessibility service.
        doubleTap();
        assertEquals(SVC + "SystemLockScreen=true}", started());

        // Long tap defaults to the options menu, so a newer dialog than this one must appear.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        longPress();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The detector calls a spread of the fingers "pinch in" and a squeeze "pinch out".
        pinch(0.4f, 1f);
        // The widget toggle is a static flag on BaseLauncherActivity and shows a toast instead of
        // starting a screen.
        assertTrue(BaseLauncherActivity.widgetsHidden);
        assertEquals(home.getString(R.string.hiding_widgets_shortcuts), ShadowToast.getTextOfLatestToast());
        pinch(1f, 0.4f);
        assertEquals("SettingsActivity{}", started());
        // The squeeze starts only settings; nothing else is queued.
        assertNull(started());
    }

    @Test
    public void storedAppFolderAndListOpenAndActionsLockFor500Ms() {
        // A folder action value is a key into folderLabelPrefs, and its label becomes the list's
        // title.
        folderLabelPrefs.edit().putString("sbl.folder.3", "Games").commit();
        // Each case pairs a stored long-press value with the rendering expected: an app opens its
        // own activity, a folder opens a list over APPS_HUB_PREFS, and hidden apps opens a list
        // over HIDDEN_APPS_PREFS.
        String[][] cases = {{NOTES, "Main{}"},
                {"sbl.folder.3", list(APPS_HUB_PREFS, "sbl.folder.3", "Games")},
                {ACTION_HIDDEN_APPS, list(HIDDEN_APPS_PREFS, HIDDEN_APPS_KEY, "Hidden apps")}};
        for (String[] c : cases) {
            actionsPrefs.edit().putString(LONG_PRESS_KEY, c[0]).commit();
            longPress();
            assertEquals(c[1], started());
        }
        // An app opened by a gesture is recorded as its component followed by ';'; only Notes was
        // opened, so only it is listed.
        assertEquals(NOTES + ";", getApplication().getSharedPreferences(RECENT_APPS_PREFS, 0).getString(RECENT_APPS_KEY, ""));

        // With no settle between calls, ACTION_NONE starts nothing and takes no lock, the hub
        // starts, and the installed-apps call falls inside the 500 ms lock the hub began, so it is
        // dropped.
        layer.performAction(ACTION_NONE);
        layer.performAction(ACTION_APPS_HUB);
        layer.performAction(ACTION_INSTALLED_APPS);
        assertEquals("HomeAppsHubActivity{Starter=}", started());
        assertNull(started());
        // Advancing the looper 500 ms ends the lock, so the same call now runs.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        layer.performAction(ACTION_INSTALLED_APPS);
        assertEquals("InstalledAppsActivity{Starter=}", started());
    }

    @Test
    public void everyChooserEntryStoresItsValueAndThePickersStoreThePick() {
        // The folder must be in the apps hub and have a label for the folder picker to offer it as
        // Games.
        appsHubPrefs.edit().putString(APPS_HUB_KEY, "sbl.folder.3;").commit();
        folderLabelPrefs.edit().putString("sbl.folder.3", "Games").commit();
        GesturesSettingsActivity settings = openSettings();
        // values[i] is what choosing the chooser's i-th entry must store; entries 1 and 2 open an
        // app picker and a folder picker instead of storing at once.
        String[] values = {ACTION_NONE, NOTES, "sbl.folder.3", ACTION_HIDDEN_APPS, ACTION_RECENT_APPS,
                ACTION_NEW_APPS, ACTION_FREQUENT_APPS, ACTION_INSTALLED_APPS, ACTION_APPS_HUB,
                ACTION_LAUNCHER_SETTINGS, ACTION_OPTIONS_MENU, ACTION_TOGGLE_HOMESCREEN, ACTION_LOCK_SCREEN,
                ACTION_RECENT_SCREENS, ACTION_NOTIFICATIONS, ACTION_QUICK_SETTINGS};
        for (int i = 0; i < values.length; i++) {
            ListView chooser = openChooser(settings, R.id.pinch_out_txtview);
            // A fixed entry shows the chooser's own item text; a picked app or folder shows its
            // label.
            String label = i == 1 ? "Notes" : i == 2 ? "Games" : chooser.getAdapter().getItem(i).toString();
            chooser.performItemClick(null, i, i);
            if (i == 1 || i == 2) {
                // The picker dialog's custom panel holds the GridView as its first child.
                GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog()
                        .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
                // Lets the grid's adapter load and lay out its children before they are counted.
                ShadowLooper.idleMainLooper();
                assertTrue(grid.getChildCount() > 0);
                int pos = 0;
                while (!((AppEntry) grid.getAdapter().getItem(pos)).label.equals(label)) pos++;
                grid.performItemClick(null, pos, pos);
            }
            assertEquals(values[i], actionsPrefs.getString(PINCH_OUT_KEY, null));
            assertEquals(label, text(settings, R.id.pinch_out_txtview));
        }
    }

    @Test
    public void unknownStoredValueRunsNothingAndShowsAsNone() {
        // One value that is no known action, and one component of an app that is not installed.
        for (String value : new String[]{"action_unknown", "com.example.gone/com.example.gone.Main"}) {
            actionsPrefs.edit().putString(SWIPE_UP_KEY, value).commit();
            fling(360, 900, 360, 300);
            assertNull(started());
            GesturesSettingsActivity settings = openSettings();
            assertEquals(settings.getString(R.string.none), text(settings, R.id.swipe_up_txtview));
        }
        // At least one of the two gestures tried to open an app and failed, leaving this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry! Failed to open application"));
    }

    private static GesturesSettingsActivity openSettings() {
        // A fresh settings activity each time, so it reads the preferences as they are now.
        return Robolectric.buildActivity(GesturesSettingsActivity.class).setup().get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Taps the gesture's row and returns the chooser's list
    private static ListView openChooser(android.app.Activity settings, int valueId) {
        ((View) settings.findViewById(valueId).getParent()).performClick();
        // The chooser is the latest dialog; any dialog other than androidx's AlertDialog throws
        // ClassCastException.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String list(String prefs, String key, String title) {
        // Keys appear in TreeMap order: uppercase Starter sorts before the lowercase keys.
        return "FolderAppsActivity{Starter=, folder_id=" + key + ", folder_title=" + title
                + ", shared_pref_name=" + prefs + "}";
    }

    // The next screen or service started, with its extras, or null
    private static String started() {
        // Activities are read before services; each call consumes the entry it returns.
        Intent intent = shadowOf(getApplication()).getNextStartedActivity();
        if (intent == null) intent = shadowOf(getApplication()).getNextStartedService();
        if (intent == null) return null;
        // TreeMap sorts the extras by key, so the string is stable; an intent with no extras
        // renders as "{}".
        TreeMap<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) extras.put(key, intent.getExtras().get(key));
        }
        String name = intent.getComponent().getClassName();
        // Text after the last dot is kept, so com.example.notes.Main renders as Main.
        return name.substring(name.lastIndexOf('.') + 1) + extras;
    }

    // Sends one event; xy holds each pointer's x and y. Events are 50 ms apart.
    private void touch(int action, float... xy) {
        // Pairs of values make pointers, so n is half the length.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so the second pair is always pointer 1, matching
            // POINTER_DOWN and POINTER_UP.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Only ACTION_DOWN resyncs the clock, to the later of real uptime and the last event time;
        // later events in the gesture keep this downTime.
        if (action == ACTION_DOWN) down = now = Math.max(now, SystemClock.uptimeMillis());
        // Zero meta and button state, precision 1 for x and y, device 0, no edge flags,
        // touchscreen source, no flags.
        layer.dispatchTouchEvent(MotionEvent.obtain(down, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Events of one gesture sit 50 ms apart: a fling's down, two moves and up span 150 ms.
        now += 50;
    }

    // Ends a gesture: waits out the 500 ms action lock and the two-finger window
    private static void settle() {
        // One second covers both the 500 ms lock and the two-finger window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void fling(float x1, float y1, float x2, float y2) {
        touch(ACTION_DOWN, x1, y1);
        // One midpoint move, then a move to the end, so the distance is covered between the down
        // and the last move, 100 ms apart.
        touch(ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(ACTION_MOVE, x2, y2);
        touch(ACTION_UP, x2, y2);
        settle();
    }

    // Both fingers move by (dx, dy), in two steps
    private void twoFingers(float dx, float dy) {
        // The first finger starts at (260, 640), and the second joins 200 px to its right.
        touch(ACTION_DOWN, 260, 640);
        for (int step = 0; step <= 3; step++) {
            // f is 0, 0.5, 1 and 1 for steps 0 to 3, so the second finger goes down at the start,
            // moves halfway and then fully, and lifts at the end.
            float f = Math.min(step, 2) / 2f;
            touch(step == 0 ? POINTER_DOWN : step == 3 ? POINTER_UP : ACTION_MOVE,
                    260 + dx * f, 640 + dy * f, 460 + dx * f, 640 + dy * f);
        }
        // The final up carries only the first pointer, at its end position.
        touch(ACTION_UP, 260 + dx, 640 + dy);
        settle();
    }

    // Two fingers on a diagonal through the centre, spread from / to that share of 600 x 1000 px
    private void pinch(float from, float to) {
        // With share s the fingers sit at (360 ∓ 300s, 640 ∓ 500s), a diagonal centred on (360,
        // 640), the centre of the 720 x 1280 px screen.
        touch(ACTION_DOWN, 360 - 300 * from, 640 - 500 * from);
        for (int step = 0; step <= 5; step++) {
            // f goes from 'from' to 'to' in quarters over steps 1 to 4; pinch(0.4f, 1f) gives 0.4,
            // 0.55, 0.7, 0.85, 1, 1.
            float f = from + (to - from) * Math.min(step, 4) / 4;
            touch(step == 0 ? POINTER_DOWN : step == 5 ? POINTER_UP : ACTION_MOVE,
                    360 - 300 * f, 640 - 500 * f, 360 + 300 * f, 640 + 500 * f);
        }
        touch(ACTION_UP, 360 - 300 * to, 640 - 500 * to);
        settle();
    }

    private void longPress() {
        touch(ACTION_DOWN, 360, 640);
        // The finger stays down through one second of looper time before it lifts.
        settle();
        touch(ACTION_UP, 360, 640);
        settle();
    }

    private void doubleTap() {
        // Down, up, down and up at the centre, 50 ms apart, with no looper idle in between.
        for (int i = 0; i < 4; i++) touch(i % 2 == 0 ? ACTION_DOWN : ACTION_UP, 360, 640);
        settle();
    }
}
