/*
 * Serves as the base home-screen widget provider: it turns update broadcasts into RemoteViews and
 * turns widget button clicks into sync requests or edit screens. Subclasses supply the layouts
 * through buildViews, and updateWidget pushes them to the AppWidgetManager, falling back to an
 * error layout when an IllegalArgumentException occurs. Static helpers send a private
 * WIDGET_CHANGED broadcast, or a list data-changed notification, to every placed instance of the
 * five known provider classes. Button PendingIntents return to onReceive as WIDGET_CLICK
 * broadcasts carrying the widget id and a "button" name.
 */
package ru.elvoro.organizer.homescreenwidget;

import ru.elvoro.organizer.trial.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.elvoro.organizer.Clock;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.Holder;
import ru.elvoro.organizer.Log;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.WidgetProviderV11;
import ru.elvoro.organizer.WidgetProviderV11_4x3;
import ru.elvoro.organizer.WidgetProviderV11_4x4;
import ru.elvoro.organizer.config.GridConfig;
import ru.elvoro.organizer.database.TaskAdapter;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.model.CalendarFilter;
import ru.elvoro.organizer.model.TaskFilter;
import ru.elvoro.organizer.model.core.EventListModel;
import ru.elvoro.organizer.model.core.Profile;
import ru.elvoro.organizer.tasksyncadapter.TaskSyncHelper;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.TaskEditActivity;

public abstract class WidgetProviderAbstract extends AppWidgetProvider {

    /**
     * Activity opened by the settings buttons, fixed per subclass through the constructor.
     */
    protected final Class settingsActivityClass;

    protected WidgetProviderAbstract(Class cls) {
        settingsActivityClass = cls;
    }

    /**
     * Asks each provider class to rebuild its widgets by sending one WIDGET_CHANGED broadcast per
     * placed widget id; a class with no placed widgets sends nothing.
     */
    public static void updateAllWidgets(Context c) {
        sendWidgetChanged(c, ru.elvoro.organizer.WidgetProviderV11.class);
        sendWidgetChanged(c, ru.elvoro.organizer.WidgetProviderV11_4x3.class);
        sendWidgetChanged(c, ru.elvoro.organizer.WidgetProviderV11_4x4.class);
        sendWidgetChanged(c, WidgetProviderCalendar_4x4.class);
        sendWidgetChanged(c, WidgetProviderWeek_4x3.class);

    }

