/*
 * Shows one day's agenda in a list. The selected date comes from saved state or from startDay.
 * loadDate stores it and starts or restarts loader 1, whose DayLoader builds AgendaData in the
 * background and hands it to the adapter through the callbacks. The receivers registered in
 * onResume all lead to loadDate, while the update receiver, active from onStart to onStop, only
 * redraws. Context menu selections are filtered by a marker on MainActivity, so only the fragment
 * that opened the menu handles them.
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
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.agenda.AgendaDayAdapter;
import ru.elvoro.organizer.model.agenda.AgendaHelper;
import ru.elvoro.organizer.model.agenda.AgendaItem;
import ru.elvoro.organizer.model.agenda.AgendaItemViewHolder;

public class AgendaDayFragment extends MainFragment {
    private ListView agendaList;
    private Date selectedDate;
    private final String selectedDateKey = "selected_date";
    private AgendaDayAdapter adapter;
    private MainActivity mainActivity;

    private LoaderManager.LoaderCallbacks<AgendaDayAdapter.AgendaData> loaderCallbacks = new LoaderManager.LoaderCallbacks<AgendaDayAdapter.AgendaData>() {

        @Override
        public Loader<AgendaDayAdapter.AgendaData> onCreateLoader(int id, Bundle args) {
            // The date comes from the current_date argument that loadDate always sets.
            return new DayLoader(getActivity(), new java.util.Date(args.getLong("current_date")));
        }

        @Override
        public void onLoadFinished(Loader<AgendaDayAdapter.AgendaData> loader, AgendaDayAdapter.AgendaData data) {
            swapLoaderData(loader,data);
        }

        public void swapLoaderData(final Loader<AgendaDayAdapter.AgendaData> loader, final AgendaDayAdapter.AgendaData data) {
            if (loader.getId() == 1) {
                adapter.swapData(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<AgendaDayAdapter.AgendaData> loader) {
            if (loader.getId() == 1) {
                // On reset the adapter is given null, which empties the list.
                adapter.swapData(null);
            }
        }
    };

    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The current date is reloaded, and a null date becomes today inside loadDate.
            loadDate(selectedDate);
        }
    };

    private final BroadcastReceiver movedToTodayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A missing extra gives time 0, which is then moved to the start of its day.
            Date next = DateUtils.startOfDay(new Date(i.getLongExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", 0)));
            loadDate(next);
        }
    };


    private final UpdateView updateView = new UpdateView() {
        @Override
        public void onUpdate() {
            adapter.notifyDataSetChanged();
        }
    };
    private final UpdateView.UpdateViewReceiver updateViewReceiver = new UpdateView.UpdateViewReceiver(updateView);


    private final BroadcastReceiver selectDayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The animation is scheduled before the date check, so it plays even when the extra is
            // missing (-1) and nothing is reloaded.
            agendaList.scheduleLayoutAnimation();
            long initialDateTime = i.getLongExtra("ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE", -1);
            if (initialDateTime != -1) {
                loadDate(new Date(initialDateTime));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("AgendaDayFragment.onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        adapter = new AgendaDayAdapter(getActivity());
        // A saved date takes priority over startDay. A negative or missing saved value leaves
        // selectedDate unchanged. startDay is cleared after use, so only the first view creation
        // applies it.
        if (savedInstanceState != null) {
            long date = savedInstanceState.getLong(selectedDateKey, -1);
            if (date >= 0) {
                selectedDate = new java.util.Date(date);
            }
        } else if (startDay != null) {
            selectedDate = DateUtils.startOfDay(new java.util.Date(startDay));
            startDay = null;
        }

        View fragmentView = inflater.inflate(R.layout.fragment_agenda_day, container, false);
        agendaList = (ListView) fragmentView.findViewById(R.id.fragment_calendar_agenda);
        agendaList.setAdapter(adapter);
        registerForContextMenu(agendaList);
        return fragmentView;
    }

    private void loadDate(Date selectedDate) {
        // A null date means today, as on a first resume with no saved state and no startDay.
        this.selectedDate = selectedDate == null ? DateUtils.today().getTime() : selectedDate;
        // The date is recorded even when the fragment is detached, so the next onResume loads it.
        if (isAdded() == false) return;
        Bundle args = new Bundle();
        args.putLong("current_date", this.selectedDate.getTime());
        LoaderManager lm = getLoaderManager();
        Loader<AgendaDayAdapter.AgendaData> loader = lm.getLoader(1);
        // The first call creates loader 1; later calls restart it so onCreateLoader builds a new
        // DayLoader with the new date. forceLoad is needed because an AsyncTaskLoader does not
        // start work on its own unless onStartLoading does so, and DayLoader does not.
        if (loader == null) {
            lm.initLoader(1, args, loaderCallbacks).forceLoad();
        } else {
            lm.restartLoader(1, args, loaderCallbacks).forceLoad();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo != null && mainActivity != null) {
            // Marks MainActivity so that onContextItemSelected can tell this fragment opened the
            // menu.
            mainActivity.titleListener = AgendaDayFragment.class.toString();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedDate != null) {
            outState.putLong(selectedDateKey, selectedDate.getTime());
        }
    }


    @Override
    public final boolean onContextItemSelected(android.view.MenuItem ctxitem) {
        if (mainActivity != null) {
            if (!AgendaDayFragment.class.toString().equals(mainActivity.titleListener)) {
                // Returning false passes the selection on to whichever fragment opened the menu.
                return false;
            }
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) ctxitem.getMenuInfo();
        if (info == null) {
            return super.onContextItemSelected(ctxitem);
        } else {
            boolean result;
            ListView list = agendaList;
            // Child views cover only the visible rows, so the adapter position is converted to a
            // child index. Example: first visible row 10, no headers, position 12 gives child 2. A
            // row that has scrolled away gives null and false.
            int firstPos = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
            int wantedChild = info.position - firstPos;
            if (list.getChildAt(wantedChild) == null) {
                result = false;
            } else {
                AgendaItemViewHolder holder = (AgendaItemViewHolder) list.getChildAt(wantedChild).getTag();
                result = ((AgendaItem) adapter.getItem(info.position)).onContextItemSelected(getActivity(), ctxitem, holder);
            }
            return result;
        }
    }

    private Context activityContext() {
        return getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This receiver lives from start to stop, longer than the resume-to-pause receivers, so
        // redraws still happen while paused.
        LocalBroadcastManager.getInstance(activityContext()).registerReceiver(updateViewReceiver, new IntentFilter("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activityContext()).unregisterReceiver(updateViewReceiver);
    }


    @Override
    public void onResume() {
        Logger.log("AgendaDayFragment.onResume");
        // Loading on every resume picks up changes that broadcasts delivered while the data
        // receivers were unregistered.
        loadDate(selectedDate);

        LocalBroadcastManager.getInstance(activityContext()).registerReceiver(dataChangedReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED")); //Data Changed
        LocalBroadcastManager.getInstance(activityContext()).registerReceiver(movedToTodayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
        IntentFilter filterSelectDay = new IntentFilter("ru.elvoro.organizer.view.GridFragment.SELECT_DAY");
        LocalBroadcastManager.getInstance(activityContext()).registerReceiver(selectDayReceiver, filterSelectDay);
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.log("AgendaDayFragment.onPause");
        LocalBroadcastManager.getInstance(activityContext()).unregisterReceiver(dataChangedReceiver);
        LocalBroadcastManager.getInstance(activityContext()).unregisterReceiver(movedToTodayReceiver);
        LocalBroadcastManager.getInstance(activityContext()).unregisterReceiver(selectDayReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.log("AgendaDayFragment.onDestroyView");
        super.onDestroyView();
    }


    /**
     * Each loader holds one fixed date. A new date always arrives through a new DayLoader created
     * by restartLoader.
     */
    private static class DayLoader extends AsyncTaskLoader<AgendaDayAdapter.AgendaData> {
        private final Date date;

        public DayLoader(Context context, Date date) {
            super(context);
            this.date = date;
        }

        @Override
        public AgendaDayAdapter.AgendaData loadInBackground() {
            return buildData();
        }

        public AgendaDayAdapter.AgendaData buildData() {
            AgendaDayAdapter.AgendaData data = new AgendaDayAdapter.AgendaData();
            AgendaHelper.fillItems(data.items, date);
            return data;
        }

    }
}
