/*
 * Device administration receiver that only shows toasts when admin rights are granted or revoked,
 * and supplies the warning text shown before the user disables it.
 */
package helpers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

/**
 *
 * This class is the device administration receiver implementation
 *
 * */

public class Admin extends DeviceAdminReceiver {

    void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, context.getResources().getString(R.string.device_admin_activated));
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is what the system displays in its confirmation prompt when the user
        // asks to deactivate this admin.
        return context.getResources().getString(R.string.device_admin_needed);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, context.getResources().getString(R.string.device_admin_deactivated));
    }

}
