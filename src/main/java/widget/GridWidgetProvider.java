/*
 * Builds home-screen widgets that show a calendar grid as a bitmap, under a title bar and a row of
 * command buttons. For each widget, buildRemoteViews works out a grid size for landscape and for
 * portrait from the widget's size options. It loads a grid model for the stored date position, and
 * createRemoteViews draws that model off-screen into a bitmap and wires the buttons. Back and
 * forward clicks arrive in onReceive, and navigate shifts the stored position through
 * PreferenceHelper and redraws the widget. Subclasses supply the date arithmetic, the title text,
 * the grid model and the grid view.
 */
package widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import agenda.DateFormatSettings;
import agenda.EventGrid;
import agenda.Orientation;
import app.core.FontSizes;
import app.core.ThemeColors;
import app.core.ViewSettings;
import app.time.AppLog;
import app.time.Callback;
import app.ui.AbstractCalendarView;
import app.ui.CalendarGridBaseView;

import java.util.Locale;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.MainActivity;

public abstract class GridWidgetProvider<GridModel extends EventGrid> extends BaseWidgetProvider {
    /**
     * onReceive compares the "button" extra of a WIDGET_CLICK intent against these two values to
     * choose a navigation step of -1 or +1.
     */
    public static final String BACK_CLICK_ACTION = "ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_BACK_CLICK",
            FORWARD_CLICK_ACTION = "ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_FORWARD_CLICK";

    public GridWidgetProvider(Class aClass) {
        super(aClass);
    }

    /**
     * Receives the stored position, or getNow() when none is stored, and its result becomes the
     * title text shown above the grid.
     */
    public abstract String formatTitle(long date);

    /**
     * Called from loadGridModel, which reloads the returned model with widget data before anything
     * draws it.
     */
    public abstract GridModel createGridModel(long date, DateFormatSettings format, ThemeColors themeColors);

    @Override
    public void buildViews(Context context, int widgetId, AppWidgetManager appWidgetManager, Callback<RemoteViews> portraitLayoutCallback, Callback<RemoteViews> landscapeLayoutCallback) {
        buildRemoteViews(context, widgetId, appWidgetManager.getAppWidgetOptions(widgetId), portraitLayoutCallback, landscapeLayoutCallback);
    }

    /**
     * The returned number is read from cfg.calendarTextSize and applied in sp, both to the title text and
     * to the grid's text paint.
     */
    public static int getGridTextSize(ViewSettings cfg) {
        return cfg.calendarTextSize;
    }

    /**
     * Called once for each rendered bitmap, with a fresh text paint and with
     * viewSettings.alpha as alpha; the returned view is sized to fill its
     * container.
     */
    public abstract CalendarGridBaseView createGridView(Context context, AttributeSet attrs, int defStyle,
                                                       ThemeColors themeColors,
                                                       Paint paint, int alpha);

