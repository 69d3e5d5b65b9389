/*
 * Collects the names that the screens use to open SharedPreferences files, the keys inside each
 * file, the status broadcast and drag data, and the gesture slots with their defaults. Keys are
 * grouped by the file they are stored in. Every alias is a plain assignment of another constant,
 * so all its names are the same string and read the same stored value.
 */
package helpers;

/**
 * Names of the preference files, the keys stored in them, their shared values and defaults.
 * Where the screens use several names for one stored value, the names share one value.
 */
public class PreferenceKeys {

    // Preference files
    public static final String MAIN_PREFS = "main_prefs";
    /**
     * Holds NEW_APPS_KEY, which PackageChangeReceiver keeps newest first, ten keys at most.
     */
    public static final String NEW_APPS_PREFS = "new_apps_prefs";
    /**
     * Holds APPS_HUB_KEY, each folder's contents under the folder's own key, and the home screen
     * items list.
     */
    public static final String APPS_HUB_PREFS = "apps_hub_prefs";
    public static final String ACTIONS_PREFS = "actions_prefs";
    /**
     * Holds HIDDEN_APPS_KEY, which the hidden apps picker overwrites as a whole each time.
     */
    public static final String HIDDEN_APPS_PREFS = "hidden_apps_prefs";
    public static final String RECENT_APPS_PREFS = "recent_apps_prefs";
    public static final String SETTINGS_PREFS = "settings_prefs";
    public static final String THEME_PREFS = "theme_prefs";
    public static final String FOLDER_LABELS_PREFS = "folder_labels_prefs";
    public static final String COLOR_PREFS = "color_prefs";

    // App lists, stored as ';'-terminated "package/activity" keys. Folder contents are stored in
    // APPS_HUB_PREFS under the folder's own key.
    public static final String APPS_HUB_KEY = "apps_hub_list";
    /**
     * A value such as "p/p.A;q/q.B;" gives the keys p/p.A and q/q.B when split on ';' with empty
     * pieces skipped.
     */
    public static final String NEW_APPS_KEY = "new_apps_list";
    public static final String RECENT_APPS_KEY = "recent_apps_list";
    public static final String HIDDEN_APPS_KEY = "hidden_apps_list";
    public static final String FOLDER_COUNTER_KEY = "folder_counter";
    public static final String DEFAULT_FOLDER_NAME = "Folder";
    /**
     * Both names are the one string, so either gives the same label.
     */
    public static final String DEFAULT_FOLDER_LABEL = DEFAULT_FOLDER_NAME;

    // Item types and drag sources
    public static final int TYPE_APP = 0;
    /**
     * An AppEntry of this type keeps the folder's key in packageName, and activityName plays no
     * part in its key.
     */
    public static final int TYPE_FOLDER = 1;
    /**
     * One distinct int per list an item can be dragged from, SOURCE_DEFAULT being 0.
     */
    public static final int SOURCE_DEFAULT = 0;
    public static final int SOURCE_APPS_HUB = 1;
    public static final int SOURCE_NEW_APPS = 2;
    public static final int SOURCE_RECENT_APPS = 3;
    public static final int SOURCE_INSTALLED_APPS = 4;
    public static final String DRAG_LABEL = "launcher_app_drag";
    /**
     * Three names for one drag label string, so a check against any of them matches the same
     * drags.
     */
    public static final String appDragLabel = DRAG_LABEL;
    public static final String DRAG_CLIP_LABEL = DRAG_LABEL;

    // The starter that opens installed apps in search / frequently used mode
    public static final String STARTER_INSTALLED_APPS = "starter_installed_apps";

    // Status broadcast sent on package changes
    public static final String ACTION_STATUS = "launcher.action.STATUS";
    public static final String statusAction = ACTION_STATUS;
    /**
     * Sent once for each newly installed launcher activity.
     */
    public static final String STATUS_APPS_INSTALLED = "apps_installed";
    public static final String STATUS_APPS_CHANGED = "apps_changed";
    /**
     * The same string as STATUS_APPS_CHANGED, sent once for each removed package.
     */
    public static final String removedStatus = STATUS_APPS_CHANGED;

