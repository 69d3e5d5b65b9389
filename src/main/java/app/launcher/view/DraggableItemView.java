/*
 * Shows one home-screen item, either an app shortcut or a folder, at an absolute position inside a
 * RelativeLayout; a long press opens a small menu and lets the user drag it. The constructor works
 * out the type from the id, inflates the item layout, restores the margins saved for the current
 * orientation (or centres the item), then clamps and saves them and draws the icons. Every touch
 * event goes through handleTouch, which records raw coordinates in touchInfo. The margins move
 * only after a long press has set dragging and the finger has travelled 10 px. Each change passes
 * through the single LayoutEditor, which keeps the margins inside the content area and, on
 * release, stores them as "left,top," in themePrefs under an orientation-specific key.
 */
package app.launcher.view;

import activities.HomeActivity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static activities.BaseLauncherActivity.folderLabelPrefs;
import static activities.BaseLauncherActivity.notifyingPackages;
import static activities.BaseLauncherActivity.appsHubPrefs;
import static activities.BaseLauncherActivity.iconSize;
import static activities.BaseLauncherActivity.contentHeight;
import static activities.BaseLauncherActivity.contentWidth;
import static activities.BaseLauncherActivity.themePrefs;
import static activities.BaseLauncherActivity.showNotificationBadges;
import static helpers.PreferenceKeys.DEFAULT_FOLDER_LABEL;
import static helpers.PreferenceKeys.ITEM_KEYS_LIST;
import static helpers.PreferenceKeys.APPS_HUB_PREFS;
import static helpers.PreferenceKeys.TYPE_APP;
import static helpers.PreferenceKeys.TYPE_FOLDER;
import static helpers.PreferenceKeys.WINDOW_SPECS_LANDSCAPE;
import static helpers.PreferenceKeys.WINDOW_SPECS_PORTRAIT;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class DraggableItemView extends FrameLayout {
    /**
     * Folder ids contain "sbl.folder."; app ids have the form "package/class". The id is also
     * appended to every preference key this view reads or writes.
     */
    public String itemId;
    private final HomeActivity activity;
    /**
     * Built on the first long press and reused afterwards; the touch listener also reads it to
     * decide whether to fire a click itself.
     */
    PopupWindow dropDown;
    /**
     * If the id matches neither pattern, this keeps the int default 0.
     */
    int itemType;
    /**
     * Created on demand by getEditor, so one editor serves this view for its whole life.
     */
    LayoutEditor editor;

    /**
     * Stores coordinates and margins (within the RelativeLayout parent) of the window represented by this view.
     *
     * @see #touchInfo
     */
    public RelativeLayout.LayoutParams layoutParams;
    private LayoutInflater inflater;

    /**
     * {@code true} if the user has moved the window.
     */
    boolean moved = false, dragging = false;
    /**
     * Contains various properties about first and last touch coordinates of the window.
     */
    public WindowTouchInfo touchInfo;

    /**
     * The order matters: initListeners inflates the children that setupIcons later looks up, and
     * layoutParams must exist before refreshEditor clamps, applies and saves them. A first-time
     * item therefore has its centred position written to preferences straight away.
     */
    @SuppressLint("ClickableViewAccessibility")
    public DraggableItemView(HomeActivity activity, String id) {
        super(activity);
        itemId = id;
        this.activity = activity;

        // The folder test runs first, so a folder id that happens to contain "/" is still treated
        // as a folder.
        if (itemId.contains("sbl.folder."))
            itemType = TYPE_FOLDER;
        else if (itemId.contains("/"))
            itemType = TYPE_APP;

        inflater = LayoutInflater.from(activity);
        touchInfo = new WindowTouchInfo();

        initListeners();
        layoutParams = getStartUpParams();
        refreshEditor();
        setupIcons();
    }

    /**
     * Inflates the type's layout directly into this view and wires the long-press, touch and click
     * listeners, which share the moved, dragging and dropDown state.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListeners() {
        View itemView = inflater.inflate(activity.getItemLayout(itemType, true), this);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Set before anything else, so the rest of this gesture's ACTION_MOVE events can
                // move the item; ACTION_UP clears it again.
                dragging = true;
                // Once a drag is under way in this gesture, no menu is shown and the long press is
                // reported as unhandled.
                if (touchInfo.dragStarted) {
                    return false;
                }
                if (dropDown == null)
                    dropDown = createDropDown();
                try {
                    // The menu is anchored below the icon view for the item's type, and any
                    // failure to show it is reported in a toast.
                    dropDown.showAsDropDown(itemView.findViewById(itemType == TYPE_FOLDER ? R.id.folder_item_icon : R.id.app_item_icon));
                } catch (Exception e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleTouch(motionEvent);
                // When the menu exists but is hidden, the click is fired here and the event
                // consumed. In every other case, returning false hands the event to the view's own
                // handling, which detects long presses and, before any menu exists, ordinary
                // clicks.
                if (moved)
                    return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && (dropDown != null && !dropDown.isShowing())) {
                    view.performClick();
                    return true;
                } else {
                    return false;

                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemType == TYPE_FOLDER)
                    activity.delegateAction(APPS_HUB_PREFS, itemId, folderLabelPrefs.getString(itemId, DEFAULT_FOLDER_LABEL), HomeActivity.class.getName());
                else if (itemType == TYPE_APP) {
                    // Needs a "/" in the id: the package comes before it and the class after it.
                    String appPackage = itemId.split("/")[0];
                    String appClass = itemId.split("/")[1];
                    // The launch intent only shows that the package can be launched; its component
                    // is then replaced so the exact stored class starts.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appPackage);
                    if (intent != null) {
                        intent.setComponent(new ComponentName(appPackage, appClass));
                        activity.launchIntentSafely(intent, getResources().getString(R.string.failed_to_open_application), true, "", false, 0, appPackage, appClass, true);
                    } else
                        Toast.makeText(activity, getResources().getString(R.string.failed_to_open_application), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public int parseCoordinate(String x) {
        return Integer.parseInt(x);
    }

    /**
     * Preferences are cleared first, and the parent is assumed to be a RelativeLayout.
     */
    public void removeItem() {
        removeFromPrefs();
        ((RelativeLayout) getParent()).removeView(this);
    }

    public void removeFromPrefs() {
        // Both orientations are cleared so the item does not come back after rotation; storing
        // null under a SharedPreferences key removes that key.
        themePrefs.edit().putString(WINDOW_SPECS_PORTRAIT + itemId, null).apply();
        themePrefs.edit().putString(WINDOW_SPECS_LANDSCAPE + itemId, null).apply();

        // The key list is comma-terminated ids. For example, removing "a/b" from "a/b,c/d," leaves
        // "c/d,".
        String itemKeys = appsHubPrefs.getString(ITEM_KEYS_LIST, "").replace(itemId + ",", "");
        appsHubPrefs.edit().putString(ITEM_KEYS_LIST, itemKeys).apply();
    }

    /**
     * Handles touch gestures to the window.
     *
     * @see #touchInfo
     */
    public void handleTouch(MotionEvent motionEvent) {
        // These differences use touchInfo from earlier events, before this event updates lastX and
        // lastY, so the 10 px test lags one event behind. For example, down at 100, then moves to
        // 105 and 112: changeX is 0, then 5, and only reaches 12 on the event after that.
        int changeX = touchInfo.lastX - touchInfo.downX;
        int changeY = touchInfo.lastY - touchInfo.downY;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                touchInfo.dragStarted = false;
                touchInfo.lastX = (int) motionEvent.getRawX();
                touchInfo.lastY = (int) motionEvent.getRawY();
                touchInfo.downX = touchInfo.lastX;
                touchInfo.downY = touchInfo.lastY;

                // Pressing clamps and re-applies the current margins without saving them.
                LayoutEditor editor = getEditor();
                editor.clampToScreen();
                editor.apply(false, true);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // This runs whether or not a long press happened, so a plain swipe also sets moved
                // and stops the touch listener from firing a click.
                if (Math.abs(changeX) >= 10 || Math.abs(changeY) >= 10) {
                    moved = true;
                }
                int actionX = (int) motionEvent.getRawX(), actionY = (int) motionEvent.getRawY();
                // The deltas are measured from the previous event, so the item follows the finger
                // step by step.
                int cursorDeltaX = actionX - touchInfo.lastX;
                int cursorDeltaY = actionY - touchInfo.lastY;
                touchInfo.lastX = (int) motionEvent.getRawX();
                touchInfo.lastY = (int) motionEvent.getRawY();

                // Without a long press, positions are still tracked but the item stays where it
                // is.
                if (!dragging)
                    break;
                // After the first qualifying move, dragStarted skips the threshold for the rest of
                // the gesture.
                if (touchInfo.dragStarted || Math.abs(changeX) >= 10 || Math.abs(changeY) >= 10) {
                    touchInfo.dragStarted = true;
                    // With more than one pointer down, the margins are not shifted but are still
                    // clamped and applied.
                    if (motionEvent.getPointerCount() == 1) {
                        layoutParams.leftMargin += cursorDeltaX;
                        layoutParams.topMargin += cursorDeltaY;
                        if (dropDown != null)
                            dropDown.dismiss();
                    }
                    LayoutEditor editor = getEditor();
                    editor.clampToScreen();
                    // The position is not saved while moving; only ACTION_UP saves it.
                    editor.apply(false, false);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Every release, including a simple tap, saves the clamped position for the
                // current orientation.
                dragging = false;
                LayoutEditor editor = getEditor();
                editor.clampToScreen();
                editor.apply(true, false);
                break;
            }
        }
    }

    /**
     * Sizes the icon views to iconSize and fills them. For apps, a badge a third of the icon size
     * appears when the package is in notifyingPackages; the label is hidden for both types.
     */
    public void setupIcons() {
        if (itemType == TYPE_APP) {
            findViewById(R.id.item_app_label).setVisibility(View.GONE);
            ImageView iconHolder = findViewById(R.id.app_item_icon);
            iconHolder.getLayoutParams().width = iconHolder.getLayoutParams().height = iconSize;
            iconHolder.setImageDrawable(activity.findApp(itemId.split("/")[0], itemId.split("/")[1]).icon);
            if (showNotificationBadges) {
                if (notifyingPackages.contains(itemId.split("/")[0])) {
                    ImageView checkIconHolder = findViewById(R.id.check_app_icon);
                    checkIconHolder.setBackground(getResources().getDrawable(R.drawable.c8v));
                    checkIconHolder.getLayoutParams().width = checkIconHolder.getLayoutParams().height = iconSize / 3;
                } else findViewById(R.id.check_app_icon).setBackground(null);
            }
        } else if (itemType == TYPE_FOLDER) {
            findViewById(R.id.item_app_label).setVisibility(View.GONE);
            ImageView iconHolder = findViewById(R.id.folder_item_icon);
            iconHolder.getLayoutParams().width = iconHolder.getLayoutParams().height = iconSize;
            iconHolder.setImageDrawable(activity.createFolderBackground());

            // The four-icon preview grid sits over the folder background at the same iconSize
            // square.
            TableLayout gridLayout = findViewById(R.id.item_folder_icons_grid);
            gridLayout.getLayoutParams().width = gridLayout.getLayoutParams().height = iconSize;

            ImageView firstAppIcon = findViewById(R.id.first_app_icon), secondAppIcon = findViewById(R.id.second_app_icon), thirdAppIcon = findViewById(R.id.third_app_icon), fourthAppIcon = findViewById(R.id.fourth_app_icon);
            activity.setFolderIconLayout(firstAppIcon, secondAppIcon, thirdAppIcon, fourthAppIcon, iconSize);
            activity.bindFolderPreview(firstAppIcon, secondAppIcon, thirdAppIcon, fourthAppIcon, itemId);
        }
    }

    /**
     * Apps get "App info" followed by "Remove"; folders get only "Remove".
     */
    public List<DropDownItem> getDropDownItems() {
        List<DropDownItem> items = new ArrayList<>();
        if (itemType == TYPE_APP)
            items.add(new DropDownItem(R.drawable.ic_icon_information, getResources().getString(R.string.app_info), new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:" data URI with the details-settings action opens the system page
                    // for that package.
                    intent.setData(Uri.parse("package:" + itemId.split("/")[0]));
                    activity.launchIntentSafely(intent, getResources().getString(R.string.failed_to_open_app_info_page), true, "", false, 0, "", "", false);
                }
            }));

        items.add(new DropDownItem(R.drawable.ic_icon_cancel, getResources().getString(R.string.remove), new Runnable() {
            @Override
            public void run() {
                removeItem();
            }
        }));
        return items;
    }

    public LayoutEditor getEditor() {
        if (editor == null) {
            editor = new LayoutEditor(this);
        }
        return editor;
    }


    /**
     * Reads "left,top," for the current orientation. For example, "468,900," splits to
     * ["468","900"], because split drops the trailing empty piece.
     */
    public RelativeLayout.LayoutParams getStartUpParams() {
        String savedSpecs;
        if ((savedSpecs = themePrefs.getString(getWindowSpecsSharedPrefKey() + itemId, "")).equalsIgnoreCase(""))
            return new RelativeLayout.LayoutParams(iconSize, iconSize) {{
                // With no saved position, the icon is centred. With contentWidth 1080 and iconSize
                // 144, leftMargin is 468.
                leftMargin = abs((contentWidth - iconSize) / 2);
                // abs keeps the start positive when the content is smaller than the icon. For
                // example, contentHeight 100 and iconSize 144 give 22, which clampToScreen then
                // lowers to -44.
                topMargin = abs((contentHeight - iconSize) / 2);
            }};

        String[] specs = savedSpecs.split(",");
        return new RelativeLayout.LayoutParams(iconSize, iconSize) {{
            // Text that is not a number makes Integer.parseInt throw NumberFormatException.
            leftMargin = parseCoordinate(specs[0]);
            topMargin = parseCoordinate(specs[1]);
        }};
    }

    public String getWindowSpecsSharedPrefKey() {
        // Any orientation other than portrait uses the landscape key.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? WINDOW_SPECS_PORTRAIT : WINDOW_SPECS_LANDSCAPE;
    }

    /**
     * Builds one row per item in a vertical list, 34 dp tall each. For example, an app's two items
     * give a 68 dp popup.
     */
    public PopupWindow createDropDown() {
        List<DropDownItem> items = getDropDownItems();
        if (items == null)
            items = new ArrayList<>();
        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (final DropDownItem item : items) {
            ViewGroup itemView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.img_txt_hor_list_item_2, null);
            contentView.addView(itemView);

            TextView itemLabel = itemView.findViewById(R.id.pack_label);
            itemLabel.setText(item.label);
            ImageView itemImg = itemView.findViewById(R.id.pack_icon);
            // Only rows that have an icon get the 20 dp image, the 12 sp text and the extra
            // padding.
            if (item.icon != null) {
                itemImg.setImageDrawable(item.icon);
                itemImg.getLayoutParams().width = itemImg.getLayoutParams().height = dpToPx(20);
                itemLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                itemImg.setVisibility(View.VISIBLE);
                ((LinearLayout) itemImg.getParent()).setPadding(dpToPx(10), dpToPx(7), dpToPx(35), dpToPx(7));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.action.run();
                    // The row runs its action and then closes the popup held in dropDown, which
                    // the long-press handler sets to this popup.
                    dropDown.dismiss();
                }
            });
        }
        popup.setHeight(dpToPx(34 * items.size()));
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        // Being focusable and outside-touchable lets a tap outside the popup dismiss it.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_dr_2));
        return popup;
    }

    public int dpToPx(int dp) {
        // The fractional result is truncated. For example, 34 dp at density 2.75 is 93.5, which
        // becomes 93 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Clamps, applies and saves the current margins; the constructor uses this to settle the
     * starting position.
     */
    public void refreshEditor() {
        LayoutEditor editor = getEditor();
        editor.clampToScreen();
        editor.apply(true, false);
    }


    public class DropDownItem {
        String label;
        Runnable action;
        Drawable icon = null;

        /**
         * A drawableRes of 0 means the row has no icon.
         */
        DropDownItem(int drawableRes, String label, Runnable runnable) {
            this.label = label;
            this.action = runnable;
            if (drawableRes != 0)
                icon = getResources().getDrawable(drawableRes);
        }
    }

    /**
     * Edits the layout parameters of the owning view, keeps them on screen and
     * optionally saves its position to the preferences.
     */
    class LayoutEditor {
        DraggableItemView owner;
        /**
         * Both anchors are set to 0 in the constructor and nothing here changes them, so the
         * anchor arithmetic in clampToScreen leaves the margins as they were.
         */
        float anchorX;
        float anchorY;


        LayoutEditor(DraggableItemView owner) {
            this.owner = owner;
            anchorX = anchorY = 0;
        }

        /**
         * Does nothing until layoutParams exists; otherwise it commits, saving first when
         * saveLayout is true.
         */
        void apply(boolean saveLayout, boolean firstTouch) {
            if (owner.layoutParams != null) {
                commit(saveLayout);
            }
        }

        void saveLayout() {
            // Written as "left,top," with a trailing comma. For example, margins 468 and 900 give
            // "468,900,", the format getStartUpParams parses.
            int[] margins = new int[]{DraggableItemView.this.layoutParams.leftMargin, DraggableItemView.this.layoutParams.topMargin};
            StringBuilder result = new StringBuilder();
            for (int margin : margins) result.append(margin).append(",");
            if (DraggableItemView.this.activity != null)
                themePrefs.edit().putString(getWindowSpecsSharedPrefKey() + owner.itemId, result.toString()).apply();
        }

        /**
         * The anchor terms add and then subtract the same amount, so the margins end up clamped to
         * [0, screen size - view size]. With contentWidth 1080 and width 144, leftMargin 1000
         * becomes 936 and -20 becomes 0. If the view is wider than the screen, the upper bound
         * wins and the margin goes negative.
         */
        LayoutEditor clampToScreen() {
            if (owner.layoutParams == null) return this;
            // Anchors outside 0 to 1 are rejected with an IllegalStateException before any margin
            // changes.
            if (anchorX < 0 || anchorX > 1 || anchorY < 0 || anchorY > 1) {
                throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
            }

            int viewWidth = owner.layoutParams.width, viewHeight = owner.layoutParams.height;
            int anchorXLoc = (int) (owner.layoutParams.leftMargin + viewWidth * anchorX);
            int anchorYLoc = (int) (owner.layoutParams.topMargin + viewHeight * anchorY);

            if (anchorXLoc != Integer.MIN_VALUE) {
                owner.layoutParams.leftMargin = (int) (anchorXLoc - owner.layoutParams.width * anchorX);
            }
            if (anchorYLoc != Integer.MIN_VALUE) {
                owner.layoutParams.topMargin = (int) (anchorYLoc - owner.layoutParams.height * anchorY);
            }

            owner.layoutParams.leftMargin = min(max(owner.layoutParams.leftMargin, 0), contentWidth - owner.layoutParams.width);

            owner.layoutParams.topMargin = min(max(owner.layoutParams.topMargin, 0), contentHeight - owner.layoutParams.height);

            return this;
        }

        void commit(boolean saveLayout) {
            if (saveLayout)
                saveLayout();
            // Re-setting the params makes the parent RelativeLayout lay the view out at the new
            // margins.
            owner.setLayoutParams(owner.layoutParams);
        }
    }


    /**
     * downX and downY hold the raw ACTION_DOWN point, lastX and lastY hold the latest event, and
     * dragStarted is reset on each ACTION_DOWN; toString reports the down point as "first".
     */
    public static class WindowTouchInfo {
        int downX, downY;
        int lastX;
        int lastY;
        boolean dragStarted;

        @Override
        public String toString() {
            return String.format(Locale.US, "WindowTouchInfo { firstX=%d, firstY=%d,lastX=%d, lastY=%d }",
                    downX, downY, lastX, lastY);
        }

    }
}
