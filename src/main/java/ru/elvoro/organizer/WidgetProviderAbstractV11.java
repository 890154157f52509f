/*
 * Drives the Honeycomb and later widgets, whose rows live in a collection view filled by
 * WidgetServiceV11 and StackRemoteViewsFactory. buildViews binds that list to the service through
 * a per-widget adapter intent and sets one click template, so every row tap returns here as a
 * WIDGET_CLICK with button "widget_click" plus the row's own extras. onReceive reads those extras
 * to open an agenda day, event, birthday or task screen. It can also toggle a task, task subtask
 * or event subtask and then tell the list to reload. The static helpers either only reload list
 * data or send WIDGET_CHANGED to rebuild whole widgets.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import ru.elvoro.organizer.prefs.WidgetPrefs;
import ru.elvoro.organizer.alerts.CalendarUris;
import ru.elvoro.organizer.model.Event;
import ru.elvoro.organizer.model.SubtaskUtils;
import ru.elvoro.organizer.model.Task;
import ru.elvoro.organizer.model.db.Database;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class WidgetProviderAbstractV11 extends WidgetProviderAbstract {
    public final void onReceive(Context context, Intent intent) {
        // The base class handles refresh, add-task and single-widget rebuilds first.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (WIDGET_CLICK.equals(action) && intent.hasExtra("button")) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId == 0) {
                throw new IllegalAccessError("appwidget id identification problem.");
            }
            String buttonId = intent.getStringExtra("button");
            AppLog.info("--- BUTTON " + buttonId);
            // Row taps carry the template's extras merged with the tapped row's fill-in extras.
            // The first matching key below decides the action, checked in the order written.
            if ("widget_click".equals(buttonId)) {
                final Bundle extras = intent.getExtras();
                if (extras.containsKey("open_on_day")) {
                    Intent openAgendaIntent = new Intent(OrganizerApplication.getContext(), MainActivity.class);
                    openAgendaIntent.setAction("widget_click");
                    openAgendaIntent.putExtras(extras);
                    // SINGLE_TOP lets a main screen already on top receive the day instead of
                    // stacking a new copy.
                    openAgendaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openAgendaIntent);
                } else if (extras.containsKey("view_event")) {
                    // The event screen gets a content uri built from event_id in addition to all
                    // the row extras.
                    Uri uri = ContentUris.withAppendedId(CalendarUris.Events.CONTENT_URI, extras.getLong("event_id"));
                    Intent eventViewIntent = new Intent(OrganizerApplication.getContext(), EventInfoActivity.class);
                    eventViewIntent.setData(uri);
                    eventViewIntent.putExtras(extras);
                    eventViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(eventViewIntent);
                } else if (extras.containsKey("view_birthday")) {
                    Intent eventViewIntent = new Intent(OrganizerApplication.getContext(), BirthdayInfoActivity.class);
                    eventViewIntent.putExtras(extras);
                    eventViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(eventViewIntent);
                } else if (extras.containsKey("edit_task")) {
                    final Intent intentEditTask = new Intent(OrganizerApplication.getContext(), TaskInfoActivity.class);
                    intentEditTask.putExtras(extras);
                    intentEditTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentEditTask);
                } else if (extras.containsKey("completed_task")) {
                    // The completion flag is flipped, so a second tap undoes the first. A task
                    // missing from the database is skipped, but the list still reloads.
                    final Task task = Database.getInstance().getTask(extras.getLong("task_id"));
                    if (task != null) {
                        task.setCompleted(!task.isCompleted());
                        Database.getInstance().updateTask(task);
                    }
                    // Only the list data is refreshed; StackRemoteViewsFactory.onDataSetChanged
                    // then rebuilds the rows from the database.
                    notifyDataChanged(context, appWidgetId);
                } else if (extras.containsKey("completed_event_subtask")) {
                    // Event ids are read as int here, while task ids are read as long.
                    final Event event = EventRepository.getEvent(extras.getInt("event_id"));
                    if (event != null) {
                        final int index = extras.getInt("index_subtask");
                        // SubtaskUtils.toggle receives the stored subtasks and the row's subtask
                        // index, and its result replaces them before saving.
                        event.setSubtasks(SubtaskUtils.toggle(event.getSubtasks(), index));
                        EventRepository.saveEvent(event);
                    }
                    notifyDataChanged(context, appWidgetId);
                } else if (extras.containsKey("completed_task_subtask")) {
                    final Task task = Database.getInstance().getTask(extras.getLong("task_id"));
                    if (task != null) {
                        final int index = extras.getInt("index_subtask");
                        task.setSubtasks(SubtaskUtils.toggle(task.getSubtasks(), index));
                        Database.getInstance().updateTask(task);
                    }
                    notifyDataChanged(context, appWidgetId);
                }
            }
        }
        // The base class has already rebuilt the views for this broadcast. This step also reloads
        // the list rows, using widget 0 when no id is given.
        if (WIDGET_CHANGED.equals(action)) {
            notifyDataChanged(context, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    private void notifyDataChanged(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Targets the same list view id that buildViews binds, so the host calls onDataSetChanged
        // on that widget's factory.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weather_list);
    }

    protected final RemoteViews buildViews(Context context, int appWidgetId) {
        WidgetPrefs widgetSettings = WidgetSettings.getWidgetPrefs(appWidgetId);
        Intent adapter = new Intent(context, WidgetServiceV11.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // makes the adapter intent unique for each widget
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_v11);
        applyCommonStyle(context, widgetSettings, rv);
        // The list is filled by WidgetServiceV11 through the adapter intent. When the factory
        // reports no rows, empty_view is shown instead.
        rv.setRemoteAdapter(appWidgetId, R.id.weather_list, adapter);
        rv.setEmptyView(R.id.weather_list, R.id.empty_view);
        // One broadcast template serves every row; each row adds its extras as a fill-in, and the
        // merged intent arrives in onReceive.
        rv.setPendingIntentTemplate(R.id.weather_list, buttonIntent(context, appWidgetId, "widget_click"));
        rv.setOnClickPendingIntent(R.id.widget_commandline_button_refresh,
                buttonIntent(context, appWidgetId, "refresh"));
        setSettingsIntent(context, appWidgetId, rv);
        setAddTaskIntent(context, appWidgetId, rv);
        setAddEventIntent(context, appWidgetId, rv);
        return rv;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void updateAll() {
        // Only asks the hosts to reload list data; the widget frame and buttons keep their current
        // views.
        notifyListChanged(WidgetProviderV11.class);
        notifyListChanged(WidgetProviderV11_4x3.class);
        notifyListChanged(WidgetProviderV11_4x4.class);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void notifyListChanged(Class cls) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(OrganizerApplication.getContext());
        int[] awi = appWidgetManager.getAppWidgetIds(new ComponentName(OrganizerApplication.getContext(), cls));
        // One call covers every placed instance of the class.
        appWidgetManager.notifyAppWidgetViewDataChanged(awi, R.id.weather_list);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void sendUpdateBroadcasts() {
        // Unlike updateAll, these broadcasts make each provider rebuild its whole RemoteViews and
        // then reload the list.
        notifyWidgetChanged(WidgetProviderV11.class);
        notifyWidgetChanged(WidgetProviderV11_4x3.class);
        notifyWidgetChanged(WidgetProviderV11_4x4.class);
    }

    public static void applyCommonStyle(Context context, WidgetPrefs prefs, RemoteViews views) {
        // Uses the same alpha and colour blend as the legacy command line, applied to the V11
        // strip.
        int argb = argbColor(prefs.getAlpha(), prefs.getTheme().backgroundColor);
        views.setInt(R.id.widget_commandline_group_v11, "setBackgroundColor", argb);
        Intent activityIntent = new Intent(context, MainActivity.class);
        // Tapping the strip opens the main screen. With request code 0 and an intent without
        // extras, every widget shares this pending intent.
        views.setOnClickPendingIntent(R.id.widget_commandline_group_v11,
                PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setImageViewResource(R.id.widget_commandline_button_refresh, prefs.getRefreshIcon());
        views.setImageViewResource(R.id.widget_commandline_button_settings, prefs.getSettingsIcon());
        views.setImageViewResource(R.id.widget_commandline_button_add_task, prefs.getAddTaskIcon());
        views.setImageViewResource(R.id.widget_commandline_button_add_event, prefs.getAddEventIcon());
    }
}
