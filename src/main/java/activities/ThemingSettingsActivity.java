/*
 * Builds the launcher's theming settings screen: a preview grid of app icons, an icon pack picker,
 * icon size and row-count controls, automatic theme colour, and taskbar colour and transparency.
 * Each control saves its value to mainPrefs as soon as it changes and updates shared state
 * inherited from BaseLauncherActivity, such as iconAlpha, themeChanged, needsAppReload,
 * autoThemeColor and iconPackLookup. onCreate runs the init methods in a set order. initThemeGrid
 * comes first because the icon pack and row-count listeners use themeGrid and themeAdapter. The
 * transparency listener uses taskbarLayout and themeColorView, which initTaskbarColors assigns
 * last, before any user input arrives.
 */
package activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.mralshahawy.symbianbellelauncher.R;

import helpers.AppEntry;
import helpers.IconCache;
import helpers.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

public class ThemingSettingsActivity extends BaseLauncherActivity implements ColorPickerDialogListener {

    /**
     * Preview grid and its adapter; both are replaced each time initThemeGrid runs.
     */
    GridView themeGrid;
    ArrayAdapter<Drawable> themeAdapter;
    /**
     * Pack name read when the picker opens, so a pick can be compared against it to detect a real
     * change.
     */
    String selectedPack;
    SeekBar taskbarAlphaBar;
    ImageView themeColorView;
    RelativeLayout taskbarLayout;
    TextView iconPackLabel;
    CheckBox autoColorCheck;
    SeekBar iconSizeBar;
    /**
     * Backing list for themeAdapter. reloadThemeIcons refills it in place, so notifyDataSetChanged
     * on the existing adapter shows the new icons.
     */
    List<Drawable> iconDrawables = new ArrayList<>();

