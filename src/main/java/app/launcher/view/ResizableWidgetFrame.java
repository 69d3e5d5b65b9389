/*
 * Shows one app widget as a floating window inside a RelativeLayout on the home screen, with a
 * title bar holding an options menu and a minimize button, and a corner handle for resizing. The
 * constructor binds an AppWidgetHost, reads the saved state, size and position for the current
 * orientation from shared preferences, and inflates the decorations around the widget view. Touch
 * handlers on the title bar, body and corner change the shared windowParams, and WidgetEditor
 * clamps them to the content area, applies them and stores them as width,height,left,top strings.
 * Minimizing turns the window into an icon-sized preview tile that restores on tap.
 */
package app.launcher.view;

import static activities.BaseLauncherActivity.contentWidth;
import static activities.BaseLauncherActivity.contentHeight;
import static activities.BaseLauncherActivity.iconSize;
import static activities.BaseLauncherActivity.themePrefs;

import activities.HomeActivity;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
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
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mralshahawy.symbianbellelauncher.R;

import helpers.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parent must be a RelativeLayout, since windowParams are RelativeLayout params and
 * deleteWidget casts getParent() to one.
 */
public class ResizableWidgetFrame extends FrameLayout {

    /**
     * Static, so one value applies to every frame; it is read only in the tap handler that
     * minimize installs on the body.
     */
    public static boolean minimizeOthersOnRestore;
    /**
     * Drag and resize gestures share this record of the first and latest raw touch positions, and
     * each ACTION_DOWN resets it.
     */
    public TouchInfo touchInfo;
    /**
     * widgetId is part of every saved preference key of this window, and the pair written as
     * widgetId_hostId names the window in the stored widget list.
     */
    public int widgetId, hostId;
    /**
     * The smallest width and height clampSize allows, in pixels: 80dp in the normal state and 10dp
     * while minimized, as set by applySavedSpecs.
     */
    public int minSize;
    /**
     * The frame's own layout params; the gesture handlers edit these margins and sizes in place,
     * and WidgetEditor.commit applies them with setLayoutParams.
     */
    public RelativeLayout.LayoutParams windowParams;
    AppWidgetHost host;
    TextView optionsButton;
    ImageView hideButton;
    /**
     * Holds the pending corner-hide task; each scheduling first clears all earlier callbacks, so
     * only the latest timeout counts.
     */
    Handler handler = new Handler();
    /**
     * Created on the first options tap and reused after that.
     */
    PopupWindow dropDown;
    AppWidgetProviderInfo providerInfo;
    WidgetEditor editor;
    private LayoutInflater inflater;
    private final HomeActivity activity;

    /**
     * 1 while the window is shown in full and 2 while minimized; it also picks which saved specs
     * key is read and written.
     */
    public int state = 1;

