/*
 * Serves the rows of a collection-backed home screen widget. The constructor reads the widget id
 * from the launching intent, loads that widget's settings and builds the line list once.
 * onDataSetChanged rebuilds both. getCount and getViewAt then answer from that cached list,
 * rendering each line through LineRenderer, so the views always show the result of the latest
 * load.
 */
package ru.elvoro.organizer.homescreenwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.lines.LineItem;
import ru.elvoro.organizer.lines.LineRenderer;
import ru.elvoro.organizer.prefs.WidgetSettings;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class StackRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory
{

    private      Context             mContext;
    private int mAppWidgetId;
    private WidgetSettings mWidgetPrefs;
    private ArrayList<LineItem> mLines;


    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // If the intent has no widget id, the id falls back to INVALID_APPWIDGET_ID, and the
        // settings lookup below still runs with that value.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Logger.log("---wid:" + mAppWidgetId);
        mWidgetPrefs = AppSettings.getWidgetSettings(mAppWidgetId);
        loadLines();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return mLines.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        // A position past the end yields null instead of throwing: with 5 lines, position 5
        // returns null.
        if(position > mLines.size() - 1){
            rv = null;
        }else{
            LineItem line = mLines.get(position);
            rv = LineRenderer.createView(mContext,mWidgetPrefs, line);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return LineRenderer.getViewTypeCount();
    }

    @Override
    public long getItemId(int position) {
        // An item's id is its index, so an id names a slot in the current list rather than a
        // particular agenda line.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Settings are read again before the lines because collectLines depends on them, for
        // example on whether to start from the beginning.
        mWidgetPrefs = AppSettings.getWidgetSettings(mAppWidgetId);
        loadLines();
    }

    private void loadLines() {
        mLines = WidgetProviderAgendaAbstract.collectLines(mWidgetPrefs);
    }
}
