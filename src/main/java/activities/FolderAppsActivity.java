/*
 * Shows one folder's apps in a grid and lets the user launch, reorder, add and remove them. The
 * intent's extras name the folder id, the SharedPreferences file and the title; loadFolder uses
 * them and starts a background load, which hands a new list to the UI thread, where setupGrid
 * builds the adapter and registers the removal receiver. Drops on a grid cell insert or move an
 * entry, while drops on the surrounding scroll view append to the end. Every edit passes through
 * saveApps, which rewrites the folder's whole entry. The built-in recent, new and hidden folders
 * are locked, which turns off dragging, moving and title editing.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.PreferenceKeys;
import helpers.WrapContentGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class FolderAppsActivity extends BaseLauncherActivity {

    /**
     * Holds the most recent popup from a long press or the settings button; a drag leaving a cell
     * dismisses it and a drop on a cell makes it focusable.
     */
    public PopupWindow popupWindow;
    public String sharedPrefName;
    public String folderId;
    public String folderTitle;
    public TextView titleView;
    /**
     * Replaced as a whole on each load; grid positions index into it, and the adapter is bound to
     * this same list, so edits in place show after notifyDataSetChanged.
     */
    public List<AppEntry> apps;
    ScrollView scrollView;
    ArrayAdapter<AppEntry> appAdapter;
    WrapContentGridView appGrid;
    /**
     * Read from colorPrefs in setupTitle; when true, getView never sets label text.
     */
    boolean labelsHidden = false;
    /**
     * Set as a side effect in loadFolder, before setupTitle and setupGrid read it.
     */
    public boolean locked = false;
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the removed status is acted on; other status values are ignored.
            if (intent.hasExtra("Status")) {
                if (Objects.requireNonNull(intent.getStringExtra("Status")).equalsIgnoreCase(PreferenceKeys.removedStatus))
                    removeAppByPackage(intent);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initialized) {
            closeActivity();
            return;
        }
        setContentView(R.layout.activity_folder_apps);
        handleIntent(getIntent());
    }

    /**
     * The starter is only replaced when the extra is present, so a new intent without it keeps the
     * previous one.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("Starter"))
            starter = intent.getStringExtra("Starter");

        loadFolder(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupRootView();
    }

    @Override
    public void onBackPressed() {
        // The starter is reopened before this activity closes.
        controller.openStarter(starter);
        closeActivity();
    }

    private void loadApps() {
        // Runs on a background thread; a fresh list is filled here and handed to apps on the UI
        // thread, where the adapter is bound to it.
        final List<AppEntry> loadedApps = new ArrayList<>();
        loadFolderApps(loadedApps, sharedPrefName, folderId, false, unlimitedCount);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assigned and bound on the UI thread, so the adapter never sees a list that is
                // still being filled.
                apps = loadedApps;
                setupGrid();
            }
        });
    }

    private void refreshAdapter() {
        appAdapter.notifyDataSetChanged();
    }

    private int getDragSource() {
        // Always the default source, for both the drag intent and the popup.
        return PreferenceKeys.SOURCE_DEFAULT;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupGrid() {
        appGrid = findViewById(R.id.folder_apps);
        appGrid.setVerticalSpacing(getDoubleUnit());
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launchApp(apps.get(position).packageName, apps.get(position).activityName);
            }
        });

        appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While swipeConsumed is set the long press is not consumed and neither drag nor
                // popup starts.
                if (swipeConsumed)
                    return false;
                // Locked folders skip the drag but still show the popup below; the grid position
                // is the drag's local state, which lets a drop tell a move inside this folder from
                // an app dragged in from elsewhere.
                if (!locked) {
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    Intent dragIntent = buildAppIntent(apps.get(position).packageName, apps.get(position).activityName, apps.get(position).type, getDragSource());
                    // startDragAndDrop exists from API 24; older versions use startDrag with the
                    // same arguments.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        view.startDragAndDrop(ClipData.newIntent(PreferenceKeys.appDragLabel, dragIntent), shadowBuilder, position, 0);
                    } else {
                        view.startDrag(ClipData.newIntent(PreferenceKeys.appDragLabel, dragIntent), shadowBuilder, position, 0);
                    }
                }
                popupWindow = createPopupMenu(4, apps.get(position).packageName, apps.get(position).activityName, position, PreferenceKeys.SOURCE_DEFAULT);
                if (popupWindow != null) {
                    // On a locked folder the popup is made focusable at once, since no drag drop
                    // will do it later.
                    showPopupAbove(view, popupWindow, locked ? 3 : 4);
                    if (locked) {
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                    }
                }
                // Returning true consumes the long press, so the item click does not also launch
                // the app.
                return true;
            }
        });
        appGrid.setAdapter(appAdapter = new ArrayAdapter<AppEntry>(this, R.layout.select_app_item, apps) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LauncherController.AppViewHolder holder;
                // Views are inflated once and reused through the holder in their tag; a drag
                // listener is attached only at inflation and only when the folder is unlocked.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.select_app_item, parent, false);
                    if (!locked)
                        convertView.setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View v, final DragEvent event) {
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DRAG_STARTED:
                                        // The value returned for DRAG_STARTED decides whether this
                                        // cell receives the rest of the drag's events.
                                        return handleDragDrop(v, event, false);
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                        break;
                                    case DragEvent.ACTION_DRAG_EXITED:
                                        // Leaving the pressed cell removes the long-press menu, so
                                        // the menu stays up only while the drag hasn't left its
                                        // starting cell.
                                        if (popupWindow != null)
                                            popupWindow.dismiss();
                                        break;
                                    case DragEvent.ACTION_DROP:
                                        if (popupWindow != null) {
                                            popupWindow.setFocusable(true);
                                            popupWindow.update();
                                        }

                                        final Intent appIntent = event.getClipData().getItemAt(0).getIntent();
                                        // e.g. an app dragged from position 5 and dropped on the
                                        // cell at 2 calls moveApp(5, 2); a drop back on its own
                                        // cell changes nothing.
                                        int dropPosition = appGrid.getPositionForView(v);
                                        // A drag without local state comes from outside this folder
                                        if (event.getLocalState() == null) {
                                            addAppAt(dropPosition, appIntent);
                                        } else {
                                            int startPosition = (int) event.getLocalState();
                                            if (startPosition != dropPosition)
                                                moveApp(startPosition, dropPosition);
                                        }
                                        return true;
                                    case DragEvent.ACTION_DRAG_ENDED:

                                        break;
                                }
                                return true;
                            }
                        });
                    holder = new LauncherController.AppViewHolder();
                    holder.icon = convertView.findViewById(R.id.app_item_icon);
                    // The icon is square at iconSize and the badge a third of it, e.g. 96 gives
                    // 32.
                    holder.icon.getLayoutParams().height = holder.icon.getLayoutParams().width = iconSize;
                    holder.label = convertView.findViewById(R.id.item_app_label);
                    holder.checkIcon = convertView.findViewById(R.id.check_app_icon);
                    holder.checkIcon.getLayoutParams().height = holder.checkIcon.getLayoutParams().width = iconSize / 3;
                    convertView.setTag(holder);
                } else {
                    holder = (LauncherController.AppViewHolder) convertView.getTag();
                }
                holder.icon.setImageDrawable(apps.get(position).icon);
                if (BaseLauncherActivity.showNotificationBadges)
                    holder.checkIcon.setBackground(notifyingPackages.contains(apps.get(position).packageName) ? getResources().getDrawable(R.drawable.c8v) : null);
                if(!labelsHidden)
                    holder.label.setText(apps.get(position).label);
                return convertView;
            }
        });
        setupRootView();
        // Registered only after the adapter exists, so removeAppByPackage has one to refresh.
        registerReceiver(statusReceiver, new IntentFilter(PreferenceKeys.statusAction));
    }

    public void addAppAt(int position, Intent appIntent) {
        // The new entry is looked up from the Package and Name extras and inserted before the
        // current item at that position; there is no check for an entry already in the list, so
        // the same app can appear twice.
        AppEntry newApp = findApp(appIntent.getStringExtra("Package"), appIntent.getStringExtra("Name"));
        apps.add(position, newApp);
        saveApps();
    }

    @SuppressLint("SetTextI18n")
    public void loadFolder(Intent intent) {
        if (intent.hasExtra("folder_id")) {
            folderId = intent.getStringExtra("folder_id");
            sharedPrefName = intent.getStringExtra("shared_pref_name");
            folderTitle = intent.getStringExtra("folder_title");
            // Built-in folders are locked; only the hidden folder keeps its settings button
            findViewById(R.id.folder_settings).setVisibility(folderId.equalsIgnoreCase(PreferenceKeys.RECENT_APPS_KEY) ||
                    folderId.equalsIgnoreCase(PreferenceKeys.NEW_APPS_KEY) ||
                    folderId.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_KEY) ? (locked = true) && !folderId.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_KEY) ?
                    View.GONE : View.VISIBLE : (locked = false) ? View.GONE : View.VISIBLE);
            // Must follow the locked assignment above, since setupTitle reads it to enable the
            // title and the scroll view drop target.
            setupTitle();
            setTitleText(folderTitle);
            loadAppsAsync();
        }
    }

    public void launchApp(String pkg, String name) {
        // Entries whose package contains "sbl.folder." are ignored on click.
        if (!pkg.contains("sbl.folder.")) {
            final Intent startAppIntent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (startAppIntent != null) {
                // The package's launch intent is pointed at the exact activity stored for this
                // entry.
                startAppIntent.setComponent(new ComponentName(pkg, name));
                launchIntentSafely(startAppIntent, getResources().getString(R.string.failed_to_open_application), true, "", false, 0, pkg, name, true);
            } else
                Toast.makeText(this, getResources().getString(R.string.failed_to_open_application), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The refresh swipe: reloads the list.
     */
    public void refreshContent() {
        loadAppsAsync();
    }

    /**
     * setupGrid registers the status receiver again after loading (also for a new intent), so the
     * current registration goes first.
     */
    public void loadAppsAsync() {
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        // The list is rebuilt off the UI thread; loadApps posts the result back.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadApps();
            }
        });
    }

    public void moveApp(int from, int to) {
        if (locked) return;
        // Insert first, then remove. Moving left: [A,B,C,D] with from 3 and to 1 adds D at 1 to
        // give [A,D,B,C,D], then removes index 4 to give [A,D,B,C]. Moving right: from 0 to 2 adds
        // A at 3 to give [A,B,C,A,D], then removes index 0 to give [B,C,A,D].
        if (from > to) {
            apps.add(to, apps.get(from));
            apps.remove(from + 1);
        } else {
            apps.add(to + 1, apps.get(from));
            apps.remove(from);
        }
        saveApps();
    }

    public void setupTitle() {
        titleView = findViewById(R.id.folder_title);
        titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Losing focus, including the clearFocus after a save, hides the keyboard.
                    if (!hasFocus) {
                        imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                    }
                }
            }
        });

        titleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty title is refused: the stored title is put back and focus is kept so
                    // editing can go on.
                    if (v.getText().length() == 0) {
                        Toast.makeText(v.getContext(),
                                getResources().getString(R.string.folder_label_cant_be_empty),
                                Toast.LENGTH_SHORT).show();
                        setTitleText(folderTitle);
                        titleView.requestFocus();
                    } else {
                        saveTitle(titleView.getText().toString());
                        titleView.clearFocus();
                    }
                    // Returning true for Done stops the default action; other actions pass
                    // through.
                    return true;
                }
                return false;
            }
        });
        // Locked folders show the title but cannot edit it.
        titleView.setEnabled(!locked);
        labelsHidden = BaseLauncherActivity.colorPrefs.getBoolean(PreferenceKeys.hideLabelsKey, false);
        scrollView = findViewById(R.id.folder_activity_scrollview);
        // Drops on the scroll view outside any cell append to the end. For a drag from inside, the
        // old entry is removed first, so the count is already one smaller, e.g. index 1 of four
        // apps is removed and then added back at index 3, the new last position.
        if(!locked)
            scrollView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, final DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return handleDragDrop(v, event, false);
                        case DragEvent.ACTION_DRAG_ENTERED:
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            break;
                        case DragEvent.ACTION_DROP:

                            final Intent appIntent = event.getClipData().getItemAt(0).getIntent();
                            if (event.getLocalState() != null) {
                                int fromPosition = (int) event.getLocalState();
                                removeAppAt(fromPosition);
                            }
                            addAppAt(appGrid.getAdapter().getCount(), appIntent);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:

                            break;
                    }
                    return true;
                }
            });
    }

    public void removeAppAt(int fromPosition) {
        // In the hidden folder, removing an entry also takes it out of excludedApps.
        if (folderId.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_KEY)) {
            excludedApps.remove(apps.get(fromPosition));
        }
        apps.remove(fromPosition);
        saveApps();
    }

    public void saveTitle(String title) {
        // The title is saved in folderLabelPrefs under the folder id, apart from the app list.
        BaseLauncherActivity.folderLabelPrefs.edit().putString(folderId, title).apply();
        folderTitle = title;
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void removeAppByPackage(Intent intent) {
        String packageName = intent.getStringExtra("Package");
        // Removing through the iterator lets the list change during the loop; every entry whose
        // package matches, ignoring case, is removed, and only the in-memory list changes because
        // saveApps is not called.
        for (Iterator<AppEntry> iterator = apps.iterator(); iterator.hasNext(); ) {
            AppEntry app = iterator.next();
            if (app.packageName.equalsIgnoreCase(packageName)) {
                iterator.remove();
            }
        }
        if (appAdapter != null)
            refreshAdapter();
    }

    public void setupRootView() {
        layoutGrid(appGrid, R.id.folder_rootview, 0);
    }

    // Stored as "package/activity;" entries under the folder id
    public void saveApps() {
        SharedPreferences sp = getSharedPreferences(sharedPrefName, MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        for (AppEntry app : apps) {
            stringBuilder.append(app.packageName).append("/").append(app.activityName).append(";");
        }
        sp.edit().putString(folderId, stringBuilder.toString()).apply();
        refreshAdapter();
    }

    public void showFolderSettingsActivity(final View view) {
        // The hidden folder gets menu 1 and the others menu 2; nothing is shown if no popup comes
        // back.
        if (folderId.equalsIgnoreCase(PreferenceKeys.HIDDEN_APPS_KEY)) {
            popupWindow = createPopupMenu(1, "", "", -1, PreferenceKeys.SOURCE_DEFAULT);
            if (popupWindow == null) return;
            popupWindow.showAsDropDown(view);
        } else {
            popupWindow = createPopupMenu(2, "", "", -1, PreferenceKeys.SOURCE_DEFAULT);
            if (popupWindow == null) return;
            popupWindow.showAsDropDown(view);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver may not be registered yet, for example when the activity closes before its
        // first load finishes, so the exception from unregisterReceiver is ignored.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance reloads the folder it names in place of the
        // current one.
        handleIntent(intent);
    }
}