    // Debug logging hook; does nothing by default.
    public void log(String message) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        // The new options bundle goes straight to buildRemoteViews, so the sizes come from this
        // resize event. The two-layout RemoteViews lets the system pick landscape or portrait by
        // device orientation. An IllegalArgumentException raised while building is logged and
        // replaced by the error layout.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, newOptions);
        log("onAppWidgetOptionsChanged");
        try {
            final Callback<RemoteViews> landscapeViewsCB = new Callback<RemoteViews>(null);
            final Callback<RemoteViews> portraitViewsCB = new Callback<RemoteViews>(null);
            buildRemoteViews(context, widgetId, newOptions, portraitViewsCB, landscapeViewsCB);
            appWidgetManager.updateAppWidget(widgetId, new RemoteViews(landscapeViewsCB.value, portraitViewsCB.value));
        } catch (IllegalArgumentException e) {
            AppLog.error(this, e);
            appWidgetManager.updateAppWidget(widgetId, createErrorViews(context));
        }
    }

    /**
     * Replaces the top byte of color with alpha. With alpha in 0–255, makeColor(0x123456, 0x80)
     * gives 0x80123456.
     */
    public static int makeColor(int color, int alpha) {
        return (alpha << 24) + (color & 0xffffff);
    }

    /**
     * The landscape case reads the maximum width and the portrait case the minimum width, the
     * opposite of getWidgetSizeY's choice for height; the dp value is converted to pixels and
     * rounded.
     */
    public final int getWidgetSizeX(final Bundle newOptions, final boolean isLandscape) {
        final int size = isLandscape ?
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) :
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        final int value = Math.round(FontSizes.dpToPx(size));
        log("getWidgetSizeX, isLandscape=" + isLandscape + ", widgetWidthInDip=" + size + ", size=" + value);
        return value;
    }

    /**
     * Landscape takes the minimum height and portrait the maximum height, so each orientation
     * pairs a wide side with a short one.
     */
    public final int getWidgetSizeY(final Bundle newOptions, final boolean isLandscape) {
        return Math.round(FontSizes.dpToPx(isLandscape ?
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) :
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only WIDGET_CLICK intents that carry a "button" extra are handled, and a button value
        // that matches neither action is ignored.
        if ("ru.elvoro.organizer.WIDGET_CLICK".equals(intent.getAction())) {
            if (!intent.hasExtra("button")) {
                return;
            }
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // A click without a widget id cannot be routed to any widget, so it is thrown as an
            // IllegalAccessError rather than dropped.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                throw new IllegalAccessError("appwidget id identification problem.");
            }
            String buttonPressed = intent.getStringExtra("button");
            if (buttonPressed.equals(BACK_CLICK_ACTION)) {
                navigate(context, appWidgetId, -1);
            } else if (buttonPressed.equals(FORWARD_CLICK_ACTION)) {
                navigate(context, appWidgetId, 1);
            }
        }
    }

    /**
     * Derives the grid bitmap's pixel size and hands it back through the two callbacks. Returns
     * false and leaves the callbacks untouched when either side ends up zero or less.
     */
    public final boolean calculateSize(Context context, int widgetId, Bundle options, ViewSettings viewSettings, final boolean isLandscape,
                                       final Callback<Integer> gridHeight, final Callback<Integer> gridWidth) {
        // An unattached TextView styled like the title is measured to learn the height of the
        // title row.
        final TextView gridNameView = new TextView(context);
        gridNameView.setTextSize(getGridTextSize(viewSettings));
        gridNameView.setTypeface(null, Typeface.BOLD);
        gridNameView.setText(getGridTitle(widgetId));
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the text's natural
        // height.
        gridNameView.measure(0, 0);
        final float maxBitmapMemory = getMaxBitmapMemory(context);
        // The title height is always subtracted; the toolbar height is subtracted only when
        // hideToolbar is false.
        int h = getWidgetSizeY(options, isLandscape) - gridNameView.getMeasuredHeight() - (viewSettings.hideToolbar ? 0 : getToolbarHeight(context));
        int w = getWidgetSizeX(options, isLandscape);
        log("maxBitmapMemory=" + maxBitmapMemory + ", gridHeight=" + h + ", gridWidth=" + w);

        // This is a pixel count, compared against the screen's pixel count from
        // getMaxBitmapMemory.
        final float bitmapMemorySize = h * w;

        if (bitmapMemorySize > maxBitmapMemory) {
            // Both sides are scaled by the same factor, which keeps the aspect ratio and brings
            // the area to about the limit. For example, a limit of 1080×2400 = 2,592,000 and a
            // grid of 2000×2000 = 4,000,000 give k ≈ 0.805. After the int truncation of the
            // compound assignments, the grid becomes 1609×1609.
            final double k = Math.sqrt(maxBitmapMemory / bitmapMemorySize);
            h *= k;
            w *= k;
            log("size corrected: bitmapMemorySize=" + bitmapMemorySize + ", k=" + k + ", gridHeight=" + h + ", gridWidth=" + w + ", full size image=" + (h * w * 4));
        }
        log("calculateSize, isLandscape=" + isLandscape
                + ", getToolbarHeight=" + getToolbarHeight(context)
                + ", gridNameView.getMeasuredHeight=" + gridNameView.getMeasuredHeight()
                + ", gridHeight=" + h
                + ", gridWidth=" + w);
        if ((h <= 0) || (w <= 0)) {
            log("size <=0, gridHeight=" + h + ", gridWidth=" + w);
            return false;
        }
        gridHeight.set(h);
        gridWidth.set(w);
        return true;
    }

    @SuppressLint("NewApi")
    public final int getMaxBitmapMemory(final Context context) {
        // Returns a pixel count, not bytes: the full physical display width times height as
        // reported by getRealMetrics, which includes the system bars.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels * metrics.heightPixels;
    }

    public abstract long shiftDate(long date, final int nav);

    /**
     * Pixel height of the command row from resources, subtracted from the grid height in
     * calculateSize.
     */
    public static int getToolbarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(
                R.dimen.widget_command_row_height);
    }

    public final GridModel loadGridModel(ViewSettings viewSettings, int appWidgetId, DateFormatSettings fmt, Context context) {
        // A stored position of 0 means no date has been chosen, so the grid follows getNow();
        // navigate stores 0 whenever it lands back on now.
        long monthPosition = PreferenceHelper.getWidgetMonthPosition(appWidgetId, 0);
        GridModel gridModel = createGridModel(monthPosition == 0 ? getNow() : monthPosition, fmt, viewSettings.themeColors);
        // The model is filled with buildWidgetData's result before it is returned, so callers get
        // a model that is ready to draw.
        gridModel.reload(buildWidgetData(context, viewSettings), context);
        return gridModel;
    }

    public abstract long getNow();

    public final String getGridTitle(int appWidgetId) {
        long monthPosition = PreferenceHelper.getWidgetMonthPosition(appWidgetId, 0);
        return formatTitle(monthPosition == 0 ? getNow() : monthPosition);
    }

    /**
     * Builds the portrait and landscape layouts in one pass. Each orientation gets its own size
     * and its own model, because the format settings depend on the grid's shape.
     */
    public final void buildRemoteViews(Context context, int widgetId, Bundle options, Callback<RemoteViews> portraitLayoutCallback, Callback<RemoteViews> landscapeLayoutCallback) {
        final ViewSettings viewSettings = PreferenceHelper.getWidgetSettings(widgetId);
        final Callback<Integer> landscapeGridHeight = new Callback<>(null);
        final Callback<Integer> landscapeGridWidth = new Callback<>(null);
        final Callback<Integer> portaitGridHeight = new Callback<>(null);
        final Callback<Integer> portaitGridWidth = new Callback<>(null);
        GridModel landscapeGridModel = null;
        if (calculateSize(context, widgetId, options, viewSettings, true,
                landscapeGridHeight, landscapeGridWidth)) {
            // The grid's aspect ratio, not the device's, chooses the Orientation passed to
            // AbstractCalendarView.isLandscape, whose result becomes the first DateFormatSettings
            // argument.
            Orientation orientation = (landscapeGridWidth.value > landscapeGridHeight.value) ? Orientation.Landscape : Orientation.Portrait;
            DateFormatSettings fmt = new DateFormatSettings(
                    AbstractCalendarView.isLandscape(context, orientation),
                    context.getString(R.string.comma),
                    Locale.getDefault());
            landscapeGridModel = loadGridModel(viewSettings, widgetId, fmt, context);
        }
        GridModel portaitGridModel = null;
        if (calculateSize(context, widgetId, options, viewSettings, false,
                portaitGridHeight, portaitGridWidth)) {
            Orientation orientation = (portaitGridWidth.value > portaitGridHeight.value) ? Orientation.Landscape : Orientation.Portrait;
            DateFormatSettings fmt = new DateFormatSettings(
                    AbstractCalendarView.isLandscape(context, orientation),
                    context.getString(R.string.comma),
                    Locale.getDefault());
            portaitGridModel = loadGridModel(viewSettings, widgetId, fmt, context);
        }
        // widget config and view init
        portraitLayoutCallback.set(createRemoteViews(context, widgetId, viewSettings, portaitGridHeight.value, portaitGridWidth.value, portaitGridModel));
        // When calculateSize failed for an orientation, its sizes stay null and its model stays
        // null. createRemoteViews then skips rendering, so the null Integers are never unboxed.
        landscapeLayoutCallback.set(createRemoteViews(context, widgetId, viewSettings, landscapeGridHeight.value, landscapeGridWidth.value, landscapeGridModel));
    }

    /**
     * Uses the same sp size that calculateSize measured, so the height subtracted there matches
     * the title drawn here. The background is titleColor with viewSettings.alpha as alpha,
     * combined through makeColor.
     */
    public final void applyGridNameStyle(RemoteViews view, int appWidgetId, ViewSettings viewSettings) {
        view.setTextViewText(R.id.widget_grid_name, getGridTitle(appWidgetId));
        view.setTextColor(R.id.widget_grid_name, viewSettings.themeColors.titleTextColor);
        view.setInt(R.id.widget_grid_name, "setBackgroundColor", makeColor(viewSettings.themeColors.titleColor, viewSettings.alpha));
        view.setTextViewTextSize(R.id.widget_grid_name, TypedValue.COMPLEX_UNIT_SP, getGridTextSize(viewSettings));
    }

    /**
     * Draws the grid view into a bitmap without attaching it to a window. The container is
     * measured with EXACTLY specs and laid out at the target size so the grid fills it, then drawn
     * onto a canvas backed by the bitmap.
     */
    public final void renderGridBitmap(Context context, ViewSettings viewSettings, RemoteViews view, int gridHeight, int gridWidth, GridModel gridModel) {
        final RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(new RelativeLayout.LayoutParams(gridWidth, gridHeight));
        final Paint textPaint = new Paint(FontSizes.paint);
        textPaint.setTextSize(FontSizes.spToPx(getGridTextSize(viewSettings)));
        CalendarGridBaseView gridView = createGridView(context, null, 0, viewSettings.themeColors, textPaint, viewSettings.alpha);
        gridView.setModel(gridModel);
        gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(gridView);
        container.measure(View.MeasureSpec.makeMeasureSpec(gridWidth,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(gridHeight,
                View.MeasureSpec.EXACTLY));
        container.layout(0, 0, gridWidth, gridHeight);
        final Bitmap bitmap;
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 1000×1000 grid needs about 4 MB;
            // calculateSize caps the pixel count at the screen's.
            bitmap = Bitmap.createBitmap(gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // If allocation fails, the error view is shown and the grid image is left unset.
            AppLog.error(this, e);
            showError(context, view);
            return;
        }
        final Canvas canvas = new Canvas(bitmap);
        container.layout(0, 0, gridWidth, gridHeight);
        container.draw(canvas);
        view.setImageViewBitmap(R.id.widget_grid, bitmap);
    }

    /**
     * The refresh, settings, add-task, add-event, back and forward buttons are always wired, and
     * the grid and title always open MainActivity. The bitmap is drawn only when a model exists.
     */
    public final RemoteViews createRemoteViews(Context context, int widgetId,
                                               ViewSettings viewSettings,
                                               Integer gridHeight, Integer gridWidth, GridModel gridModel) {
        final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_grid);
        WidgetCommandLineBinder.applyCommandLine(context, viewSettings, view);
        view.setOnClickPendingIntent(R.id.widget_commandline_button_refresh, createButtonIntent(context, widgetId, "refresh"));
        setSettingsButton(context, widgetId, view);
        setAddTaskButton(context, widgetId, view);
        setAddEventButton(context, widgetId, view);
        view.setOnClickPendingIntent(R.id.widget_commandline_button_forward, createButtonIntent(context, widgetId, FORWARD_CLICK_ACTION));
        view.setOnClickPendingIntent(R.id.widget_commandline_button_back, createButtonIntent(context, widgetId, BACK_CLICK_ACTION));
        bindOpenAppIntent(context, view, R.id.widget_grid);
        bindOpenAppIntent(context, view, R.id.widget_grid_name);
        if (gridModel != null) {
            renderGridBitmap(context, viewSettings, view, gridHeight, gridWidth, gridModel);
        }
        applyGridNameStyle(view, widgetId, viewSettings);
        return view;
    }

    /**
     * The shift starts from the stored position, or from now when none is stored. A result equal
     * to now is stored as 0 so the widget follows the current date again; for example, going back
     * one step and then forward one clears the position. The widget is then redrawn through
     * updateWidget.
     */
    public final void navigate(Context context, int widgetId, int nav) {
        long now = getNow();
        long widgetMonthPosition = PreferenceHelper.getWidgetMonthPosition(widgetId, 0);
        long date = shiftDate(widgetMonthPosition == 0 ? now : widgetMonthPosition, nav);
        if (date == now) {
            date = 0;
        }
        PreferenceHelper.setWidgetMonthPosition(widgetId, date);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidget(context, appWidgetManager, widgetId);
    }

    /**
     * The grid and the title use request code 0 with the same intent, so they share one
     * PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE keeps senders from
     * altering it.
     */
    public final void bindOpenAppIntent(Context context, RemoteViews view, int viewId) {
        view.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public GridWidgetProvider(Class aClass, int variant) {
        super(aClass);
    }
}
