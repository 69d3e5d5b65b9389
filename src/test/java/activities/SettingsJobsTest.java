/*
 * Drives the settings screens through real taps and checks each result in three places: the
 * started intents, the saved preferences and the launcher's static fields. Each test first starts
 * the home screen, so the statics and preferences are loaded. Several tests then pause home,
 * change a setting and resume home, to check that the change takes effect on resume. The helpers
 * turn taps into touch events on a view, or on its list when the view is a list item, and read
 * colours back from icons and from the taskbar background.
 */
package activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.IconCache;
import helpers.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Package name of the fake icon pack that installIconPack registers; the pack's label is "Test
     * Icons".
     */
    private static final String PACK = "com.example.iconpack";
    private static final int GREEN = 0xFF00AA00;  // the pack's notes_icon.png
    private static final int BLUE = 0xFF2196F3;   // a colour picker preset
    private static final int WALLPAPER = 0xFF3060C8;
    /**
     * Denying or granting this permission decides whether auto colour can read the wallpaper.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main preferences file, where the settings screens save the values the asserts read back.
     */
    private final SharedPreferences main = app.getSharedPreferences(PreferenceKeys.MAIN_PREFS, 0);

    /** Robolectric keeps the wallpaper set, but under SDK 35 getDrawable() does not give it back as Android does. */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperReadBack extends ShadowWallpaperManager {
        /**
         * Returns the system wallpaper bitmap wrapped in a BitmapDrawable, or null when none has
         * been set; this is how the auto-colour test gets its wallpaper back.
         */
        @Implementation
        protected Drawable getDrawable() {
            Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return wallpaper == null ? null : new BitmapDrawable(null, wallpaper);
        }
    }

    /**
     * Starts each test from the declared static values, so a setting changed in one test cannot
     * leak into another.
     */
    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
    }

    /** Finger down and up (an item of a list or grid through its list), then what the view posts. */
    private static void tap(View view) {
        // The row of a list or grid sits inside an AdapterView that handles the touches itself, so
        // the events go to the parent at the row's centre in parent coordinates. Any other view
        // gets them at its own centre.
        boolean item = view.getParent() instanceof AdapterView;
        View target = item ? (View) view.getParent() : view;
        // Example: a row with left 0, top 120, width 200 and height 60 is touched at (100, 150) on
        // its list.
        float x = (item ? view.getLeft() : 0) + view.getWidth() / 2f, y = (item ? view.getTop() : 0) + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The 300 ms of looper time lets the click that the view posts on release run before the
        // caller checks the result.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps the first view whose text matches the string resource; it throws if no such view is on
     * screen.
     */
    private static void tapText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        tap(found.get(0));
    }

    /**
     * Robolectric removes the intent it returns, so each call gives the next started activity, and
     * null when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns root if it matches, or else the first match among its
     * descendants in child order, or else null.
     */
    private static View find(View root, Predicate<View> match) {
        // The loop only runs while root does not match, so a matching group is returned without
        // its children being searched.
        for (int i = 0; !match.test(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return match.test(root) ? root : null;
    }

    /**
     * Assumes a BitmapDrawable and samples pixel (1, 1), which is enough because the colours
     * checked here are solid.
     */
    private static int pixel(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1);
    }

    /**
     * The taskbar background is a layer list, and its layer with the theme_color id is a
     * GradientDrawable that holds the theme colour.
     */
    private static int taskbarColor(Activity activity) {
        LayerDrawable background = (LayerDrawable) activity.findViewById(R.id.tb_layout).getBackground();
        return ((GradientDrawable) background.findDrawableByLayerId(R.id.theme_color)).getColor().getDefaultColor();
    }

    /** An activity of another app answering action (on data of the scheme, if any). */
    private void addActivity(String pkg, String action, String scheme) {
        // The component is named pkg + ".Main", the same form that installLauncherApp uses.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must list
        // it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The pack linked from src/test/iconpack: an app answering the ADW theme intent, with its apk's resources. */
    private void installIconPack() throws Exception {
        // The ApplicationInfo only has to point at the apk, so that the platform's resource loader
        // can read it.
        ApplicationInfo apk = new ApplicationInfo();
        apk.packageName = PACK;
        apk.publicSourceDir = getClass().getClassLoader().getResource("iconpack.apk").getPath();
        // Android's loader reads the apk; Robolectric then serves the installed package what it keeps for it
        ShadowPackageManager.resources.put(PACK, app.getPackageManager().getResourcesForApplication(apk));
        // The launcher entry gives the pack its label, and the theme action below is what marks it
        // as an icon pack.
        installLauncherApp(PACK, "Test Icons");
        addActivity(PACK, "org.adw.launcher.THEMES", null);
    }

    private void setWallpaper(int color) throws Exception {
        // A 40 x 30 bitmap of a single colour, so the colour taken from it must equal the colour
        // passed in.
        Bitmap wallpaper = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
    }

    @Test
    public void settingsEntriesOpenScreensStoreShareHomeChooserAndBrowser() {
        // showLauncherSettings only starts an intent, so SettingsActivity is built from the intent
        // that home queued.
        HomeActivity home = startHome().get();
        home.controller.showLauncherSettings();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(home)).setup().get();
        tapText(settings, R.string.settings_rate);
        // Tapping "rate" before any activity answers market links starts nothing, which shows that
        // the link is only opened when something can resolve it.
        assertNull(next(settings));  // no store on the device
        addActivity("com.example.store", Intent.ACTION_VIEW, "market");
        addActivity("com.example.browser", Intent.ACTION_VIEW, "https");
        // Each row pairs an entry's text with either the activity it opens or the data URI of the
        // view intent it starts.
        Object[][] entries = {{R.string.settings_theming, ThemingSettingsActivity.class},
                {R.string.settings_widgets, WidgetsSettingsActivity.class},
                {R.string.settings_gestures, GesturesSettingsActivity.class},
                {R.string.settings_general, GeneralSettingsActivity.class},
                {R.string.settings_daily_wallpaper, BingSettingsActivity.class},
                {R.string.settings_apps_hub, HomeAppsHubSettingsActivity.class},
                {R.string.settings_hidden_apps, FolderAppsActivity.class},
                {R.string.settings_rate, "market://details?id=" + app.getPackageName()},
                {R.string.settings_promo_app1, "market://details?id=com.example.appsnestedfolders"},
                {R.string.settings_promo_app2, "market://details?id=com.example.floatingwidgets"},
                {R.string.settings_promo_app3, "market://details?id=com.example.twittertrendshub"},
                {R.string.settings_connect_linkedin, "https://www.linkedin.com/in/example-developer"}};
        // next() consumes one intent per tap, so each entry must start exactly one activity, or
        // the intents after it shift onto the wrong entries.
        for (Object[] entry : entries) {
            tapText(settings, (int) entry[0]);
            Intent intent = next(settings);
            if (entry[1] instanceof Class) {
                assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(entry[1], intent.getDataString());
            }
            // The hidden-apps entry reuses the folder screen and points it at the hidden-apps file
            // and key through extras.
            if (entry[1] == FolderAppsActivity.class) {
                assertEquals(PreferenceKeys.HIDDEN_APPS_PREFS, intent.getStringExtra("shared_pref_name"));
                assertEquals(PreferenceKeys.HIDDEN_APPS_KEY, intent.getStringExtra("folder_id"));
            }
        }
        tapText(settings, R.string.settings_share);
        // The share entry starts a chooser; the send intent is inside the chooser's EXTRA_INTENT.
        Intent send = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
        tapText(settings, R.string.settings_set_default);
        assertTrue(next(settings).hasCategory(Intent.CATEGORY_HOME));
        // Asking for the default home screen must leave FakeLauncherActivity in its default
        // enabled state once the intent has been started.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, FakeLauncherActivity.class)));
    }

    @Test
    public void generalSettingsSaveBadgesAndOneHandModeUnderTheKeysStartUpReads() {
        String listenerSettings = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        // An activity answering the listener-settings action, so the badges toggle has somewhere
        // to send the user.
        addActivity("com.example.settings", listenerSettings, null);
        // Home is started so the launcher's statics are loaded before the settings screen reads
        // them.
        startHome();
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        View badges = general.findViewById(R.id.notification_badges);
        tap(badges);
        assertEquals(listenerSettings, next(general).getAction());
        tap(badges);
        Settings.Secure.putString(general.getContentResolver(), "enabled_notification_listeners", app.getPackageName());
        tap(badges);
        // next() already consumed the first intent, so this null also shows that the second tap
        // started nothing.
        assertNull(next(general));  // access given: nothing to open

        View oneHand = general.findViewById(R.id.one_hand_mode);
        RadioGroup radios = general.findViewById(R.id.one_hand_mode_radiogroup);
        // The reset sets oneHandLayout to 1, so the second radio starts checked.
        assertEquals(radios.getChildAt(1).getId(), radios.getCheckedRadioButtonId());
        tap(oneHand);
        // Trace: the first oneHand tap turns the mode off, so this radio tap is ignored and the
        // check stays on child 1. The next two taps turn the mode on and check child 0, and the
        // last tap turns the mode off again.
        tap(radios.getChildAt(0));  // disabled with one-hand mode off
        assertEquals(radios.getChildAt(1).getId(), radios.getCheckedRadioButtonId());
        tap(oneHand);
        tap(radios.getChildAt(0));
        tap(oneHand);

        // Resetting the statics and starting home again proves that the values come back from
        // saved preferences and not from memory.
        LauncherTestSupport.resetLauncherState();
        startHome();
        assertTrue(BaseLauncherActivity.showNotificationBadges);
        assertFalse(BaseLauncherActivity.oneHandMode);
        assertEquals(0, BaseLauncherActivity.oneHandLayout);
    }

    @Test
    public void themingPicksIconPackSizeRowsColourAndTransparency() throws Exception {
        installLauncherApp("com.example.notes", "Notes");
        installLauncherApp("com.example.calc", "Calc");
        installIconPack();
        ActivityController<HomeActivity> home = startHome();
        // Both entries are held from here on, and the final checks read their icons after the pack
        // has been applied on resume.
        AppEntry notes = BaseLauncherActivity.appsByKey.get("com.example.notes/com.example.notes.Main");
        AppEntry calc = BaseLauncherActivity.appsByKey.get("com.example.calc/com.example.calc.Main");
        // Before any pack is chosen, the notes icon is the app's own icon and not the pack's
        // GREEN.
        assertNotEquals(GREEN, pixel(notes.icon));
        shadowOf(app).grantPermissions(READ);  // so auto colour starts on
        // Home is paused as if the settings screen had been opened over it, so that resuming it
        // later reloads the theme.
        home.pause();
        ActivityController<ThemingSettingsActivity> controller = Robolectric.buildActivity(ThemingSettingsActivity.class).setup();
        ThemingSettingsActivity theming = controller.get();

        tap(theming.findViewById(R.id.app_icon_pack));
        GridView packs = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        // Three entries: the pack at position 1 and the download entry last. The first entry is
        // not checked here.
        assertEquals(3, packs.getCount());
        assertEquals(theming.getString(R.string.download_new_icon_pack), ((AppEntry) packs.getItemAtPosition(2)).label);
        tap(packs.getChildAt(1));
        assertEquals(PACK, main.getString(PreferenceKeys.ICON_PACK, ""));
        assertEquals("Test Icons", ((TextView) theming.findViewById(R.id.app_icon_pack)).getText().toString());
        // Of the preview icons only notes has a drawable in the pack, so exactly one shows GREEN.
        assertEquals(1, theming.iconDrawables.stream().filter(icon -> pixel(icon) == GREEN).count());

        // The old size is kept so the next assert can check that progress 3 made icons larger.
        int size = BaseLauncherActivity.iconSize;
        ((SeekBar) theming.findViewById(R.id.seekBar_apps_icon_size)).setProgress(3);
        assertEquals(3, main.getInt(PreferenceKeys.ICON_SIZE, 0));
        assertTrue(BaseLauncherActivity.iconSize > size);
        // A cell built now must use the new iconSize for its icon height, so the preview grid
        // follows the seek bar.
        View cell = theming.themeGrid.getAdapter().getView(0, null, theming.themeGrid);
        assertEquals(BaseLauncherActivity.iconSize, cell.findViewById(R.id.theme_cell_app_icon).getLayoutParams().height);
        ((Spinner) theming.findViewById(R.id.app_num_row)).setSelection(2);
        // The Spinner reports a selection change through a posted callback, so the looper must run
        // before the row count is saved.
        ShadowLooper.idleMainLooper();
        assertEquals(2, main.getInt(PreferenceKeys.ROW_COUNT, 0));
        // Row choice 2 is saved as 2 and turns into 6 grid columns, up from the reset value of 5.
        assertEquals(6, BaseLauncherActivity.gridColumns);
        assertEquals(6, theming.themeGrid.getNumColumns());

        tap(theming.findViewById(R.id.select_theme_color));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the picker's preset panel that shows BLUE.
        tap(find(picker.getWindow().getDecorView(), v -> v instanceof ColorPanelView && ((ColorPanelView) v).getColor() == BLUE));
        tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(BLUE, main.getInt(PreferenceKeys.THEME_COLOR_KEY, 0));
        // Picking a colour by hand turns auto colour off.
        assertFalse(main.getBoolean(PreferenceKeys.AUTO_COLOR, true));
        assertEquals(BLUE, taskbarColor(theming));

        ((SeekBar) theming.findViewById(R.id.seekBar_taskbar_transparency)).setProgress(128);
        assertEquals(128, main.getInt(PreferenceKeys.TASKBAR_ALPHA, 0));
        // Progress 128 becomes both the saved value and the alpha of the taskbar background.
        assertEquals(128, theming.findViewById(R.id.tb_layout).getBackground().getAlpha());

        controller.pause();
        home.resume();
        // Only on resume does home apply the pack: notes gets GREEN, while calc, which the pack
        // does not cover, keeps its own icon.
        assertEquals(GREEN, pixel(notes.icon));
        assertNotEquals(GREEN, pixel(calc.icon));
        assertEquals(BLUE, taskbarColor(home.get()));
    }

    @Test
    public void iconPackLookupCoveredUncoveredAndMissingPack() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Each app gets its own distinct icon, so assertSame can tell a fallback to the app's own
        // icon from anything else.
        Drawable[] own = {new ColorDrawable(1), new ColorDrawable(2), new ColorDrawable(3)};
        String[] apps = {"com.example.notes", "com.example.calc", "com.example.mail"};
        for (int i = 0; i < 3; i++) {
            shadowOf(pm).addActivityIcon(installLauncherApp(apps[i], apps[i]), own[i]);
        }
        installIconPack();
        IconCache.IconPack pack = new IconCache(app).loadIconPacks(false).get(PACK);
        // Two IconCache instances load the pack, once with false and once with true; only the one
        // loaded with true is used after the pack is deleted.
        IconCache.IconPack packRemovedLater = new IconCache(app).loadIconPacks(true).get(PACK);
        assertEquals("Test Icons", pack.label);
        assertEquals(GREEN, pixel(pack.getIcon(apps[0], apps[0] + ".Main")));
        // calc: in the appfilter with a drawable the pack lacks; mail: not in the appfilter
        assertSame(own[1], pack.getIcon(apps[1], apps[1] + ".Main"));
        // Calc and mail both fall back to their own icons, so a pack that lacks a drawable behaves
        // like a pack that does not list the app.
        assertSame(own[2], pack.getIcon(apps[2], apps[2] + ".Main"));

        shadowOf(pm).deletePackage(PACK);
        // Once the package is gone, a fresh load no longer lists it.
        assertFalse(new IconCache(app).loadIconPacks(false).containsKey(PACK));
        // The pack loaded with true gives the app's own icon after the pack's package has been
        // deleted, not the pack's GREEN.
        assertSame(own[0], packRemovedLater.getIcon(apps[0], apps[0] + ".Main"));
    }

    @Test
    @Config(shadows = ShadowWallpaperReadBack.class)
    public void autoColourAsksForPermissionThenTakesTheWallpaperColourWhenTurnedOnAndOnResume() throws Exception {
        // With READ denied, turning auto colour on has to go through the permission request.
        shadowOf(app).denyPermissions(READ);
        setWallpaper(WALLPAPER);
        ActivityController<HomeActivity> home = startHome();
        home.pause();
        ActivityController<ThemingSettingsActivity> controller = Robolectric.buildActivity(ThemingSettingsActivity.class).setup();
        ThemingSettingsActivity theming = controller.get();
        tap(theming.findViewById(R.id.auto_generate_theme_color));
        // The setting is saved as soon as it is turned on, before the permission has been given.
        assertTrue(main.getBoolean(PreferenceKeys.AUTO_COLOR, false));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog's positive button requests the permission with request code 3, which the
        // callback below answers.
        assertEquals(3, shadowOf(theming).getLastRequestedPermission().requestCode);
        // The colour is not taken while the permission is missing.
        assertNotEquals(WALLPAPER, main.getInt(PreferenceKeys.THEME_COLOR_KEY, 0));
        shadowOf(app).grantPermissions(READ);
        // Robolectric does not answer permission requests, so the result is delivered by hand
        // after granting.
        theming.onRequestPermissionsResult(3, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WALLPAPER, main.getInt(PreferenceKeys.THEME_COLOR_KEY, 0));
        assertEquals(WALLPAPER, taskbarColor(theming));

        // A different wallpaper, used to check that resuming home picks up the new colour.
        setWallpaper(0xFF30A050);
        controller.pause();
        home.resume();
        // Polls up to 100 times 50 ms, about 5 seconds, draining the looper each time, until the
        // saved colour matches.
        for (int i = 0; i < 100 && main.getInt(PreferenceKeys.THEME_COLOR_KEY, 0) != 0xFF30A050; i++) {
            Thread.sleep(50);  // Palette works on a background thread
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0xFF30A050, taskbarColor(home.get()));
    }
}