    // settingsPrefs
    public static final String HIDE_NAVIGATION_BAR = "hide_navigation_bar";
    public static final String HIDE_TASKBAR = "hide_taskbar";
    public static final String HIDE_STATUS_BAR = "hide_status_bar";
    public static final String DAILY_WALLPAPER = "daily_wallpaper_enabled";
    public static final String NOTIFICATION_BADGES = "notification_badges";
    public static final String SAVE_WALLPAPER_KEY = "save_daily_wallpaper";
    /**
     * Both names hold one string, so either reads the same setting.
     */
    public static final String saveBingWallpaperKey = SAVE_WALLPAPER_KEY;
    public static final String WALLPAPER_TARGET_KEY = "daily_wallpaper_target";
    /**
     * Both names hold one string, so either reads the same setting.
     */
    public static final String bingWallpaperTargetKey = WALLPAPER_TARGET_KEY;
    public static final String DAILY_WALLPAPER_HOST_KEY = "daily_wallpaper_host";
    public static final String DAILY_WALLPAPER_HOST = "https://www.bing.com";
    public static final String ONE_HAND_MODE = "one_hand_mode";
    public static final String ONE_HAND_RADIO = "one_hand_mode_layout";
    /**
     * AppEntry.compareTo sorts by BaseLauncherActivity.sortMode, knowing 0, 1, 2 and 4; any other
     * value sorts by label A-Z.
     */
    public static final String SORT_MODE_KEY = "sort_mode";
    public static final String FIRST_HOMESCREEN_CONFIG = "first_homescreen_config";
    public static final String FIRST_WIDGET_TIP = "first_widget_tip";
    public static final String HAND_MODE_TIP_KEY = "hand_mode_tip";

    // mainPrefs
    public static final String THEME_COLOR_KEY = "theme_color";
    public static final String WALLPAPER_COLORS_KEY = "auto_theme_color";
    /**
     * Three names for one key; all of them read the same stored value.
     */
    public static final String AUTO_THEME_COLOR = WALLPAPER_COLORS_KEY;
    public static final String AUTO_COLOR = WALLPAPER_COLORS_KEY;
    public static final String ALPHA_KEY = "taskbar_alpha";
    /**
     * Two names for one stored value.
     */
    public static final String TASKBAR_ALPHA = ALPHA_KEY;
    public static final String ICON_SIZE_KEY = "icon_size";
    public static final String ICON_SIZE = ICON_SIZE_KEY;
    public static final String GRID_LINES_KEY = "row_count";
    /**
     * The stored key is row_count under either name.
     */
    public static final String ROW_COUNT = GRID_LINES_KEY;
    public static final String ICON_PACK_KEY = "icon_pack";
    /**
     * Both names read the same stored value.
     */
    public static final String ICON_PACK = ICON_PACK_KEY;

    // themePrefs
    public static final String AUTO_MIN_WIDGETS = "auto_minimize_widgets";
    public static final String MAX_WIDGET = "max_widget";
    public static final String RECENT_COUNT_KEY = "recent_count";
    public static final String WIDGET_SIZE = "widget_size";
    public static final String LAST_WIDGET_HOST_ID = "last_widget_host_id";
    public static final String HOMESCREEN_WIDGETS = "widget_ids";
    /**
     * Three names for one key, so each reads the same stored value.
     */
    public static final String WIDGET_IDS = HOMESCREEN_WIDGETS;
    public static final String widgetIds = HOMESCREEN_WIDGETS;
    // Prefixes of the saved layouts, followed by a widget id or a home shortcut key
    public static final String portraitNormalSpecs = "widget_portrait_normal_";
    public static final String landscapeNormalSpecs = "widget_landscape_normal_";
    public static final String portraitEditSpecs = "widget_portrait_minimized_";
    public static final String landscapeEditSpecs = "widget_landscape_minimized_";
    public static final String portraitState = "widget_portrait_state_";
    public static final String landscapeState = "widget_landscape_state_";
    /**
     * Followed by a home shortcut key in place of a widget id.
     */
    public static final String WINDOW_SPECS_PORTRAIT = "shortcut_portrait_";
    public static final String WINDOW_SPECS_LANDSCAPE = "shortcut_landscape_";

    // appsHubPrefs
    public static final String HOMESCREEN_ITEMS_KEY = "homescreen_items";
    /**
     * Three names for one key in APPS_HUB_PREFS.
     */
    public static final String HOMESCREEN_SHORTCUTS = HOMESCREEN_ITEMS_KEY;
    public static final String ITEM_KEYS_LIST = HOMESCREEN_ITEMS_KEY;

