/*
 * Shared base for the agenda widget providers. It turns update and WIDGET_CHANGED broadcasts into
 * a rebuild of one widget, taking the RemoteViews from the subclass's buildViews and handing them
 * to AppWidgetManager. Button clicks come back as WIDGET_CLICK broadcasts built by buttonIntent,
 * with the widget and button named in extras. Refresh and add-task are handled here; subclasses
 * handle other buttons after calling this onReceive. buildItems loads the agenda for a widget's
 * preferences and converts it to display lines, and notifyWidgetChanged sends WIDGET_CHANGED to
 * every placed instance of a provider class.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import ru.elvoro.organizer.prefs.WidgetPrefs;
import ru.elvoro.organizer.widget.WidgetLine;
import ru.elvoro.organizer.widget.WidgetLineSorter;
import ru.elvoro.organizer.model.AgendaQuery;
import ru.elvoro.organizer.model.CalendarSource;
import ru.elvoro.organizer.model.db.Database;
import ru.elvoro.organizer.model.agenda.AgendaItem;
import ru.elvoro.organizer.model.agenda.AgendaLoader;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.TaskEditActivity;
import ru.elvoro.organizer.view.WidgetPrefsActivity;

public abstract class WidgetProviderAbstract extends AppWidgetProvider {
    /**
     * Action of the broadcasts that widget buttons send to their own provider class.
     */
    public static final String WIDGET_CLICK = "ru.elvoro.organizer.WIDGET_CLICK";
    /**
     * Action that asks a provider to rebuild the one widget named by EXTRA_APPWIDGET_ID.
     */
    public static final String WIDGET_CHANGED = "ru.elvoro.organizer.WIDGET_CHANGED";

    public void onReceive(Context context, Intent intent) {
        // The AppWidgetProvider superclass dispatches the standard widget actions, such as
        // onUpdate, before the custom ones below.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (WIDGET_CHANGED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // The system update broadcast carries the plural EXTRA_APPWIDGET_IDS, which the
            // superclass already passed to onUpdate. This branch serves intents that name a single
            // widget, such as those from notifyWidgetChanged.
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                AppLog.debug("update widget:" + appWidgetId);
                AppWidgetManager awm = AppWidgetManager.getInstance(context);
                updateWidget(context, awm, appWidgetId);
            }
        }
        if (WIDGET_CLICK.equals(action) && intent.hasExtra("button")) {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId == 0) {
                throw new IllegalAccessError("appwidget id identification problem.");
            }
            String buttonId = intent.getStringExtra("button");
            if ("refresh".equals(buttonId)) {
                // A refresh tap is ignored while a sync is running, so repeated taps neither start
                // a second sync nor repeat the toast.
                if (!WidgetSettings.isSyncRunning()) {
                    Analytics.trackEvent(R.string.ga_events_category, R.string.ga_button_press_action,
                            R.string.ga_start_sync_from_widget_label, 100);
                    SyncManager.startSync();
                    Toast.makeText(context, context.getString(R.string.widget_sync_begin), Toast.LENGTH_SHORT).show();
                }
            } else if ("add_task".equals(buttonId)) {
                Analytics.trackLabel(R.string.ga_adding_task_from_widget_label);
                final Intent intentAddTask = new Intent(context, TaskEditActivity.class);
                Calendar calendar = DateUtils.getToday();
                // The new task is preset with today's date in milliseconds. NEW_TASK is needed
                // because a receiver context has no activity task.
                intentAddTask.putExtra("due_date", calendar.getTime().getTime());
                intentAddTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentAddTask);
            }
        }
    }

    /**
     * Must return the complete view tree for one widget, because updateWidget pushes it unchanged
     * and it replaces whatever the widget showed.
     */
    protected abstract RemoteViews buildViews(Context context, int appWidgetId);

    protected PendingIntent buttonIntent(final Context context, final int appWidgetId,
                                         final String buttonId) {
        // a distinct data uri per button and widget keeps the pending intents apart
        Uri uri = Uri.withAppendedPath(Uri.parse(buttonId + "://widget/id/"),
                String.valueOf(appWidgetId));
        Intent intent = new Intent(context, getClass());
        intent.setAction(WIDGET_CLICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("button", buttonId);
        intent.setData(uri);
        // The widget id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching intent.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilds each listed widget before passing the call to the superclass.
     */
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void setSettingsIntent(Context context, final int appWidgetId, final RemoteViews views) {
        // The per-widget data uri keeps these activity intents distinct even though all share
        // request code 0, so each settings button opens the preferences of its own widget.
        Uri uri = Uri.withAppendedPath(Uri.parse("prefs://widget/id/"), String.valueOf(appWidgetId));
        Intent intent = new Intent(context, WidgetPrefsActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(uri);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_commandline_button_settings, pi);
    }

    protected static void setAddEventIntent(Context context, final int appWidgetId, final RemoteViews views) {
        // Uses the same prefs uri as the settings intent; the different target activity still
        // keeps the two pending intents apart.
        Uri uri = Uri.withAppendedPath(Uri.parse("prefs://widget/id/"), String.valueOf(appWidgetId));
        Intent intent = new Intent(context, EventEditActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(uri);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_commandline_button_add_event, pi);
    }

    protected void setAddTaskIntent(Context context, final int appWidgetId, final RemoteViews views) {
        // Unlike the settings and add-event buttons, add-task goes through a broadcast, so
        // onReceive can preset the due date.
        PendingIntent pi = buttonIntent(context, appWidgetId, "add_task");
        views.setOnClickPendingIntent(R.id.widget_commandline_button_add_task, pi);
    }

    /**
     * Legacy widgets get WIDGET_CHANGED broadcasts directly. On Honeycomb and later, the V11
     * providers get them through sendUpdateBroadcasts.
     */
    public static void refreshAll(Context context, int appWidgetId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            WidgetProvider8.updateLegacyWidgets();
        } else {
            WidgetProviderAbstractV11.sendUpdateBroadcasts();
        }
    }

    protected final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    protected final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = buildViews(context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    protected static void notifyWidgetChanged(Class widgetClass) {
        // Uses the application context, so callers need no Context.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(OrganizerApplication.getContext());
        int[] awids = appWidgetManager.getAppWidgetIds(new ComponentName(OrganizerApplication.getContext(), widgetClass));
        // Each instance gets its own explicit broadcast; when no instance is placed, nothing is
        // sent.
        for (int awid : awids) {
            AppLog.debug("--- update widget:" + awid);
            Intent updateIntent = new Intent(OrganizerApplication.getContext(), widgetClass);
            updateIntent.setAction(WIDGET_CHANGED);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awid);
            OrganizerApplication.getContext().sendBroadcast(updateIntent);
        }
    }

    public static ArrayList<WidgetLine> buildItems(WidgetPrefs prefs) {
        AgendaLoader agendaLoader = createLoader(prefs);
        final int itemsCount = agendaLoader.getCount();
        // When past items are hidden, reading starts at today's index; otherwise it starts at 0.
        final int nowIndex = prefs.isShowPast() ? 0 : agendaLoader.getTodayIndex();
        ArrayList<AgendaItem> sourceItems = new ArrayList<AgendaItem>();
        for (int itemIndex = nowIndex; itemIndex < itemsCount; itemIndex++) {
            AgendaItem agendaItem = agendaLoader.getItem(itemIndex);
            // A null item ends the loop, so only the items before the first null are kept.
            if (agendaItem == null) {
                break;
            }
            sourceItems.add(agendaItem);
        }
        // WidgetLineSorter turns the collected agenda items into display lines.
        return WidgetLineSorter.toLines(sourceItems);
    }

    // puts the alpha value into the top byte of the rgb color
    protected static int argbColor(int a, int color) {
        // a must lie in 0..255, since larger values spill past bit 31. For example, a = 128 with
        // color 0xFF336699 gives 0x80336699, replacing the colour's own alpha.
        return (a << 24) + (0x00ffffff & color);
    }

    private static AgendaLoader createLoader(WidgetPrefs settings) {
        AgendaQuery query = new AgendaQuery();
        final Database database = Database.getInstance();
        AppLog.debug("WidgetProvider.getLoader: create agenda loader");
        final CalendarSource source = new CalendarSource();
        // The agenda configuration and filter come from WidgetSettings and are the same for every
        // widget; only the display options come from this widget's preferences.
        return AgendaLoader.create(query, database, source, WidgetSettings.getAgendaConfig(),
                new AgendaLoader.Config(60), WidgetSettings.getAgendaFilter(), settings.getDisplayOptions(), 0, 20);
    }
}
