package helpers;

import activities.BaseLauncherActivity;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 *
 * This NotificationListenerService implementation keeps track of the packages
 * that currently have posted notifications
 *
 * */

public class NotificationService extends NotificationListenerService  {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The contains check keeps each package in the list once, however many notifications it
        // posts.
        if (!BaseLauncherActivity.notifyingPackages.contains(sbn.getPackageName()))
            BaseLauncherActivity.notifyingPackages.add(sbn.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The package's entry goes when the last of its notifications is removed.
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null)
            for (StatusBarNotification other : active)
                if (other.getPackageName().equals(sbn.getPackageName()) && !other.getKey().equals(sbn.getKey()))
                    return;
        BaseLauncherActivity.notifyingPackages.remove(sbn.getPackageName());
    }

}
