/*
 * Renders a home-screen widget whose body is a calendar grid drawn off-screen into a bitmap.
 * Subclasses supply the time arithmetic, the title format, the day model and the grid view. For
 * each widget, updateViews sizes a landscape and a portrait area from the host's option bundle,
 * builds a model for each area that fits, and turns both into RemoteViews passed back through
 * Holder objects. The back and forward buttons send broadcasts to onReceive, which moves the
 * widget's stored date by one step through shiftTime and redraws. The date is stored per widget id
 * in PurchaseItems, where 0 means "use currentTime()".
 */
package ru.elvoro.organizer.homescreenwidget;

import ru.elvoro.organizer.trial.R;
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
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Locale;

import ru.elvoro.organizer.Holder;
import ru.elvoro.organizer.Log;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.model.CellFormatter;
import ru.elvoro.organizer.model.Orientation;
import ru.elvoro.organizer.model.DayModel;
import ru.elvoro.organizer.view.CalendarGridView;
import ru.elvoro.organizer.view.DemoGlassView;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.OrganizerView;
import ru.elvoro.organizer.view.PurchaseActivity;
import ru.elvoro.organizer.z0.AppSettings;
import ru.elvoro.organizer.z0.Dimensions;
import ru.elvoro.organizer.z0.GridConfig;

public abstract class WidgetProviderGrid<GridModel extends DayModel> extends WidgetProviderAbstract {
    /**
     * Used as the overlay colour of the DemoGlassView drawn over the grid. It is also the argument
     * to FeatureChecker.isAvailable when choosing which activity a tap on the grid opens.
     */
    private final int glassColor;

    protected WidgetProviderGrid(final Class settingsActivityClass, final int glassColor) {
        super(settingsActivityClass);
        this.glassColor = glassColor;
    }

	/**
	 * Supplies the date the widget shows when none is stored. navigate also compares shifted dates
	 * against it to decide when to store 0 again.
	 */
	protected abstract long currentTime();

	/**
	 * Moves a date by the given count. navigate only ever passes -1 or +1.
	 */
	protected abstract long shiftTime(long from, int days);

