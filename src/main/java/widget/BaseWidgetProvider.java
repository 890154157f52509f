/*
 * Builds and refreshes the app's home-screen widgets: placed widgets are reached either by a
 * broadcast per widget id or by telling their list views to reload. updateWidget asks the
 * subclass's buildViews to fill two Callback holders, merges portrait and landscape layouts when
 * both exist, and swaps in an error layout if the widget manager rejects the views. Toolbar
 * buttons send ACTION_WIDGET_CLICK broadcasts back to the same provider class, and onReceive turns
 * them into a sync request or an edit screen. buildWidgetData is the shared step that turns widget
 * settings into an AgendaList for the list rows.
 */
package widget;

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

import app.agenda.AgendaList;
import app.agenda.DrawerUpdater;
import app.account.TaskRepository;
import app.core.ViewSettings;
import app.time.AppLog;
import app.time.Callback;

import java.util.ArrayList;
import java.util.List;

import agenda.CalendarEventSource2;
import agenda.SortOrder;

import app.sync.SyncManager;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.WidgetProviderV11;
import ru.elvoro.organizer.WidgetProviderV11_4x3;
import ru.elvoro.organizer.WidgetProviderV11_4x4;
import ru.elvoro.organizer.homescreenwidget.WidgetProviderCalendar_4x4;
import ru.elvoro.organizer.homescreenwidget.WidgetProviderWeek_4x3;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.TaskEditActivity;

abstract public class BaseWidgetProvider extends AppWidgetProvider {
	public static final int DEFAULT_ITEM_LIMIT = 20;
	public static final int DEFAULT_REFRESH_MINUTES = 60;
	public static final String ACTION_WIDGET_CHANGED = "ru.elvoro.organizer.WIDGET_CHANGED";
	public static final String ACTION_WIDGET_CLICK = "ru.elvoro.organizer.WIDGET_CLICK";
	public static final String EXTRA_BUTTON = "button";
	public static final String BUTTON_ADD_TASK = "add_task";
	public static final String BUTTON_ADD_EVENT = "add_event";
	public static final String BUTTON_REFRESH = "refresh";
	public static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	/**
	 * Activity class opened by the settings buttons; each subclass passes its own through the
	 * constructor.
	 */
	public final Class settingsActivity;