    /**
     * Hides the resize corner; posted 5 seconds after a corner touch ends and 10 seconds after the
     * resize menu item shows the corner.
     */
    final Runnable hideCornerRunnable = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.corner).setVisibility(GONE);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public ResizableWidgetFrame(HomeActivity activity, int widgetId, int hostId, boolean isHeadless) {
        super(activity);
        this.widgetId = widgetId;
        this.hostId = hostId;
        this.activity = activity;
        // A headless frame keeps only the ids and the activity, with no host, provider info, views
        // or windowParams; release then skips the host and only clears saved preferences.
        if (isHeadless) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(activity.getApplicationContext());
        providerInfo = mgr.getAppWidgetInfo(widgetId);
        inflater = LayoutInflater.from(activity);
        // minSize must be set before getStartUpParams, which uses it as the lower bound for a
        // fresh window; windowParams and the host must exist before setupViews, which sizes the
        // body from windowParams and adds the widget view through the host.
        minSize = dpToPx(80);
        touchInfo = new TouchInfo();
        windowParams = getStartUpParams();
        createHost();
        setupViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // Inflates the decorations straight into this frame, so findViewById on the frame later
        // reaches the title bar, body and corner.
        View view = inflater.inflate(R.layout.system_window_decorators, this);
        optionsButton = view.findViewById(R.id.widget_options_mnu);
        optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built once and reused; any exception from showing it is swallowed,
                // so a failed show does nothing.
                if (dropDown == null)
                    dropDown = createDropDown();
                try {
                    dropDown.showAsDropDown(optionsButton);
                } catch (Exception ignored) {
                }
            }
        });
        hideButton = view.findViewById(R.id.hide);
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                minimize();
            }
        });

        View titleBar = view.findViewById(R.id.titlebar);
        titleBar.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleDrag(motionEvent);
            }
        });

        View cornerIcon = view.findViewById(R.id.corner);
        cornerIcon.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each finished corner touch restarts the 5-second hide timer, so the corner stays
                // visible while the user keeps resizing.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(hideCornerRunnable, 5000);
                }
                return handleResize(motionEvent);
            }
        });

        LinearLayout body = view.findViewById(R.id.body);
        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In the normal state handleDrag always reports handled; while minimized it does
                // so only after a drag passes the threshold, so a plain tap reaches performClick
                // and runs the restore listener set by minimize.
                boolean handled = handleDrag(event);
                if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                }
                return handled;
            }
        });

        // The body first gets the window size minus 35dp for the title bar and is placed below it;
        // after the widget view is added its params become MATCH_PARENT, so it fills the frame
        // below the title bar with 5dp padding.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowParams.width, windowParams.height - dpToPx(35));
        params.addRule(RelativeLayout.BELOW, R.id.titlebar);
        body.setLayoutParams(params);
        body.setGravity(Gravity.CENTER);
        addWidgetView(body);
        body.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        body.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        int padding = dpToPx(5);
        body.setPadding(padding, padding, padding, padding);
        titleBar.setBackground(activity.getThemeDrawable());
        setBackground(activity.getThemeDrawable());
    }

    /**
     * Throws NumberFormatException on a part that is not a plain integer, such as an empty string.
     */
    public int toInt(String str) {
        return Integer.parseInt(str);
    }

    /**
     * Does nothing unless called with true; otherwise it frees the widget id and host, clears
     * saved preferences and detaches the frame from its RelativeLayout parent.
     */
    public void deleteWidget(boolean fromContextMenu) {
        if (fromContextMenu) {
            release();
            ((RelativeLayout) getParent()).removeView(ResizableWidgetFrame.this);
        }
    }

    /**
     * The host view becomes child 0 of the body, which minimize and restoreWindow hide and show by
     * that index.
     */
    public void addWidgetView(LinearLayout widgetContainer) {
        AppWidgetHostView hostView = getAppWidgetHost().createView(activity.getApplicationContext(), widgetId, providerInfo);
        hostView.setPadding(0, 0, 0, 0);
        widgetContainer.addView(hostView);
    }

    /**
     * startListening lets the host receive updates for its widgets; the host is tied to hostId,
     * and release deletes it.
     */
    public void createHost() {
        host = new AppWidgetHost(activity.getApplicationContext(), hostId);
        host.startListening();
    }

    /**
     * Unbinds the widget id and removes the host, then clears every saved key of this window and
     * its entry in the widget list; a frame without a host goes straight to clearing.
     */
    public void release() {
        AppWidgetHost widgetHost = getAppWidgetHost();
        if (widgetHost != null) {
            widgetHost.deleteAppWidgetId(widgetId);
            widgetHost.deleteHost();
        }
        clearSavedState();
    }

    public void clearSavedState() {
        // Putting null removes a key, so the specs for both states and the saved state number, in
        // both orientations, are dropped for this widget.
        themePrefs.edit().putString(PreferenceKeys.portraitEditSpecs + widgetId, null).apply();
        themePrefs.edit().putString(PreferenceKeys.landscapeEditSpecs + widgetId, null).apply();
        themePrefs.edit().putString(PreferenceKeys.portraitNormalSpecs + widgetId, null).apply();
        themePrefs.edit().putString(PreferenceKeys.landscapeNormalSpecs + widgetId, null).apply();
        themePrefs.edit().putString(PreferenceKeys.portraitState + widgetId, null).apply();
        themePrefs.edit().putString(PreferenceKeys.landscapeState + widgetId, null).apply();
        // Removes this window's entry from the comma-terminated list; for example, widget 5 on
        // host 1 turns "7_1,5_1," into "7_1,".
        String widgetIdsStr = themePrefs
                .getString(PreferenceKeys.widgetIds, "")
                .replace(widgetId + "_" + hostId + ",", "");
        themePrefs.edit().putString(PreferenceKeys.widgetIds, widgetIdsStr).apply();
    }

    public AppWidgetHost getAppWidgetHost() {
        return host;
    }

    /**
     * Builds the options menu in a fixed order: resize, delete and app info always, then configure
     * only when the provider declares a configuration activity.
     */
    public List<DropDownItem> getDropDownItems() {
        List<DropDownItem> items = new ArrayList<>();
        DropDownItem resizeItem = new DropDownItem(R.drawable.ic_icon_resize, getResources().getString(R.string.resize), new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.corner).setVisibility(VISIBLE);
                // Shows the corner for 10 seconds; the timer restarts with each finished corner
                // touch.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(hideCornerRunnable, 10000);
            }
        });
        items.add(resizeItem);
        DropDownItem deleteWidgetItem = new DropDownItem(R.drawable.ic_icon_cancel, getResources().getString(R.string.delete), new Runnable() {
            @Override
            public void run() {
                deleteWidget(true);
            }
        });
        items.add(deleteWidgetItem);
        DropDownItem info = new DropDownItem(R.drawable.ic_icon_information, getResources().getString(R.string.app_info), new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the system app details page of the package that provides the widget.
                Uri uri = Uri.parse("package:" + providerInfo.provider.getPackageName());
                i.setData(uri);
                activity.launchIntentSafely(i, getResources().getString(R.string.failed_to_open_app_info_page), true, "", false, 0, "", "", false);
            }
        });
        items.add(info);
        if (providerInfo.configure != null) {
            items.add(new DropDownItem(R.drawable.ic_icon_settings_mnu, getResources().getString(R.string.configure), new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses request code 0 and no options; if the configure activity cannot be
                        // found or started, a short toast is shown instead.
                        host.startAppWidgetConfigureActivityForResult(
                                activity, widgetId, 0, 0, null);
                    } catch (ActivityNotFoundException | java.lang.SecurityException e) {
                        Toast.makeText(activity, getResources().getString(R.string.failed_to_open_widget_page), Toast.LENGTH_SHORT).show();
                    }
                }
            }));
        }
        return items;
    }

    /**
     * The editor is created on first use and returned by every later call; its anchors start at 0.
     */
    public WidgetEditor getEditor() {
        if (editor == null) {
            editor = new WidgetEditor(this);
        }
        return editor;
    }

    public RelativeLayout.LayoutParams getStartUpParams() {
        // state is read first because getWindowSpecsSharedPrefKey depends on it; a missing entry
        // means the normal state 1.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            state = themePrefs.getInt(PreferenceKeys.portraitState + widgetId, 1);
        else
            state = themePrefs.getInt(PreferenceKeys.landscapeState + widgetId, 1);

        String windowSpecs = themePrefs.getString(getWindowSpecsSharedPrefKey() + widgetId, "");
        RelativeLayout.LayoutParams params;
        int width, height;
        // With no saved specs, the window is sized from the provider minimums and centred in the
        // area contentWidth by contentHeight. For example, contentWidth 1080 and width 600 give
        // leftMargin 240.
        if (windowSpecs.equalsIgnoreCase("")) {
            // activity.isPortrait() picks screenWidthDp, otherwise screenHeightDp; the provider's
            // minWidth is capped by that value, converted to pixels and raised to at least
            // minSize.
            width = getResources().getConfiguration().screenWidthDp;
            width = activity.isPortrait() ? width : getResources().getConfiguration().screenHeightDp;
            width = Math.max(dpToPx(Math.min(providerInfo.minWidth, width)), minSize);

            // Height adds 70dp to the provider minimum, then is capped at contentHeight and raised
            // to minSize; for example, minHeight 110 at density 2 gives 360 pixels, which stays
            // when contentHeight is larger, since minSize is 160.
            height = Math.max(Math.min(dpToPx(providerInfo.minHeight + 70), contentHeight), minSize);
            params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = Math.abs((contentWidth - width) / 2);
            params.topMargin = Math.abs((contentHeight - height) / 2);
        } else {
            // Saved specs are width,height,left,top with a trailing comma, such as
            // "600,400,240,300,"; split drops the trailing empty part.
            String[] split = windowSpecs.split(",");
            params = new RelativeLayout.LayoutParams(toInt(split[0]), toInt(split[1]));
            params.leftMargin = toInt(split[2]);
            params.topMargin = toInt(split[3]);
        }
        return params;
    }

    /**
     * Chooses among four keys: edit specs while state is 2 and normal specs otherwise, each per
     * orientation, so minimized and full-size windows keep separate layouts.
     */
    public String getWindowSpecsSharedPrefKey() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                (state == 2 ? PreferenceKeys.portraitEditSpecs : PreferenceKeys.portraitNormalSpecs) :
                (state == 2 ? PreferenceKeys.landscapeEditSpecs : PreferenceKeys.landscapeNormalSpecs);
    }

    public PopupWindow createDropDown() {
        List<DropDownItem> items = getDropDownItems();
        if (items == null) items = new ArrayList<>();
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        PopupWindow result = new PopupWindow(linearLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (final DropDownItem item : items) {
            // Each row inflates the same item layout; only rows with an icon get the 20dp icon,
            // the 12sp label and the extra padding.
            ViewGroup itemView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.img_txt_hor_list_item_2, null);
            linearLayout.addView(itemView);
            TextView labelView = itemView.findViewById(R.id.pack_label);
            labelView.setText(item.label);
            ImageView iconView = itemView.findViewById(R.id.pack_icon);
            if (item.icon != null) {
                iconView.setImageDrawable(item.icon);
                iconView.getLayoutParams().height = iconView.getLayoutParams().width = dpToPx(20);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                iconView.setVisibility(VISIBLE);
                ((LinearLayout) iconView.getParent()).setPadding(dpToPx(10), dpToPx(7), dpToPx(35), dpToPx(7));
            }
            // The click runs the item's action and then dismisses the dropDown field, which holds
            // this popup once the options listener has stored it.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.action.run();
                    dropDown.dismiss();
                }
            });
        }
        // The popup height is fixed at 34dp per row, so four items give 136dp.
        result.setHeight(dpToPx(items.size() * 34));
        result.setTouchable(true);
        // With a background drawable set, a touch outside the popup dismisses it.
        result.setOutsideTouchable(true);
        result.setFocusable(true);
        result.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_dr_2));
        return result;
    }

    /**
     * Tries the provider's preview image from its own resources at the screen density; if the
     * package or resource is missing it falls back to the provider icon, and on older API levels
     * to the launcher's own icon when the provider package cannot be read either.
     */
    public Drawable loadPreviewDrawable(AppWidgetProviderInfo appWidgetInfo) {
        try {
            Resources res = activity.getPackageManager().getResourcesForApplication(appWidgetInfo.provider.getPackageName());
            return res.getDrawableForDensity(appWidgetInfo.previewImage, res.getDisplayMetrics().densityDpi);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return appWidgetInfo.loadIcon(activity, getResources().getDisplayMetrics().densityDpi);
            } else {
                try {
                    String pkg = appWidgetInfo.provider.getPackageName();
                    Resources r = getContext().getPackageManager().getResourcesForApplication(pkg);
                    return r.getDrawable(appWidgetInfo.icon);
                } catch (PackageManager.NameNotFoundException e1) {
                    return getResources().getDrawable(R.mipmap.ic_launcher);
                }
            }
        }
    }

    /**
     * Returns to the normal state and reads the normal specs, so the window regains its last full
     * size and position; the tap listener minimize put on the body stays attached, but in state 1
     * the body touch handler always reports handled, so performClick is not reached.
     */
    public void restoreWindow() {
        state = 1;
        findViewById(R.id.titlebar).setVisibility(VISIBLE);
        findViewById(R.id.titlebar).setBackground(activity.getThemeDrawable());
        ((LinearLayout) findViewById(R.id.body)).getChildAt(0).setVisibility(VISIBLE);
        setBackground(activity.getThemeDrawable());
        // Removes the preview image that minimize set as the body background.
        findViewById(R.id.body).setBackground(null);
        applySavedSpecs();
    }

    public void notifyActivity() {
        activity.refreshFloatingWidgets();
    }

    /**
     * saveState runs while state is still 1, storing the full-size layout under the normal key;
     * only then does state become 2, so applySavedSpecs reads the minimized key.
     */
    public void minimize() {
        getEditor().saveState();
        state = 2;
        if (dropDown != null) dropDown.dismiss();
        setBackground(null);
        findViewById(R.id.titlebar).setVisibility(GONE);
        findViewById(R.id.titlebar).setBackground(null);
        ((LinearLayout) findViewById(R.id.body)).getChildAt(0).setVisibility(GONE);
        findViewById(R.id.corner).setVisibility(GONE);
        LinearLayout body = findViewById(R.id.body);
        // The body shows the widget's preview image in place of the hidden widget view.
        body.setBackground(loadPreviewDrawable(providerInfo));
        body.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With minimizeOthersOnRestore, the activity minimizes its floating widgets before
                // this window is restored.
                if (minimizeOthersOnRestore) notifyActivity();
                restoreWindow();
            }
        });
        applySavedSpecs();
    }

    /*
     * Moves the window along with the finger.
     * On first touch, record touch coordinates.
     * On subsequent moves, compare new touch coordinates to last known coordinates
     * and move the window to mirror the drag once it has moved far enough.
     * Set new location to last location.
     * Returns true in the normal state or once a drag was detected; otherwise the
     * event is left to the click handler.
     */
    public boolean handleDrag(MotionEvent mv) {
        // totalMoved is measured before this event updates lastX and lastY, so the threshold check
        // lags one event behind the finger.
        TouchInfo touchInfo = this.touchInfo;
        int totalMovedX = touchInfo.lastX - touchInfo.firstX;
        int totalMovedY = touchInfo.lastY - touchInfo.firstY;
        switch (mv.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchInfo.moved = false;
                touchInfo.lastX = (int) mv.getRawX();
                touchInfo.lastY = (int) mv.getRawY();
                touchInfo.firstX = touchInfo.lastX;
                touchInfo.firstY = touchInfo.lastY;
                WidgetEditor editor = getEditor();
                // A touch-down clamps and applies the layout without saving, and its publishRecord
                // flag brings the window to the front and moves its entry to the end of the stored
                // list.
                editor.clampPosition();
                editor.commit(false, true);
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) mv.getRawX() - touchInfo.lastX;
                int dy = (int) mv.getRawY() - touchInfo.lastY;
                touchInfo.lastX = (int) mv.getRawX();
                touchInfo.lastY = (int) mv.getRawY();
                // Dragging starts once the finger has gone 10 pixels from the first touch on
                // either axis; after that every move shifts the window by the step since the last
                // event. With a second finger down the margins stay put while lastX and lastY
                // still follow.
                if (touchInfo.moved || Math.abs(totalMovedX) >= 10 || Math.abs(totalMovedY) >= 10) {
                    touchInfo.moved = true;
                    if (mv.getPointerCount() == 1) {
                        windowParams.leftMargin += dx;
                        windowParams.topMargin += dy;
                    }
                    getEditor().clampPosition().commit(false, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the finger lift saves the final position, so moves during the drag are not
                // written to preferences.
                getEditor().clampPosition().commit(true, false);
                break;
        }
        return state == 1 || touchInfo.moved;
    }

    /**
     * The window grows or shrinks from its top-left corner by the finger's step; this handler
     * always returns true, so the corner consumes every event.
     */
    public boolean handleResize(MotionEvent mv) {
        switch (mv.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchInfo.lastX = (int) mv.getRawX();
                touchInfo.lastY = (int) mv.getRawY();
                touchInfo.firstX = touchInfo.lastX;
                touchInfo.firstY = touchInfo.lastY;
                WidgetEditor editor = getEditor();
                editor.clampSize();
                editor.commit(false, true);
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) mv.getRawX() - touchInfo.lastX;
                int dy = (int) mv.getRawY() - touchInfo.lastY;
                boolean widthChanged = false;
                boolean heightChanged;
                // A step that would take the width below minSize or above contentWidth is refused
                // and lastX is not advanced, so the refused distance carries into the next move;
                // for example, width 200, minSize 210 and dx -30 give 170, so the width stays.
                if (windowParams.width + dx >= minSize && windowParams.width + dx <= contentWidth) {
                    windowParams.width += dx;
                    touchInfo.lastX = (int) mv.getRawX();
                    widthChanged = true;
                }
                // The bottom edge may not pass contentHeight. With contentHeight 1500 and topMargin
                // 400, the height is capped at 1100.
                if (windowParams.height + dy >= minSize && windowParams.height + dy <= contentHeight - windowParams.topMargin) {
                    windowParams.height += dy;
                    touchInfo.lastY = (int) mv.getRawY();
                    heightChanged = true;
                } else heightChanged = widthChanged;
                if (heightChanged) {
                    getEditor().clampSize().commit(false, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                getEditor().clampSize().commit(true, false);
        }
        return true;
    }

    /**
     * Margins come from the specs key for the current state and orientation; a missing entry
     * splits into one empty part, leaving the current margins as they are.
     */
    public void applySavedSpecs() {
        String[] split = themePrefs
                .getString(getWindowSpecsSharedPrefKey() + widgetId, "").split(",");

        if (split.length == 4) {
            windowParams.leftMargin = toInt(split[2]);
            windowParams.topMargin = toInt(split[3]);
        }
        // A minimized window becomes a square of iconSize pixels with a 10dp floor; the full-size
        // state takes back the saved width and height and the 80dp floor.
        if (state == 2) {
            minSize = dpToPx(10);
            windowParams.width = windowParams.height = iconSize;
        } else if (state == 1) {
            if (split.length == 4) {
                windowParams.width = toInt(split[0]);
                windowParams.height = toInt(split[1]);
            }
            minSize = dpToPx(80);
        }
        // Clamps position before size, then applies and saves, so the saved specs for the current
        // state hold the clamped values.
        WidgetEditor editor = getEditor();
        editor.clampPosition();
        editor.clampSize();
        editor.commit(true, false);
    }

    /**
     * Converts by the display density and truncates; 35dp at density 2.625 gives 91.875, which
     * becomes 91.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * firstX and firstY mark the touch-down point, lastX and lastY the last accepted point, and
     * moved whether the drag threshold was passed.
     */
    public class TouchInfo {

        int firstY;
        int lastY;
        int firstX;
        int lastX;
        boolean moved;

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "WindowTouchInfo { firstX=%d, firstY=%d,lastX=%d, lastY=%d }",
                    firstX,
                    firstY,
                    lastX,
                    lastY);
        }
    }

    /**
     * Anchors are fractions of the window size from 0 to 1; with both at 0 the anchor is the
     * top-left corner.
     */
    public class WidgetEditor {

        ResizableWidgetFrame widget;
        float anchorY, anchorX;

        WidgetEditor(ResizableWidgetFrame widget) {
            this.widget = widget;
            anchorX = 0;
            anchorY = 0;
        }

        /*
         * Saves the window state and layout in shared preferences.
         */
        void saveState() {
            // Stores the state number under the orientation key, then the layout under the specs
            // key for the current state, as "width,height,left,top," such as "600,400,240,300,".
            int[] windowLayout = new int[4];
            if (activity != null)
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    themePrefs.edit().putInt(PreferenceKeys.portraitState + widget.widgetId, state).apply();
                else
                    themePrefs.edit().putInt(PreferenceKeys.landscapeState + widget.widgetId, state).apply();
            windowLayout[0] = windowParams.width;
            windowLayout[1] = windowParams.height;
            windowLayout[2] = windowParams.leftMargin;
            windowLayout[3] = windowParams.topMargin;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                builder.append(windowLayout[i]);
                builder.append(",");
            }
            if (activity != null)
                themePrefs.edit().putString(getWindowSpecsSharedPrefKey() + widget.widgetId, builder.toString()).apply();
        }

        /*
         * Keeps the window's margins inside the screen bounds. AnchorX and AnchorY give the
         * anchor point, where 0 and 1 correspond to top,left and bottom,right; they must lie
         * between 0 and 1. A value of Integer.MIN_VALUE for the anchored position is ignored.
         */
        WidgetEditor clampPosition() {
            if (widget.windowParams != null) {
                // Anchors outside 0 to 1 throw IllegalStateException; with anchors at 0, newLeft
                // and newTop equal the current margins, so only the final bounds step changes
                // them.
                if (!(anchorX < 0 || anchorX > 1 || anchorY < 0 || anchorY > 1)) {
                    int currentWidth = windowParams.width;
                    int currentHeight = windowParams.height;
                    int newLeft = (int) (windowParams.leftMargin + currentWidth * anchorX);
                    int newTop = (int) (windowParams.topMargin + currentHeight * anchorY);
                    if (newLeft != Integer.MIN_VALUE)
                        windowParams.leftMargin = (int) (newLeft - currentWidth * anchorX);
                    if (newTop != Integer.MIN_VALUE)
                        windowParams.topMargin = (int) (newTop - windowParams.height * anchorY);
                    // Keeps the whole window inside contentWidth by contentHeight. When the window
                    // is larger than that area, the upper bound is negative and wins, so the
                    // margin goes negative.
                    windowParams.leftMargin = Math.min(Math.max(windowParams.leftMargin, 0), contentWidth - widget.windowParams.width);
                    // For example, contentHeight 1500, height 600 and topMargin 1000 give
                    // min(1000, 900), so the top margin becomes 900.
                    windowParams.topMargin = Math.min(Math.max(windowParams.topMargin, 0), contentHeight - widget.windowParams.height);
                    return this;
                }
                throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
            }
            return this;
        }

        /*
         * Keeps the window's size between the minimum size and the screen bounds.
         */
        WidgetEditor clampSize() {
            if (widget.windowParams != null) {
                if (!(anchorX < 0 || anchorX > 1 || anchorY < 0 || anchorY > 1)) {
                    // The upper bound is applied last, so contentWidth and contentHeight win over
                    // minSize when they are smaller.
                    windowParams.width = Math.min(Math.max(windowParams.width, minSize), contentWidth);
                    // For example, width 1200 becomes 1080 when contentWidth is 1080, and height
                    // 50 becomes 160 when minSize is 160.
                    windowParams.height = Math.min(Math.max(windowParams.height, minSize), contentHeight);
                    return this;
                }
                throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
            }
            return this;
        }

        /*
         * Applies the layout params to the window, optionally saving them and bringing
         * the window to the front of the stored order.
         */
        void commit(boolean saveState, boolean publishRecord) {
            // A headless frame has no windowParams, so commit does nothing for it.
            if (widget.windowParams == null) {
                return;
            }
            applyLayout(saveState);
            updateOrder(publishRecord);
        }

        void applyLayout(boolean save) {
            // Saving happens before the params are applied, using the same windowParams values.
            if (save) saveState();
            widget.setLayoutParams(widget.windowParams);
        }

        void updateOrder(boolean publishRecord) {
            if (publishRecord) {
                widget.bringToFront();
                // Removes the entry, then appends it: for widget 5 on host 1, "5_1,7_1," becomes
                // "7_1,5_1,".
                String storedIds = themePrefs.getString(PreferenceKeys.widgetIds, "")
                        .replace(widget.widgetId + "_" + widget.hostId + ",", "");
                storedIds += widget.widgetId + "_" + widget.hostId + ",";
                themePrefs.edit().putString(PreferenceKeys.widgetIds, storedIds).apply();
            }
        }
    }

    /**
     * A menu row; iconRes 0 leaves icon null, and createDropDown then leaves the row's icon view
     * as inflated.
     */
    public class DropDownItem {
        Drawable icon = null;
        String label;
        Runnable action;

        DropDownItem(int iconRes, String label, Runnable action) {
            this.label = label;
            this.action = action;
            if (iconRes != 0)
                icon = getResources().getDrawable(iconRes);
        }
    }
}
