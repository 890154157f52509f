/*
 * Drives a paged agenda widget. Clicks arrive as WIDGET_CLICK broadcasts that carry a widget id
 * and a button name. back, forward and toup change a per-widget offset kept in AppSettings and
 * then redraw through updateWidget. createViews rebuilds the whole layout: it collects lines,
 * keeps the first 20, drops the first offset lines and renders the rest. The stored offset is the
 * only state shared between click handling and rendering.
 */
package ru.elvoro.organizer.homescreenwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.List;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.lines.LineItem;
import ru.elvoro.organizer.lines.LineRenderer;
import ru.elvoro.organizer.prefs.WidgetSettings;
import ru.elvoro.organizer.view.MainActivity;

public abstract class WidgetProvider8 extends WidgetProviderAgendaAbstract {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class handles every broadcast first; only after that is the custom click action
        // checked.
        super.onReceive(context, intent);

        if ("ru.elvoro.organizer.WIDGET_CLICK".equals(intent.getAction())) {
            if (intent.hasExtra("button")) {
                Bundle extras = intent.getExtras();
                int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                Logger.log("wid: clicked:" + mAppWidgetId);
                // A missing extra yields INVALID_APPWIDGET_ID, which is 0. That case throws
                // instead of changing or redrawing an unknown widget.
                if(mAppWidgetId ==0){
                    throw new IllegalAccessError("appwidget id identification problem.");
                }
                String button = intent.getStringExtra("button");
                if (button.equals("back")) {
                    int offset = AppSettings.getWidgetOffset(mAppWidgetId, 0);
                    // Back moves three lines and clamps at zero: an offset of 2 becomes -1, then
                    // 0.
                    offset -= 3;
                    if (offset < 0) {
                        offset = 0;
                    }
                    AppSettings.setWidgetOffset(mAppWidgetId, offset);
                    updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                } else if (button.equals("forward")) {
                    int offset = AppSettings.getWidgetOffset(mAppWidgetId, 0);
                    offset += 3;
                    // Forward saves and redraws only while the new offset stays below 20. Starting
                    // from 0 in steps of 3, the largest reachable offset is 18; from 18 the result
                    // 21 is dropped with no redraw.
                    if (offset < 20) {
                        AppSettings.setWidgetOffset(mAppWidgetId, offset);
                        updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    }
                } else if (button.equals("toup")) {
                    AppSettings.setWidgetOffset(mAppWidgetId, 0);
                    updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                }
            }
        }
    }

    @Override
    protected final RemoteViews createViews(final Context context, final int mAppWidgetId, final AppWidgetManager appWidgetManager) {
        final WidgetSettings mWidgetPrefs = AppSettings.getWidgetSettings(mAppWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        WidgetStyler.apply(context, mWidgetPrefs, remoteViews);
        // clear all views from group
        remoteViews.removeAllViews(R.id.widget_group);
        List<LineItem> lines = collectLines(mWidgetPrefs);
        // The cap of 20 lines matches the limit on forward paging.
        int mins = 20;
        // subList returns a view backed by the collected ArrayList, so the remove(0) calls below
        // shrink that view. Example: 20 lines with offset 6 leave 14 lines. The loop stops early
        // when there are fewer lines than the offset.
        lines = lines.subList(0, Math.min(mins, lines.size()));

        int offset = AppSettings.getWidgetOffset(mAppWidgetId, 0);
        for (int i = 0; i < offset; i++) {
            if (lines.size() == 0) break;
            lines.remove(0);
        }

        for (LineItem line : lines) {
            final RemoteViews lv = LineRenderer.createView(context, mWidgetPrefs, line);
            // Lines the renderer returns as null are skipped and leave no gap.
            if (lv != null) remoteViews.addView(R.id.widget_group, lv);
        }
        bindClickHandlers(context, remoteViews, mAppWidgetId);
        return remoteViews;
    }

    private void bindClickHandlers(Context context, RemoteViews remoteViews, int mAppWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent for
        // opening MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_group, pendingIntent);
        // Each command button gets its own intent built from the widget id and a name; onReceive
        // compares the button extra against these names.
        remoteViews.setOnClickPendingIntent(R.id.widget_commandline_button_refresh, createButtonIntent(context, mAppWidgetId, "refresh"));
        remoteViews.setOnClickPendingIntent(R.id.widget_commandline_button_forward, createButtonIntent(context, mAppWidgetId, "forward"));
        remoteViews.setOnClickPendingIntent(R.id.widget_commandline_button_back, createButtonIntent(context, mAppWidgetId, "back"));

        bindCommandLine(context, mAppWidgetId, remoteViews);
        bindUpButton(context, mAppWidgetId, remoteViews);
        bindHeader(context, mAppWidgetId, remoteViews);
    }
}
