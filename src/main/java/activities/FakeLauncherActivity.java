/*
 * Activity with no members; all behaviour comes from BaseLauncherActivity.
 */
package activities;

public class FakeLauncherActivity extends BaseLauncherActivity {
}
