/*
 * Runs system-wide actions (recent apps, the notification shade, quick settings and screen lock)
 * when it is started with an intent that carries the "PerformGlobalAction" extra plus one extra
 * naming the action. onStartCommand first asks isServiceEnabled whether the user has switched this
 * service on in system settings. If not, it shows a hint and opens the accessibility settings
 * screen instead of acting. The accessibility event callbacks are empty, so the service reacts to
 * nothing but start intents.
 */
package helpers;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

/**
 *
 * This AccessibilityService implementation performs global system actions
 * (recent apps, notifications, quick settings, lock screen) requested through start intents
 *
 * */

public class AccessibilitySVC extends AccessibilityService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
    }

    /**
     * Reads the secure setting that lists enabled accessibility services, a colon-separated string
     * of flattened component names, and reports whether any entry equals the component for
     * svcClass in ctx. A null setting gives false, and entries that fail to parse are skipped.
     */
    public boolean isServiceEnabled(Context ctx, Class<?> svcClass) {

        ComponentName serviceComponent = new ComponentName(ctx, svcClass);
        String enabledServicesSetting = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);
        while (colonSplitter.hasNext()) {
            ComponentName enabledService = ComponentName.unflattenFromString(colonSplitter.next());
            if (enabledService != null && enabledService.equals(serviceComponent))
                return true;
        }
        return false;

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Intents without the "PerformGlobalAction" extra do nothing, and so does a null intent,
        // which a restarted sticky service can receive.
        if (intent != null && intent.hasExtra("PerformGlobalAction")) {

            if (!isServiceEnabled(this, AccessibilitySVC.class)) {

                Toast toast = Toast.makeText(AccessibilitySVC.this, getResources().getString(R.string.enable_accessibility_svc), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.show();
                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // NEW_TASK is required because a Service context has no task of its own to start
                // an activity in.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);

            } else {

                // The extras are tested in this order and the first match wins. An intent with
                // none of them returns without performing anything, and so does a lock request
                // below API 28, where GLOBAL_ACTION_LOCK_SCREEN does not exist.
                int action = 0;

                if (intent.hasExtra("SystemRecentAppsMenu")) {

                    action = GLOBAL_ACTION_RECENTS;

                } else if (intent.hasExtra("SystemNotifications")) {

                    action = GLOBAL_ACTION_NOTIFICATIONS;

                } else if (intent.hasExtra("SystemQuickSettings")) {

                    action = GLOBAL_ACTION_QUICK_SETTINGS;

                } else if (intent.hasExtra("SystemLockScreen")
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    action = GLOBAL_ACTION_LOCK_SCREEN;

                } else return START_STICKY;

                performGlobalAction(action);

            }
        }
        return START_STICKY;
    }
}