	@Override
	protected void renderWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager,
                                Holder<RemoteViews> portraitRemoteViews,
                                Holder<RemoteViews> landscapeRemoteViews) {
		// Reads the host's current size bounds for this widget. onAppWidgetOptionsChanged uses the
		// bundle it is handed instead.
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		updateViews(context, appWidgetId, options, portraitRemoteViews, landscapeRemoteViews);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
											 Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		logDebug("onAppWidgetOptionsChanged");
		// If building either layout throws IllegalArgumentException, the exception is logged and
		// the widget gets the error layout instead.
		try {
			Holder<RemoteViews> portraitRemoteViews = new Holder<RemoteViews>(null);
			Holder<RemoteViews> landscapeRemoteViews = new Holder<RemoteViews>(null);
			updateViews(context, appWidgetId, newOptions, portraitRemoteViews, landscapeRemoteViews);
			// The two-argument RemoteViews constructor takes the landscape layout first and the
			// portrait layout second, so the host picks one by its current orientation.
			appWidgetManager.updateAppWidget(appWidgetId,
					new RemoteViews(landscapeRemoteViews.get(), portraitRemoteViews.get()));
		} catch(final IllegalArgumentException e){
			Log.error(this, e);
			appWidgetManager.updateAppWidget(appWidgetId, createErrorViews(context));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// super.onReceive has already run for every intent. This block only adds back/forward
		// handling for WIDGET_CLICK broadcasts that carry a "button" extra.
		if ("ru.elvoro.organizer.WIDGET_CLICK".equals(intent.getAction()) && intent.hasExtra("button")) {
			Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String info = "wid: clicked:" + appWidgetId;

			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				throw new IllegalAccessError("appwidget id identification problem.");
			} else {
				String widget_button_type = intent.getStringExtra("button");
				// These strings must match the ones bound in buildRemoteViews. Other values, such
				// as "refresh", get no action in this method.
				if (widget_button_type.equals("ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_BACK_CLICK")) {
					navigate(context, appWidgetId, -1);
				} else if (widget_button_type.equals("ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_FORWARD_CLICK")) {
					navigate(context, appWidgetId, +1);
				}
			}
		}
	}

    protected void logDebug(final String message) {
        final String line = getClass().getSimpleName() + ": " + message;
    }

    /**
     * An unset date (0) starts from currentTime(). If shiftTime lands exactly on currentTime(), 0
     * is stored rather than a fixed date, so the widget follows the clock again. For example, back
     * once and then forward once returns the stored value to 0.
     */
    private void navigate(final Context context, final int appWidgetId, final int moveDay) {
		long currentDate = currentTime();
		long widgetDate = PurchaseItems.getWidgetDate(appWidgetId, 0);
		if (widgetDate == 0){
			widgetDate = currentDate;
		}

		long shiftedDate = shiftTime(widgetDate, moveDay);

		if (shiftedDate == currentDate){
			shiftedDate = 0;
		}
		PurchaseItems.setWidgetDate(appWidgetId, shiftedDate);

		// Обновляем виджеты
		updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
	}

	private int getWidgetSizeX(final Bundle options, final boolean isLandscape) {
		// In landscape the widget is wider and shorter, so max width pairs with min height in
		// getWidgetHeight; portrait uses min width with max height. The dip value is converted to
		// pixels and rounded.
		final int widgetWidthInDip = isLandscape ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		final int result = Math.round(Dimensions.dipToPx(widgetWidthInDip));
		logDebug("getWidgetSizeX, isLandscape=" + isLandscape + ", widgetWidthInDip=" + widgetWidthInDip + ", size=" + result);
		return result;
	}

	private int getWidgetHeight(final Bundle options, final boolean isLandscape) {
		final int widgetHeight = isLandscape ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		return Math.round(Dimensions.dipToPx(widgetHeight));
	}

	/**
	 * For an orientation whose area does not fit, the size holders stay null and the model stays
	 * null. buildRemoteViews then skips the bitmap but still binds the buttons and the title.
	 */
	private void updateViews(Context context, int appWidgetId, Bundle options,
                             Holder<RemoteViews> portraitRemoteViews,
                             Holder<RemoteViews> landscapeRemoteViews) {
		GridModel portraitModel = null,
				landscapModel = null;

		CellFormatter portraitFormatter = null,
				landscapFormatter = null;

		Holder<Integer> portraitHeight = new Holder<Integer>(null),
				portraitWidth = new Holder<Integer>(null),
				landscapHeight = new Holder<Integer>(null),
				landscapWidth = new Holder<Integer>(null);

		GridConfig gridConfig = PurchaseItems.getGridConfig(appWidgetId);

		if (calculateSize(context, appWidgetId, options, gridConfig, true, landscapHeight, landscapWidth)) {
			// The formatter's orientation comes from the computed area's shape, not the device.
			// For example, a 600x400 px area gives Orientation.Landscape and a 300x500 px area
			// gives Portrait, before OrganizerView.isLandscape makes the final decision.
			Orientation landscapOrientation = landscapWidth.get() > landscapHeight.get() ? Orientation.Landscape : Orientation.Portrait;
			landscapFormatter = new CellFormatter(OrganizerView.isLandscape(context, landscapOrientation),
					context.getString(R.string.comma), Locale.getDefault());
			landscapModel = createGridModel(gridConfig, appWidgetId, landscapFormatter, context);
		}

		if (calculateSize(context, appWidgetId, options, gridConfig, false, portraitHeight, portraitWidth)) {
			Orientation portraitOrientation = portraitWidth.get() > portraitHeight.get() ? Orientation.Landscape : Orientation.Portrait;
			portraitFormatter = new CellFormatter(OrganizerView.isLandscape(context, portraitOrientation),
					context.getString(R.string.comma), Locale.getDefault());
			portraitModel = createGridModel(gridConfig, appWidgetId, portraitFormatter, context);
		}

		// Both holders are set on every call, even when neither model was built.
		portraitRemoteViews.set(buildRemoteViews(context, appWidgetId, gridConfig, portraitHeight.get(), portraitWidth.get(), portraitModel));
		landscapeRemoteViews.set(buildRemoteViews(context, appWidgetId, gridConfig, landscapHeight.get(), landscapWidth.get(), landscapModel));
	}

	/**
	 * Returns false and leaves both output holders untouched when the space left for the grid is
	 * zero or negative.
	 */
	private boolean calculateSize(final Context context, final int appWidgetId, final Bundle options, final GridConfig gridConfig,
								  final boolean isLandscape, final Holder<Integer> outHeight, final Holder<Integer> outWidth) {
		// This TextView is never shown. It is given the header's text size, bold face and title so
		// that its measured height matches the real header and can be subtracted from the grid
		// area.
		final TextView gridNameView = new TextView(context);
		gridNameView.setTextSize(getTextSize(gridConfig));
		gridNameView.setTypeface(null, Typeface.BOLD);
		gridNameView.setText(getGridTitle(appWidgetId));
		gridNameView.measure(0, 0); //must call measure!

		// The bitmap's pixel count is capped at the screen's full pixel count.
		final float maxBitmapMemory = getScreenPixels(context);
		int gridHeight = getWidgetHeight(options, isLandscape) - gridNameView.getMeasuredHeight();
		if (!gridConfig.toolbarHidden) {
			gridHeight -= getToolbarHeight(context);
		}

		int gridWidth = getWidgetSizeX(options, isLandscape);

		logDebug("maxBitmapMemory=" + maxBitmapMemory + ", gridHeight=" + gridHeight
		+ ", gridWidth=" + gridWidth);
		// If the area exceeds the cap, both sides are scaled by the square root of the ratio,
		// which keeps the aspect ratio. For example, a cap of 1,000,000 and an area of 2000x1000
		// give k ≈ 0.707 and about 1414x707. The int compound assignments truncate the scaled
		// sides.
		final float bitmapMemorySize = gridHeight * gridWidth;
		if(bitmapMemorySize > maxBitmapMemory){
			final double k = Math.sqrt(maxBitmapMemory / bitmapMemorySize);
			gridHeight *= k;
			gridWidth *= k;
			logDebug("size corrected: bitmapMemorySize=" + bitmapMemorySize + ", k=" + k +
					", gridHeight=" + gridHeight + ", gridWidth=" + gridWidth + ", full size image=" + (gridHeight * gridWidth * 4));
		}

		logDebug("calculateSize, isLandscape=" + isLandscape + ", getToolbarHeight=" + getToolbarHeight(context) + ", gridNameView.getMeasuredHeight=" + gridNameView.getMeasuredHeight() + ", gridHeight=" + gridHeight + ", gridWidth=" + gridWidth);
		// A widget so small that the title and toolbar use up all its height ends up with
		// gridHeight ≤ 0 and is rejected here.
		if (gridHeight > 0 && gridWidth > 0) {
			outHeight.set(gridHeight);
			outWidth.set(gridWidth);
		} else {
			logDebug("size <=0, gridHeight=" + gridHeight + ", gridWidth=" + gridWidth);
			return false;
		}
		return true;
	}

	/**
	 * The model starts at the stored widget date, or at currentTime() when that is 0. It then
	 * loads its items using the agenda query built from this widget's config.
	 */
	private GridModel createGridModel(final GridConfig gridConfig, final int appWidgetId, final CellFormatter formatter, final Context context) {
		long widgetDate = PurchaseItems.getWidgetDate(appWidgetId, 0);
		if (widgetDate == 0){
			widgetDate = currentTime();
		}

		final GridModel result = createModel(widgetDate, formatter, gridConfig.getTheme());
		result.load(WidgetProviderAbstract.buildAgendaQuery(context, gridConfig), context);
		return result;
	}

    private RemoteViews buildRemoteViews(Context context, int appWidgetId, GridConfig gridConfig, Integer widgetHeight, Integer widgetWidth,
                                         GridModel gridModel) {
        // The buttons and launch clicks are bound before any image is drawn. The grid bitmap is
        // added only when a model exists.
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.widget_grid);

		GridViewBinder.bind(context, gridConfig, result);

		result.setOnClickPendingIntent(R.id.widget_commandline_button_refresh, createButtonIntent(context, appWidgetId, "refresh"));
        bindSettingsButtons(context, appWidgetId, result);
        bindAddTaskButton(context, appWidgetId, result);
        bindAddEventButton(context, appWidgetId, result);

        result.setOnClickPendingIntent(R.id.widget_commandline_button_forward, createButtonIntent(context, appWidgetId, "ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_FORWARD_CLICK"));
        result.setOnClickPendingIntent(R.id.widget_commandline_button_back, createButtonIntent(context, appWidgetId, "ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid.WIDGET_BACK_CLICK"));

		// Taps on the grid image and on the title open the same activity.
		setLaunchClick(context, result, R.id.widget_grid);
		setLaunchClick(context, result, R.id.widget_grid_name);

		if(gridModel != null) {
			drawGridBitmap(context, gridConfig, result, widgetHeight, widgetWidth, gridModel);
		}
		bindGridName(result, appWidgetId, gridConfig);
		return result;
	}

	private void drawGridBitmap(Context context, GridConfig gridConfig, RemoteViews result, int widgetHeight,
								int widgetWidth, GridModel gridModel) {
		// A detached view tree is built here: the grid with a DemoGlassView added after it, so the
		// glass draws on top. Views not attached to a window are never laid out by the system, so
		// the tree is measured with EXACTLY specs and laid out at the target pixel size before
		// drawing.
		final RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(new RelativeLayout.LayoutParams(widgetWidth, widgetHeight));
		Paint paint = new Paint(Dimensions.defaultPaint);
		paint.setTextSize(Dimensions.spToPx(gridConfig.textSize));
		CalendarGridView gridView = createGridView(context, null, 0, gridConfig.getTheme(), paint, gridConfig.alpha);
		gridView.setModel(gridModel);
		gridView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		container.addView(gridView);

		RelativeLayout glass = new DemoGlassView(context, null, 0, glassColor);
		glass.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		container.addView(glass);

		container.measure(View.MeasureSpec.makeMeasureSpec(widgetWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widgetHeight, View.MeasureSpec.EXACTLY));
		container.layout(0, 0, widgetWidth, widgetHeight);

		Bitmap bitmap;
		// ARGB_8888 uses 4 bytes per pixel, so a 1414x707 area needs about 4 MB. On
		// OutOfMemoryError the error views are applied to this RemoteViews and no image is set.
		try {
			bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e){
			Log.error(this, e);
			showErrorViews(context, result);
			return;
		}

		Canvas canvas = new Canvas(bitmap);
		container.layout(0, 0, widgetWidth, widgetHeight);
		container.draw(canvas);

		result.setImageViewBitmap(R.id.widget_grid, bitmap);
	}

    private void bindGridName(RemoteViews result, int appWidgetId, GridConfig gridConfig) {
		result.setTextViewText(R.id.widget_grid_name, getGridTitle(appWidgetId));
		// Header text uses the theme's colour as-is, while its background is given the widget's
		// configured alpha.
		int headerForeground = gridConfig.getTheme().headerForeground;
		result.setTextColor(R.id.widget_grid_name, headerForeground);
		int headerBackground = withAlpha(gridConfig.getTheme().headerBackground, gridConfig.alpha);
        result.setInt(R.id.widget_grid_name, "setBackgroundColor", headerBackground);
		result.setTextViewTextSize(R.id.widget_grid_name, TypedValue.COMPLEX_UNIT_SP, getTextSize(gridConfig));
	}

	private void setLaunchClick(Context context, RemoteViews remoteViews, final int gridViewId) {
		// Opens MainActivity when FeatureChecker.isAvailable(glassColor) is true, and
		// PurchaseActivity otherwise. With request code 0 and FLAG_UPDATE_CURRENT, repeated calls
		// for the same activity update one matching PendingIntent rather than creating new ones.
		Class activityCls = FeatureChecker.isAvailable(glassColor) ? MainActivity.class : PurchaseActivity.class;
        Intent intent = new Intent(context, activityCls);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(gridViewId, pendingIntent);
    }

	/**
	 * Uses the same "0 means now" fallback as createGridModel, so the title and the grid show the
	 * same date.
	 */
	private String getGridTitle(int appWidgetId) {
		long widgetDate = PurchaseItems.getWidgetDate(appWidgetId, 0);
		if (widgetDate == 0){
			widgetDate = currentTime();
		}
		return formatTitle(widgetDate);
	}

	protected abstract String formatTitle(final long time);

	/**
	 * Keeps the low 24 bits of rgb and puts a in the top byte. For example, rgb 0xFF336699 with a
	 * = 128 gives 0x80336699. a is meant to be 0..255.
	 */
	public static int withAlpha(final int rgb, final int a) {
		return (a << 24) + (rgb & 0xFFFFFF);
	}

	private static int getTextSize(final GridConfig gridConfig) {
		return gridConfig.textSize;
	}

	protected abstract GridModel createModel(long firstDate, CellFormatter formatter, AppSettings theme);

	@SuppressWarnings("UnusedParameters")
    protected abstract CalendarGridView createGridView(Context context, AttributeSet attributeSet, int defStyle,
													AppSettings theme, Paint basePaint, int scale);

    @SuppressLint("NewApi")
    private int getScreenPixels(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels * displayMetrics.heightPixels;
    }

    private static int getToolbarHeight(Context context) {
		// The toolbar row's height in pixels. calculateSize subtracts it only when the toolbar is
		// shown.
		return context.getResources().getDimensionPixelSize(R.dimen.widget_command_row_height);
	}
}