    protected PendingIntent getClickPendingIntent(Context c, int id, String actionName) {
        PendingIntent pi;
        Uri data = Uri.withAppendedPath(Uri.parse(actionName + "://widget/id/"), String.valueOf(id));
        Intent configIntent = new Intent(c, getClass());
        configIntent.setAction("ru.elvoro.organizer.WIDGET_CLICK");
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        configIntent.putExtra("button", actionName);
        configIntent.setData(data);
        pi = PendingIntent.getBroadcast(c, id, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    protected void bindAddTaskButton(Context c, int id, RemoteViews rv) {
        PendingIntent pi = getClickPendingIntent(c, id, "add_task");
        rv.setOnClickPendingIntent(R.id.widget_commandline_button_add_task, pi);
    }

    protected void bindSettingsButton(Context c, int id, RemoteViews rv) {
        // The request code is always 0, so this per-widget "prefs" URI is what keeps a separate
        // PendingIntent for each widget and stops FLAG_UPDATE_CURRENT from replacing another
        // widget's id extra.
        Uri data = Uri.withAppendedPath(Uri.parse("prefs://widget/id/"), String.valueOf(id));
        Intent configIntent = new Intent(c, settingsActivityClass);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        configIntent.setData(data);
        PendingIntent configPendingIntent = PendingIntent.getActivity(c, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_commandline_button_settings, configPendingIntent);
        rv.setOnClickPendingIntent(R.id.widget_button_settings, configPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions, so an ACTION_APPWIDGET_UPDATE
        // carrying an id array has already gone through onUpdate before the checks below.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action != null) {
            if ("ru.elvoro.organizer.WIDGET_CHANGED".equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                // Only the single-id extra is handled here, as sent by sendWidgetChanged; the
                // system update broadcast carries EXTRA_APPWIDGET_IDS instead, which onUpdate
                // covers.
                if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) && intent.getExtras() != null) {
                    int id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    String message = "update widget:" + id;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    updateWidget(context, appWidgetManager, id);
                }
            }
            if ("ru.elvoro.organizer.WIDGET_CLICK".equals(action) && intent.hasExtra("button")) {
                final Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                int id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                // A click without a widget id throws rather than acting on an unknown widget.
                if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    throw new IllegalAccessError("appwidget id identification problem.");
                }
                String button = intent.getStringExtra("button");
                if ("refresh".equals(button)) {
                    // When sync is allowed, this starts the task sync and requests an expedited
                    // manual sync of the "com.android.calendar" authority for all accounts (null
                    // account), then shows a toast; otherwise the refresh click does nothing.
                    if (!PurchaseItems.isSyncDisabled()) {
                        TaskSyncHelper.startSync(context);
                        final Bundle reqestSyncExtrasBundle = new Bundle();
                        reqestSyncExtrasBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        reqestSyncExtrasBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(null, "com.android.calendar", reqestSyncExtrasBundle);
                        Toast.makeText(context, context.getString(R.string.widget_sync_begin), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Every other button name reaches this branch, including the list's
                    // "widget_click", which does the lookups but matches neither case below.
                    GridConfig model = PurchaseItems.getWidgetConfig(id);
                    Profile profile = PurchaseItems.getProfile(model.profileId);
                    // The edit screens get a profile id only when the widget's profile exists and
                    // the profiles feature is enabled; otherwise they get null.
                    Integer profileId = profile != null && FeatureChecker.isEnabled(context.getResources().getInteger(R.integer.feature_profiles)) ? profile.id : null;
                    if ("add_task".equals(button)) {
                        // The new task is seeded with the current time in milliseconds from Clock.
                        context.startActivity(TaskEditActivity.createIntent(context, (Long) Clock.now().getTime().getTime(),
                                profileId));
                    } else if ("add_event".equals(button)) {
                        context.startActivity(EventEditActivity.createIntent(context, null, null,
                                profileId));
                    }
                }
            }
        }
    }

    /**
     * Subclasses must set layout to the main RemoteViews and set settingsLayout to either a second
     * layout or null; updateWidget decides how to combine them.
     */
    protected abstract void buildViews(Context c, int id, AppWidgetManager wManager, Holder<RemoteViews> layout, Holder<RemoteViews> settingsLayout);

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The three list providers only have their R.id.weather_list collection told to refetch items,
     * without rebuilding their layouts; the calendar and week providers get a full WIDGET_CHANGED
     * rebuild instead.
     */
    public static void notifyAllWidgetsDataChanged(Context c) {
        notifyDataChanged(c, ru.elvoro.organizer.WidgetProviderV11.class);
        notifyDataChanged(c, ru.elvoro.organizer.WidgetProviderV11_4x3.class);
        notifyDataChanged(c, ru.elvoro.organizer.WidgetProviderV11_4x4.class);
        sendWidgetChanged(c, WidgetProviderCalendar_4x4.class);
        sendWidgetChanged(c, WidgetProviderWeek_4x3.class);
    }

    /**
     * With an existing profile and the profiles feature on, calendars are limited to those whose
     * id the profile lists, tasks to the profile's task lists, and the hide-completed flag comes
     * from the profile. Otherwise an unrestricted CalendarFilter, all tasks and the global
     * hide-completed setting are used.
     */
    protected static EventListModel createEventListModel(Context c, GridConfig config) {
        CalendarFilter filter;
        TaskAdapter taskAdapter;
        Profile profile = PurchaseItems.getProfile(config.profileId);
        boolean isCompletedTaskHidden;
        if (profile != null && FeatureChecker.isEnabled(c.getResources().getInteger(R.integer.feature_profiles))) {
            ArrayList<ru.elvoro.organizer.model.Calendar> list = new ArrayList<ru.elvoro.organizer.model.Calendar>();
            for (ru.elvoro.organizer.model.Calendar calendar : EventHelper.getCalendars()) {
                // Calendar order follows EventHelper.getCalendars(); profile ids that match no
                // calendar are dropped.
                if (profile.calendarIds.contains(calendar.getId()))
                    list.add(calendar);
            }
            filter = new CalendarFilter(list);
            final List<Long> taskListIds = profile.taskListIds;
            taskAdapter = TaskAdapter.forTaskLists(taskListIds.toArray(new Long[taskListIds.size()]));
            isCompletedTaskHidden = profile.hideCompletedTasks;
        } else {
            filter = new CalendarFilter();
            taskAdapter = TaskAdapter.forAllTasks();
            isCompletedTaskHidden = PurchaseItems.isCompletedTasksHidden();
        }

        // Only the filters, the hide flag and config.period vary per widget; the other arguments
        // are fixed or global.
        return EventListModel.create(filter,
                taskAdapter,
                new TaskFilter(),
                isCompletedTaskHidden,
                new EventListModel.Interval(60),
                PurchaseItems.getAgendaMode(),
                config.period,
                0,
                20);
    }

    private static void notifyDataChanged(Context c, Class cls) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        // An empty id array is passed through when no widget of cls is placed.
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(c, cls));
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.weather_list);
    }

    public static void refreshAllWidgets(Context c) {
        updateAllWidgets(c);
    }

    private void bindLauncherErrorClick(Context c, RemoteViews rv) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("http://organizer-help.example/launcher-error"));
        // Request code 0 and an identical intent, so every widget's error view shares one
        // PendingIntent.
        PendingIntent marketPendingIntent = PendingIntent.getActivity(c, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_launcher_error, marketPendingIntent);
    }

    protected void bindAddEventButton(Context c, int id, RemoteViews rv) {
        PendingIntent pi = getClickPendingIntent(c, id, "add_event");
        rv.setOnClickPendingIntent(R.id.widget_commandline_button_add_event, pi);
    }

    protected final void updateWidgets(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int l = 0; l < appWidgetIds.length; l++) {
            int id = appWidgetIds[l];
            updateWidget(c, appWidgetManager, id);
        }
    }

    /**
     * Both holders start null so buildViews can fill them. With a settings layout, the two-view
     * RemoteViews constructor is used, which takes the landscape view first and the portrait view
     * second, so the host shows settingsLayout in landscape and layout in portrait.
     */
    protected final void updateWidget(Context c, AppWidgetManager wm, int id) {
        Holder<RemoteViews> layout = new Holder<RemoteViews>(null);
        Holder<RemoteViews> settingsLayout = new Holder<RemoteViews>(null);
        buildViews(c, id, wm, layout, settingsLayout);
        try {
            if (settingsLayout.get() != null) {
                wm.updateAppWidget(id, new RemoteViews(settingsLayout.get(), layout.get()));
            } else {
                wm.updateAppWidget(id, layout.get());
            }
        } catch (IllegalArgumentException e) {
            // The host rejected the layout: show the launcher error view instead
            Log.error(this, e);
            // The built layouts are switched to their error panel, but what is finally pushed to
            // the widget is the separate launcher_error layout.
            showLauncherError(c, layout.get());
            if (settingsLayout.get() != null) {
                showLauncherError(c, settingsLayout.get());
            }
            wm.updateAppWidget(id, createLauncherErrorViews(c));
        }
    }

    /**
     * The layout must contain widget_content and widget_launcher_error. The error view opens a
     * help page through ACTION_VIEW.
     */
    protected void showLauncherError(Context context, RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.widget_content, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_launcher_error, View.VISIBLE);
        bindLauncherErrorClick(context, remoteViews);
    }

    protected RemoteViews createLauncherErrorViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.launcher_error);
        bindLauncherErrorClick(context, rv);
        return rv;
    }

    /**
     * Each placed instance gets its own explicit broadcast to cls, so it is rebuilt on its own
     * through onReceive.
     */
    protected static void sendWidgetChanged(Context c, Class cls) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(c, cls));
        for (int id : ids) {
            String message = "--- update widget:" + id;
            Intent i = new Intent(c, cls);
            i.setAction("ru.elvoro.organizer.WIDGET_CHANGED");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            c.sendBroadcast(i);
        }
    }
}
