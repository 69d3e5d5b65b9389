/*
 * Checks the launcher's use of Android system services: an accessibility service that performs
 * global actions, the device-admin route to locking on older releases, a notification listener
 * that drives icon badges, and a picker listing other apps' shortcut-creating activities. Each
 * test starts from reset launcher state, triggers behaviour through the home activity or the
 * service, and reads back what was started, shown or stored through Robolectric shadows. deliver()
 * plays Android's part by building the accessibility service from the intent the launcher started
 * and returning the global actions it performed.
 */
package helpers;

import activities.BaseLauncherActivity;
import activities.HomeActivity;
import activities.HomeAppsHubActivity;
import activities.LauncherTestSupport;
import activities.SelectShortcutActivity;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SearchView;

import com.mralshahawy.symbianbellelauncher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
    }

    /** Delivers the intent the launcher started to the service, as Android does, and returns what it performed. */
    private List<Integer> deliver(Intent started) {
        // Fails unless the launcher addressed the intent explicitly to AccessibilitySVC.
        assertEquals(new ComponentName(app, AccessibilitySVC.class), started.getComponent());
        // Creates the service, then calls onStartCommand with flags 0 and start id 1, the order
        // Android uses for a started service.
        ServiceController<AccessibilitySVC> svc = Robolectric.buildService(AccessibilitySVC.class, started).create().startCommand(0, 1);
        // The shadow records each performGlobalAction call; an empty list means none ran.
        return shadowOf((AccessibilityService) svc.get()).getGlobalActionsPerformed();
    }

    @Test
    public void systemActionsRunThroughTheServiceOnlyWhenItIsEnabled() throws Exception {
        HomeActivity home = startHome().get();
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, AccessibilitySVC.class), PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission);
        assertEquals(R.xml.accessibility_service_config, info.metaData.getInt(AccessibilityService.SERVICE_META_DATA));

        // Before the service is enabled, the request still reaches it, but it performs nothing,
        // shows a toast and opens accessibility settings.
        home.showNotifications();
        assertEquals(Arrays.asList(), deliver(shadowOf(app).getNextStartedService()));
        assertEquals(app.getString(R.string.enable_accessibility_svc), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The setting is a colon-separated list of flattened components; another entry comes
        // first, so the launcher's service must be found among several.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:" + new ComponentName(app, AccessibilitySVC.class).flattenToString());
        home.showRecentApps();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS), deliver(shadowOf(app).getNextStartedService()));
        home.showNotifications();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), deliver(shadowOf(app).getNextStartedService()));
        home.showQuickSettings();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), deliver(shadowOf(app).getNextStartedService()));
        home.lockScreen();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), deliver(shadowOf(app).getNextStartedService()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Only SDK 35 runs here (no other android-all is at hand, and on Arm only 35 has its natives),
     * so the pre-9 branch is reached by giving Build.VERSION.SDK_INT the value 27 on that runtime;
     * Robolectric's Build resetter restores it for the next test.
     */
    @Test
    public void lockScreenBefore9AsksForDeviceAdminThenLocks() throws Exception {
        HomeActivity home = startHome().get();
        ComponentName admin = new ComponentName(app, Admin.class);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
        // Sets SDK_INT to O_MR1 (27), below 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);

        home.lockScreen();
        // Below 9 nothing goes through the accessibility service; a dialog asks instead.
        assertNull(shadowOf(app).getNextStartedService());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button's click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.lock_scr_permission_settings_msg), add.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // The user grants it: Android activates the admin and tells the receiver.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow marks the admin active, and calling onReceive with the enable broadcast
        // reaches the receiver's enabled callback, as Android's delivery would.
        shadowOf(dpm).setActiveAdmin(admin);
        new Admin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertEquals(app.getString(R.string.device_admin_activated), ShadowToast.getTextOfLatestToast());
        home.lockScreen();
        // lockNow on the shadowed policy manager shows up as a locked device in KeyguardManager.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        // This text is returned when the user asks to disable the admin.
        assertEquals(app.getString(R.string.device_admin_needed), new Admin().onDisableRequested(app, new Intent()));
        new Admin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertEquals(app.getString(R.string.device_admin_deactivated), ShadowToast.getTextOfLatestToast());
    }

    private static StatusBarNotification posted(String pkg, int id) {
        // Builds a posted notification identified by package and id; the other fields stay empty
        // or zero.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void notificationsBadgeTheirAppsIconsWhenBadgesAreOn() throws Exception {
        installLauncherApp("com.example.chat", "Chat");
        installLauncherApp("com.example.notes", "Notes");
        // Badges are on, both apps are home shortcuts in chat, notes order, and both are in the
        // hub.
        app.getSharedPreferences(PreferenceKeys.SETTINGS_PREFS, 0).edit().putBoolean(PreferenceKeys.NOTIFICATION_BADGES, true).commit();
        app.getSharedPreferences(PreferenceKeys.APPS_HUB_PREFS, 0).edit()
                .putString(PreferenceKeys.HOMESCREEN_SHORTCUTS, "com.example.chat/com.example.chat.Main,com.example.notes/com.example.notes.Main")
                .putString(PreferenceKeys.APPS_HUB_KEY, "com.example.chat/com.example.chat.Main;com.example.notes/com.example.notes.Main;").commit();
        // Enables the listener in secure settings under its flattened component name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, NotificationService.class).flattenToString());
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", app.getPackageManager()
                .getServiceInfo(new ComponentName(app, NotificationService.class), 0).permission);
        NotificationService listener = Robolectric.setupService(NotificationService.class);
        listener.onNotificationPosted(posted("com.example.chat", 1));
        // A second post from chat adds no entry, so each package appears once, in first-posted
        // order.
        listener.onNotificationPosted(posted("com.example.chat", 2));
        listener.onNotificationPosted(posted("com.example.mail", 3));
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), BaseLauncherActivity.notifyingPackages);
        listener.onNotificationRemoved(posted("com.example.mail", 3));
        assertEquals(Arrays.asList("com.example.chat"), BaseLauncherActivity.notifyingPackages);
        // Chat keeps its badge while its second notification is still shown
        shadowOf(listener).addActiveNotification(posted("com.example.chat", 2));
        listener.onNotificationRemoved(posted("com.example.chat", 1));
        assertEquals(Arrays.asList("com.example.chat"), BaseLauncherActivity.notifyingPackages);

        HomeActivity home = startHome().get();
        List<Integer> homeBadges = new ArrayList<>();
        collectBadges(home.getWindow().getDecorView(), homeBadges);
        // Badges follow shortcut order: chat shows the badge drawable, and notes has no
        // background, recorded as 0.
        assertEquals(Arrays.asList(R.drawable.c8v, 0), homeBadges);
        home.showHomescreenAppsHubActivity(null);
        // Builds the hub from the intent home just started.
        HomeAppsHubActivity hub = Robolectric.buildActivity(HomeAppsHubActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        List<Integer> hubBadges = new ArrayList<>();
        // Polls up to 20 times, 50 ms apart (about one second), sleeping in real time and then
        // running what was posted, until a badge view appears.
        for (int i = 0; i < 20 && hubBadges.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            collectBadges(hub.findViewById(R.id.favorite_apps_gridview), hubBadges);
        }
        assertEquals(Arrays.asList(R.drawable.c8v, 0), hubBadges);
    }

    private static void collectBadges(View view, List<Integer> out) {
        if (view.getId() == R.id.check_app_icon)
            out.add(view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectBadges(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Adds only a package manager entry: an exported activity that answers ACTION_CREATE_SHORTCUT
     * in the default category.
     */
    private void installShortcutMaker(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".CreateShortcut");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static List<String> labels(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            out.add(((SelectShortcutActivity.ShortcutEntry) grid.getAdapter().getItem(i)).label);
        return out;
    }

    @Test
    public void shortcutPickerListsShortcutMakersByLabelAndFiltersThem() throws Exception {
        installShortcutMaker("com.example.dial", "Direct dial");
        installShortcutMaker("com.example.books", "bookmarks");
        installShortcutMaker("com.example.contacts", "Contact");
        startHome();
        // The picker activity belongs to the launcher's own package.
        assertEquals(app.getPackageName(), app.getPackageManager()
                .getActivityInfo(new ComponentName(app, SelectShortcutActivity.class), 0).packageName);

        SelectShortcutActivity picker = Robolectric.buildActivity(SelectShortcutActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.select_widget_gv);
        // Sorted by label without regard to case, so lowercase bookmarks comes first.
        assertEquals(Arrays.asList("bookmarks", "Contact", "Direct dial"), labels(grid));
        SearchView search = picker.findViewById(R.id.apps_grid_list_search_view);
        // The query matches anywhere in a label regardless of case: Contact and Direct dial both
        // end in "ct".
        search.setQuery("CT", false);
        assertEquals(Arrays.asList("Contact", "Direct dial"), labels(grid));
        // The search_gplay view shows while a query is typed and is GONE again when the query is
        // empty.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.search_gplay).getVisibility());
        search.setQuery("", false);
        assertEquals(Arrays.asList("bookmarks", "Contact", "Direct dial"), labels(grid));
        assertEquals(View.GONE, picker.findViewById(R.id.search_gplay).getVisibility());
    }
}
