/*
 * Shows a launcher "apps hub" screen with three grids: favorites, newly installed apps and
 * recently used apps. refreshSections sets which sections are visible, then on one background task
 * fills each section's list through loadFolderApps and hands it to the UI thread, where a setup
 * method builds that grid's adapter and listeners. Favorites are kept as a ';'-terminated key list
 * in appsHubPrefs under APPS_HUB_KEY, and every edit (insert, reorder, remove, file into a folder)
 * changes that string and favoriteApps at the same index, so the two must stay aligned. A long
 * press starts a drag that carries an intent (Source, Type, Package, Name extras) with the item's
 * position as local state, and drop listeners on cells and on the scroll view act on it. A status
 * broadcast receiver, registered by the first refresh, reloads sections until onDestroy
 * unregisters it.
 */
package activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.WrapContentGridView;
import helpers.PreferenceKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class HomeAppsHubActivity extends BaseLauncherActivity {

    WrapContentGridView favoriteAppsGridView, newInstalledAppsGridView, recentUsedAppsGridView;
    ArrayAdapter<AppEntry> favoriteAppsAdapter, newInstalledAppsAdapter, recentUsedAppsAdapter;
    /**
     * favoriteApps is indexed the same way as the stored APPS_HUB_KEY list, because drag positions
     * are used as indexes into both.
     */
    List<AppEntry> favoriteApps, newInstalledApps, recentUsedApps;
    ScrollView appsHubScrollView;
    TextView emptyView = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity reports it is not initialized, the screen closes before any
        // layout is inflated and before the receiver is registered.
        if (!initialized) {
            closeActivity();
            return;
        }

        setContentView(R.layout.activity_homescreen_apps_hub);

        // The visibility flags must be read before refreshSections, which shows or hides sections
        // and skips loading hidden ones based on them.
        loadVisibilityPrefs();

        getPackageManager();

        appsHubScrollView = findViewById(R.id.homescreen_appshub_scrollview);
        // Drops on the scroll view background, outside any cell, append the dragged item to the
        // end of the favorites.
        appsHubScrollView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                int action = dragEvent.getAction();
                switch (action) {
                    case DragEvent.ACTION_DROP: {
                        Intent dragIntent = dragEvent.getClipData().getItemAt(0).getIntent();
                        // A drag that started in the favorites is first removed from its old slot.
                        // Apps from the other sections are only added.
                        if (dragIntent.getIntExtra("Source", PreferenceKeys.SOURCE_DEFAULT) == PreferenceKeys.SOURCE_APPS_HUB) {
                            // folders dropped here stay where they are
                            if (dragIntent.getIntExtra("Source", PreferenceKeys.SOURCE_DEFAULT) != PreferenceKeys.SOURCE_APPS_HUB
                                    || dragIntent.getIntExtra("Type", PreferenceKeys.TYPE_APP) == PreferenceKeys.TYPE_FOLDER) {
                                return true;
                            }
                            // remove from its old place, then append at the end
                            removeFromStoredList((Integer) dragEvent.getLocalState(), PreferenceKeys.APPS_HUB_PREFS, PreferenceKeys.APPS_HUB_KEY, favoriteApps, favoriteAppsAdapter);
                        }
                        // The adapter count equals favoriteApps.size(), so the item goes last.
                        // Moving item 1 of 5 removes it first, leaving 4, and then inserts it at
                        // index 4.
                        addAppToFavorites(favoriteAppsGridView.getAdapter().getCount(), dragIntent);
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_STARTED: {
                        // A view has to return true for ACTION_DRAG_STARTED to receive the later
                        // events of that drag, so handleDragDrop decides whether the drop is
                        // accepted here.
                        return handleDragDrop(view, dragEvent, false);
                    }
                    default:
                        return true;
                }
            }
        });

        loadStarter(getIntent());

        // The first load fills all three sections and also registers statusReceiver. Later
        // refreshes pass false so it is not registered again.
        refreshSections(true, true, true, true);

        showHandModeTip(R.id.homescreen_appshub_settings);

    }

    /**
     * The Starter extra is kept in starter and handed to controller.openStarter on back.
     */
    private void loadStarter(Intent startIntent) {
        // starter
        if (startIntent.hasExtra("Starter")) {
            // Only an intent that carries the extra overwrites starter, so a later intent without
            // it keeps the earlier value.
            starter = startIntent.getStringExtra("Starter");
        }
    }

    private void loadFavoriteApps() {
        // This runs on the background task from refreshSections. The list is built off the UI
        // thread, and the field is only swapped on the UI thread, so the adapter never sees a
        // half-filled list.
        final List<AppEntry> apps = new ArrayList<>();
        // Favorites are not capped, while the new-installed and recent sections load at most
        // gridColumns entries. The list is filled here and handed over on the UI thread.
        loadFolderApps(apps, PreferenceKeys.APPS_HUB_PREFS, PreferenceKeys.APPS_HUB_KEY, false, Integer.MAX_VALUE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is replaced rather than refilled, and setupFavoriteGrid builds a new
                // adapter whose getView reads this field.
                favoriteApps = apps;
                setupFavoriteGrid();
            }
        });
    }

    private void loadNewInstalledApps() {
        // hidden
        if (newInstalledAppsHidden) {
            return;
        }

        final List<AppEntry> apps = new ArrayList<>();
        // Capped at gridColumns entries. With 4 columns, at most 4 apps load.
        loadFolderApps(apps, PreferenceKeys.NEW_APPS_PREFS, PreferenceKeys.NEW_APPS_KEY, false, gridColumns);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the list field and the adapter field are assigned so later drops and
                // removals can reach them.
                newInstalledAppsAdapter = setupNewInstalledGrid(newInstalledApps = apps, PreferenceKeys.SOURCE_NEW_APPS);
            }
        });

    }

    private void loadRecentUsedApps() {
        // hidden
        if (recentUsedAppsHidden) {
            return;
        }

        final List<AppEntry> apps = new ArrayList<>();
        loadFolderApps(apps, PreferenceKeys.RECENT_APPS_PREFS, PreferenceKeys.RECENT_APPS_KEY, false, gridColumns);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recentUsedAppsAdapter = setupRecentUsedGrid(recentUsedApps = apps, PreferenceKeys.SOURCE_RECENT_APPS);
            }
        });

    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void setupFavoriteGrid() {

        favoriteAppsGridView = findViewById(R.id.favorite_apps_gridview);
        favoriteAppsGridView.setVerticalSpacing(getDoubleUnit());

        favoriteAppsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click reads favoriteApps at click time, so it follows any reorder done since
                // the grid was set up.
                openApp(favoriteApps.get(position).packageName, favoriteApps.get(position).activityName);
            }
        });
        favoriteAppsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While swipeConsumed is set, a long press neither starts a drag nor opens the
                // menu.
                if (swipeConsumed) {
                    return false;
                }

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                Intent dragIntent = buildAppIntent(favoriteApps.get(position).packageName, favoriteApps.get(position).activityName, favoriteApps.get(position).type, PreferenceKeys.SOURCE_APPS_HUB);
                // startDragAndDrop exists from API 24. Older devices use startDrag with the same
                // clip, shadow and position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.startDragAndDrop(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                } else {
                    view.startDrag(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                }

                // Apps and folders get different menu kinds and different placement values for
                // showPopupAbove.
                popupWindow = createPopupMenu(favoriteApps.get(position).type == PreferenceKeys.TYPE_APP ? 5 : 6, favoriteApps.get(position).packageName, favoriteApps.get(position).activityName, position, PreferenceKeys.SOURCE_APPS_HUB);
                if (popupWindow != null) {
                    showPopupAbove(view, popupWindow, favoriteApps.get(position).type == PreferenceKeys.TYPE_APP ? 4 : 2);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        favoriteAppsAdapter = new ArrayAdapter<AppEntry>(HomeAppsHubActivity.this, R.layout.folder_item_layout, favoriteApps) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // inflate
                return createItemView(PreferenceKeys.SOURCE_APPS_HUB, position, parent, favoriteApps, favoriteApps.get(position).type == PreferenceKeys.TYPE_APP ? R.layout.select_app_item : R.layout.folder_item_layout, favoriteApps.get(position).type == PreferenceKeys.TYPE_APP ? R.id.app_item_icon : R.id.folder_item_icon);
            }
        };
        favoriteAppsGridView.setAdapter(favoriteAppsAdapter);

        // layout grid
        layoutGrid(favoriteAppsGridView, R.id.appshub_rootview, R.id.favorite_apps_header);

        favoriteAppsAdapter.notifyDataSetChanged();

    }

    /**
     * Same structure as the favorites grid, but the list and source tag are captured parameters,
     * and the adapter is returned for the caller to store.
     */
    private ArrayAdapter<AppEntry> setupNewInstalledGrid(List<AppEntry> items, int source) {

        newInstalledAppsGridView = findViewById(R.id.new_installed_apps_gridview);
        newInstalledAppsGridView.setVerticalSpacing(getDoubleUnit());

        newInstalledAppsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openApp(items.get(position).packageName, items.get(position).activityName);
            }
        });
        newInstalledAppsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (swipeConsumed) {
                    return false;
                }

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // The source tag goes into the drag intent so the drop handler can tell that the
                // item came from this section.
                Intent dragIntent = buildAppIntent(items.get(position).packageName, items.get(position).activityName, items.get(position).type, source);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                } else {
                    v.startDrag(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                }

                // Entries here always get menu kind 5, whatever their type.
                popupWindow = createPopupMenu(5, items.get(position).packageName, items.get(position).activityName, position, source);
                if (popupWindow != null) {
                    showPopupAbove(v, popupWindow, 2);
                }
                return true;
            }
        });
        ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(HomeAppsHubActivity.this, R.layout.select_app_item, items) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // inflate
                return createItemView(source, position, parent, items, R.layout.select_app_item, R.id.app_item_icon);
            }
        };
        newInstalledAppsGridView.setAdapter(adapter);

        // layout grid
        layoutGrid(newInstalledAppsGridView, R.id.appshub_rootview, R.id.new_installed_apps_header);

        adapter.notifyDataSetChanged();
        return adapter;

    }

    /**
     * Mirror of setupNewInstalledGrid for the recently used grid and header.
     */
    private ArrayAdapter<AppEntry> setupRecentUsedGrid(List<AppEntry> items, int source) {

        recentUsedAppsGridView = findViewById(R.id.recent_used_apps_gridview);
        recentUsedAppsGridView.setVerticalSpacing(getDoubleUnit());

        recentUsedAppsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openApp(items.get(position).packageName, items.get(position).activityName);
            }
        });
        recentUsedAppsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (swipeConsumed) {
                    return false;
                }

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                Intent dragIntent = buildAppIntent(items.get(position).packageName, items.get(position).activityName, items.get(position).type, source);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                } else {
                    v.startDrag(ClipData.newIntent(PreferenceKeys.DRAG_LABEL, dragIntent), shadowBuilder, position, 0);
                }

                popupWindow = createPopupMenu(5, items.get(position).packageName, items.get(position).activityName, position, source);
                if (popupWindow != null) {
                    showPopupAbove(v, popupWindow, 2);
                }
                return true;
            }
        });
        ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(HomeAppsHubActivity.this, R.layout.select_app_item, items) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // inflate
                return createItemView(source, position, parent, items, R.layout.select_app_item, R.id.app_item_icon);
            }
        };
        recentUsedAppsGridView.setAdapter(adapter);

        // layout grid
        layoutGrid(recentUsedAppsGridView, R.id.appshub_rootview, R.id.recent_used_apps_header);

        adapter.notifyDataSetChanged();
        return adapter;

    }

    /**
     * Inserts at position in both the stored string and favoriteApps, so position must be between
     * 0 and the current size. Apps are stored under buildIntentKey(dragIntent), folders under
     * their Package extra.
     */
    public void addAppToFavorites(int position, Intent dragIntent) {
        // params
        int type = dragIntent.getIntExtra("Type", PreferenceKeys.TYPE_APP);
        String key = dragIntent.getStringExtra("Package");

        // load
        String pref = appsHubPrefs.getString(PreferenceKeys.APPS_HUB_KEY, "");
        // Arrays.asList returns a fixed-size list, so it is copied into a LinkedList to allow
        // insertion.
        List<String> list = new LinkedList<>(Arrays.asList(pref.split(";")));

        // app
        if (type == PreferenceKeys.TYPE_APP) {
            key = buildIntentKey(dragIntent);
            list.add(position, key);
        }

        // folder
        else if (type == PreferenceKeys.TYPE_FOLDER) {
            list.add(position, key);
        }

        // Each key is written with a trailing ';'. ["a","b"] becomes "a;b;", and split(";") later
        // drops the final empty piece.
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : list) {
            stringBuilder.append(item).append(";");
        }
        appsHubPrefs.edit().putString(PreferenceKeys.APPS_HUB_KEY, stringBuilder.toString()).apply();
        AppEntry entry;
        // An app entry is looked up by package and activity. A folder entry is built from the
        // extras, with its stored label (or the default name) and a generated folder background.
        if (type == PreferenceKeys.TYPE_APP) {
            entry = findApp(dragIntent.getStringExtra("Package"), dragIntent.getStringExtra("Name"));
        } else {
            entry = new AppEntry();
            entry.type = PreferenceKeys.TYPE_FOLDER;
            entry.packageName = dragIntent.getStringExtra("Package");
            entry.activityName = dragIntent.getStringExtra("Name");
            entry.label = folderLabelPrefs.getString(entry.packageName, PreferenceKeys.DEFAULT_FOLDER_NAME);
            entry.icon = createFolderBackground();
        }
        // Inserted at the same index as in the stored string to keep the two aligned.
        favoriteApps.add(position, entry);
        favoriteAppsAdapter.notifyDataSetChanged();

    }

    /**
     * A folder's contents live in appsHubPrefs under the folder's package name, as a ';'-terminated
     * list. New keys are appended, so "" becomes "k;".
     */
    public void addAppToFolder(final String pkg, String key, boolean remove, int index) {
        // remove
        if (remove) {
            // With remove set, index is the dragged app's favorites position and the app leaves
            // the top-level list, so it moves into the folder rather than being copied.
            removeFromStoredList(index, PreferenceKeys.APPS_HUB_PREFS, PreferenceKeys.APPS_HUB_KEY, favoriteApps, favoriteAppsAdapter);
        }

        // Keys are appended without a duplicate check, so dropping the same app twice stores it
        // twice.
        String stored = appsHubPrefs.getString(pkg, "");
        stored += key + ";";

        appsHubPrefs.edit().putString(pkg, stored).apply();
        favoriteAppsAdapter.notifyDataSetChanged();

    }

    /**
     * Must run before the entry is removed from items, since it reads items.get(position).
     * Deleting a folder drops its content list, its label, and every one of the eight folder
     * shortcut slots that names it, compared ignoring case.
     */
    public void clearAppReferences(int position, List<AppEntry> items) {
        // only folders leave references behind
        if (items.get(position).type != PreferenceKeys.TYPE_FOLDER) {
            return;
        }

        // clear
        String pkg = items.get(position).packageName;
        appsHubPrefs.edit().remove(pkg).apply();
        folderLabelPrefs.edit().remove(pkg).apply();
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_1, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_1).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_3, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_3).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_2, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_2).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_4, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_4).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_5, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_5).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_6, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_6).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_7, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_7).apply();
        }
        if (actionsPrefs.getString(PreferenceKeys.FOLDER_SHORTCUT_8, "").equalsIgnoreCase(pkg)) {
            actionsPrefs.edit().remove(PreferenceKeys.FOLDER_SHORTCUT_8).apply();
        }

    }

    /**
     * Builds one grid cell and gives it its own drop listener. Only cells of the favorites grid
     * (source SOURCE_APPS_HUB) act on a drop, while cells of the other sections accept drops and
     * ignore them.
     */
    public View createItemView(final int source, final int position, final ViewGroup parent, final List<AppEntry> items, int layout, int icon) {
        View item = getLayoutInflater().inflate(layout, parent, false);
        item.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                int action = dragEvent.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED: {
                        return handleDragDrop(view, dragEvent, false);
                    }
                    case DragEvent.ACTION_DRAG_EXITED: {
                        // close
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        break;
                    }
                    case DragEvent.ACTION_DROP: {
                        if (popupWindow != null) {
                            popupWindow.setFocusable(true);
                            popupWindow.update();
                        }
                        if (source == PreferenceKeys.SOURCE_APPS_HUB) {
                            // params
                            int location = favoriteAppsGridView.getPositionForView(view);
                            Intent dragIntent = dragEvent.getClipData().getItemAt(0).getIntent();
                            int dragSource = dragIntent.getIntExtra("Source", PreferenceKeys.SOURCE_DEFAULT);
                            int sourceType = dragIntent.getIntExtra("Type", PreferenceKeys.TYPE_APP);
                            int type = favoriteApps.get(location).type;

                            // source / source type / type
                            if ((dragSource == PreferenceKeys.SOURCE_DEFAULT || dragSource == PreferenceKeys.SOURCE_RECENT_APPS || dragSource == PreferenceKeys.SOURCE_NEW_APPS) && type == PreferenceKeys.TYPE_APP) { // any / app / app
                                addAppToFavorites(location, dragIntent);
                            }

                            // source / source type / type
                            else if ((dragSource == PreferenceKeys.SOURCE_DEFAULT || dragSource == PreferenceKeys.SOURCE_RECENT_APPS || dragSource == PreferenceKeys.SOURCE_NEW_APPS) && type == PreferenceKeys.TYPE_FOLDER) { // any / app / folder
                                addAppToFolder(favoriteApps.get(location).packageName, buildIntentKey(dragIntent), false, 0);
                            }

                            // source / source type / type
                            else if ((dragSource == PreferenceKeys.SOURCE_APPS_HUB && sourceType == PreferenceKeys.TYPE_APP && type == PreferenceKeys.TYPE_APP)) { // favorites / app / app
                                int fromPosition = (Integer) dragEvent.getLocalState();
                                // Dropping an item onto its own cell does nothing.
                                if (fromPosition != location) {
                                    reorderFavorites(fromPosition, location);
                                }
                            }

                            // source / source type / type
                            else if (dragSource == PreferenceKeys.SOURCE_APPS_HUB && sourceType == PreferenceKeys.TYPE_APP && type == PreferenceKeys.TYPE_FOLDER) { // favorites / app / folder
                                int fromPosition = (Integer) dragEvent.getLocalState();
                                // The folder's package is read before addAppToFolder can remove
                                // the dragged app, because that removal shifts the indexes after
                                // fromPosition.
                                final String pkg = favoriteApps.get(location).packageName;
                                String name = buildIntentKey(dragIntent);
                                // keepAppOnFolderDrop set copies the app into the folder.
                                // Otherwise the app is moved out of the favorites.
                                addAppToFolder(pkg, name, !keepAppOnFolderDrop, fromPosition);
                            }

                            // source / source type / type
                            else if (dragSource == PreferenceKeys.SOURCE_APPS_HUB && sourceType == PreferenceKeys.TYPE_FOLDER && type == PreferenceKeys.TYPE_FOLDER) { // favorites / folder / folder
                                int fromPosition = (Integer) dragEvent.getLocalState();
                                if (fromPosition != location) {
                                    reorderFavorites(fromPosition, location);
                                }
                            }
                        }
                        // Every drop is reported as handled, including the cases that change
                        // nothing.
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENDED: {
                        return true;
                    }
                }
                return true;
            }
        });

        bindFolderIcon(item, position, items, icon);

        TextView textView = item.findViewById(R.id.item_app_label);
        // GONE instead of an empty visible label, so hidden labels take no space in the cell.
        if (!labelsHidden) {
            textView.setText(items.get(position).label);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
        if (showNotificationBadges && items.get(position).type == PreferenceKeys.TYPE_APP) {
            ImageView checkView = item.findViewById(R.id.check_app_icon);
            // The badge is a third of the icon size, so an iconSize of 96 gives a 32 px square. It
            // is only shown on app entries whose package is in notifyingPackages.
            checkView.getLayoutParams().width = checkView.getLayoutParams().height = iconSize / 3;
            checkView.setBackground(notifyingPackages.contains(items.get(position).packageName) ? getResources().getDrawable(R.drawable.c8v) : null);
        }
        return item;
    }

    /**
     * Folders are recognised by the "sbl.folder." marker in their package name and are opened
     * through delegateAction with their label. Apps are launched directly.
     */
    public void openApp(String pkg, String cls) {
        // folder
        if (pkg.contains("sbl.folder.")) {
            // delegate
            delegateAction(PreferenceKeys.APPS_HUB_PREFS, pkg, folderLabelPrefs.getString(pkg, PreferenceKeys.DEFAULT_FOLDER_NAME), HomeAppsHubActivity.class.getName());
            closeActivity();
        }

        // app
        else {
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // or is not installed, which leads to the toast below.
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                // The component is replaced so the exact stored activity opens, not the package's
                // default launcher entry.
                intent.setComponent(new ComponentName(pkg, cls));
                launchIntentSafely(intent, getResources().getString(R.string.failed_to_open_application), true, "", false, 0, pkg, cls, true);
            } else {
                Toast.makeText(HomeAppsHubActivity.this, "Sorry! Failed to open application\nIt might be Disabled or Uninstalled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These start false, but loadVisibilityPrefs overwrites them in onCreate, and there the recent
     * section defaults to hidden.
     */
    public boolean newInstalledAppsHidden = false;
    public boolean recentUsedAppsHidden = false;
    /**
     * Must be called on the UI thread, because it changes view visibility before handing off. The
     * loads then run in order: new-installed, recent, then favorites.
     */
    public void refreshSections(final boolean newInstalledAppsLoadPending, final boolean recentUsedAppsLoadPending, final boolean favoriteAppsLoadPending, final boolean registerReceiver) {
        // hidden
        if (newInstalledAppsHidden) {
            findViewById(R.id.new_installed_apps_header).setVisibility(View.GONE);
            findViewById(R.id.new_installed_apps_gridview).setVisibility(View.GONE);
        } else {
            findViewById(R.id.new_installed_apps_header).setVisibility(View.VISIBLE);
            findViewById(R.id.new_installed_apps_gridview).setVisibility(View.VISIBLE);
        }
        // hidden
        if (recentUsedAppsHidden) {
            findViewById(R.id.recent_used_apps_header).setVisibility(View.GONE);
            findViewById(R.id.recent_used_apps_gridview).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recent_used_apps_header).setVisibility(View.VISIBLE);
            findViewById(R.id.recent_used_apps_gridview).setVisibility(View.VISIBLE);
        }
        // AsyncTask.execute(Runnable) uses the serial default executor, so overlapping refreshes
        // run one after another rather than at the same time.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (newInstalledAppsLoadPending) {
                    loadNewInstalledApps();
                }
                if (recentUsedAppsLoadPending) {
                    loadRecentUsedApps();
                }
                if (favoriteAppsLoadPending) {
                    loadFavoriteApps();
                }
                if (registerReceiver) {
                    // Registration happens on the background task, so the receiver is only active
                    // some time after onCreate returns.
                    registerReceiver(statusReceiver, new IntentFilter(PreferenceKeys.ACTION_STATUS));
                }
            }
        });
    }

    /**
     * The refresh swipe: reloads the hub settings and all three sections.
     */
    public void refreshContent() {
        // Settings are read again first so the visibility flags used by refreshSections are
        // current. The receiver is not registered again.
        loadVisibilityPrefs();
        refreshSections(true, true, true, false);
    }

    /**
     * All four flags come from colorPrefs. Only the recent section defaults to hidden when the
     * setting is absent.
     */
    public void loadVisibilityPrefs() {
        labelsHidden = colorPrefs.getBoolean(PreferenceKeys.HIDE_LABELS, false);
        keepAppOnFolderDrop = colorPrefs.getBoolean(PreferenceKeys.KEEP_APP_ON_FOLDER_DROP, false);
        newInstalledAppsHidden = colorPrefs.getBoolean(PreferenceKeys.HIDE_NEW_APPS, false);
        recentUsedAppsHidden = colorPrefs.getBoolean(PreferenceKeys.HIDE_RECENT_APPS, true);
    }

    /**
     * Moves one entry so it ends at index to, in the stored string and in favoriteApps alike. For
     * [a,b,c,d] with from=0 and to=2, a is inserted at 3, giving [a,b,c,a,d], then index 0 is
     * removed, giving [b,c,a,d]. For from=3 and to=1, d is inserted at 1, giving [a,d,b,c,d], then
     * index 4 is removed, giving [a,d,b,c].
     */
    public void reorderFavorites(int from, int to) {
        // load
        String pref = appsHubPrefs.getString(PreferenceKeys.APPS_HUB_KEY, "");
        List<String> stored = new LinkedList<>(Arrays.asList(pref.split(";")));

        // move
        if (from > to) {
            // When moving up, the insert pushes the original one place to the right, so it is
            // removed at from + 1.
            stored.add(to, stored.get(from));
            stored.remove(from + 1);
        } else {
            stored.add(to + 1, stored.get(from));
            stored.remove(from);
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String item : stored) {
            stringBuilder.append(item).append(";");
        }
        appsHubPrefs.edit().putString(PreferenceKeys.APPS_HUB_KEY, stringBuilder.toString()).apply();

        // move
        if (from > to) {
            favoriteApps.add(to, favoriteApps.get(from));
            favoriteApps.remove(from + 1);
        } else {
            favoriteApps.add(to + 1, favoriteApps.get(from));
            favoriteApps.remove(from);
        }

        favoriteAppsAdapter.notifyDataSetChanged();

    }

    /**
     * sectionPrefsKey names the SharedPreferences file and sectionListKey the list inside it.
     * Removing index 1 from "a;b;c;" stores "a;c;".
     */
    public void removeFromStoredList(int removePosition, String sectionPrefsKey, String sectionListKey, List<AppEntry> items, ArrayAdapter<AppEntry> adapter) {
        // remove
        SharedPreferences prefs = getSharedPreferences(sectionPrefsKey, MODE_PRIVATE);
        String pref = prefs.getString(sectionListKey, "");
        List<String> stored = new LinkedList<>(Arrays.asList(pref.split(";")));
        stored.remove(removePosition);

        StringBuilder stringBuilder = new StringBuilder();
        for (String item : stored) {
            stringBuilder.append(item).append(";");
        }
        prefs.edit().putString(sectionListKey, stringBuilder.toString()).apply();
        // Folder references are cleared while the entry is still in items, and only then is the
        // entry removed.
        clearAppReferences(removePosition, items);
        items.remove(removePosition);
        adapter.notifyDataSetChanged();

    }

    /**
     * Lays out all three grids again, for example after a configuration change, so their sizing
     * follows the new screen.
     */
    public void refreshGridHeaders() {
        // emptyView
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // layout grid
        layoutGrid(favoriteAppsGridView, R.id.appshub_rootview, R.id.favorite_apps_header);
        layoutGrid(recentUsedAppsGridView, R.id.appshub_rootview, R.id.recent_used_apps_header);
        layoutGrid(newInstalledAppsGridView, R.id.appshub_rootview, R.id.new_installed_apps_header);

    }

    /**
     * Only the preference named by key is persisted. The hidden flags come straight from the
     * arguments. Favorites are never reloaded here, and the receiver is not registered again.
     */
    public void applyPrefsAndRefresh(final boolean reloadNewInstalled, final boolean reloadRecentUsed, String key, boolean val, boolean newInstalledAppsPref, boolean recentUsedAppsPref) {
        // Only the named setting is saved, while both hidden flags are set directly from the
        // arguments.
        colorPrefs.edit().putBoolean(key, val).apply();
        newInstalledAppsHidden = newInstalledAppsPref;
        recentUsedAppsHidden = recentUsedAppsPref;
        refreshSections(reloadNewInstalled, reloadRecentUsed, false, false);
    }

    /**
     * Opens the hub menu (kind 0) under the given view, not tied to any entry, so it uses empty
     * names and position -1. Exceptions from showing it are discarded.
     */
    public void showHSAHMenu(View view) {
        popupWindow = createPopupMenu(0, "", "", -1, PreferenceKeys.SOURCE_APPS_HUB);

        if (popupWindow != null) {
            try {
                popupWindow.showAsDropDown(view);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Returns to the starter recorded from the launching intent, then closes this screen.
        controller.openStarter(starter);
        closeActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused activity only updates the starter. The sections are not reloaded.
        loadStarter(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // No reload is needed on a configuration change. The existing grids are laid out again for
        // the new size.
        refreshGridHeaders();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver
        try {
            // The try covers cases where the receiver was never registered, such as closing in
            // onCreate because initialization had not happened, or being destroyed before the
            // background task registered it.
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Both are set from colorPrefs by loadVisibilityPrefs. labelsHidden is read when cells are
     * built, and keepAppOnFolderDrop when a favorite is dropped onto a folder.
     */
    boolean labelsHidden = false;
    boolean keepAppOnFolderDrop = false;

    /**
     * Holds the most recently created menu. Long presses, drag events and showHSAHMenu all replace
     * or close this one shared window.
     */
    public PopupWindow popupWindow;

    // updates
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "apps installed" reloads only the new-installed section, "apps changed" reloads all
            // three, and other status values are ignored. requireNonNull throws if the extra is
            // present but null.
            if (intent.hasExtra("Status")) {
                if (Objects.requireNonNull(intent.getStringExtra("Status")).equalsIgnoreCase(PreferenceKeys.STATUS_APPS_INSTALLED)) {
                    refreshSections(true, false, false, false);
                } else if (Objects.requireNonNull(intent.getStringExtra("Status")).equalsIgnoreCase(PreferenceKeys.STATUS_APPS_CHANGED)) {
                    refreshSections(true, true, true, false);
                }
            }
        }
    };

}
