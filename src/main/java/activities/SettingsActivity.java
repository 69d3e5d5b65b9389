/*
 * Backs the settings screen. Each public method that takes a View is a click handler: it opens
 * another settings page through controller, opens a store page, shares a link to this app, or
 * starts the default-launcher prompt. onCreate closes the screen at once, before any layout is
 * set, when the base activity is not initialized.
 */
package activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

public class SettingsActivity extends BaseLauncherActivity {

    /**
     * Opens a profile page through launchIntentSafely and passes failed_to_open_linkedin as the
     * failure text.
     */
    public void connectWithMeLinkedIn(View view) {
        Intent linkedInIntent = new Intent(Intent.ACTION_VIEW);
        linkedInIntent.setData(Uri.parse("https://www.linkedin.com/in/example-developer"));
        linkedInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntentSafely(linkedInIntent, getResources().getString(R.string.failed_to_open_linkedin), true, "", false, 0, "", "", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!initialized) {
            closeActivity();
            return;
        }
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each promo handler opens the store page of one fixed package with the thank-you text;
     * rate_launcher does the same for this app's own package name.
     */
    public void promo_app1(View view) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support), "com.example.appsnestedfolders", false);
    }

    public void promo_app2(View view) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support), "com.example.floatingwidgets", false);
    }

    public void promo_app3(View view) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support), "com.example.twittertrendshub", false);
    }

    public void rate_launcher(View view) {
        openPlayStore(getResources().getString(R.string.thank_you_for_your_support), getApplicationContext().getPackageName(), false);
    }

    public void reset_launcher(View view) {
        promptSetDefaultLauncher();
    }

    /**
     * The text is the store path followed by this package name. When getStoreUrlPrefix() contains
     * "samsungapps", a second path from galaxystore_app_path follows after a blank line. The
     * chooser lets the user pick the target app.
     */
    public void shareApplication(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String text = getResources().getString(R.string.googleplay_app_path) + getApplicationContext().getPackageName();
        if(getStoreUrlPrefix().contains("samsungapps")) {
            text += "\n\n" + getResources().getString(R.string.galaxystore_app_path) + getApplicationContext().getPackageName();
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_app)));
    }

    public void showBingWallpaperSettingsActivity(View view) {
        this.controller.showBingWallpaperSettings();
    }

    public void showGeneralSettingsActivity(View view) {
        this.controller.showGeneralSettings();
    }

    public void showGestureSettingsActivity(View view) {
        this.controller.showGestureSettings();
    }

    public void showHSAHSettingsActivity(View view) {
        this.controller.showHSAHSettings("");
    }

    /**
     * Passes the hidden-apps preference file and key, the menu title and this class's name on to
     * delegateAction.
     */
    public void showSetHiddenAppsDlg(View view) {
        delegateAction(PreferenceKeys.HIDDEN_APPS_PREFS, PreferenceKeys.HIDDEN_APPS_KEY, getResources().getString(R.string.hidden_apps_mnu), SettingsActivity.class.getName());
    }

    public void showThemingSettingsActivity(View view) {
        this.controller.showThemingSettings();
    }

    public void showWidgetsSettingsActivity(View view) {
        this.controller.showWidgetsSettings();
    }
}
