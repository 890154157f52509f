/*
 * Shows a scrollable agenda of date headers, entries and dividers, fed by a background loader and
 * kept current by local broadcasts. On attach, a mode object is chosen from the arguments. The
 * normal mode wraps the default agenda helper and follows "moved to today" broadcasts. The search
 * mode builds its own helper over the calendars and task lists and reloads it when tasks or events
 * change. onCreateView builds the adapter, starts or restarts the loader and wires the
 * pull-to-refresh list; each finished load swaps in the new data and places the list once, from a
 * start day, a saved position or the load's offset. While scrolling, the title follows the date of
 * the first visible row, and list positions are shifted by one for the header row.
 */
package ru.elvoro.organizer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.CalendarStore;
import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Holder;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.AgendaOptions;
import ru.elvoro.organizer.model.Calendar2;
import ru.elvoro.organizer.model.CalendarSet;
import ru.elvoro.organizer.model.TaskList;
import ru.elvoro.organizer.model.agenda.AgendaAdapter;
import ru.elvoro.organizer.model.agenda.AgendaHelper;
import ru.elvoro.organizer.model.agenda.AgendaItem;
import ru.elvoro.organizer.model.agenda.AgendaItemType;
import ru.elvoro.organizer.model.agenda.AgendaItemViewHolder;
import ru.elvoro.organizer.model.agenda.AgendaListener;
import ru.elvoro.organizer.model.agenda.AllDayItem;
import ru.elvoro.organizer.model.agenda.DateItem;
import ru.elvoro.organizer.model.agenda.DividerItem;
import ru.elvoro.organizer.model.agenda.EntryItem;
import ru.elvoro.organizer.model.agenda.HeaderItem;
import ru.elvoro.organizer.model.data.DataStore;

public class AgendaFragment extends MainFragment implements UpdateView {
    /**
     * Id of the single list loader; the callbacks ignore results from any other id.
     */
    private static final int LOADER_LIST_ID = 2;

    /**
     * Shared by onCreateView and the search listener, so both start or restart the same loader
     * with the same callbacks.
     */
    private final LoaderManager.LoaderCallbacks<AgendaAdapter.AgendaData> loaderCallbacks;
    private AgendaAdapter adapter;
    private Context context;
    /**
     * Start position for the first non-empty load: -1 means a fresh start that scrolls to the
     * load's offset, a value above 0 is a saved first-visible row, and -2 means it was already
     * applied or nothing was saved.
     */
    private int startPosition = -1;
    private final UpdateView.UpdateViewReceiver updateReceiver = new UpdateViewReceiver(this);
    /**
     * Together with dayMonthFormat, builds the two-part title in onScroll, for example the weekday
     * name and "5 March".
     */
    private final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE");
    private final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMMM");

    /**
     * Set in onAttach before any view or loader exists; every lifecycle hook below delegates to
     * it.
     */
    private AgendaMode mode;