	public BaseWidgetProvider(Class settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	/**
	 * Subclasses must store the finished portrait views in simpleViews and either views or null in
	 * landscapeViews; updateWidget reads both holders' value fields after this returns.
	 */
	public abstract void buildViews(final Context context, int appWidgetId, AppWidgetManager manager, Callback<RemoteViews> simpleViews, Callback<RemoteViews> landscapeViews);

	/**
	 * Uses the profile named in the settings when it exists. It then keeps only device calendars
	 * whose ids the profile lists, limits tasks to the profile's ids and takes the contact flag
	 * from the profile. With no profile, the calendar source and task repository are built without
	 * filters and the contact flag comes from the global preference.
	 */
	public static AgendaList buildWidgetData(Context ctx, ViewSettings settings){
		DrawerUpdater profile = PreferenceHelper.getProfile(settings.profileId);
		CalendarEventSource2 calendarSource;
		TaskRepository taskRepository;
		boolean readContacts;
		if (profile != null) {
			ArrayList<Calendar> calendars = new ArrayList<Calendar>();
			for (Calendar calendar : EventHelper.getCalendars()) {
				if (profile.calendarIds.contains(calendar.calendarId)) {
					calendars.add(calendar);
				}
			}
			calendarSource = new CalendarEventSource2(calendars);
			List<Long> ids = profile.ids;
			//noinspection ToArrayCallWithZeroLengthArrayArgument
			taskRepository = TaskRepository.createFor(ids.toArray(new Long[ids.size()]));
			readContacts = profile.showAll;
		} else {
			calendarSource = new CalendarEventSource2();
			taskRepository = TaskRepository.create();
			readContacts = PreferenceHelper.isReadContactsEnabled();
		}
		// Sort order, step size, start index and DEFAULT_ITEM_LIMIT are fixed for every widget;
		// only the empty-days flag comes from this widget's settings.
		SortOrder sortOrder = new SortOrder(0);
		AgendaList.FixedStepProvider stepProvider = new AgendaList.FixedStepProvider(60);
		boolean showCompletedTasks = PreferenceHelper.isShowCompletedTasks();
		boolean showEmptyDays = settings.showEmptyDays;
		return AgendaList.create(calendarSource, taskRepository, sortOrder, readContacts, stepProvider, showCompletedTasks, showEmptyDays, 0, DEFAULT_ITEM_LIMIT);
	}

	/**
	 * Sends one ACTION_WIDGET_CHANGED broadcast per placed widget of the given provider class, so
	 * onReceive rebuilds each one on its own; with no placed widgets nothing is sent.
	 */
	public static void sendChangedBroadcast(Context context, Class cls) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName thisWidget = new ComponentName(context, cls);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			Intent intent = new Intent(context, cls);
			// Update the widgets via the service
			intent.setAction(ACTION_WIDGET_CHANGED);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The three list-based providers only have their list data reloaded, while the calendar and
	 * week providers are sent change broadcasts so their whole views are rebuilt.
	 */
	public static void refreshAllWidgets(Context context) {
		notifyDataChanged(context, WidgetProviderV11.class);
		notifyDataChanged(context, WidgetProviderV11_4x3.class);
		notifyDataChanged(context, WidgetProviderV11_4x4.class);
		sendChangedBroadcast(context, WidgetProviderCalendar_4x4.class);
		sendChangedBroadcast(context, WidgetProviderWeek_4x3.class);
	}

	/**
	 * Marks the list view of every placed widget of this class as stale, which makes the host call
	 * onDataSetChanged on the matching RemoteViewsFactory.
	 */
	public static void notifyDataChanged(Context context, Class cls) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName thisWidget = new ComponentName(context, cls);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.weather_list);
	}

	public static void updateAllWidgets(Context context) {
		sendUpdateBroadcasts(context);
	}

	public static void sendUpdateBroadcasts(Context context) {
		sendChangedBroadcast(context, WidgetProviderV11.class);
		sendChangedBroadcast(context, WidgetProviderV11_4x3.class);
		sendChangedBroadcast(context, WidgetProviderV11_4x4.class);
		sendChangedBroadcast(context, WidgetProviderCalendar_4x4.class);
		sendChangedBroadcast(context, WidgetProviderWeek_4x3.class);
	}

	public RemoteViews createErrorViews(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.launcher_error);
		setErrorClickIntent(context, remoteViews);
		return remoteViews;
	}

	public PendingIntent createButtonIntent(Context context, int appWidgetId, String command) {
		final Uri widgetId = Uri.withAppendedPath(Uri.parse(command + "://widget/id/"), String.valueOf(appWidgetId));
		final Intent intent = new Intent(context, this.getClass());
		intent.setAction(ACTION_WIDGET_CLICK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(EXTRA_BUTTON, command);
		intent.setData(widgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	public void setAddEventButton(Context context, int appWidgetId, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.widget_commandline_button_add_event, createButtonIntent(context, appWidgetId, BUTTON_ADD_EVENT));
	}
	public void setAddTaskButton(Context context, int appWidgetId, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.widget_commandline_button_add_task, createButtonIntent(context, appWidgetId, BUTTON_ADD_TASK));
	}

	public void setSettingsButton(Context context, int appWidgetId, RemoteViews views) {
		final Uri widgetId = Uri.withAppendedPath(Uri.parse("prefs://widget/id/"), String.valueOf(appWidgetId));
		final Intent intent = new Intent(context, this.settingsActivity);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(widgetId);
		PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_commandline_button_settings, activity);
		// Bound both to the toolbar settings button and to the standalone one that
		// WidgetCommandLineBinder shows when the toolbar is hidden.
		views.setOnClickPendingIntent(R.id.widget_button_settings, activity);
	}
	public void showError(Context context, RemoteViews result) {
		result.setViewVisibility(R.id.widget_content, View.GONE);
		result.setViewVisibility(R.id.widget_launcher_error, View.VISIBLE);
		setErrorClickIntent(context, result);
	}

	public final void setErrorClickIntent(Context context, RemoteViews result) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://goo.gl/GOyIjV"));
		result.setOnClickPendingIntent(R.id.widget_launcher_error, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * The widget manager throws IllegalArgumentException for views it refuses, for example when
	 * they are too large. In that case the error is logged, the built views are marked with their
	 * error state, and the widget gets the separate launcher_error layout instead.
	 */
	public final void updateWidget(final Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Callback<RemoteViews> simpleViews = new Callback<RemoteViews>(null);
		Callback<RemoteViews> landscapeViews = new Callback<RemoteViews>(null);
		buildViews(context, appWidgetId, appWidgetManager, simpleViews, landscapeViews);
		try {
			RemoteViews resultUpdate = simpleViews.value;
			RemoteViews landscape = landscapeViews.value;
			if (landscape != null) {
				resultUpdate = new RemoteViews(landscape, resultUpdate);
			}
			appWidgetManager.updateAppWidget(appWidgetId, resultUpdate);
		} catch (IllegalArgumentException e) {
			AppLog.log(this, e);
			showError(context, simpleViews.value);
			RemoteViews landscape = landscapeViews.value;
			if (landscape != null) {
				showError(context, landscape);
			}
			appWidgetManager.updateAppWidget(appWidgetId, createErrorViews(context));
		}
	}

	public final void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super routes the standard update broadcast to onUpdate; that broadcast carries an id
		// array rather than a single EXTRA_APPWIDGET_ID, so the check below returns early for it.
		super.onReceive(context, intent);
		final String action = intent.getAction();
		if (action == null){
			return;
		}
		if (ACTION_WIDGET_CHANGED.equals(action) || ACTION_UPDATE.equals(action)) {
			if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) || intent.getExtras() == null) {
				return;
			}
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		// Refresh is handled without reading settings. Any other button loads the widget's
		// settings and profile first; a button that is neither add task nor add event ends here
		// with no action, leaving it to subclass code that runs after this call.
		if(ACTION_WIDGET_CLICK.equals(action)){
			if(!intent.hasExtra(EXTRA_BUTTON)){
				return;
			}
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					final String button = intent.getStringExtra(EXTRA_BUTTON);
					if(BUTTON_REFRESH.equals(button)){
						// On first launch the refresh does nothing. Otherwise it asks for the
						// app's own sync and then an expedited manual sync of the calendar
						// provider across all accounts, since the account argument is null.
						if(!PreferenceHelper.isFirstLaunch()) {
							SyncManager.requestSync(context, true, true);
							Bundle bundle = new Bundle();
							bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
							bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
							ContentResolver.requestSync(null, "com.android.calendar", bundle);
							Toast.makeText(context, context.getString(R.string.widget_sync_begin), Toast.LENGTH_SHORT).show();
						}
					} else {
						ViewSettings settings = PreferenceHelper.getWidgetSettings(appWidgetId);
						DrawerUpdater profile = PreferenceHelper.getProfile(settings.profileId);
						Integer profileId = null;
						if (profile != null) {
							profileId = profile.profileId;
						}
						if(BUTTON_ADD_TASK.equals(button)){
							// The new task's start is today's calendar time in epoch milliseconds,
							// and it is tied to the widget's profile when one exists, else null.
							context.startActivity(TaskEditActivity.newIntent(context, DateTimeUtils.getTodayCalendar().getTime().getTime(), profileId));
						} else if(BUTTON_ADD_EVENT.equals(button)){
							context.startActivity(EventEditActivity.newIntent(context, null, null, profileId));
						}
					}
				} else {
					// A click without a valid widget id cannot be matched to any settings, so it
					// fails loudly rather than acting on an unknown widget.
					throw new IllegalAccessError("appwidget id identification problem.");
				}
			}
		}

	}

	@Override
	final public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every id is rebuilt through updateWidget before the base AppWidgetProvider handling
		// runs.
		updateWidgets(context, appWidgetManager, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
