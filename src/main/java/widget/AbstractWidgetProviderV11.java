package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import app.account.TaskRepository;
import app.core.ViewSettings;
import app.time.Callback;

import agenda.TaskItem;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.homescreenwidget.WidgetServiceV11;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;
import ru.elvoro.organizer.view.WidgetAgendaPrefsActivity;

public abstract class AbstractWidgetProviderV11 extends BaseWidgetProvider {
	public static final String ACTION_BIRTHDAY_VIEW = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_BIRTHDAY_VIEW";
	public static final String ACTION_EVENT_VIEW = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_EVENT_VIEW";
	public static final String ACTION_TASK_VIEW = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_VIEW";
	public static final String ACTION_TASK_MARK_COMPLETED = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_MARK_COMPLETED";
	public static final String EXTRA_TASK_ID = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_ID";
	public static final String ACTION_OPEN_DAY = "ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_OPEN_DAY";
	public static final String EXTRA_EVENT_ID = EventInfoActivity.EXTRA_EVENT_ID;

	public AbstractWidgetProviderV11() {
		super(WidgetAgendaPrefsActivity.class);
	}

	@Override
	public void buildViews(Context context, int appWidgetId, AppWidgetManager manager,
									Callback<RemoteViews> simpleViews, Callback<RemoteViews> landscapeViews) {
		ViewSettings settings = PreferenceHelper.getWidgetSettings(appWidgetId);
		// Here we setup the intent which points to WidgetServiceV11 which will
		// provide the views for this collection.
		final Intent intent = new Intent(context, WidgetServiceV11.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// When intents are compared, the extras are ignored, so we need to embed the extras
		// into the data so that the extras will not be ignored.
		// Instantiate the RemoteViews object for the App Widget layout.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_v11);
		rv.setInt(R.id.widget_content, "setBackgroundColor", WidgetCommandLineBinder.withAlpha(settings.alpha, settings.themeColors.widgetBackgroundColor));
		WidgetCommandLineBinder.applyCommandLine(context, settings, rv);
				/*
				 * REMEMBER TO ALWAYS REFRESH YOUR COLLECTION VIEWS BY
				 * CALLING AppWidgetManager.notifyAppWidgetViewDataChanged BY YOURSELF
				 */
		// Set up the RemoteViews object to use a RemoteViews adapter.
		// This adapter connects
		// to a RemoteViewsService  through the specified intent.
		// This is how you populate the data.
		rv.setRemoteAdapter(appWidgetId, R.id.weather_list, intent);
		// The empty view is displayed when the collection has no items.
		// It should be in the same layout used to instantiate the RemoteViews
		// object above.
		rv.setEmptyView(R.id.weather_list, R.id.empty_view);
		// This section makes it possible for items to have individualized behavior.
		// It does this by setting up a pending intent template. Individuals items
		// of a collection
		// cannot set up their own pending intents. Instead, the collection as a whole
		// sets
		// up a pending intent template,
		// and the individual items set a fillInIntent to create unique behavior on an
		// item-by-item basis.
				  final PendingIntent toastPendingIntent = createButtonIntent(context, appWidgetId, "widget_click");
				
				rv.setPendingIntentTemplate(R.id.weather_list, toastPendingIntent);
		rv.setOnClickPendingIntent(R.id.widget_commandline_button_refresh, createButtonIntent(context, appWidgetId, BUTTON_REFRESH));
		setSettingsButton(context, appWidgetId, rv);
		setAddTaskButton(context, appWidgetId, rv);
		setAddEventButton(context, appWidgetId, rv);

		simpleViews.set(rv);
		landscapeViews.set(null);

	}


	@Override
	public final void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		final String action = intent.getAction();
		if (ACTION_WIDGET_CHANGED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weather_list);
			return;
		}
		if (ACTION_WIDGET_CLICK.equals(action)) {
			if (!intent.hasExtra(EXTRA_BUTTON)) {
				return;
			}
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String button = intent.getStringExtra(EXTRA_BUTTON);
				if(!"widget_click".equals(button)){
					return;
				}
				Bundle extras = intent.getExtras();
				if (extras.containsKey(ACTION_OPEN_DAY)) {
					Intent agendaIntent;
					agendaIntent = new Intent(OrganizerApplication.getContext(), MainActivity.class);
					agendaIntent.setAction("widget_click");
					agendaIntent.putExtras(extras);
					agendaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(agendaIntent);
				} else if(extras.containsKey(ACTION_EVENT_VIEW)){
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, extras.getLong(EXTRA_EVENT_ID));
					// Create a new Intent to view the event
					Intent agendaIntent;
					agendaIntent = new Intent(OrganizerApplication.getContext(), EventInfoActivity.class);
					agendaIntent.setData(uri);
					agendaIntent.putExtras(extras);
					agendaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(agendaIntent);
				} else if(extras.containsKey(ACTION_BIRTHDAY_VIEW)){
					Intent birthdayIntent;
					birthdayIntent = new Intent(OrganizerApplication.getContext(), BirthdayInfoActivity.class);
					birthdayIntent.putExtras(extras);
					birthdayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(birthdayIntent);
				} else if(extras.containsKey(ACTION_TASK_VIEW)){
					Intent showTaskIntent = new Intent(OrganizerApplication.getContext(), TaskInfoActivity.class);
					showTaskIntent.putExtras(extras);
					showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(showTaskIntent);
				} else if(extras.containsKey(ACTION_TASK_MARK_COMPLETED)){
					TaskItem task = TaskRepository.loadTaskById(context, extras.getLong(EXTRA_TASK_ID));
					if(task != null){
						task.setCompleted(!task.isCompleted());
						TaskRepository.saveTask(context, task, false);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weather_list);
					}
				}
			} else {
				throw new IllegalAccessError("appwidget id identification problem.");
			}
		}
	}

}
