/*
 * Shows the launchable apps in a searchable grid. A background task builds the sorted list from
 * appsByKey minus excludedApps, then wires the search view, grid and buttons on the UI thread. A
 * non-empty query fills filteredApps with label matches. An empty query in portrait shows the most
 * used apps of the last day, if usage access is granted. getCurrentApps picks which of the two
 * lists the grid's click handlers index into. A receiver, re-registered after each load, adds or
 * removes entries when install or change broadcasts arrive.
 */
package activities;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;
import helpers.AppEntry;
import helpers.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstalledAppsActivity extends BaseLauncherActivity {
    private GridView appsGrid;
    /**
     * Null until the first load finishes. It is assigned only on the UI thread, and the install
     * and uninstall handlers then change it in place.
     */
    private List<AppEntry> appList;
    private ArrayAdapter<AppEntry> appAdapter;
    /**
     * Shared by search results and the frequently used list, so each producer clears it before
     * refilling it.
     */
    private List<AppEntry> filteredApps = new ArrayList<>();
    ImageView googlePlayButton, voiceSearchButton;
    TextView settingsMenuButton;
    TextView freqUsedAppsLabel;
    /**
     * Set once a launch intent for the Google search app is found, and used to decide whether the
     * voice button comes back when the query is emptied.
     */
    boolean voiceSearchAvailable;
    SearchView searchView;
    LoadingDialog loadingDialog;
    public PopupWindow optionsPopup;
    /**
     * Root view height minus the bottom of the visible frame, recomputed on every global layout
     * pass.
     */
    int keyboardHeight;
    /**
     * Remembers the last keyboard state, so the layout and focus updates run only on show/hide
     * transitions and not on every layout pass.
     */
    boolean keyboardVisible = false;

    @SuppressLint("ClickableViewAccessibility")
    private void setGridListeners() {
        // The position indexes getCurrentApps, which must be the same list the current adapter was
        // built on (search results, frequent apps or the full list), or the wrong app opens.
        appsGrid.setOnItemClickListener((parent, view, position, id) -> {
            // appList is still null if the user taps before the first background load has
            // finished.
            if (getCurrentApps() == null) {
                return;
            }
            String pack = getCurrentApps().get(position).packageName;
            String clazz = getCurrentApps().get(position).activityName;
            Intent intent = getPackageManager().getLaunchIntentForPackage(pack);
            if (intent != null) {
                // The package manager's launch intent serves only as a base, and its component is
                // replaced by the entry's own activity. A package with several launcher activities
                // therefore opens the one that was tapped.
                intent.setComponent(new ComponentName(pack, clazz));
                launchIntentSafely(intent, getResources().getString(R.string.failed_to_open_application),
                        true, "", false, 0, pack, clazz, true);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_to_open_application),
                        Toast.LENGTH_SHORT).show();
            }
        });

        appsGrid.setOnItemLongClickListener((parent, view, position, id) -> {
            // While swipeConsumed is set, the long press is not consumed and no menu opens.
            if (swipeConsumed) {
                return false;
            }
            optionsPopup = createPopupMenu(3, getCurrentApps().get(position).packageName,
                    getCurrentApps().get(position).activityName, position, PreferenceKeys.SOURCE_INSTALLED_APPS);
            if (optionsPopup != null) {
                showPopupAbove(view, optionsPopup, 3);
                // In landscape the search field loses focus once the popup closes.
                optionsPopup.setOnDismissListener(() -> {
                    if (!isPortrait()) {
                        searchView.clearFocus();
                    }
                });
            }
            return true;
        });
    }

    private void handleIntent(Intent intent) {
        // Without the extra, the previous starter value is kept, and every intent, new or not,
        // triggers a full reload.
        if (intent.hasExtra("Starter")) {
            starter = intent.getStringExtra("Starter");
        }
        startAppLoading();
    }

    /**
     * This runs on a background thread from startAppLoading. It builds and sorts the list there,
     * and it sets appList and touches views only inside runOnUiThread.
     */
    private void loadLauncherApps() {
        // Copies the map's values, so the sorting and later install and uninstall edits to appList
        // never reorder or change appsByKey. removeAll matches through AppEntry's equals.
        List<AppEntry> apps = new ArrayList<>(appsByKey.values());
        apps.removeAll(excludedApps);
        // Uses AppEntry's natural ordering, the same one that onAppInstalled relies on when it
        // re-sorts.
        Collections.sort(apps);
        runOnUiThread(() -> {
            // Publishing the list on the UI thread means the search listeners and the receiver
            // registered below only ever see a complete list.
            appList = apps;
            freqUsedAppsLabel = findViewById(R.id.freq_used_apps);
            searchView = findViewById(R.id.apps_grid_list_search_view);
            // Entering an empty search field in portrait replaces the grid with the frequently
            // used apps.
            searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && searchView.getQuery().length() == 0 && isPortrait()) {
                    loadFrequentApps();
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Tests the view's current query rather than newText. Any text hides the
                    // frequent-apps label and switches the grid to label matches.
                    if (searchView.getQuery().length() > 0) {
                        freqUsedAppsLabel.setVisibility(View.GONE);
                        filterApps(newText);
                    } else {
                        googlePlayButton.setVisibility(View.GONE);
                        if (!starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS))
                            settingsMenuButton.setVisibility(View.VISIBLE);
                        if (voiceSearchAvailable)
                            voiceSearchButton.setVisibility(View.VISIBLE);
                        if (isPortrait())
                            loadFrequentApps();
                        else {
                            freqUsedAppsLabel.setVisibility(View.GONE);
                            filterApps("");
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    return true;
                }
            });
            if (searchView.getQuery().length() > 0) {
                // Submitting the empty query runs the text listener above, so a reload starts from
                // an unfiltered state.
                searchView.setQuery("", true);
            }
            googlePlayButton = findViewById(R.id.search_gplay);
            settingsMenuButton = findViewById(R.id.installed_apps_menu_settings);
            appsGrid = findViewById(R.id.apps_grid_list);
            updateGridLayout();
            setGridListeners();
            // When started from the installed-apps starter, no adapter is set here. The grid is
            // filled later from the posted block at the end, through search focus or
            // loadFrequentApps.
            if (!starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS)) {
                settingsMenuButton.setVisibility(View.VISIBLE);
                setGridAdapter(appList);
            }
            voiceSearchButton = findViewById(R.id.search_voice);
            if (getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox") != null) {
                voiceSearchAvailable = true;
                voiceSearchButton.setVisibility(View.VISIBLE);
            }
            // The loading dialog stays up until every view and listener is wired.
            loadingDialog.dismiss();
            // Registering only after appList is set keeps install and change broadcasts from
            // reaching a null list. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
            // app.
            registerReceiver(statusReceiver,
                    new IntentFilter(PreferenceKeys.ACTION_STATUS), RECEIVER_NOT_EXPORTED);
            if (starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS)) {
                // Posting defers the focus request to a later pass of the UI loop, after the
                // current setup work has run. In one-hand mode the keyboard is not opened, and the
                // frequent apps load directly.
                searchView.post(() -> {
                    if (!oneHandMode) {
                        searchView.setIconified(false);
                        searchView.requestFocus();
                    } else {
                        loadFrequentApps();
                    }
                });
            }
        });
    }


    private void setGridAdapter(List<AppEntry> apps) {
        // A new adapter is built on every call. ArrayAdapter holds the given list itself, so
        // notifyDataSetChanged on an adapter built over appList reflects later edits to appList.
        appAdapter = new ArrayAdapter<AppEntry>(InstalledAppsActivity.this,
                R.layout.select_app_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LauncherController.AppViewHolder holder;
                // View-holder pattern: child views are looked up and sized only when a cell is
                // inflated. Recycled cells reuse the holder stored in the tag.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.select_app_item, parent, false);
                    holder = new LauncherController.AppViewHolder();
                    holder.icon = convertView.findViewById(R.id.app_item_icon);
                    holder.icon.getLayoutParams().width = iconSize;
                    holder.icon.getLayoutParams().height = iconSize;
                    holder.label = convertView.findViewById(R.id.item_app_label);
                    holder.checkIcon = convertView.findViewById(R.id.check_app_icon);
                    // The badge is a third of the icon size, for example 32 px for a 96 px icon.
                    holder.checkIcon.getLayoutParams().width = iconSize / 3;
                    holder.checkIcon.getLayoutParams().height = iconSize / 3;
                    convertView.setTag(holder);
                } else {
                    holder = (LauncherController.AppViewHolder) convertView.getTag();
                }
                // Reads from the list captured by this adapter, not from getCurrentApps, so each
                // adapter always renders the list it was created with.
                holder.icon.setImageDrawable(apps.get(position).icon);
                if (showNotificationBadges) {
                    // The badge drawable is set only for packages listed in notifyingPackages.
                    holder.checkIcon.setBackground(notifyingPackages.contains(apps.get(position).packageName) ?
                            getResources().getDrawable(R.drawable.c8v) : null);
                }
                holder.label.setText(apps.get(position).label);
                return convertView;
            }
        };

        // The spacing and layoutGrid are applied again after each swap, since the row count and
        // label visibility may have changed.
        appsGrid.setVerticalSpacing(getDoubleUnit());
        appsGrid.setAdapter(appAdapter);
        updateGridLayout();
    }

    /**
     * Matching is a case-insensitive substring test on the label, so "cam" matches "Camera".
     * Matches are copies with TYPE_APP, which leaves appList entries unchanged.
     */
    public void filterApps(String text) {
        // An empty query restores the header buttons. The full list is rebuilt only when the
        // adapter's count differs from appList. For example, with 8 search hits out of 40 apps, 8
        // differs from 40 and the full grid returns.
        if (text.length() == 0) {
            googlePlayButton.setVisibility(View.GONE);
            if (!starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS))
                settingsMenuButton.setVisibility(View.VISIBLE);
            if (voiceSearchAvailable)
                voiceSearchButton.setVisibility(View.VISIBLE);
            if (appAdapter != null && appList.size() != appAdapter.getCount()) {
                setGridAdapter(appList);
            }
            return;
        }
        // Cleared here because the frequently used list may still be held in the same list.
        filteredApps.clear();
        googlePlayButton.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the buttons' space in the header, so the search field does not shift
        // while typing.
        settingsMenuButton.setVisibility(View.INVISIBLE);
        voiceSearchButton.setVisibility(View.INVISIBLE);
        for (int i = 0; i < appList.size(); i++) {
            // Both sides are lower-cased with the default locale on every comparison.
            if (appList.get(i).label.toLowerCase().contains(text.toLowerCase())) {
                AppEntry alias = new AppEntry();
                alias.packageName = appList.get(i).packageName;
                alias.activityName = appList.get(i).activityName;
                alias.label = appList.get(i).label;
                alias.icon = appList.get(i).icon;
                alias.type = PreferenceKeys.TYPE_APP;
                filteredApps.add(alias);
            }
        }
        setGridAdapter(filteredApps);
    }

    public List<AppEntry> getCurrentApps() {
        // The filtered list is the one on screen whenever a query is typed or the frequent-apps
        // label is showing. Otherwise the full list is shown.
        if (searchView.getQuery().length() > 0 || freqUsedAppsLabel.getVisibility() == View.VISIBLE) {
            return filteredApps;
        } else {
            return appList;
        }
    }

    /**
     * The entry comes from the broadcast's extras. After the sorted insert, an active query is
     * re-run, so a matching new app shows up in the results at once.
     */
    public void onAppInstalled(Intent intent) {
        AppEntry entry = appFromIntent(intent, PreferenceKeys.TYPE_APP);
        appList.add(entry);
        Collections.sort(appList);
        if (appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }
        if (searchView != null && searchView.getQuery().length() > 0) {
            filterApps(searchView.getQuery().toString());
        }
    }

    /**
     * The refresh swipe: reloads the grid.
     */
    public void refreshContent() {
        startAppLoading();
    }

    /**
     * Loading registers the status receiver again (also after a new sort order or a new intent),
     * so the current registration goes first.
     */
    public void startAppLoading() {
        try {
            // Unregistering a receiver that is not registered, as on the first load, throws
            // IllegalArgumentException, which is swallowed here.
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        loadingDialog = new LoadingDialog(InstalledAppsActivity.this);
        loadingDialog.show();
        // AsyncTask.execute runs loadLauncherApps on the shared background executor. The dialog
        // created above is dismissed from its UI-thread block.
        AsyncTask.execute(this::loadLauncherApps);
    }

    public void setupKeyboardListener() {
        FrameLayout contentLayout = findViewById(android.R.id.content);
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        contentLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = contentLayout.getRootView().getHeight();
                        // Example: with a 2000 px root and a frame bottom at 1200, the height is
                        // 800. That exceeds 300 (15%), so the keyboard counts as shown.
                        keyboardHeight = screenHeight - r.bottom;
                        // A visible frame more than 15% shorter than the screen means the soft keyboard is shown
                        if (keyboardHeight > screenHeight * 0.15) {
                            if (!keyboardVisible) {
                                keyboardVisible = true;
                                if (hideStatusBar) {
                                    // With the status bar hidden, the grid is laid out again for
                                    // the smaller visible area.
                                    updateGridLayout();
                                }

                            }
                        } else {
                            if (keyboardVisible) {
                                keyboardVisible = false;
                                if (hideStatusBar) {
                                    updateGridLayout();
                                }
                                // On hiding, focus and any open popup are dropped. If the query is
                                // empty, usage access exists and the activity was not started from
                                // the installed-apps starter, the frequent list gives way to the
                                // full list.
                                searchView.clearFocus();
                                if (optionsPopup != null) {
                                    optionsPopup.dismiss();
                                }
                                if (searchView.getQuery().length() == 0 && hasUsageStatsAccess() &&
                                        !starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS)) {
                                    freqUsedAppsLabel.setVisibility(View.GONE);
                                    filterApps("");
                                }
                            }
                        }
                    }
                });
    }


    /**
     * This shows up to gridColumns * 2 apps used in the last day, most used first, matched to
     * appList by package name. It falls back to the full list when access is missing and the user
     * chose "don't ask again", when there is no stats service, or when nothing matches.
     */
    public void loadFrequentApps() {
        if (!hasUsageStatsAccess()) {
            // The prompt is skipped only when the stored value equals disabledCount. A missing key
            // reads as 1, so the prompt shows unless "don't ask again" was chosen. The method then
            // falls through to the full list.
            if (settingsPrefs.getInt("freq_used_apps_permission", 1) != disabledCount) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                dialog.setTitle(getResources().getString(R.string.permission_required));
                dialog.setMessage(getResources().getString(R.string.frequently_used_apps_permission_msg));
                dialog.setPositiveButton(
                        getResources().getString(R.string.ok),
                        (dialogInterface, i) -> {
                            searchView.clearFocus();
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // Request code 95 brings control back to onActivityResult, which calls
                            // this method again once the user returns from the settings screen.
                            startActivityForResult(intent, 95);
                        });
                dialog.setNegativeButton(
                        getResources().getString(R.string.no),
                        (dialogInterface, i) -> {
                            freqUsedAppsLabel.setVisibility(View.GONE);
                            filterApps("");
                        });
                dialog.setNeutralButton(
                        getResources().getString(R.string.dont_ask_again),
                        (dialogInterface, i) -> {
                            // Stores disabledCount, so later calls take the silent fallback path.
                            settingsPrefs.edit().putInt("freq_used_apps_permission", disabledCount).apply();
                            freqUsedAppsLabel.setVisibility(View.GONE);
                            filterApps("");
                        });
                // Not cancelable, so the flow always ends through one of the three buttons.
                dialog.setCancelable(false);
                dialog.show();
                return;
            }
        } else {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm != null) {
                filteredApps.clear();
                long endTime = System.currentTimeMillis();
                // 86,400,000 ms is 24 hours, so the query covers the last day.
                long beginTime = endTime - 86400000L;
                List<UsageStats> usageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
                if (usageStats != null && usageStats.size() > 0) {
                    // A package's daily buckets are summed into one entry and the most used come
                    // first; packages with no foreground time that day are left out.
                    Map<String, UsageStats> usageByPackage = new HashMap<>();
                    for (UsageStats stats : usageStats) {
                        // add merges a later bucket into the stored copy. For example, 10 and 5
                        // minutes of foreground time give one entry with 15 minutes. The copy
                        // keeps the returned objects unmodified.
                        if (usageByPackage.containsKey(stats.getPackageName()))
                            usageByPackage.get(stats.getPackageName()).add(stats);
                        else
                            usageByPackage.put(stats.getPackageName(), new UsageStats(stats));
                    }
                    usageStats = new ArrayList<>(usageByPackage.values());
                    usageStats.sort((a, b) -> Long.compare(b.getTotalTimeInForeground(), a.getTotalTimeInForeground()));
                    // At most two grid rows are shown, for example 8 apps with 4 columns.
                    int numOfApps = Math.min(usageStats.size(), gridColumns * 2);
                    // The list is sorted by foreground time, largest first, so the first zero ends
                    // the loop. Packages without an entry in appList are skipped, so fewer than
                    // numOfApps apps may appear.
                    for (int i = 0; i < numOfApps && usageStats.get(i).getTotalTimeInForeground() > 0; i++) {
                        for (int j = 0; j < appList.size(); j++) {
                            // break takes only the first matching activity of a package.
                            if (appList.get(j).packageName.equalsIgnoreCase(usageStats.get(i).getPackageName())) {
                                AppEntry alias = new AppEntry();
                                alias.packageName = appList.get(j).packageName;
                                alias.activityName = appList.get(j).activityName;
                                alias.label = appList.get(j).label;
                                alias.icon = appList.get(j).icon;
                                alias.type = PreferenceKeys.TYPE_APP;
                                filteredApps.add(alias);
                                break;
                            }
                        }
                    }
                }
                // The label must be visible before the adapter is set, because getCurrentApps uses
                // its visibility to index into filteredApps.
                if (filteredApps.size() > 0) {
                    freqUsedAppsLabel.setVisibility(View.VISIBLE);
                    setGridAdapter(filteredApps);
                    return;
                }
            }
        }
        // Reached when no entry matched, when the stats service is missing, or when the user chose
        // "don't ask again".
        freqUsedAppsLabel.setVisibility(View.GONE);
        filterApps("");
    }


    public void onAppUninstalled(Intent intent) {
        // The package comes from the "Package" extra. Every entry of that package is removed,
        // case-insensitively, which covers packages with several launcher activities.
        String targetPackage = intent.getStringExtra("Package");
        Iterator<AppEntry> iterator = appList.iterator();
        while (iterator.hasNext()) {
            AppEntry s = iterator.next();
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // scan.
            if (s.packageName.equalsIgnoreCase(targetPackage)) {
                iterator.remove();
            }
        }
        if (appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }
        // An active query is re-run, so a removed app also disappears from the search results.
        if (searchView != null && searchView.getQuery().length() > 0) {
            filterApps(searchView.getQuery().toString());
        }
    }

    public void updateGridLayout() {
        // Passes the grid along with the ids of the root view and the frequent-apps label, which
        // layoutGrid takes into account.
        layoutGrid(appsGrid, R.id.installedapps_rootview, R.id.freq_used_apps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Voice search result. The first recognition result becomes the query, and submitting
            // it runs the same filtering as typed text.
            case 23:
                if (resultCode == RESULT_OK && data != null) {
                    List<String> voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    searchView.setQuery(voiceResults.get(0), true);
                }
                break;
            case 95:
                // Runs for any result code, because the access check at the top of
                // loadFrequentApps decides what happens next.
                loadFrequentApps();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Hands control back to whichever screen is recorded in starter before this activity
        // closes.
        controller.openStarter(starter);
        closeActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Focus is dropped and the grid laid out again for the new size, without recreating the
        // activity.
        if (searchView != null) {
            searchView.clearFocus();
        }
        updateGridLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launcher is not initialized, the activity closes before any layout or loading
        // takes place.
        if (!initialized) {
            closeActivity();
            return;
        }
        setContentView(R.layout.activity_installed_apps);
        // The keyboard listener is installed before the first load. handleIntent then starts that
        // load in the background.
        setupKeyboardListener();
        handleIntent(getIntent());
        if (!starter.equalsIgnoreCase(PreferenceKeys.STARTER_INSTALLED_APPS)) {
            showHandModeTip(R.id.installed_apps_menu_settings);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The same guard as in startAppLoading covers a load that never registered the
            // receiver.
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An installed status adds an entry, and a changed status removes the package's
            // entries. Other status values and intents without a status are ignored.
            if (intent.hasExtra("Status")) {
                if (intent.getStringExtra("Status").equalsIgnoreCase(PreferenceKeys.STATUS_APPS_INSTALLED)) {
                    onAppInstalled(intent);
                } else if (intent.getStringExtra("Status").equalsIgnoreCase(PreferenceKeys.STATUS_APPS_CHANGED)) {
                    onAppUninstalled(intent);
                }
            }
        }
    };

    public void searchGooglePlay(View view) {
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
        // The current query is URL-encoded into a market search URI. For example, "my app" becomes
        // q=my%20app.
        googlePlayIntent.setData(Uri.parse("market://search?q=" + Uri.encode(searchView.getQuery().toString())));
        // FLAG_ACTIVITY_NEW_TASK opens the store in its own task.
        googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(googlePlayIntent);
    }

    public void showInstalledAppsOptionsMenu(View view) {
        // The popup is anchored below the tapped view. Like the long-press menu, in landscape it
        // clears search focus on dismiss.
        optionsPopup = createPopupMenu(7, "", "", 0, PreferenceKeys.SOURCE_INSTALLED_APPS);
        if (optionsPopup != null) {
            optionsPopup.showAsDropDown(view);
            optionsPopup.setOnDismissListener(() -> {
                if (!isPortrait()) {
                    searchView.clearFocus();
                }
            });
        }
    }

    public void voiceSearch(View view) {
        Intent voiceSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for free-form speech in the device's default language. Request code 23 routes the
        // result to onActivityResult.
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        // resolveActivity checks that a speech recognizer is installed before the request is sent.
        // Without one, a toast is shown instead.
        if (voiceSearchIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(voiceSearchIntent, 23);
        } else {
            Toast.makeText(this, getResources().getString(R.string.device_doesnt_support_speech_input),
                    Toast.LENGTH_SHORT).show();
        }

    }
}