    // colorPrefs (apps hub settings)
    public static final String HIDE_LABELS = "apps_hub_labels_hidden";
    public static final String hideLabelsKey = HIDE_LABELS;
    /**
     * All three names read the one stored value under apps_hub_labels_hidden.
     */
    public static final String HS_SHOW_APPS_LABEL = HIDE_LABELS;
    public static final String KEEP_APP_ON_FOLDER_DROP = "apps_hub_copy_to_folder";
    /**
     * Both names read the one stored value.
     */
    public static final String HS_COPY_APPS_FOLDER = KEEP_APP_ON_FOLDER_DROP;
    public static final String HIDE_NEW_APPS = "apps_hub_new_apps_hidden";
    public static final String HS_HIDE_NEWLY_INSTALLED_APPS = HIDE_NEW_APPS;
    /**
     * Three names for one stored value.
     */
    public static final String NEW_APPS_HIDDEN_KEY = HIDE_NEW_APPS;
    public static final String HIDE_RECENT_APPS = "apps_hub_recent_apps_hidden";
    public static final String HS_HIDE_RECENTLY_USED_APPS = HIDE_RECENT_APPS;
    /**
     * Three names for one stored value.
     */
    public static final String RECENT_APPS_HIDDEN_KEY = HIDE_RECENT_APPS;

    // Gesture actions (actionsPrefs): the stored value is an action below, "package/activity" or a
    // folder key
    public static final String ACTION_NONE = "None";
    public static final String ACTION_HIDDEN_APPS = "action_hidden_apps";
    public static final String ACTION_RECENT_APPS = "action_recently_used_apps";
    public static final String ACTION_NEW_APPS = "action_newly_installed_apps";
    public static final String ACTION_FREQUENT_APPS = "action_frequently_used_apps";
    public static final String ACTION_INSTALLED_APPS = "action_installed_apps";
    public static final String ACTION_APPS_HUB = "action_apps_hub";
    public static final String ACTION_LAUNCHER_SETTINGS = "action_launcher_settings";
    public static final String ACTION_OPTIONS_MENU = "action_options_menu";
    public static final String ACTION_TOGGLE_HOMESCREEN = "action_toggle_homescreen";
    public static final String ACTION_LOCK_SCREEN = "action_lock_screen";
    public static final String ACTION_RECENT_SCREENS = "action_recent_screens";
    public static final String ACTION_NOTIFICATIONS = "action_notifications";
    public static final String ACTION_QUICK_SETTINGS = "action_quick_settings";

    /**
     * Each key names a slot in ACTIONS_PREFS whose value is one of the actions above, a
     * package/activity key or a folder key.
     */
    public static final String SWIPE_UP_KEY = "swipe_up";
    public static final String SWIPE_DOWN_KEY = "swipe_down";
    public static final String SWIPE_LEFT_KEY = "swipe_left";
    public static final String SWIPE_RIGHT_KEY = "swipe_right";
    public static final String TWO_FINGER_UP_KEY = "two_finger_swipe_up";
    public static final String TWO_FINGER_DOWN_KEY = "two_finger_swipe_down";
    public static final String TWO_FINGER_LEFT_KEY = "two_finger_swipe_left";
    public static final String TWO_FINGER_RIGHT_KEY = "two_finger_swipe_right";
    public static final String LONG_PRESS_KEY = "long_press";
    public static final String DOUBLE_TAP_KEY = "double_tap";
    public static final String PINCH_IN_KEY = "pinch_in";
    public static final String PINCH_OUT_KEY = "pinch_out";
    /**
     * Second names for the same slots, so either name reads one stored value.
     */
    public static final String SWIPE_UP_GESTURE = SWIPE_UP_KEY;
    public static final String SWIPE_DOWN_GESTURE = SWIPE_DOWN_KEY;
    public static final String SWIPE_LEFT_GESTURE = SWIPE_LEFT_KEY;
    public static final String SWIPE_RIGHT_GESTURE = SWIPE_RIGHT_KEY;
    public static final String SWIPE_UP_2_FINGERS_GESTURE = TWO_FINGER_UP_KEY;
    public static final String SWIPE_DOWN_2_FINGERS_GESTURE = TWO_FINGER_DOWN_KEY;
    public static final String SWIPE_LEFT_2_FINGERS_GESTURE = TWO_FINGER_LEFT_KEY;
    public static final String SWIPE_RIGHT_2_FINGERS_GESTURE = TWO_FINGER_RIGHT_KEY;
    public static final String LONG_TAP_GESTURE = LONG_PRESS_KEY;
    public static final String DOUBLE_TAP_GESTURE = DOUBLE_TAP_KEY;
    public static final String PINCH_IN_GESTURE = PINCH_IN_KEY;
    public static final String PINCH_OUT_GESTURE = PINCH_OUT_KEY;
    // Slots that may point at a folder; cleared when the folder is deleted
    public static final String FOLDER_SHORTCUT_1 = SWIPE_UP_KEY;
    public static final String FOLDER_SHORTCUT_2 = SWIPE_DOWN_KEY;
    public static final String FOLDER_SHORTCUT_3 = SWIPE_LEFT_KEY;
    public static final String FOLDER_SHORTCUT_4 = SWIPE_RIGHT_KEY;
    public static final String FOLDER_SHORTCUT_5 = TWO_FINGER_UP_KEY;
    public static final String FOLDER_SHORTCUT_6 = TWO_FINGER_DOWN_KEY;
    public static final String FOLDER_SHORTCUT_7 = TWO_FINGER_LEFT_KEY;
    public static final String FOLDER_SHORTCUT_8 = TWO_FINGER_RIGHT_KEY;

