/*
 * Checks that starting the home screen from the launcher intent fills the shared app map and
 * paints the taskbar in the saved theme colour. setUp clears the launcher's static state, so each
 * test starts with an empty map. The test installs one app and stores a colour before starting the
 * activity, because both are read while it starts.
 */
package activities;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static activities.LauncherTestSupport.installLauncherApp;
import static activities.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        LauncherTestSupport.resetLauncherState();
    }

    @Test
    public void startsFromLauncherIntentListsAppsAndColoursTaskbar() {
        installLauncherApp("com.example.notes", "Notes");
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceKeys.MAIN_PREFS, 0).edit()
                .putInt(PreferenceKeys.THEME_COLOR_KEY, 0xFF336699).commit();

        HomeActivity home = startHome().get();

        // Keys in appsByKey pair the package with its activity class, so the Notes app installed
        // above appears under its Main activity.
        assertNotNull(BaseLauncherActivity.appsByKey.get("com.example.notes/com.example.notes.Main"));
        assertEquals("Notes", BaseLauncherActivity.appsByKey.get("com.example.notes/com.example.notes.Main").label);
        // The taskbar background is a layer list, and the layer with the theme_color id is a
        // gradient whose solid colour must equal the stored ARGB value.
        LayerDrawable background = (LayerDrawable) home.findViewById(R.id.tb_layout).getBackground();
        GradientDrawable color = (GradientDrawable) background.findDrawableByLayerId(R.id.theme_color);
        assertEquals(0xFF336699, color.getColor().getDefaultColor());
    }
}
