/*
 * Runs the launcher's daily-wallpaper download against a local image server whose host is stored
 * in the settings. The tests drive the launcher through the first-run screen, the wallpaper
 * settings screen and activity restarts. They then check the wallpapers set on the home and lock
 * screens, the theme colour, the saved PNG copy and the stored fetch time. Each wait polls the
 * static BaseLauncherActivity.isDownloadingWallpaper flag while idling the main looper, so queued
 * results are applied before the assertions run.
 */
package activities;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;

import com.mralshahawy.symbianbellelauncher.R;
import com.sun.net.httpserver.HttpServer;

import androidx.appcompat.app.AlertDialog;

import helpers.PreferenceKeys;
import imageserver.ImageOfTheDayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static activities.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyWallpaperTest {

    private ImageOfTheDayServer server;
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.resetLauncherState();
        server = new ImageOfTheDayServer(0);
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences(PreferenceKeys.SETTINGS_PREFS, 0);
        // Points every download in the test at the local server unless a test changes the host.
        settings.edit().putString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY, server.host()).commit();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, including failed ones.
        server.stop();
    }

    private ShadowWallpaperManager wallpapers() {
        return shadowOf(WallpaperManager.getInstance(app));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about ten seconds, running main-looper tasks each
        // round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitDownload() throws InterruptedException {
        await(() -> !BaseLauncherActivity.isDownloadingWallpaper);
    }

    @Test
    public void firstRunBoxSetsTodaysImageOnHomeAndLockAndTakesThemeColour() throws Exception {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        home.findViewById(R.id.homescreen_config_wallpaper).performClick();
        ViewGroup firstScreen = home.findViewById(R.id.homescreen_config_first_screen);
        firstScreen.getChildAt(firstScreen.getChildCount() - 1).performClick();  // Continue
        SharedPreferences main = app.getSharedPreferences(PreferenceKeys.MAIN_PREFS, 0);
        // The wait also covers the theme colour, because that value can be stored after the
        // download flag clears.
        await(() -> !BaseLauncherActivity.isDownloadingWallpaper && main.contains(PreferenceKeys.THEME_COLOR_KEY));

        Bitmap wallpaper = wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        // The same bitmap object is set on both the home screen and the lock screen.
        assertSame(wallpaper, wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        int themeColor = main.getInt(PreferenceKeys.THEME_COLOR_KEY, 0);
        assertTrue(themeColor != app.getColor(R.color.tb_grey));
        LayerDrawable taskbar = (LayerDrawable) home.findViewById(R.id.tb_layout).getBackground();
        // The theme_color layer of the taskbar background must carry the stored theme colour.
        assertEquals(themeColor, ((GradientDrawable) taskbar.findDrawableByLayerId(R.id.theme_color))
                .getColor().getDefaultColor());
        // The "daily_wallpaper" long holds the time of the last successful fetch and stays 0 until
        // one succeeds.
        assertTrue(settings.getLong("daily_wallpaper", 0) > 0);
    }

    @Test
    public void settingsChooseHomeOnlyAndSavedCopyAndDownloadsAtMostDailyWithNetwork() throws Exception {
        // Home is stopped so that the settings chosen below apply when it restarts.
        ActivityController<HomeActivity> home = startHome().pause().stop();
        ActivityController<BingSettingsActivity> screen = Robolectric.buildActivity(BingSettingsActivity.class).setup();
        screen.get().findViewById(R.id.bing_daily_wallpaper).performClick();
        screen.get().findViewById(R.id.daily_bing_wp_home).performClick();
        screen.get().findViewById(R.id.save_bing_daily_wallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.pause().stop().destroy();

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network counts as offline. The connected info is kept so it can be
        // restored.
        shadowOf(network).setActiveNetworkInfo(null);
        home.restart().start().resume();
        awaitDownload();
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));  // no network: no download

        shadowOf(network).setActiveNetworkInfo(connected);
        home.pause().resume();
        awaitDownload();
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Only the home screen was chosen, so the lock screen keeps no bitmap.
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        // The saved copy is named after today's date in dd-MM-yyyy form, inside the single folder
        // on external storage.
        String name = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + ".png";
        File[] folders = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, folders.length);
        assertTrue(new File(folders[0], name).length() > 0);

        long fetched = settings.getLong("daily_wallpaper", 0);
        home.pause().resume();
        awaitDownload();
        // A second resume on the same day leaves the fetch time unchanged, so no new download
        // happened.
        assertEquals(fetched, settings.getLong("daily_wallpaper", 0));  // at most once a day
        // Back-dating the fetch time by 25 hours, more than a day, makes the next resume download
        // again.
        settings.edit().putLong("daily_wallpaper", fetched - 25 * 3600 * 1000L).commit();
        home.pause().resume();
        awaitDownload();
        assertTrue(settings.getLong("daily_wallpaper", 0) >= fetched);
    }

    @Test
    public void serverErrorOrBadJsonEndsWithoutWallpaperAndAllowsTheNext() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers 200 with an empty images
        // array.
        HttpServer badJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badJson.createContext("/", exchange -> {
            byte[] body = "{\"images\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badJson.start();
        settings.edit().putBoolean(PreferenceKeys.DAILY_WALLPAPER, true)
                .putString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY, server.host() + "/missing").commit();
        ActivityController<HomeActivity> home = startHome();  // 404 from the server
        awaitDownload();
        settings.edit().putString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY,
                "http://127.0.0.1:" + badJson.getAddress().getPort()).commit();
        home.pause().resume();
        awaitDownload();
        badJson.stop(0);
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Neither failure records a fetch time, so the next resume tries again.
        assertEquals(0, settings.getLong("daily_wallpaper", 0));

        // Restoring the working host shows that a download still succeeds after the failures.
        settings.edit().putString(PreferenceKeys.DAILY_WALLPAPER_HOST_KEY, server.host()).commit();
        home.pause().resume();
        awaitDownload();
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
