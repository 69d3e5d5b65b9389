/*
 * Drives HomeActivity under Robolectric to check its first-run setup screens, taskbar buttons,
 * back-press handling, promo links, and the rate and default-launcher prompts. Each test resets
 * the launcher's static state and starts the home activity. It then clicks views or dialog buttons
 * and reads back the intents the activity started, the toasts it showed and the preferences it
 * saved. Helpers make another app resolve a given intent in the shadow package manager. They also
 * drain the started-activity queue so each check sees only its own launch, and they press buttons
 * on the latest dialog and then run pending main-looper work.
 */
package activities;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.TimeUnit;

import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Jobs 1, 2 and 22: first-run screens, taskbar and home controls, prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobsTest {
    /**
     * Settings-preference keys that hold the rate and default-launcher countdowns; the tests seed
     * them and read them back directly.
     */
    private static final String RATE = "Ask_Rate_Count", DEFAULT = "Check_Default_Launcher_Count";
    /**
     * Shadow package manager, used to add activities that resolve an intent and to switch system
     * features such as telephony on and off.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    /**
     * The same settings file the activity writes, read to check which choices it saved.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences(PreferenceKeys.SETTINGS_PREFS, 0);
    private HomeActivity home;

    /** A device whose framework shows a navigation bar, which the host's does not. */
    @Implements(Resources.class)
    public static class NavigationBarResources extends ShadowResources {
        /**
         * The wrapped Resources instance, used to read entry names and to reach the unshadowed
         * getBoolean.
         */
        @RealObject Resources real;

        /**
         * Answers true for the framework's config_showNavigationBar entry, so the activity sees a
         * navigation bar and offers to hide it. Every other id goes through the reflector to the
         * real method, which keeps the call from re-entering this shadow.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            return "config_showNavigationBar".equals(real.getResourceEntryName(id))
                    || reflector(ResourcesReflector.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    @Before
    public void setUp() {
        // Fields such as BaseLauncherActivity.appsByKey and the hide flags are static and outlive
        // an activity, so they are reset before every test.
        LauncherTestSupport.resetLauncherState();
    }

    /** Lets another app's activity resolve the action (with this data scheme, if any). */
    private void resolve(String action, String scheme, String... categories) {
        // The class name joins action and scheme, so each pair gets its own handler; a null scheme
        // gives a name ending in the text null.
        ComponentName handler = new ComponentName("com.example.handler", action + scheme);
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Without a scheme the filter matches only intents that carry no data, such as a plain
        // ACTION_DIAL.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        for (String category : categories) {
            filter.addCategory(category);
        }
        pm.addIntentFilterForActivity(handler, filter);
    }

    /** The last activity started since the previous call, or null. */
    private Intent started() {
        // Keeps the first intent the shadow hands back, then empties the queue so the next call
        // sees only later launches.
        Intent last = shadowOf(home).getNextStartedActivity();
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        // Null when nothing was started, which the dialer check relies on.
        return last;
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private static AlertDialog dialog() {
        // The cast holds only while the latest dialog is an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling lets work posted by the button's handler, such as starting an activity or saving
        // preferences, finish before the asserts run.
        ShadowLooper.idleMainLooper();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void assertToast(int id) {
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = NavigationBarResources.class)
    public void firstRunScreensSaveTheirSettingsOnceAndEndInSupportDialog() {
        // The daily wallpaper box starts a download: this machine, not the outside server
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceKeys.SETTINGS_PREFS, 0).edit()
                .putString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY, "http://127.0.0.1:9").commit();
        // The controller is kept so this instance can be destroyed before the second start.
        ActivityController<HomeActivity> controller = startHome();
        home = controller.get();
        ViewGroup first = home.findViewById(R.id.homescreen_config_first_screen);
        assertEquals(View.VISIBLE, first.getVisibility());
        int[] boxes = {R.id.homescreen_config_hide_navigationbar, R.id.homescreen_config_hide_taskbar,
                R.id.homescreen_config_hide_statusbar, R.id.homescreen_config_wallpaper,
                R.id.homescreen_config_auto_generate_theme_color};
        // One click each turns all five boxes on. The extra click that follows turns the
        // theme-colour box off again, so it ends after two clicks.
        for (int box : boxes) {
            CheckBox checkBox = home.findViewById(box);
            assertEquals(View.VISIBLE, checkBox.getVisibility());
            checkBox.performClick();
        }
        // Theme colour from the wallpaper: on (it asks for storage access), then off again
        click(boxes[4]);

        // The last child of each setup screen moves forward: on the first it shows the second
        // screen, and on the second it ends setup and shows the support dialog.
        first.getChildAt(first.getChildCount() - 1).performClick();
        ViewGroup second = home.findViewById(R.id.homescreen_config_second_screen);
        assertEquals(View.VISIBLE, second.getVisibility());
        second.getChildAt(second.getChildCount() - 1).performClick();
        assertEquals(text(R.string.your_support_is_needed_msg), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive answer of the support dialog opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());

        // Destroying the activity and clearing static state means the second start sees only what
        // setup saved in preferences. Both screens being gone proves setup is not offered again.
        controller.pause().stop().destroy();
        LauncherTestSupport.resetLauncherState();
        home = startHome().get();
        assertEquals(View.GONE, home.findViewById(R.id.homescreen_config_first_screen).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.homescreen_config_second_screen).getVisibility());
        // Four boxes were clicked once and stay on; the theme-colour box was clicked twice, so
        // autoThemeColor is false.
        assertTrue(BaseLauncherActivity.hideNavigationBar && BaseLauncherActivity.hideTaskbar
                && BaseLauncherActivity.hideStatusBar && BaseLauncherActivity.dailyWallpaperEnabled);
        assertFalse(BaseLauncherActivity.autoThemeColor);
        // With hideTaskbar set, the title bar layout is gone from the start.
        assertEquals(View.GONE, home.titleBarLayout.getVisibility());
        // The hide-navigation flag is set only because the NavigationBarResources shadow reports a
        // navigation bar.
        assertTrue((home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void taskbarOptionsBackPressAndPromosStartWhatTheyName() {
        // The stored shortcut list is comma-separated with a trailing comma; its one entry becomes
        // the first child of homescreenLayout.
        installLauncherApp("com.example.notes", "Notes");
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceKeys.APPS_HUB_PREFS, 0).edit()
                .putString(PreferenceKeys.HOMESCREEN_SHORTCUTS, "com.example.notes/com.example.notes.Main,").commit();
        home = startHome().get();
        // A launch that no activity resolves shows its failure toast
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Telephony is on, but no activity resolves a dial intent yet, so nothing starts and the
        // failure toast shows.
        click(R.id.tb_call_btn);
        assertNull(started());
        assertToast(R.string.failed_to_open_phone_dialer);
        // The same three actions are expected later, in this order, from the options menu items.
        String[] actions = {Intent.ACTION_CHOOSER, Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, Settings.ACTION_SETTINGS};
        for (String action : actions) {
            resolve(action, null);
        }
        resolve(Intent.ACTION_DIAL, null);
        resolve(Intent.ACTION_WEB_SEARCH, null);
        resolve(Intent.ACTION_VIEW, "mailto");
        resolve(Intent.ACTION_VIEW, "market");

        // With telephony the call button dials. After telephony is switched off it falls back to a
        // mailto: view intent.
        click(R.id.tb_call_btn);
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        click(R.id.tb_call_btn);
        assertEquals("mailto:", started().getDataString());
        // The search button sends a generic web search until the Google search app is installed,
        // then it targets that package.
        click(R.id.tb_search_btn);
        assertEquals(Intent.ACTION_WEB_SEARCH, started().getAction());
        installLauncherApp("com.google.android.googlequicksearchbox", "Search");
        click(R.id.tb_search_btn);
        assertEquals("com.google.android.googlequicksearchbox", started().getComponent().getPackageName());
        click(R.id.tb_installed_apps_btn);
        assertEquals(InstalledAppsActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.homescreen_tb_show_appshub);
        assertEquals(HomeAppsHubActivity.class.getName(), started().getComponent().getClassName());
        View shortcut = home.homescreenLayout.getChildAt(0);
        // Each long click toggles the home-screen shortcuts and shows the matching toast: first
        // hiding, then showing.
        home.findViewById(R.id.homescreen_tb_show_appshub).performLongClick();
        assertToast(R.string.hiding_widgets_shortcuts);
        assertEquals(View.GONE, shortcut.getVisibility());
        home.findViewById(R.id.homescreen_tb_show_appshub).performLongClick();
        assertToast(R.string.showing_widgets_shortcuts);
        assertEquals(View.VISIBLE, shortcut.getVisibility());

        // The options dialog: add widget (for result 1648), change wallpaper, launcher settings
        for (int item = 0; item < 3; item++) {
            click(R.id.tb_options_btn);
            // The dialog's custom frame holds the list of options as its first child.
            ListView list = (ListView) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
            if (item == 0) {
                // peek keeps the intent queued, so started() below still sees it.
                assertEquals(1648, shadowOf(home).peekNextStartedActivityForResult().requestCode);
            }
            Intent intent = started();
            // The wallpaper item starts a chooser, and the set-wallpaper intent sits inside it
            // under EXTRA_INTENT.
            if (item == 1) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // The expected value is picked by item: a class name for items 0 and 2, the wrapped
            // action for item 1.
            assertEquals(new String[]{SelectWidgetActivity.class.getName(), Intent.ACTION_SET_WALLPAPER,
                    SettingsActivity.class.getName()}[item], item == 1 ? intent.getAction() : intent.getComponent().getClassName());
        }
        // The options menu: change wallpaper, manage apps, system settings
        RoboMenu menu = new RoboMenu(home);
        // Filling a RoboMenu gives real MenuItems to pass to onOptionsItemSelected.
        home.onCreateOptionsMenu(menu);
        for (int i = 0; i < 3; i++) {
            // Each item reports that it was handled and starts the action at the same index of
            // actions.
            assertTrue(home.onOptionsItemSelected(menu.getItem(i)));
            assertEquals(actions[i], started().getAction());
        }

        // Two back presses within half a second hide the taskbar, two more show it
        home.onBackPressed();
        home.onBackPressed();
        // The second press falls inside the half-second window, so the taskbar hides and the
        // double-tap tip is shown.
        assertEquals(View.GONE, home.titleBarLayout.getVisibility());
        assertToast(R.string.tip_double_tap_back_btn);
        // Waiting 600 ms closes the window, so the next press counts as a first press and changes
        // nothing, as the next assert checks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertEquals(View.GONE, home.titleBarLayout.getVisibility());
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.titleBarLayout.getVisibility());
        // Showing the taskbar saves HIDE_TASKBAR as false; the default of true makes a missing key
        // fail the assert.
        assertFalse(settings.getBoolean(PreferenceKeys.HIDE_TASKBAR, true));

        int[] promos = {R.id.img_nestedfolders_gplink, R.id.img_floatingwidgets_gplink, R.id.img_twittertrendshub_gplink};
        String[] apps = {"appsnestedfolders", "floatingwidgets", "toneadjuster"};
        // Each promo image opens the store details page for the package suffix at the same index.
        for (int i = 0; i < 3; i++) {
            click(promos[i]);
            assertEquals("market://details?id=com.mralshahawy." + apps[i], started().getDataString());
        }
        // After the promo launches, the latest toast is the thank-you.
        assertToast(R.string.thank_you_for_your_support);
    }

    @Test
    public void rateAndDefaultLauncherCountdownsAskThenFollowTheAnswer() {
        resolve(Intent.ACTION_VIEW, "market");
        // A rate count of 1 means one more start before asking.
        settings.edit().putInt(RATE, 1).commit();
        ActivityController<HomeActivity> controller = startHome();
        home = controller.get();
        // Starting the activity counts down from 1 to 0 without showing a dialog; the prompt waits
        // for a later resume.
        assertEquals(0, settings.getInt(RATE, 9));
        assertNull(ShadowDialog.getLatestDialog());
        // Resuming with the count at 0 shows the rate prompt.
        controller.pause().resume();
        press(DialogInterface.BUTTON_POSITIVE);
        // Yes opens this launcher's own store page.
        assertEquals("market://details?id=" + home.getPackageName(), started().getDataString());
        controller.pause().resume();
        // After a yes the count is -1, and the prompt no longer comes back.
        assertEquals(-1, settings.getInt(RATE, 9));
        settings.edit().putInt(RATE, 0).commit();
        controller.pause().resume();
        // The neutral answer puts the count back to 14.
        press(DialogInterface.BUTTON_NEUTRAL);
        controller.pause().resume();
        assertEquals(14, settings.getInt(RATE, 9));

        // Another app becomes the default home: its countdown starts
        resolve(Intent.ACTION_MAIN, null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        controller.pause().resume();
        // Once another app resolves the home intent, the default-launcher countdown starts at 5.
        assertEquals(5, settings.getInt(DEFAULT, 9));
        // A component of this app's package whose enabled state is recorded when an activity is
        // started.
        final ComponentName fake = new ComponentName(home, FakeLauncherActivity.class);
        final int[] fakeStateAtLaunch = {0};
        // Registered with the instrumentation, the monitor records the fake component's state on
        // each activity start. Returning null lets the start go on as normal.
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                fakeStateAtLaunch[0] = home.getPackageManager().getComponentEnabledSetting(fake);
                return null;
            }
        });
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        // No sets the count to -1 and shows a toast pointing to the system settings; the neutral
        // answer and yes both set it back to 5.
        int[] countsAfterNextResume = {-1, 5, 5};
        for (int i = 0; i < 3; i++) {
            // Each round forces the count to 0, so the next resume shows the prompt again.
            settings.edit().putInt(DEFAULT, 0).commit();
            controller.pause().resume();
            assertEquals(text(R.string.set_belle_as_def_msg), message());
            press(answers[i]);
            controller.pause().resume();
            assertEquals(countsAfterNextResume[i], settings.getInt(DEFAULT, 9));
            if (i == 0) {
                assertToast(R.string.change_def_launcher_via_settings);
            }
        }
        // After yes, a home-category intent is started and a toast asks the user to pick this
        // launcher always.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        assertToast(R.string.select_belle_always);
        // The fake component was enabled at the moment of that start and is back to its default
        // state afterwards.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, fakeStateAtLaunch[0]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, home.getPackageManager().getComponentEnabledSetting(fake));
    }
}
