/*
 * Feeds the rows of a widget's agenda list to the home-screen host. The constructor reads the
 * widget id from the service intent, then applyTheme loads that widget's settings, picks a theme
 * and calls refreshItems to build the row list. Each onDataSetChanged repeats that whole chain, so
 * settings, theme and rows are all re-read after every notifyAppWidgetViewDataChanged. getCount
 * and getViewAt then serve from the cached viewItems list.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import app.agenda.AgendaList;
import app.agenda.LineItem;
import app.core.ViewSettings;
import app.list.ItemConverters;
import app.list.ListItem;
import app.list.WidgetRows;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

/**
 * Supplies the rows of the agenda list shown in the home screen widget.
 */
public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	public final Context context;
	public ArrayList<ListItem> viewItems;
	public ViewSettings config;
	public final int appWidgetId;
	public ContextThemeWrapper theme;

	public WidgetRemoteViewsFactory(Context aContext, Intent i) {
		context = aContext;
		appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		applyTheme(aContext);
	}
	public final void applyTheme(Context aContext) {
		config = PreferenceHelper.getWidgetSettings(appWidgetId);
		// Theme index 0 selects the light theme, 1 the default one, and any other value the mixed
		// theme.
		if(config.themeIndex==0) {
			theme = new ContextThemeWrapper(context, R.style.Theme_Organizer_Light);
		} else if(config.themeIndex==1){
			theme = new ContextThemeWrapper(context, R.style.Theme_Organizer);
		} else {
			theme = new ContextThemeWrapper(context, R.style.Theme_Organizer_Mixed);
		}
		refreshItems(aContext);
	}

	public final void refreshItems(Context aContext) {
		// The load can run inside a binder call from the host process, so the caller's identity is
		// cleared to make provider queries run as this app; the finally block restores it even if
		// loading throws.
		final long identityToken = Binder.clearCallingIdentity();
		try {
			viewItems = loadItems(aContext, config);
		} finally {

			Binder.restoreCallingIdentity(identityToken);
		}
	}

	public static ArrayList<ListItem> loadItems(Context ctx, ViewSettings settings) {
		AgendaList agendaList = BaseWidgetProvider.buildWidgetData(ctx, settings);
		final int eventCount = agendaList.ensureCount();
		// Rows before the list's current position are skipped unless undated tasks are shown; e.g.
		// count 15, position 3 and the flag off give rows 3 to 14. The loop also stops at the
		// first null item.
		final int startOffset = settings.showTasksWithoutDate ? 0 : agendaList.getPosition();
		ArrayList<LineItem> items = new ArrayList<LineItem>();
		for (int offset = startOffset; offset < eventCount; offset++) {
			LineItem item = agendaList.getItem(offset);
			if (item == null) {
				break;
			}
			items.add(item);
		}
		return ItemConverters.convertAll(items);
	}
	@Override
	public void onCreate() {
		// No setup required.
	}

	@Override
	public void onDestroy() {
		// Nothing to clean up.
	}

	@Override
	public int getCount() {
		return viewItems.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// A position beyond the cached list gives null, and with getLoadingView also null the host
		// falls back to its default loading row.
		if (position > viewItems.size() - 1) {
			return null;
		}
		final ListItem item = viewItems.get(position);
		return WidgetRows.createRemoteViews(theme, config, item);
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return WidgetRows.getGoneVisibility();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// Reloads settings, theme and rows using the application context.
		applyTheme(OrganizerApplication.getContext());
	}
}
