/*
 * Shows an agenda list of day, date, task and undated-group lines, fed by an AgendaList through a
 * background loader with id 0x2. A mode object picked in onAttach supplies that data source and
 * hooks its own receivers and observers across the view and resume lifecycle. The loader snapshots
 * the data source with saveState off the main thread. onLoadFinished hands the lines to the
 * adapter and picks where to scroll: by a count of lines added above, a pending day or position,
 * or the start line. The scroll listener reports the day and date heading the first visible line
 * through notifyListener.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.agenda.AgendaAdapter;
import app.agenda.AgendaAdapter.AgendaData;
import app.agenda.AgendaBirthdayLine;
import app.agenda.AgendaDateLine;
import app.agenda.AgendaDayLine;
import app.agenda.AgendaList;
import app.agenda.AgendaList.FixedStepProvider;
import app.agenda.AgendaListener;
import app.agenda.LineItem;
import app.agenda.TaskLineItem;
import app.agenda.UndatedTaskGroup;
import app.account.TaskRepository;
import app.time.Callback;
import agenda.CalendarEventSource2;
import agenda.SortOrder;
import agenda.TaskListEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.CalendarViewFragment;

public class AgendaFragment extends CalendarViewFragment implements ViewUpdateListener {
	public static final String SEARCH_MODE_ARGUMENT = "ru.elvoro.organizer.view.AgendaFragment.SEARCH_MODE_ARGUMENT";
	public static final String POSITION_ARGUMENT = "ru.elvoro.organizer.view.AgendaFragment.POSITION";
	public static final String COUNT_PREV_LINES_ARGUMENT = "ru.elvoro.organizer.view.AgendaFragment.COUNT_PREV_LINES";
	/**
	 * NO_POSITION asks the next non-empty load to scroll to the start line, while POSITION_UNSET
	 * means no pending scroll; it is also the default when restored state lacks a position.
	 */
	public static final int NO_POSITION = -1;
	public static final int POSITION_UNSET = -2;

	/**
	 * Holds the data source that the loader and adapter read, so subclasses must set it in their
	 * constructor before onCreateView runs; the lifecycle hooks do nothing by default.
	 */
	public abstract static class AgendaMode {
		public AgendaList dataSource;

		public void start() {
		}

		public void stop() {
		}

		public void pause() {
		}

		public void resume() {
		}
	}

	/**
	 * Shares the AgendaList.instance data source and, only while resumed, listens for the today
	 * broadcast to jump the list to the line it names.
	 */
	public class DayMode extends AgendaMode {
		public DayMode() {
			dataSource = AgendaList.instance;
		}

		public final BroadcastReceiver todayReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With saveScrollPosition false the extra is an absolute list position, and a
				// missing extra scrolls to the top.
				scrollTo(intent.getIntExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY_POSITION", 0), false);
			}
		};

		@Override
		public void pause() {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(todayReceiver);
		}

		@Override
		public void resume() {
			LocalBroadcastManager.getInstance(context).registerReceiver(todayReceiver,
					new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
		}
	}

	/**
	 * Builds its own AgendaList over every calendar from EventHelper and every active task list,
	 * and refreshes it on task provider changes and calendar-change broadcasts.
	 */
	public class SearchMode extends AgendaMode {
		public final Handler handler = new Handler();
		public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				dataSource.refreshAsync(false);
			}
		};
		public final BroadcastReceiver calendarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dataSource.refreshAsync(false);
			}
		};
		public final AgendaListener calendarListener = new AgendaListener() {
			@Override
			public void onNotifyChanged(Calendar calendar, int position) {
				scrollTo(position, false);
			}

			@Override
			public void onNotifyUnlocked(final int prevLinesCount) {
				// Posted to the main thread, this restarts the loader with the count of lines
				// added above, so onLoadFinished can keep the visible rows in place.
				handler.post(() -> {
					Bundle bundle = new Bundle();
					bundle.putInt(COUNT_PREV_LINES_ARGUMENT, prevLinesCount);
					getLoaderManager().restartLoader(0x2, bundle, loaderCallbacks).forceLoad();
				});
			}
		};

		public SearchMode() {
			Iterable<ru.elvoro.organizer.model.Calendar> calendars = EventHelper.getCalendars();
			List<ru.elvoro.organizer.model.Calendar> calendarsList = new ArrayList<>();
			for (ru.elvoro.organizer.model.Calendar calendar : calendars)
				calendarsList.add(calendar);

			List<TaskListEntry> taskLists = TaskRepository.loadActiveLists(getActivity());
			// Task list ids are passed in the order TaskRepository.loadActiveLists returned the
			// lists.
			Long[] ids = new Long[taskLists.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = taskLists.get(i).getLocalId();
			}

			dataSource = AgendaList.createWithQuery(new CalendarEventSource2(calendarsList),
					new TaskRepository(ids), new SortOrder(0),
					true, new FixedStepProvider(60), true, false,
					15, 30, "");
		}

		@Override
		public void start() {
			dataSource.addListener(calendarListener);
			// Passing true for notifyForDescendants means changes to any URI under the provider
			// base URI also trigger a refresh.
			getActivity().getContentResolver().registerContentObserver(TaskProvider.getBaseUri(context), true, contentObserver);
			LocalBroadcastManager.getInstance(context).registerReceiver(calendarReceiver,
					new IntentFilter("ru.elvoro.organizer.events.calendarschanged"));
		}

		@Override
		public void stop() {
			// Undoes start exactly; start runs in onCreateView and stop in onDestroyView, so each
			// view registers once.
			dataSource.removeListener(calendarListener);
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(calendarReceiver);
		}
	}

	public AgendaMode mode;

	public final LoaderManager.LoaderCallbacks<AgendaData> loaderCallbacks = new LoaderManager.LoaderCallbacks<AgendaData>() {
		public Integer savedPrevLines = null;

		@Override
		public Loader<AgendaData> onCreateLoader(int id, Bundle args) {
			// A missing count argument reads as NO_POSITION and becomes null, while null args
			// leave the field as it was.
			if ((args != null) && ((savedPrevLines = args.getInt(COUNT_PREV_LINES_ARGUMENT, NO_POSITION)) == NO_POSITION)) {
				savedPrevLines = null;
			}

			return new AgendaLoader(AgendaFragment.this.getActivity(), mode.dataSource);
		}

		@Override
		public void onLoadFinished(Loader<AgendaData> loader, AgendaData data) {
			if (loader.getId() == 0x2) {
				AgendaFragment.this.adapter.setData(data);
				if (data.end > 0) {
					scrollTo(data.end, true);
				} else {
					if (savedPrevLines != null) {
						scrollTo(savedPrevLines, true);
					} else {
						// When no scroll happens, the refresh spinner is stopped here, because
						// otherwise only scrollTo stops it.
						refreshLayout.setRefreshing(false);
					}
				}
				savedPrevLines = null;

				// Pending scrolls are applied only once lines exist, so an empty load keeps the
				// request for the next load.
				if (data.lines.length > 0) {
					if (pendingDay != null) {
						mode.dataSource.scrollTo(DateTimeUtils.toGregorianCalendar(new Date(pendingDay)));
					} else if (pendingPosition > 0) {
						scrollTo(pendingPosition, false);
					} else if (pendingPosition == NO_POSITION) {
						// A negative start means the data source reported no start line, so the
						// list stays where it is.
						if (data.start >= 0) {
							int position = data.start;
							// Unless the list starts from today, this walks back from the start
							// line and picks an UndatedTaskGroup in the same day block; reaching
							// an AgendaDayLine first keeps the start line.
							if (!PreferenceHelper.isStartFromToday()) {
								for (int i = data.start - 1; i >= 0; i--) {
									LineItem line = data.lines[i];
									if (line instanceof UndatedTaskGroup) {
										position = i;
										break;
									}
									if (line instanceof AgendaDayLine) {
										break;
									}
								}
							}
							scrollTo(position, false);
						}
					}
					// Clearing these makes later reloads keep the user's position instead of
					// jumping again.
					pendingDay = null;
					pendingPosition = POSITION_UNSET;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AgendaData> loader) {
			if (loader.getId() == 0x2) {
				AgendaFragment.this.adapter.setData(null);
			}
		}
	};

	public static class AgendaLoader extends AsyncTaskLoader<AgendaData> {
		/**
		 * Static counter that gives each constructed loader the next sequential id.
		 */
		public static int instanceCount;

		public final AgendaList dataSource;
		public final int id;
		public BroadcastReceiver broadcastReceiver = null;
		public int prevLinesCount = 0;

		public AgendaLoader(Context ctx, AgendaList dataSource) {
			super(ctx);
			id = instanceCount++;
			this.dataSource = dataSource;
		}

		@Override
		public AgendaData loadInBackground() {
			isAbandoned();
			Callback<Integer> outStart = new Callback<>(null);
			Callback<LineItem[]> outStates = new Callback<>(null);
			// saveState fills the two callbacks with the start line index and the line array.
			dataSource.saveState(outStart, outStates);

			AgendaData data = new AgendaData();
			data.lines = outStates.value;
			data.start = outStart.value;
			// The receiver writes the count on the main thread; reading and zeroing it under one
			// lock reports each count to exactly one load.
			synchronized (this) {
				data.end = prevLinesCount;

				prevLinesCount = 0;
			}

			if (data.lines.length > 0) {
			}
			return data;
		}

		@Override
		public void onStartLoading() {
			// The receiver is created and registered once, then kept across start and stop until
			// onReset.
			if (broadcastReceiver == null) {
				broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						synchronized (AgendaLoader.this) {
							prevLinesCount = intent.getIntExtra("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED_PREV_READING_COUNT_LINES", 0);
						}
						// Forces a load if the loader is started, otherwise flags a change for
						// takeContentChanged.
						onContentChanged();
					}
				};
				LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
						new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED"));
			}

			// Picks up changes that arrived while the loader was stopped.
			if (takeContentChanged()) {
				forceLoad();
			}

			super.onStartLoading();
		}

		@Override
		public void onReset() {
			if (broadcastReceiver != null) {
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}
			super.onReset();
		}
	}

	public AgendaAdapter adapter;
	public SwipeRefreshLayout refreshLayout;
	public ListView listView;
	public Context context;
	/**
	 * Position that the next non-empty load should scroll to; see NO_POSITION and POSITION_UNSET.
	 */
	public int pendingPosition = NO_POSITION;
	public final UpdateReceiver updateReceiver = new UpdateReceiver(this);
	/**
	 * Used only from the scroll listener on the main thread.
	 */
	public final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE"), dateFormat = new SimpleDateFormat("d MMMM");

	@Override
	public void onViewUpdate() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		Bundle bundle = getArguments();
		// The mode is chosen before super.onAttach and stays fixed for the fragment's life.
		if ((bundle != null) && bundle.getBoolean(SEARCH_MODE_ARGUMENT, false)) {
			mode = new SearchMode();
		} else {
			mode = new DayMode();
		}

		super.onAttach(activity);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		adapter = new AgendaAdapter(getActivity(), mode.dataSource);
		if (savedInstanceState == null) {
			pendingPosition = NO_POSITION;
		} else {
			// The restored first visible position; a missing key becomes POSITION_UNSET, which
			// means no scroll.
			pendingPosition = savedInstanceState.getInt(POSITION_ARGUMENT, POSITION_UNSET);
		}

		/**
		 * Initialize loader.
		 */
		LoaderManager lm = getLoaderManager();
		// An existing loader is restarted rather than reused, so onCreateLoader binds a fresh
		// loader to the current mode's data source; forceLoad starts loading at once.
		if (lm.getLoader(0x2) == null) {
			lm.initLoader(0x2, null, loaderCallbacks).forceLoad();
		} else {
			lm.restartLoader(0x2, null, loaderCallbacks).forceLoad();
		}

		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_agenda, container, false);

		/**
		 * Load list view.
		 */
		listView = (ListView) view.findViewById(R.id.agenda_list);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.agenda_swipe_refresh);

		// Needs listView and refreshLayout already found.
		setupListeners();

		// Started after the views exist, because its listener can call scrollTo.
		mode.start();

		return view;
	}

	@Override
	public void onDestroyView() {
		mode.stop();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		mode.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mode.resume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (listView != null) {
			// Saved here and read back into pendingPosition by onCreateView.
			outState.putInt(POSITION_ARGUMENT, listView.getFirstVisiblePosition());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
				new IntentFilter("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
	}

	public final void setupListeners() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With no rows there is no line to inspect.
				if (adapter.getCount() == 0) {
					return;
				}

				/**
				 * Find the date line the first visible line belongs to.
				 */
				LineItem line = adapter.getLine(listView.getFirstVisiblePosition());
				// Undated tasks and their group have no date, so the next date line below names
				// them; a dated task uses the date line above it, and any other line is taken to
				// be a date line already.
				if ((line instanceof UndatedTaskGroup) || ((line instanceof TaskLineItem) && ((TaskLineItem) line).getTask().getDue() == null)) {
					while (!(line instanceof AgendaDateLine)) {
						line = line.getNext();
					}
				} else if (line instanceof TaskLineItem) {
					while (!(line instanceof AgendaDateLine)) {
						line = line.getPrevious();
					}
				}

				Date date = ((AgendaDateLine) line).getDate();
				// Birthday dates get the time zone offset added before they are formatted.
				if (line instanceof AgendaBirthdayLine) {
					date = DateTimeUtils.addTimeZoneOffset(date);
				}
				notifyListener(dayFormat.format(date).toUpperCase(), dateFormat.format(date), false);
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh loads the next chunk; the spinner is stopped by scrollTo or
				// onLoadFinished.
				mode.dataSource.loadNext();
			}
		});

		/**
		 * Set list view adapter.
		 */
		listView.setAdapter(adapter);
	}

	public void setSearchQuery(String text) {
		mode.dataSource.setQuery(text);
	}

	/**
	 * With saveScrollPosition false the count is an absolute position shown at the top; with true
	 * it is added to the first visible position, keeping its pixel offset, for example first
	 * visible 3 at -12px and count 10 gives position 13 at -12px.
	 */
	public final void scrollTo(int prevLinesCount, boolean saveScrollPosition) {
			int y = 0;
			int pos = 0;

			if (saveScrollPosition) {
				View firstView = listView.getChildAt(0);
				y = firstView == null ? 0 : firstView.getTop();
				pos = listView.getFirstVisiblePosition();
			}
			refreshLayout.setRefreshing(false);
			listView.setSelectionFromTop(pos + prevLinesCount, y);
	}
}