    /**
     * Each slot starts with a different action, and neither ACTION_NONE nor ACTION_HIDDEN_APPS is
     * the default of any slot.
     */
    public static final String SWIPE_UP_DEFAULT = ACTION_INSTALLED_APPS;
    public static final String SWIPE_DOWN_DEFAULT = ACTION_NOTIFICATIONS;
    public static final String SWIPE_LEFT_DEFAULT = ACTION_APPS_HUB;
    public static final String SWIPE_RIGHT_DEFAULT = ACTION_RECENT_APPS;
    public static final String TWO_FINGER_UP_DEFAULT = ACTION_QUICK_SETTINGS;
    public static final String TWO_FINGER_DOWN_DEFAULT = ACTION_RECENT_SCREENS;
    public static final String TWO_FINGER_LEFT_DEFAULT = ACTION_NEW_APPS;
    public static final String TWO_FINGER_RIGHT_DEFAULT = ACTION_FREQUENT_APPS;
    public static final String LONG_PRESS_DEFAULT = ACTION_OPTIONS_MENU;
    public static final String DOUBLE_TAP_DEFAULT = ACTION_LOCK_SCREEN;
    public static final String PINCH_IN_DEFAULT = ACTION_TOGGLE_HOMESCREEN;
    public static final String PINCH_OUT_DEFAULT = ACTION_LAUNCHER_SETTINGS;
    /**
     * The same defaults under the *_GESTURE names, equal strings to the ones above.
     */
    public static final String SWIPE_UP_GESTURE_DEFAULT = SWIPE_UP_DEFAULT;
    public static final String SWIPE_DOWN_GESTURE_DEFAULT = SWIPE_DOWN_DEFAULT;
    public static final String SWIPE_LEFT_GESTURE_DEFAULT = SWIPE_LEFT_DEFAULT;
    public static final String SWIPE_RIGHT_GESTURE_DEFAULT = SWIPE_RIGHT_DEFAULT;
    public static final String SWIPE_UP_2_FINGERS_GESTURE_DEFAULT = TWO_FINGER_UP_DEFAULT;
    public static final String SWIPE_DOWN_2_FINGERS_GESTURE_DEFAULT = TWO_FINGER_DOWN_DEFAULT;
    public static final String SWIPE_LEFT_2_FINGERS_GESTURE_DEFAULT = TWO_FINGER_LEFT_DEFAULT;
    public static final String SWIPE_RIGHT_2_FINGERS_GESTURE_DEFAULT = TWO_FINGER_RIGHT_DEFAULT;
    public static final String LONG_TAP_GESTURE_DEFAULT = LONG_PRESS_DEFAULT;
    public static final String DOUBLE_TAP_GESTURE_DEFAULT = DOUBLE_TAP_DEFAULT;
    public static final String PINCH_IN_GESTURE_DEFAULT = PINCH_IN_DEFAULT;
    public static final String PINCH_OUT_GESTURE_DEFAULT = PINCH_OUT_DEFAULT;
}
