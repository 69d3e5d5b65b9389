/*
 * Holds one list row and defines how rows sort and match. compareTo reads the static
 * BaseLauncherActivity.sortMode on every call, so a change to it takes effect on the next sort.
 * equals and hashCode use only packageName and activityName, so an entry rebuilt from a stored key
 * matches the loaded one.
 */
package helpers;

import activities.BaseLauncherActivity;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * One app (or, with type TYPE_FOLDER, one folder whose key is in packageName) as the lists show
 * it. Lists sort by BaseLauncherActivity.sortMode: 0 label A-Z, 1 label Z-A, 2 newest install
 * first, 4 newest update first.
 */
public class AppEntry implements Comparable<AppEntry> {
    public String label;
    public Drawable icon;
    public String packageName;
    public String activityName;
    public int type;
    public long installTime;
    public long updateTime;

    @Override
    public int compareTo(AppEntry other) {
        switch (BaseLauncherActivity.sortMode) {
            case 1:
                // Arguments are swapped against the default case, which reverses the order.
                return other.label.compareToIgnoreCase(label);
            case 2:
                // other is compared first, so a larger, newer time sorts ahead.
                return Long.compare(other.installTime, installTime);
            case 4:
                return Long.compare(other.updateTime, updateTime);
            default:
                // Any other mode, such as 0, sorts by label ignoring case.
                return label.compareToIgnoreCase(other.label);
        }
    }

    /**
     * The same app or folder, whichever object holds it: lists remove hidden apps by equality.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppEntry)) {
            return false;
        }
        AppEntry other = (AppEntry) o;
        return Objects.equals(packageName, other.packageName) && Objects.equals(activityName, other.activityName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, activityName);
    }
}
