/*
 * Provides the agenda-list widget. Its layout hosts a collection view fed by WidgetServiceV11 and
 * binds the refresh, settings, add-task and add-event buttons. Item clicks fill in a shared
 * "widget_click" template, and onReceive routes each one by the marker key found in the extras:
 * opening a day in MainActivity, showing an event, birthday or task, or toggling a task's
 * completion. A WIDGET_CHANGED broadcast is rebuilt by the base class and then also reloads the
 * list data here.
 */
package ru.elvoro.organizer.homescreenwidget;

import ru.elvoro.organizer.trial.R;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import ru.elvoro.organizer.Holder;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.alerts.AlertsContract;
import ru.elvoro.organizer.config.GridConfig;
import ru.elvoro.organizer.database.TaskAdapter;
import ru.elvoro.organizer.model.Task;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;
import ru.elvoro.organizer.view.WidgetAgendaPrefsActivity;

public abstract class WidgetProviderAbstractV11 extends WidgetProviderAbstract {

    protected WidgetProviderAbstractV11() {
        super(WidgetAgendaPrefsActivity.class);
    }

    @Override
    protected void buildViews(Context c, int id, AppWidgetManager wManager, Holder<RemoteViews> layout, Holder<RemoteViews> settingsLayout) {
        final GridConfig model = PurchaseItems.getWidgetConfig(id);
        final Intent i = new Intent(c, WidgetServiceV11.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Using the intent's own URI as its data makes the service intents for different widget
        // ids unequal, so each widget gets its own remote-views factory instead of sharing one.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        final RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_v11);
        // Combines the configured colour with the x component of the config's opacity.
        int backgroundColor = GridViewBinder.getBackgroundColor(model.color, model.getOpacity().x);
        rv.setInt(R.id.widget_content, "setBackgroundColor", backgroundColor);
        GridViewBinder.bind(c, model, rv);

        rv.setRemoteAdapter(id, R.id.weather_list, i);

        // empty_view is shown while the adapter has no items.
        rv.setEmptyView(R.id.weather_list, R.id.empty_view);

        // The pending intent template to fill in on each item
        rv.setPendingIntentTemplate(R.id.weather_list,
                getClickPendingIntent(c, id, "widget_click"));

        rv.setOnClickPendingIntent(R.id.widget_commandline_button_refresh,
                getClickPendingIntent(c, id, "refresh"));
        bindSettingsButton(c, id, rv);
        bindAddTaskButton(c, id, rv);
        bindAddEventButton(c, id, rv);
        layout.set(rv);
        // With no second layout, updateWidget sends rv alone for both orientations.
        settingsLayout.set(null);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base onReceive has already rebuilt the widget on WIDGET_CHANGED and handled refresh,
        // add_task and add_event clicks, so only the extra steps follow.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if ("ru.elvoro.organizer.WIDGET_CHANGED".equals(action)) {
            // Reads the id that sendWidgetChanged put in the extras.
            final int id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Makes the list refetch its items on top of the rebuild; return skips click handling.
            appWidgetManager.notifyAppWidgetViewDataChanged(id,
                    R.id.weather_list);
            return;
        }
        if ("ru.elvoro.organizer.WIDGET_CLICK".equals(action) && intent.hasExtra("button")) {
            final Bundle bundle = intent.getExtras();
            int id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
                throw new IllegalAccessError("appwidget id identification problem.");
            }
            String button = intent.getStringExtra("button");
            // The first marker key found wins, so the order of these checks sets priority when a
            // fill-in intent carries more than one marker.
            if ("widget_click".equals(button)) {
                if (bundle.containsKey("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_OPEN_DAY")) {
                    final Intent i = new Intent(OrganizerApplication.getAppContext(), MainActivity.class);
                    i.setAction("widget_click");
                    i.putExtras(bundle);
                    // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP
                    // reuses a MainActivity already on top, which then gets the intent through
                    // onNewIntent.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                } else if (bundle.containsKey("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_EVENT_VIEW")) {
                    // Builds the event's content URI from the event id in the extras, and the full
                    // extras are passed along as well.
                    final Uri uri = ContentUris.withAppendedId(AlertsContract.Events.CONTENT_URI,
                            bundle.getLong("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_EVENT_ID"));
                    final Intent intentInfo = new Intent(OrganizerApplication.getAppContext(), EventInfoActivity.class);
                    intentInfo.setData(uri);
                    intentInfo.putExtras(bundle);
                    intentInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentInfo);
                } else if (bundle.containsKey("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_BIRTHDAY_VIEW")) {
                    final Intent intentInfo = new Intent(OrganizerApplication.getAppContext(), BirthdayInfoActivity.class);
                    intentInfo.putExtras(bundle);
                    intentInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentInfo);
                } else if (bundle.containsKey("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_VIEW")) {
                    final Intent intentInfo = new Intent(OrganizerApplication.getAppContext(), TaskInfoActivity.class);
                    intentInfo.putExtras(bundle);
                    intentInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentInfo);
                } else if (bundle.containsKey("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_MARK_COMPLETED")) {
                    // Flips the completion state, so a completed task becomes open again; a task
                    // id that finds no task is ignored.
                    Task task = TaskAdapter.getTask(context,
                            bundle.getLong("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_ID"));
                    if (task != null) {
                        task.setCompleted(!task.isCompleted());
                        TaskAdapter.updateTask(context, task, false);
                    }
                }
            }
        }
    }
}