    private void initTaskbarTransparency() {
        taskbarAlphaBar = findViewById(R.id.seekBar_taskbar_transparency);
        // The progress is set before the listener is attached, so showing the stored value
        // triggers no save.
        taskbarAlphaBar.setProgress(iconAlpha);
        taskbarAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                themeChanged = true;
                iconAlpha = progress;
                // The same alpha goes to the taskbar preview and to the colour swatch, so both
                // show the chosen transparency together.
                taskbarLayout.getBackground().setAlpha(iconAlpha);
                themeColorView.getBackground().setAlpha(iconAlpha);
                mainPrefs.edit().putInt(PreferenceKeys.TASKBAR_ALPHA, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Initializes the icon pack settings section
     */
    public void initIconPack() {
        // The "system" label stays as the fallback whenever the package manager cannot find the
        // stored pack name.
        String packLabel = (getResources().getString(R.string.system));
        String activePack = mainPrefs.getString(PreferenceKeys.ICON_PACK, "com.example.symbianbellelauncher.system");
        try {
            packLabel = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(activePack, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        iconPackLabel = findViewById(R.id.app_icon_pack);
        iconPackLabel.setText(packLabel);
        iconPackLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The saved pack is read again each time the dialog opens, so the change check
                // below compares against what is stored now.
                selectedPack = mainPrefs.getString(PreferenceKeys.ICON_PACK, "com.example.symbianbellelauncher.system");
                IconCache iconCache = new IconCache(view.getContext());
                final ArrayMap<String, IconCache.IconPack> iconPacks = iconCache.loadIconPacks(false);
                iconPackLookup = iconPacks.get(selectedPack);
                final List<AppEntry> entries = new ArrayList<AppEntry>();
                // The list order is the built-in system entry first, then one entry per found icon
                // pack, then a store-search entry last. A click identifies the entry by its
                // packageName.
                AppEntry defaultEntry = new AppEntry();
                defaultEntry.label = getResources().getString(R.string.system);
                defaultEntry.packageName = "com.example.symbianbellelauncher.system";
                defaultEntry.icon = getResources().getDrawable(R.drawable.ic_icon_settings_mnu);
                entries.add(defaultEntry);

                for(String key: iconPacks.keySet()) {
                    AppEntry iconPackEntry = new AppEntry();
                    // A key with a null pack still gets a row, with an empty label and no icon.
                    iconPackEntry.label = iconPacks.get(key) != null ? iconPacks.get(key).label : "";
                    iconPackEntry.packageName = key;
                    iconPackEntry.icon = iconPacks.get(key) != null ? iconPacks.get(key).icon : null;
                    entries.add(iconPackEntry);
                }
                AppEntry findEntry = new AppEntry();
                findEntry.label = getResources().getString(R.string.download_new_icon_pack);
                findEntry.packageName = "com.example.symbianbellelauncher.find";
                findEntry.icon = getResources().getDrawable(R.mipmap.ic_icon_googleplay);
                entries.add(findEntry);
                GridView gridView = new GridView(view.getContext());

                gridView.setAdapter(new ArrayAdapter<AppEntry>(view.getContext(), R.layout.img_txt_hor_list_item, entries) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Rows are reused when Android passes a convertView, and every field is
                        // reset on each bind so recycled rows show the right entry.
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.img_txt_hor_list_item, parent, false);
                        }

                        convertView.setBackground(getResources().getDrawable(R.drawable.round_corner_dr));
                        ImageView iconView = convertView.findViewById(R.id.pack_icon);
                        iconView.setImageDrawable(entries.get(position).icon);
                        iconView.setVisibility(View.VISIBLE);
                        TextView labelView = convertView.findViewById(R.id.pack_label);
                        labelView.setText(entries.get(position).label);
                        labelView.setTextColor(Color.WHITE);

                        return convertView;
                    }
                });
                // A single column makes the grid behave as a vertical list inside the dialog.
                gridView.setNumColumns(1);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setView(gridView);
                final AlertDialog dialog = builder.create();
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The search entry is recognised by its sentinel package name, compared
                        // case-insensitively. It opens a market search instead of saving a pack.
                        if (entries.get(i).packageName.equalsIgnoreCase("com.example.symbianbellelauncher.find")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=icon pack"));
                            // The two flags are distinct bits, so adding them gives the same value
                            // as OR-ing them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            String newPackName = entries.get(i).packageName;
                            iconPackLookup = iconPacks.get(newPackName);
                            // The choice is saved even when it matches the current pack. The
                            // reload work below runs only when the pack actually differs.
                            mainPrefs.edit().putString(PreferenceKeys.ICON_PACK, newPackName).apply();
                            if (!newPackName.equalsIgnoreCase(selectedPack)) {
                                needsAppReload = true;
                                // Rebuilds the preview icons with the new pack, then redraws the
                                // existing adapter and updates the label.
                                reloadThemeIcons();
                                themeAdapter.notifyDataSetChanged();
                                iconPackLabel.setText(entries.get(i).label);
                            }
                            selectedPack = newPackName;
                        }
                        // The dialog closes after either branch.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    public void initIconSize() {
        iconSizeBar = findViewById(R.id.seekBar_apps_icon_size);
        // Defaults to 1 when no size is saved. The listener is attached afterwards, so this does
        // not trigger a save.
        iconSizeBar.setProgress(mainPrefs.getInt(PreferenceKeys.ICON_SIZE, 1));

        iconSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress step saves the size, recomputes iconSize, and then rebuilds the
                // whole preview grid with a new adapter and freshly loaded icons.
                mainPrefs.edit().putInt(PreferenceKeys.ICON_SIZE, progress).apply();
                updateIconSize();
                initThemeGrid();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Configures the application row count
     */
    public void initRowCount() {
        final Spinner spinVal = findViewById(R.id.app_num_row);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.applications_row_count, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVal.setAdapter(adapter);
        // The saved value is the item position, not the displayed text. Passing false selects it
        // without animation.
        spinVal.setSelection(mainPrefs.getInt(PreferenceKeys.ROW_COUNT, 1), false);

        ((TextView) spinVal.getChildAt(0)).setTextSize(13);
        spinVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // setGridColumns runs first because setNumColumns below reads gridColumns.
                mainPrefs.edit().putInt(PreferenceKeys.ROW_COUNT, i).apply();
                ((TextView) adapterView.getChildAt(0)).setTextSize(13);
                setGridColumns(i);
                updateIconSize();
                themeGrid.setNumColumns(gridColumns);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Called from onCreate and on every icon-size change. Each call finds the grid again, resets
     * its layout, reloads the icons and installs a new adapter.
     */
    public void initThemeGrid() {
        themeGrid = findViewById(R.id.theme_grid);
        themeGrid.setNumColumns(gridColumns);
        themeGrid.setVerticalSpacing(getDoubleUnit());
        themeGrid.setPadding(0, cellUnit, 0, cellUnit);
        // The height is 24 cell units, with one unit of padding above and below. For example, a
        // cellUnit of 10 gives a grid 240 tall with 10 of padding at each end.
        LinearLayout.LayoutParams columnLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellUnit * 24);
        themeGrid.setLayoutParams(columnLayout);
        // Icons are loaded before the adapter is built, so the first layout already has data.
        reloadThemeIcons();
        themeAdapter = new ArrayAdapter<Drawable>(ThemingSettingsActivity.this, R.layout.app_item_theme, iconDrawables) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.app_item_theme, parent, false);
                }
                ImageView icon = convertView.findViewById(R.id.theme_cell_app_icon);
                // Each cell is sized to the current iconSize on every bind, so a rebuilt grid
                // picks up a new size.
                icon.getLayoutParams().height = iconSize;
                icon.getLayoutParams().width = iconSize;
                icon.setImageDrawable(iconDrawables.get(position));
                return convertView;
            }
        };
        themeGrid.setAdapter(themeAdapter);
    }

    public void initAutoColor() {
        autoColorCheck = findViewById(R.id.auto_generate_theme_color);
        // The box is checked only when both the storage permission is granted and autoThemeColor
        // is set.
        autoColorCheck.setChecked(hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) & autoThemeColor);
        autoColorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                autoThemeColor = enabled;
                // Re-runs applyWallpaperBitmap with the new flag before the flag is saved.
                applyWallpaperBitmap(false, false, null);
                mainPrefs.edit().putBoolean(PreferenceKeys.AUTO_COLOR, autoThemeColor).apply();
            }
        });
    }

    @Override
    public void onColorSelected(int id, int color) {
        saveThemeColor(color);
        // The previews are refreshed after the save so that getThemeColor and getThemeDrawable
        // return the new colour.
        refreshTaskbarColors();
        // Choosing a manual colour unchecks auto colour. That fires onCheckedChanged, which clears
        // autoThemeColor and saves it.
        autoColorCheck.setChecked(false);
    }

    @Override
    public void onDialogDismissed(int id) {
    }

    /**
     * Takes a View so that it can be wired as a click handler. The picker opens on the current
     * theme colour and reports back through onColorSelected, because this activity is the
     * listener.
     */
    public void setThemingColor(View view) {
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder.setColor(getThemeColor());
        builder.show(this);
    }

    public void initTaskbarColors() {
        taskbarLayout = findViewById(R.id.tb_layout);
        taskbarLayout.setBackground(getThemeDrawable());
        themeColorView = findViewById(R.id.select_theme_color);
        themeColorView.setBackground(new ColorDrawable(getThemeColor()));
        // A new ColorDrawable carries its colour's own alpha, so iconAlpha has to be applied again
        // after each replacement.
        themeColorView.getBackground().setAlpha(iconAlpha);
    }

    /**
     * Does the same as initTaskbarColors but reuses the views it already found. It must not be
     * called before initTaskbarColors.
     */
    public void refreshTaskbarColors() {
        taskbarLayout.setBackground(getThemeDrawable());
        themeColorView.setBackground(new ColorDrawable(getThemeColor()));
        themeColorView.getBackground().setAlpha(iconAlpha);
    }

    public void reloadThemeIcons() {
        // Walks appsByKey in map order and skips excluded apps, stopping once the list holds eight
        // icons. With fewer eligible apps, the list is simply shorter.
        iconDrawables.clear();
        loadIconCache(getApplicationContext());
        for (AppEntry entry : appsByKey.values()) {
            if (!excludedApps.contains(entry)) {
                iconDrawables.add(loadAppIcon(getApplicationContext(), resolveActivityInfo(entry.packageName, entry.activityName)));
            }
            // The size is checked after each entry, so the preview never exceeds eight icons.
            if (iconDrawables.size() == 8) {
                break;
            }
        }
        // Leaves iconPackLookup null once the icons are loaded, whatever the caller had set it to.
        iconPackLookup = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without initialization the activity closes and none of the controls are set up.
        if (!initialized) closeActivity();
        else {
            setContentView(R.layout.activity_settings_theming);

            initThemeGrid();
            initIconSize();
            initIconPack();
            initRowCount();
            initAutoColor();
            initTaskbarTransparency();
            initTaskbarColors();
        }
    }
}
