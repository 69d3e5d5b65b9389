/*
 * Finds installed icon packs and resolves app icons through them. loadIconPacks asks the package
 * manager once per known pack action and keys the results by package. Each IconPack reads its
 * appfilter lazily on the first getIcon call, then keeps the component-to-drawable map and the
 * pack's Resources for later calls. A lookup that finds nothing falls back to the activity's own
 * icon, and then to the system default activity icon.
 */
package helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.collection.ArrayMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Map;

/**
 * Finds the icon packs installed on the device: apps that answer one of the usual icon-pack
 * intents and map components to their drawables in an appfilter resource.
 */
public class IconCache {
    /**
     * Several launchers' actions are queried because a pack may declare only one of them.
     */
    private static final String[] ICON_PACK_ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "org.adw.launcher.icons.ACTION_PICK_ICON",
    };

    private final Context context;

    public IconCache(Context context) {
        this.context = context;
    }

    /**
     * The installed packs keyed by package. With withoutIcons the packs' own icons are not
     * loaded, for callers that only need getIcon.
     */
    public ArrayMap<String, IconPack> loadIconPacks(boolean withoutIcons) {
        PackageManager pm = context.getPackageManager();
        ArrayMap<String, IconPack> packs = new ArrayMap<>();
        for (String action : ICON_PACK_ACTIONS) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
                String packageName = info.activityInfo.packageName;
                // A package that answers more than one action keeps its first match, so the map
                // holds one IconPack per package.
                if (packs.containsKey(packageName)) {
                    continue;
                }
                IconPack pack = new IconPack(packageName);
                pack.label = info.loadLabel(pm).toString();
                pack.icon = withoutIcons ? null : info.loadIcon(pm);
                packs.put(packageName, pack);
            }
        }
        return packs;
    }

    public class IconPack {
        public final String packageName;
        public String label;
        public Drawable icon;
        /**
         * Null until loadAppFilter runs; afterwards non-null even if reading failed, so each pack
         * is read at most once.
         */
        private Map<String, String> drawableByComponent;
        /**
         * Stays null when the pack's package cannot be found, and getIcon then skips straight to
         * the activity's own icon.
         */
        private Resources packResources;

        IconPack(String packageName) {
            this.packageName = packageName;
        }

        /**
         * The pack's drawable for the activity, or the activity's own icon when the pack has none
         * for it (or cannot be read).
         */
        public Drawable getIcon(String pkg, String activity) {
            // The first call reads the appfilter; later calls return at once.
            loadAppFilter();
            // Keys are "pkg/activity", the form readAppFilter keeps after stripping the
            // ComponentInfo wrapper.
            String drawableName = drawableByComponent.get(pkg + "/" + activity);
            if (drawableName != null && packResources != null) {
                // getIdentifier returns 0 when the pack has no drawable by that name.
                int id = packResources.getIdentifier(drawableName, "drawable", packageName);
                if (id != 0) {
                    try {
                        return packResources.getDrawable(id, null);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
            try {
                // Reached when the pack has no entry, no such drawable, or the drawable fails to
                // load.
                return context.getPackageManager().getActivityIcon(new ComponentName(pkg, activity));
            } catch (PackageManager.NameNotFoundException e) {
                // A component that no longer exists still gets an icon, the system default.
                return context.getPackageManager().getDefaultActivityIcon();
            }
        }

        /**
         * Reads the appfilter entries, <item component="ComponentInfo{pkg/activity}"
         * drawable="name"/>, from the pack's xml resource, else from its assets.
         */
        private void loadAppFilter() {
            if (drawableByComponent != null) {
                return;
            }
            // Set before any read so a failure below still leaves an empty map and prevents a
            // retry.
            drawableByComponent = new ArrayMap<>();
            try {
                packResources = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            // An xml resource named appfilter is preferred; packs without one are read from
            // assets/appfilter.xml.
            int id = packResources.getIdentifier("appfilter", "xml", packageName);
            try {
                if (id != 0) {
                    readAppFilter(packResources.getXml(id));
                } else {
                    // try-with-resources closes the asset stream even when parsing throws.
                    try (InputStream in = packResources.getAssets().open("appfilter.xml")) {
                        XmlPullParser parser = android.util.Xml.newPullParser();
                        parser.setInput(in, null);
                        readAppFilter(parser);
                    }
                }
            } catch (Exception ignored) {
                // A pack without a readable appfilter gives the apps' own icons
            }
        }

        private void readAppFilter(XmlPullParser parser) throws Exception {
            // Walks every event up to END_DOCUMENT and uses only the item start tags.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component != null && drawable != null && component.startsWith("ComponentInfo{")
                        && component.endsWith("}")) {
                    // "ComponentInfo{" is 14 characters, so substring(14, length - 1) keeps what
                    // lies between the braces: ComponentInfo{p/p.Main} becomes p/p.Main; a later
                    // item for the same component replaces the earlier one.
                    drawableByComponent.put(component.substring(14, component.length() - 1), drawable);
                }
            }
        }
    }
}
