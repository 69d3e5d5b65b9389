/*
 * Lists every installed activity that answers ACTION_CREATE_SHORTCUT in a searchable grid, sorted
 * by label without regard to case. onCreate sizes the columns and wires the search box, then calls
 * setupGrid, which loads allShortcuts once and shows them through showItems. Typing rebuilds
 * filteredShortcuts from allShortcuts and swaps in a fresh adapter over it. itemWidth is set in
 * onCreate, recomputed on rotation and read by each adapter's getView, so changing it and
 * notifying the adapter resizes the tiles. If the base activity is not initialized, the screen
 * closes before any view is set.
 */
package activities;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mralshahawy.symbianbellelauncher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectShortcutActivity extends BaseLauncherActivity {
    /**
     * Request code that onActivityResult checks; a result must not carry it to reach
     * onShortcutCreated.
     */
    int bindRequestCode = 1414;

    /**
     * One grid tile built from a resolved activity. compareTo orders labels ignoring case, and
     * Collections.sort in loadShortcuts relies on that, so "alarm" sorts before "Browser".
     */
    public static class ShortcutEntry implements Comparable<ShortcutEntry> {
        /**
         * loadShortcuts leaves this unset, and filterShortcuts copies it as it is.
         */
        AppWidgetProviderInfo appWidgetProviderInfo;

        public Drawable icon;

        public String label;

        ShortcutEntry() {
        }

        @Override
        public int compareTo(ShortcutEntry another) {
            return this.label.compareToIgnoreCase(another.label);
        }
    }

    /**
     * Screen width in pixels less dpToPx(40) and getDoubleUnit(); divided by columnCount, it gives
     * itemWidth.
     */
    int availableWidth;
    /**
     * 2 in portrait and 4 in landscape; the grid takes it in setupGrid and again on rotation.
     */
    int columnCount;
    int createRequestCode = 1809;
    /**
     * Created once in onCreate and reused: filterShortcuts clears and refills this same object on
     * each query.
     */
    List<ShortcutEntry> filteredShortcuts;
    GridView gridView;
    int itemWidth;
    /**
     * Loaded once in setupGrid and never changed by filtering; each filter pass reads from it.
     */
    List<ShortcutEntry> allShortcuts;
    ImageView searchGooglePlayIcon;
    SearchView searchView;
    ArrayAdapter<ShortcutEntry> shortcutAdapter;


    private List<ShortcutEntry> loadShortcuts() {
        List<ShortcutEntry> items = new ArrayList<ShortcutEntry>();
        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(shortcutIntent, 0)) {
            ShortcutEntry item = new ShortcutEntry();
            item.label = info.loadLabel(getPackageManager()).toString();
            item.icon = info.loadIcon(getPackageManager());
            items.add(item);
        }
        // This is the only sort; filtered lists keep the order because they are built by a forward
        // scan of this list.
        Collections.sort(items);
        return items;
    }

    /**
     * Each call replaces the grid's adapter with a new one that holds items by reference, so the
     * list shown is the very object passed in.
     */
    private void showItems(final List<ShortcutEntry> items) {
        this.shortcutAdapter = new ArrayAdapter<ShortcutEntry>(this, R.layout.select_app_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LauncherController.AppViewHolder holder;
                // Padding, the rounded background and the scale type are set only when a view is
                // inflated; recycled views keep them and are found again through the holder stored
                // in the tag.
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
                // The size is applied on every bind, not just on inflation, so a new itemWidth
                // after rotation reaches recycled views once notifyDataSetChanged runs.
                holder.icon.getLayoutParams().height = itemWidth;
                holder.icon.getLayoutParams().width = itemWidth;
                holder.icon.setImageDrawable(items.get(position).icon);

                holder.label.setText(items.get(position).label);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                return convertView;
            }
        };
        this.gridView.setAdapter(this.shortcutAdapter);
    }

    private void setupGrid() {
        // setupGrid must run after onCreate has set columnCount, which the grid takes below; it
        // also assigns gridView, which showItems needs.
        this.allShortcuts = loadShortcuts();

        this.gridView = findViewById(R.id.select_widget_gv);
        this.gridView.setNumColumns(this.columnCount);
        this.gridView.setVerticalSpacing(getDoubleUnit());
        this.gridView.setHorizontalSpacing(getDoubleUnit());
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
        showItems(this.allShortcuts);
    }

    public void onShortcutCreated() {
    }

    /**
     * The match is a case-insensitive substring test: the query "cal" keeps both "Calendar" and
     * "Local call". Matches are copied into new entries in filteredShortcuts.
     */
    public void filterShortcuts(String query) {
        this.filteredShortcuts.clear();
        this.searchGooglePlayIcon.setVisibility(View.VISIBLE);
        for (int i = 0; i < this.allShortcuts.size(); i += 1) {
            if (this.allShortcuts.get(i).label.toLowerCase().contains(query.toLowerCase())) {
                ShortcutEntry item = new ShortcutEntry();
                item.label = this.allShortcuts.get(i).label;
                item.icon = this.allShortcuts.get(i).icon;
                item.appWidgetProviderInfo = this.allShortcuts.get(i).appWidgetProviderInfo;
                this.filteredShortcuts.add(item);
            }
        }
        showItems(this.filteredShortcuts);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // For createRequestCode, both an OK and a cancelled result lead to onShortcutCreated;
            // other request codes and other result codes do nothing.
            if (requestCode != this.bindRequestCode && requestCode == this.createRequestCode) {
                onShortcutCreated();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode != this.bindRequestCode && requestCode == this.createRequestCode) {
                onShortcutCreated();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (searchView != null)
            searchView.clearFocus();
        // Same formula as in onCreate. For example, a 1080 px width with 120 and 40 px subtracted
        // gives availableWidth 920 and itemWidth 460 with two columns, or 230 with four.
        this.columnCount = isPortrait() ? 2 : 4;
        this.availableWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(40) - getDoubleUnit();
        this.itemWidth = this.availableWidth / this.columnCount;
        this.gridView.setNumColumns(this.columnCount);
        this.shortcutAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.initialized) {
            closeActivity();
            return;
        }

        setContentView(R.layout.activity_select_widget);

        // Must exist before any query change reaches filterShortcuts.
        this.filteredShortcuts = new ArrayList<ShortcutEntry>();

        this.columnCount = isPortrait() ? 2 : 4;
        this.availableWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(40) - getDoubleUnit();
        this.itemWidth = this.availableWidth / this.columnCount;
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
                    filterShortcuts(newText);
                } else {
                    searchGooglePlayIcon.setVisibility(View.GONE);
                    showItems(allShortcuts);
                }
                return true;
            }
        });
        if (this.searchView.getQuery().length() > 0) {
            this.searchView.setQuery("", true);
        }

        setupGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void searchGooglePlay(View view) {
        // The query, followed by " widget", is encoded into the URI.
        Uri uri = Uri.parse("market://search?q=" + Uri.encode(this.searchView.getQuery().toString() + " widget"));
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myAppLinkToMarket);
    }
}
