/*
 * Lets the user pick an installed app widget provider, binds it to a widget id through the
 * platform's AppWidgetHost and AppWidgetManager, and records the result in theme preferences.
 * setupGrid reserves a fresh host id and a widget id before showing the providers. A tap binds
 * that id directly when the platform allows it, or else through the system bind dialog started by
 * requestBind; both paths meet in onWidgetBound. From there, a provider with a configure activity
 * goes through startConfigure, and finishWithWidget appends the id pair to WIDGET_IDS and closes.
 * A declined bind or the back key instead deletes the id and the host.
 */
package activities;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectWidgetActivity extends BaseLauncherActivity {
    /**
     * Allocated once per run in setupGrid; whichever provider is tapped gets bound to this same
     * id.
     */
    int appWidgetId;
    AppWidgetHost appWidgetHost;
    AppWidgetManager appWidgetManager;
    int availableWidth;
    /**
     * Tags the system bind dialog's result, so onActivityResult can tell it from the configure
     * screen's result, which uses configureRequestCode.
     */
    int bindRequestCode = 1414;
    int columnCount;
    int configureRequestCode = 1809;
    /**
     * Taken from allocateHostId on each run and saved next to the widget id in finishWithWidget.
     */
    int hostId;
    int itemWidth;
    List<WidgetEntry> allWidgets;
    List<WidgetEntry> filteredWidgets;
    GridView gridView;
    ImageView searchGooglePlayIcon;
    SearchView searchView;
    ArrayAdapter<WidgetEntry> widgetAdapter;

    /**
     * One grid tile for a provider: its label, a preview drawable, and the provider info whose
     * provider component is used for binding. compareTo sorts labels ignoring case.
     */
    public class WidgetEntry implements Comparable<WidgetEntry> {
        AppWidgetProviderInfo appWidgetProviderInfo;

        public Drawable icon;

        public String label;

        WidgetEntry() {
        }

        @Override
        public int compareTo(WidgetEntry another) {
            return this.label.compareToIgnoreCase(another.label);
        }
    }

    /**
     * Asks the system to let appWidgetId bind to the provider at this position in the list on
     * screen; the answer returns to onActivityResult under bindRequestCode.
     */
    private void requestBind(int position) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, currentList().get(position).appWidgetProviderInfo.provider);
        startActivityForResult(intent, this.bindRequestCode);
    }

    private List<WidgetEntry> loadWidgets() {
        List<WidgetEntry> items = new ArrayList<WidgetEntry>();
        // appWidgetManager must already be set by onCreate, since this runs inside setupGrid.
        for (AppWidgetProviderInfo info : this.appWidgetManager.getInstalledProviders()) {
            WidgetEntry item = new WidgetEntry();
            item.label = info.loadLabel(getPackageManager());
            // Takes the preview image when the provider has one, and falls back to an icon
            // otherwise (see loadPreview).
            item.icon = loadPreview(info);
            item.appWidgetProviderInfo = info;
            items.add(item);
        }
        Collections.sort(items);
        return items;
    }

    /**
     * Each call installs a new adapter over items by reference; clearLists later empties that same
     * list through the adapter.
     */
    private void showItems(final List<WidgetEntry> items) {
        this.widgetAdapter = new ArrayAdapter<WidgetEntry>(this, R.layout.select_app_item, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LauncherController.AppViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.select_app_item, parent, false);
                    holder = new LauncherController.AppViewHolder();
                    holder.icon = convertView.findViewById(R.id.app_item_icon);
                    holder.icon.setPadding(10, 5, 10, 5);
                    holder.icon.setBackground(getDrawable(R.drawable.round_corner_dr));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.label = convertView.findViewById(R.id.item_app_label);
                    convertView.setTag(holder);
                } else {
                    holder = (LauncherController.AppViewHolder) convertView.getTag();
                }
                // The size is set on every bind, so a new itemWidth after rotation reaches
                // recycled views when the adapter is notified.
                holder.icon.getLayoutParams().height = itemWidth;
                holder.icon.getLayoutParams().width = itemWidth;
                holder.icon.setImageDrawable(items.get(position).icon);
                holder.label.setText(items.get(position).label);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                return convertView;
            }
        };
        this.gridView.setAdapter(this.widgetAdapter);
    }

    private void setupGrid() {
        // The order matters: the host id before the host, the host before the widget id, and the
        // widget list only after that.
        this.hostId = allocateHostId();
        this.appWidgetHost = new AppWidgetHost(getApplicationContext(), this.hostId);
        this.appWidgetId = this.appWidgetHost.allocateAppWidgetId();
        this.allWidgets = loadWidgets();
        this.gridView = findViewById(R.id.select_widget_gv);
        this.gridView.setNumColumns(this.columnCount);
        this.gridView.setVerticalSpacing(getDoubleUnit());
        this.gridView.setHorizontalSpacing(getDoubleUnit());
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Bind directly when allowed, otherwise ask the user for permission
                if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, currentList().get(position).appWidgetProviderInfo.provider)) {
                    // A direct bind takes the same next step as a bind the user approves in the
                    // dialog.
                    onWidgetBound();
                    return;
                }
                // position indexes currentList(), which is the list the adapter is showing.
                requestBind(position);
            }
        });
        showItems(this.allWidgets);
    }

    /**
     * ArrayAdapter.clear empties the list it wraps, which is allWidgets or filteredWidgets; the
     * two following calls make sure both are empty.
     */
    public void clearLists() {
        this.widgetAdapter.clear();
        this.allWidgets.clear();
        this.filteredWidgets.clear();
        System.gc();
    }

    /**
     * Reads back the provider now bound to appWidgetId. If no info comes back, or the provider has
     * no configure activity, the widget is saved at once.
     */
    public void onWidgetBound() {
        AppWidgetProviderInfo info = this.appWidgetManager.getAppWidgetInfo(this.appWidgetId);
        if (info == null || info.configure == null) {
            finishWithWidget();
        } else {
            startConfigure(info, this.appWidgetId);
        }
    }

    /**
     * Example: with WIDGET_IDS "12_1," and widget 57 on host 3, the stored value becomes
     * "12_1,57_3,". RESULT_OK is then set for whichever activity started this one.
     */
    public void finishWithWidget() {
        // Stored as a list of "appWidgetId_hostId," entries
        themePrefs.edit().putString(PreferenceKeys.WIDGET_IDS, themePrefs.getString(PreferenceKeys.WIDGET_IDS, "") + String.valueOf(this.appWidgetId) + "_" + String.valueOf(this.hostId) + ",").apply();
        setResult(RESULT_OK, null);
        // showWidgetsOnResume is set only when widgets are hidden.
        if (widgetsHidden)
            showWidgetsOnResume = true;

        clearLists();
        closeActivity();
    }

    /**
     * Undoes setupGrid's allocation by freeing the widget id and removing the host; nothing is
     * written to preferences. The host id counter is not rolled back, so the next run still gets a
     * new number.
     */
    public void cancelWidgetSetup() {
        this.appWidgetHost.deleteAppWidgetId(this.appWidgetId);
        this.appWidgetHost.deleteHost();
        clearLists();
        closeActivity();
    }

    /**
     * The copies keep appWidgetProviderInfo, so a tap on a filtered tile binds the right provider.
     */
    public void filterWidgets(String query) {
        this.filteredWidgets.clear();
        this.searchGooglePlayIcon.setVisibility(View.VISIBLE);
        for (int i = 0; i < this.allWidgets.size(); i += 1) {
            if (this.allWidgets.get(i).label.toLowerCase().contains(query.toLowerCase())) {
                WidgetEntry item = new WidgetEntry();
                item.label = this.allWidgets.get(i).label;
                item.icon = this.allWidgets.get(i).icon;
                item.appWidgetProviderInfo = this.allWidgets.get(i).appWidgetProviderInfo;
                this.filteredWidgets.add(item);
            }
        }
        showItems(this.filteredWidgets);
    }

    /**
     * A counter in theme preferences that reads 0 when unset, so the first run gets 1 and the next
     * gets 2. The new value is written back before it is returned.
     */
    public int allocateHostId() {
        int lastHostId = themePrefs.getInt(PreferenceKeys.LAST_WIDGET_HOST_ID, 0);
        int HOST_ID = lastHostId + 1;
        themePrefs.edit().putInt(PreferenceKeys.LAST_WIDGET_HOST_ID, HOST_ID).apply();
        return HOST_ID;
    }

    /**
     * First tries the provider's preview image from its own package resources at the default
     * density. A missing package or resource, such as a provider without a preview whose
     * previewImage id is 0, lands in the catch. From Lollipop on, the fallback is loadIcon at the
     * screen density; before that, it is the provider's icon resource, or this launcher's own icon
     * if the package is gone.
     */
    public Drawable loadPreview(AppWidgetProviderInfo info) {
        try {
            return getPackageManager().getResourcesForApplication(info.provider.getPackageName()).getDrawableForDensity(info.previewImage, DisplayMetrics.DENSITY_DEFAULT);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return info.loadIcon(this, getResources().getDisplayMetrics().densityDpi);
            }
            try {
                return getPackageManager().getResourcesForApplication(info.provider.getPackageName()).getDrawable(info.icon);
            } catch (PackageManager.NameNotFoundException ex2) {
                return getResources().getDrawable(R.mipmap.ic_launcher);
            }
        }
    }

    /**
     * Uses the same query-length test as the search listener when it chooses between
     * filteredWidgets and allWidgets, so grid positions index the list that is shown.
     */
    public List<WidgetEntry> currentList() {
        if (this.searchView.getQuery().length() > 0) {
            return this.filteredWidgets;
        }
        return this.allWidgets;
    }

    /**
     * The result comes back as configureRequestCode. If the screen cannot be opened, a toast is
     * shown and the widget is saved, as after a cancelled configure screen.
     */
    public void startConfigure(AppWidgetProviderInfo info, int appWidgetId) {
        try {
            appWidgetHost.startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, configureRequestCode, null);
        } catch (ActivityNotFoundException | SecurityException ex) {
            Toast.makeText(this, getResources().getString(R.string.failed_to_open_widget_page), Toast.LENGTH_SHORT).show();
            finishWithWidget();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An approved bind goes on to onWidgetBound and a declined bind discards the allocation.
        // The configure screen saves the widget whether it was confirmed or cancelled. Any other
        // result code does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == bindRequestCode) {
                onWidgetBound();
            } else if (requestCode == configureRequestCode) {
                finishWithWidget();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == bindRequestCode) {
                cancelWidgetSetup();
            } else if (requestCode == configureRequestCode) {
                finishWithWidget();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super and releases the widget id and host reserved in setupGrid.
        cancelWidgetSetup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(searchView != null)
            searchView.clearFocus();
        // Same sizing as in onCreate. For example, a width of 1080 px with 120 and 40 px
        // subtracted gives 460 px tiles with two columns, or 230 with four.
        this.columnCount = isPortrait() ? 2 : 4;
        this.availableWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(40) - getDoubleUnit();
        this.itemWidth = this.availableWidth / this.columnCount;
        this.gridView.setNumColumns(this.columnCount);
        this.widgetAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.initialized) {
            closeActivity();
            return;
        }
        setContentView(R.layout.activity_select_widget);

        // Must exist before any query change reaches filterWidgets.
        this.filteredWidgets = new ArrayList<WidgetEntry>();

        this.columnCount = isPortrait() ? 2 : 4;
        this.availableWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(40) - getDoubleUnit();
        this.itemWidth = this.availableWidth / this.columnCount;
        // Must be set before setupGrid, because loadWidgets and the click handler both use it.
        this.appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        this.searchGooglePlayIcon = findViewById(R.id.search_gplay);

        this.searchView = findViewById(R.id.apps_grid_list_search_view);
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchView.getQuery().length() > 0) {
                    searchGooglePlayIcon.setVisibility(View.VISIBLE);
                    filterWidgets(newText);
                } else {
                    searchGooglePlayIcon.setVisibility(View.GONE);
                    showItems(allWidgets);
                }
                return true;
            }
        });

        if (this.searchView.getQuery().length() > 0) {
            this.searchView.setQuery("", true);
        }
        System.gc();
        setupGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void searchGooglePlay(View view) {
        Uri uri = Uri.parse("market://search?q=" + Uri.encode(this.searchView.getQuery().toString() + " widget"));
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myAppLinkToMarket);
    }
}