    {
        loaderCallbacks = new LoaderManager.LoaderCallbacks<AgendaAdapter.AgendaData>() {
            // Line count carried in the restart bundle by the search listener; used only when the
            // finished load reports no count of its own.
            private Integer prevLinesCount = null;

            @Override
            public Loader<AgendaAdapter.AgendaData> onCreateLoader(int i, Bundle bundle) {
                Logger.log(AgendaFragment.this, "onCreateLoader");
                prevLinesCount = null;
                if (bundle != null) {
                    // A missing key yields the -1 default, which is mapped back to null so it is
                    // never used as a count.
                    prevLinesCount = bundle.getInt("ru.elvoro.organizer.view.AgendaFragment.COUNT_PREV_LINES", -1);
                    if (prevLinesCount == -1) prevLinesCount = null;
                }
                // The loader reads from the current mode's helper, which is why the mode must be
                // set before the first load.
                return new AgendaLoader(getActivity(), mode.agenda);
            }

            @Override
            public void onLoadFinished(Loader<AgendaAdapter.AgendaData> loader, AgendaAdapter.AgendaData data) {
                if (loader.getId() == LOADER_LIST_ID) {
                    Logger.log(AgendaFragment.this, "onLoaderFinished");
                    // The data is swapped before any positioning, so setSelectionFromTop works on
                    // the new rows.
                    adapter.swapData(data);

                    // A count taken from the data-changed broadcast wins over the bundle count.
                    // With changeCurrentPosition true, the current first visible row is moved down
                    // by that many rows and keeps its top offset.
                    if (data.count > 0) {
                        setListPosition(data.count, true);
                    } else if (prevLinesCount != null) {
                        setListPosition(prevLinesCount, true);
                    }
                    prevLinesCount = null;

                    // Initial placement waits for a non-empty load; an empty load leaves startDay
                    // and startPosition for the next one.
                    if (data.items.length > 0) {
                        // A requested start day (milliseconds) wins over any saved position; the
                        // helper is asked to move to that day.
                        if (startDay != null) {
                            mode.agenda.moveToDay(DateUtils.toCalendar(new Date(startDay)));
                        } else if (startPosition > 0) {
                            setListPosition(startPosition, false);
                        } else if (startPosition == -1 && data.offset >= 0) {
                            int i = data.offset;
                            if (!AppSettings.isScrollToCurrentItem()) {
                                // step back to the nearest header unless a divider comes first
                                int j = data.offset;
                                // Example: offset 5 with a header at 3 and nothing between gives
                                // position 3; if a divider sits at 4, the walk stops there and the
                                // position stays 5.
                                while (--j >= 0) {
                                    AgendaItem item = data.items[j];
                                    if (item instanceof HeaderItem) {
                                        i = j;
                                        break;
                                    }
                                    if (item instanceof DividerItem) {
                                        break;
                                    }
                                }
                            }
                            setListPosition(i, false);
                        }

                        // Cleared so later reloads keep the user's scroll instead of jumping back
                        // to the start.
                        startDay = null;
                        startPosition = -2;  // start position already applied
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<AgendaAdapter.AgendaData> loader) {
                if (loader.getId() == LOADER_LIST_ID) {
                    Logger.log(AgendaFragment.this, "onLoaderReset");
                    // Releases the adapter's hold on the old data when the loader is reset.
                    adapter.swapData(null);
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        Bundle arguments = getArguments();
        // Only a true search flag in the arguments selects search mode; no arguments, or no flag,
        // give normal mode.
        if (arguments != null && arguments.getBoolean("ru.elvoro.organizer.view.AgendaFragment.SEARCH_MODE_ARGUMENT", false)) {
            mode = new SearchAgendaMode();
        } else {
            mode = new NormalAgendaMode();
        }

        super.onAttach(activity);
        // Normal mode casts the activity to MainActivity here, so that mode needs that host.
        mode.attachActivity(activity);
    }

    private PullToRefreshListView pullToRefreshList;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        adapter = new AgendaAdapter(getActivity(), mode.agenda);

        // A fresh start gets -1 (scroll to offset); a restored one gets the saved adapter index,
        // or -2 if none was saved.
        if (savedInstanceState == null) {
            startPosition = -1;
        } else {
            startPosition = savedInstanceState.getInt("ru.elvoro.organizer.view.AgendaFragment.POSITION", -2);
        }
        Logger.log(this, "onCreateView, is to start position " + startPosition);

        LoaderManager loaderManager = getLoaderManager();
        Loader<AgendaAdapter.AgendaData> loader = loaderManager.getLoader(LOADER_LIST_ID);
        // Either way a load is forced at once for the new adapter; restartLoader replaces a loader
        // left from an earlier view.
        if (loader == null) {
            loaderManager.initLoader(LOADER_LIST_ID, null, loaderCallbacks).forceLoad();
        } else {
            loaderManager.restartLoader(LOADER_LIST_ID, null, loaderCallbacks).forceLoad();
        }

        // Kept for the broadcast registrations in onStart, onStop and the modes.
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_agenda, container, false);
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Registered on the inner ListView, whose positions count the header row; hence the minus
        // one in the menu handlers.
        registerForContextMenu(pullToRefreshList.getRefreshableView());

        initListView();
        // In search mode this adds the helper listener and change receivers, undone in
        // onDestroyView.
        mode.onViewCreated();

        return view;
    }

    @Override
    public void onDestroyView() {
        mode.onViewDestroyed();
        super.onDestroyView();
    }

    /**
     * Forwarded to the current mode's helper.
     */
    public void setFilter(String filter) {
        mode.agenda.setFilter(filter);
    }

    private void initListView() {
        pullToRefreshList.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty adapter has no date item to take a title from.
                if (adapter.getCount() == 0) return;
                // Turns the list position into an adapter index by removing the header row; when
                // the header itself is first visible (-1), the first item is used.
                int position = ((ListView)pullToRefreshList.getRefreshableView()).getFirstVisiblePosition() - 1;
                if (position == -1) {
                    position = 0;
                }
                AgendaItem item = adapter.get(position);
                // Headers and entries without a parent take the nearest date item before them;
                // entries with a parent take the next date item after them.
                if (item instanceof HeaderItem || (item instanceof EntryItem && ((EntryItem) item).getEntry().getParent() == null)) {
                    while (!(item instanceof DateItem)) item = item.previous();
                } else if (item instanceof EntryItem) {
                    while (!(item instanceof DateItem)) item = item.next();
                }
                Date date = ((DateItem)item).getDate();
                // All-day items pass their date through DateUtils.normalizeDate before formatting.
                if (item instanceof AllDayItem) {
                    date = DateUtils.normalizeDate(date);
                }
                updateTitle(dayNameFormat.format(date), dayMonthFormat.format(date), false);
            }
        });
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is closed later by onRefreshComplete in setListPosition,
                // when a result is placed.
                mode.agenda.refresh();
            }
        });

        pullToRefreshList.getRefreshableView().setAdapter(adapter);
    }

    /**
     * Moves the list to an adapter position. With changeCurrentPosition, the position becomes
     * relative to the first visible row and keeps the top of child 1; for example, first visible
     * 10 and position 3 give setSelectionFromTop(14, that top). Otherwise the row is placed at the
     * top with offset 0.
     */
    private void setListPosition(int position, boolean changeCurrentPosition) {
        ListView listView = pullToRefreshList.getRefreshableView();
        int shifting = 0;
        int selection = 0;
        if (changeCurrentPosition){
            // The top offset of the second visible child is kept as the new selection's offset.
            View view = listView.getChildAt(1);
            if (view != null) selection = view.getTop();
            shifting = listView.getFirstVisiblePosition();
            Logger.log("AgendaFragment.setListPosition, shifting=" + shifting);
        }
        // Every placement also ends a pending pull-to-refresh.
        pullToRefreshList.onRefreshComplete();
        position += shifting + 1;        // 1 for header
        Logger.log("AgendaFragment.setListPosition.setSelectionFromTop: position=" + position + ", top=" + selection);
        listView.setSelectionFromTop(position, selection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pullToRefreshList != null) {
            // Saved as an adapter index (first visible minus the header row) and read back in
            // onCreateView.
            outState.putInt("ru.elvoro.organizer.view.AgendaFragment.POSITION", pullToRefreshList.getRefreshableView().getFirstVisiblePosition() - 1);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menuInfo != null) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Only NORMAL items add their own menu; the mode hook runs for any item.
            AgendaItem agendaItem = (AgendaItem) adapter.getItem(adapterContextMenuInfo.position - 1);
            if (agendaItem.getType() == AgendaItemType.NORMAL) {
                int contextMenuId = agendaItem.getContextMenuRes();
                getSupportActivity().getMenuInflater().inflate(contextMenuId, menu);
                agendaItem.prepareContextMenu(menu);
            }
            // Normal mode records this fragment as the menu owner on the activity, which
            // consumeMenuSelection checks later.
            mode.prepareMenu();
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // null means "continue"; normal mode returns false when another owner is recorded, leaving
        // the selection to that owner.
        Boolean consumedResult = mode.consumeMenuSelection();
        if (consumedResult != null) {
            return consumedResult;
        }
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) {
			return super.onContextItemSelected(item);
        }
        ListView l = this.pullToRefreshList.getRefreshableView();
        // Maps the adapter position to a visible child index; for example, menu position 12, first
        // visible 8 and one header give 12-1-(8-1)=4.
        final int itemIndex = menuInfo.position - 1 - (l.getFirstVisiblePosition() - l.getHeaderViewsCount());
        final View view = l.getChildAt(itemIndex);
        // The row was scrolled out of view after the menu opened, so there is no view holder to
        // act on.
        if (view == null) {
			return false;
        }
        final AgendaItemViewHolder viewHolder = (AgendaItemViewHolder) view.getTag();

        AgendaItem agendaItem = (AgendaItem) adapter.getItem(menuInfo.position - 1);

        return agendaItem.onMenuItemSelected(getActivity(), item, viewHolder);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The update broadcast reaches updateReceiver only between onStart and onStop.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        // Mode receivers are active only between onResume and onPause.
        mode.startListening();
        super.onResume();
    }

    @Override
    public void onPause() {
        mode.stopListening();
        super.onPause();
    }

    @Override
    public void notifyDataChanged() {
        // Redraws the current rows without starting a new load.
        adapter.notifyDataSetChanged();
    }

    /**
     * Hooks default to no-ops and consumeMenuSelection to "not decided"; each subclass sets agenda
     * in its constructor and overrides only what it needs.
     */
    private abstract class AgendaMode{
        public AgendaHelper agenda;

        public void attachActivity(Activity activity) {

        }

        public void prepareMenu() {

        }

        public Boolean consumeMenuSelection() {
            return null;
        }

        public void onViewCreated() {

        }

        public void onViewDestroyed() {

        }

        public void startListening() {

        }

        public void stopListening() {

        }
    }

    private class NormalAgendaMode extends AgendaMode {
        private MainActivity activity;

        public NormalAgendaMode() {
            agenda = AgendaHelper.getDefault();
        }

        private final BroadcastReceiver movedToTodayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The offset from the broadcast is applied directly, with 0 if the extra is
                // absent.
                final int position = intent.getIntExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY_POSITION", 0);
                setListPosition(position, false);
            }
        };

        @Override
        public void attachActivity(Activity activity) {
            super.attachActivity(activity);
            this.activity = (MainActivity)activity;
        }

        @Override
        public void prepareMenu() {
            super.prepareMenu();
            activity.contextMenuOwner = AgendaFragment.class.toString();
        }

        @Override
        public void startListening() {
            super.startListening();
            LocalBroadcastManager.getInstance(context).registerReceiver(movedToTodayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
        }

        @Override
        public void stopListening() {
            super.stopListening();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(movedToTodayReceiver);
        }

        @Override
        public Boolean consumeMenuSelection() {
            // Compared by the class string stored in prepareMenu; false stops handling, and null
            // lets the fragment handle the item.
            if (!AgendaFragment.class.toString().equals(activity.contextMenuOwner)) {
                return false;
            }
            return null;
        }
    }

    private class SearchAgendaMode extends AgendaMode {

        private final BroadcastReceiver tasksChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                agenda.reload();
            }
        };

        private final BroadcastReceiver eventsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                agenda.reload();
            }
        };

        private final AgendaListener searchListener = new AgendaListener() {
            @Override
            public void onDataChanged(int prevCount) {
                Logger.log(AgendaFragment.this, "search onDataChanged");
                Bundle bundle = new Bundle();
                bundle.putInt("ru.elvoro.organizer.view.AgendaFragment.COUNT_PREV_LINES", prevCount);
                getLoaderManager().restartLoader(LOADER_LIST_ID, bundle, loaderCallbacks).forceLoad();
            }

            @Override
            public void onMovedToDay(Calendar day, int offset) {
                Logger.log(AgendaFragment.this, "search onMovedToDay");
                // The offset from the helper is applied as an absolute position, without keeping
                // the current scroll.
                setListPosition(offset, false);
            }
        };

        public SearchAgendaMode() {
            // Calendars and task lists are read once, when the mode is constructed.
            final Iterable<Calendar2> calendarStore = CalendarStore.getCalendars();
            List<Calendar2> calendars = new ArrayList<Calendar2>();
            for (Calendar2 calendar : calendarStore) {
                calendars.add(calendar);
            }
            List<TaskList> taskListsList = DataStore.getInstance().getTaskLists();
            // Collects the id of each task list returned by DataStore.
            Long[] tasks = new Long[taskListsList.size()];
            for (int i = 0; i < tasks.length; i++) {
                tasks[i] = taskListsList.get(i).getId();
            }
            agenda = AgendaHelper.create(new CalendarSet(calendars), DataStore.forTaskLists(tasks), new AgendaOptions(), true, new AgendaHelper.Range(60), true, false, 15, 30, "");
        }

        @Override
        public void onViewCreated() {
            super.onViewCreated();

            // The listener and both receivers are removed in onViewDestroyed; either change
            // broadcast reloads the helper.
            agenda.addListener(searchListener);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AgendaFragment.this.context);
            IntentFilter intentFilterTasks = new IntentFilter("ru.elvoro.organizer.tasks.changed");
            localBroadcastManager.registerReceiver(tasksChangedReceiver, intentFilterTasks);
            IntentFilter intentFilterEvent = new IntentFilter("ru.elvoro.organizer.events.changed");
            localBroadcastManager.registerReceiver(eventsChangedReceiver, intentFilterEvent);
        }

        @Override
        public void onViewDestroyed() {
            super.onViewDestroyed();

            agenda.removeListener(searchListener);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AgendaFragment.this.context);
            localBroadcastManager.unregisterReceiver(tasksChangedReceiver);
            localBroadcastManager.unregisterReceiver(eventsChangedReceiver);
        }
    }

    /**
     * Static, so it holds no fragment reference; it reads the helper on a background thread and
     * reloads on the data-changed broadcast.
     */
    private static class AgendaLoader extends AsyncTaskLoader<AgendaAdapter.AgendaData> {
        private static int instanceCount = 0;
        private final AgendaHelper dataSource;
        private BroadcastReceiver dataChangedReceiver = null;
        private AgendaAdapter.AgendaData result = null;
        private int prevReadingCountLines = 0;
        private final int loaderId;


        public AgendaLoader(Context context, AgendaHelper dataSource) {
            super(context);
            // A static counter numbers loaders, and the number is used only in logs.
            loaderId = instanceCount++;
            this.dataSource = dataSource;
        }

        public AgendaAdapter.AgendaData loadAgenda() {
            if (isAbandoned()) {
                Logger.log(AgendaFragment.class, "loader abandoned");
            }
            // Holders act as out-parameters that dataSource.load fills with the offset and items.
            Holder<Integer> mOffsetHolder = new Holder<Integer>(null);
            Holder<AgendaItem[]> mResultHolder = new Holder<AgendaItem[]>(null);
            dataSource.load(mOffsetHolder, mResultHolder);
            result = new AgendaAdapter.AgendaData();
            result.items = mResultHolder.get();
            result.offset = mOffsetHolder.get();
            // The broadcast's line count is read and reset under the same lock as the receiver's
            // write, so each count reaches one load only.
            synchronized (this) {
                result.count = prevReadingCountLines;
                prevReadingCountLines = 0;
            }
            Logger.log(AgendaFragment.class, "loadInBackground, size=" + result.items.length + ", prevLines=" + result.count + ", mLoaderId=" + loaderId);
            return result;
        }

        @Override
        public AgendaAdapter.AgendaData loadInBackground() {
            return loadAgenda();
        }

        @Override
        protected void onStartLoading() {
            // Created once and kept until onReset, so a stop and start does not register it twice.
            if (dataChangedReceiver == null) {
                dataChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        synchronized (AgendaLoader.this) {
                            prevReadingCountLines = intent.getIntExtra("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED_PREV_READING_COUNT_LINES", 0);
                        }
                        Logger.log(AgendaFragment.class, "mOnDataChangedReceiver, mLoaderId=" + loaderId + ", mPrevReadingCountLines=" + prevReadingCountLines);
                        // Loader behavior: reloads now if started; otherwise it marks the content
                        // changed for takeContentChanged.
                        onContentChanged();
                    }
                };
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(dataChangedReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED"));
            }
            // Loads at once if a change came in while stopped.
            if (takeContentChanged()) {
                forceLoad();
            }
            super.onStartLoading();
        }

        @Override
        protected void onReset() {
            if (dataChangedReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataChangedReceiver);
                // Nulled so a later start registers a fresh receiver.
                dataChangedReceiver = null;
            }
            super.onReset();
        }
    }
}
