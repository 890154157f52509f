/*
 * Draws the pre-Honeycomb widget as a stack of rows inside one RemoteViews. buildViews takes the
 * agenda lines from buildItems, keeps the first 20, skips the stored scroll offset, adds one row
 * view per remaining line and then wires the command-line buttons. Back, forward and to-top clicks
 * change the scroll offset that WidgetSettings keeps per widget, then redraw that widget. Refresh
 * and add-task clicks are handled by the base class. updateAll picks this legacy path or the V11
 * one by API level.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import ru.elvoro.organizer.prefs.WidgetPrefs;
import ru.elvoro.organizer.widget.WidgetLine;
import ru.elvoro.organizer.widget.WidgetViewFactory;
import ru.elvoro.organizer.view.MainActivity;

public abstract class WidgetProvider8 extends WidgetProviderAbstract {

    public final void onReceive(Context context, Intent intent) {
        // The base class runs first, so update broadcasts and refresh or add-task clicks are
        // handled before the scrolling buttons below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (WIDGET_CLICK.equals(action) && intent.hasExtra("button")) {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            AppLog.debug("wid: clicked:" + appWidgetId);
            if (appWidgetId == 0) {
                // A click without a widget id cannot be tied to a widget, so it ends in an error
                // instead of redrawing widget 0.
                throw new IllegalAccessError("appwidget id identification problem.");
            }
            String buttonId = intent.getStringExtra("button");
            // the list is scrolled by three lines per click, within the first 20 lines
            if (buttonId.equals("back")) {
                int c = WidgetSettings.getScrollPosition(appWidgetId, 0);
                // Clamps at zero: an offset of 2 goes to 0, not to -1.
                if (c - 3 >= 0) {
                    c -= 3;
                } else {
                    c = 0;
                }
                WidgetSettings.setScrollPosition(appWidgetId, c);
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                updateWidget(context, awm, appWidgetId);
            } else if (buttonId.equals("forward")) {
                int c = WidgetSettings.getScrollPosition(appWidgetId, 0) + 3;
                // The offset only grows while it stays below 20. From 15 it becomes 18, but from
                // 18 the value 21 is dropped and the widget is not redrawn.
                if (c < 20) {
                    WidgetSettings.setScrollPosition(appWidgetId, c);
                    AppWidgetManager awm = AppWidgetManager.getInstance(context);
                    updateWidget(context, awm, appWidgetId);
                }
            } else if (buttonId.equals("toup")) {
                WidgetSettings.setScrollPosition(appWidgetId, 0);
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                updateWidget(context, awm, appWidgetId);
            }
        }
    }

    @Override
    protected final RemoteViews buildViews(final Context context, final int appWidgetId) {
        WidgetPrefs prefs = WidgetSettings.getWidgetPrefs(appWidgetId);
        RemoteViews updatedViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        applyCommandLineStyle(context, prefs, updatedViews);
        updatedViews.removeAllViews(R.id.widget_group);
        ArrayList<WidgetLine> lines = buildItems(prefs);
        // At most 20 lines are shown, the same bound the forward button keeps the offset under.
        List<WidgetLine> widgetItemsSubList = lines.subList(0, Math.min(20, lines.size()));
        int c = WidgetSettings.getScrollPosition(appWidgetId, 0);
        // Drops the first c lines of the sublist, which also shrinks the local backing list. With
        // 25 lines and an offset of 18, 20 - 18 = 2 rows remain. The size check stops early when
        // the offset exceeds the line count, so 5 lines with an offset of 9 leave an empty widget.
        for (int i = 0; i < c; i++) {
            if (widgetItemsSubList.size() == 0) {
                break;
            }
            widgetItemsSubList.remove(0);
        }
        for (WidgetLine line : widgetItemsSubList) {
            RemoteViews lr = WidgetViewFactory.createView(context, prefs, line);
            // WidgetViewFactory may return null for a line, and that line is then skipped.
            if (lr != null) {
                updatedViews.addView(R.id.widget_group, lr);
            }
        }
        setClickIntents(context, updatedViews, appWidgetId);
        return updatedViews;
    }

    public static void applyCommandLineStyle(Context context, WidgetPrefs prefs, RemoteViews views) {
        // The background takes the theme colour with the widget's alpha, and the six icons come
        // from the preferences so they match the theme.
        int commandLineColor = argbColor(prefs.getAlpha(), prefs.getTheme().backgroundColor);
        views.setInt(R.id.widget_commandline_group, "setBackgroundColor", commandLineColor);
        views.setImageViewResource(R.id.widget_commandline_button_refresh, prefs.getRefreshIcon());
        views.setImageViewResource(R.id.widget_commandline_button_back, prefs.getBackIcon());
        views.setImageViewResource(R.id.widget_commandline_button_forward, prefs.getForwardIcon());
        views.setImageViewResource(R.id.widget_commandline_button_settings, prefs.getSettingsIcon());
        views.setImageViewResource(R.id.widget_commandline_button_add_task, prefs.getAddTaskIcon());
        views.setImageViewResource(R.id.widget_commandline_button_add_event, prefs.getAddEventIcon());
    }

    private void setClickIntents(final Context context, final RemoteViews views,
                                 final int appWidgetId) {
        Intent activityIntent = new Intent(context, MainActivity.class);
        // Tapping the row area opens the main screen; the refresh and scroll buttons send
        // broadcasts back to this provider class through buttonIntent.
        views.setOnClickPendingIntent(R.id.widget_group,
                PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widget_commandline_button_refresh,
                buttonIntent(context, appWidgetId, "refresh"));
        views.setOnClickPendingIntent(R.id.widget_commandline_button_forward,
                buttonIntent(context, appWidgetId, "forward"));
        views.setOnClickPendingIntent(R.id.widget_commandline_button_back,
                buttonIntent(context, appWidgetId, "back"));
        setSettingsIntent(context, appWidgetId, views);
        setAddTaskIntent(context, appWidgetId, views);
        setAddEventIntent(context, appWidgetId, views);
    }

    public static void updateAll() {
        // Honeycomb and later widgets only have their list data reloaded, while legacy widgets are
        // rebuilt through WIDGET_CHANGED broadcasts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateLegacyWidgets();
        } else {
            WidgetProviderAbstractV11.updateAll();
        }
    }

    static void updateLegacyWidgets() {
        // Sends one broadcast per placed instance of each of the three legacy widget sizes.
        notifyWidgetChanged(Widget4x4.class);
        notifyWidgetChanged(Widget4x3.class);
        notifyWidgetChanged(Widget4x2.class);
    }
}
