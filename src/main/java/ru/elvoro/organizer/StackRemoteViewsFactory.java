/*
 * Supplies the rows of one collection widget. It reads the widget id from the adapter intent,
 * loads that widget's preferences, builds its agenda lines through
 * WidgetProviderAbstract.buildItems, and turns each line into a RemoteViews through
 * WidgetViewFactory. Lines and preferences are rebuilt whenever the host reports changed data.
 */
package ru.elvoro.organizer;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import ru.elvoro.organizer.prefs.WidgetPrefs;
import ru.elvoro.organizer.widget.WidgetLine;
import ru.elvoro.organizer.widget.WidgetViewFactory;

@TargetApi(11)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private int mAppWidgetId;
    private WidgetPrefs mWidgetPrefs;
    private ArrayList<WidgetLine> mLines;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        AppLog.debug("---wid:" + mAppWidgetId);
        mWidgetPrefs = WidgetSettings.getWidgetPrefs(mAppWidgetId);
        // Lines are loaded here as well, so getCount has a list before the first data change
        // arrives.
        loadLines();
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public int getCount() {
        return mLines.size();
    }

    public RemoteViews getViewAt(int position) {
        // A position past the end yields null rather than an index error.
        if (position > mLines.size() - 1) {
            return null;
        }
        final WidgetLine item = mLines.get(position);
        final RemoteViews rv = WidgetViewFactory.createView(mContext, mWidgetPrefs, item);
        return rv;
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return WidgetViewFactory.getViewTypeCount();
    }

    public long getItemId(int position) {
        // The position serves as the row id, which hasStableIds declares stable.
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Runs after notifyAppWidgetViewDataChanged for this widget; preferences are reread first so
     * buildItems sees the current settings.
     */
    public void onDataSetChanged() {
        mWidgetPrefs = WidgetSettings.getWidgetPrefs(mAppWidgetId);
        loadLines();
    }

    private void loadLines() {
        mLines = WidgetProviderAbstract.buildItems(mWidgetPrefs);
    }
}
