/*
 * Shows the agenda lines for one selected day in a list, loading them off the UI thread with
 * loader id 1 and handing each result to a DrawerAdapter. The selected day can change through
 * local broadcasts (data changed, moved to today, a day picked in the grid) and on resume. Each of
 * these goes through scheduleLoad, which waits 200 ms on a Handler and then restarts or starts the
 * loader for that day. The selected day is kept in the saved instance state, and on a fresh view
 * the inherited pendingDay seeds it once. The day receivers are registered in onResume and removed
 * in onPause, while the view-update receiver spans onStart to onStop.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import app.agenda.AgendaList;
import app.agenda.DrawerAdapter;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.CalendarViewFragment;

public class AgendaDayFragment extends CalendarViewFragment {
    public DrawerAdapter adapter;
    public ListView listView;
    /**
     * Bundle key that carries the day, in milliseconds, from scheduleLoad into onCreateLoader.
     */
    public static final String CURRENT_DATE_KEY = "current_date";
    /**
     * Instance-state key for selectedDate; onCreateView reads it with -1 as the "absent" default.
     */
    public final String selectedDateKey = "selected_date";
    /**
     * Null until state is restored or a scheduled load runs; scheduleLoad replaces null with today
     * in UTC.
     */
    public Date selectedDate;
    /**
     * Bound to the looper of the thread that builds the fragment; in the shown code it is used
     * only to delay and coalesce scheduleLoad calls.
     */
    public final Handler handler = new Handler();

    /**
     * Only loader id 1 is created, so finish and reset ignore any other id; onCreateLoader ignores
     * its id and needs args holding CURRENT_DATE_KEY.
     */
    public final LoaderManager.LoaderCallbacks<DrawerAdapter.DrawerData> loaderCallbacks = new LoaderManager.LoaderCallbacks<DrawerAdapter.DrawerData>() {
        @Override
        public void onLoadFinished(final Loader<DrawerAdapter.DrawerData> loader, final DrawerAdapter.DrawerData data) {
            if (loader.getId() == 1) {
                getAdapter(AgendaDayFragment.this).setData(data);
            }
        }

        @Override
        public Loader<DrawerAdapter.DrawerData> onCreateLoader(final int id, final Bundle args) {
            // Each DayLoader keeps the date it was built with, so showing another day needs
            // restartLoader rather than a reused loader.
            return new DayLoader(getActivity(), new Date(args.getLong(CURRENT_DATE_KEY)));
        }

        @Override
        public void onLoaderReset(final Loader<DrawerAdapter.DrawerData> loader) {
            if (loader.getId() == 1) {
                // Clearing the data on reset stops the list from showing results of a loader that
                // no longer exists.
                getAdapter(AgendaDayFragment.this).setData(null);
            }
        }
    };


    /**
     * Static accessors through which the anonymous callbacks and receivers read and write fragment
     * state.
     */
    public static DrawerAdapter getAdapter(AgendaDayFragment fragment) {
        return fragment.adapter;
    }

    public static ListView getListView(AgendaDayFragment fragment) {
        return fragment.listView;
    }

    public static Date getSelectedDate(AgendaDayFragment fragment) {
        return fragment.selectedDate;
    }

    public static LoaderManager.LoaderCallbacks getLoaderCallbacks(AgendaDayFragment fragment) {
        return fragment.loaderCallbacks;
    }

    public static void setSelectedDate(AgendaDayFragment fragment, Date selectedDate) {
        fragment.selectedDate = selectedDate;
    }

    /**
     * Goes through scheduleLoad, so it is delayed and coalesced like every other reload.
     */
    public static void loadDay(AgendaDayFragment fragment, Date day) {
        fragment.scheduleLoad(day);
    }

    /**
     * Builds a fresh DrawerData for its fixed date; caching and redelivery come from
     * CachedResultLoader, and the overrides here forward to it.
     */
    public static class DayLoader extends CachedResultLoader<DrawerAdapter.DrawerData> {
        public final Date date;

        public DayLoader(final Context context, final Date date) {
            super(context, 0);
            this.date = date;
        }

        @Override
        public void deliverResult(final DrawerAdapter.DrawerData data) {
            super.deliverResult(data);
        }

        @Override
        public DrawerAdapter.DrawerData loadInBackground() {
            // A new DrawerData per load keeps an already delivered result from being changed by a
            // later load.
            final DrawerAdapter.DrawerData result = new DrawerAdapter.DrawerData();
            AgendaList.collectAfter(result.lines, date);
            return result;
        }

        @Override
        public void onCanceled(final DrawerAdapter.DrawerData data) {
            super.onCanceled(data);
        }

        @Override
        public void deliverCancellation() {
            super.deliverCancellation();
        }

        @Override
        public boolean onCancelLoad() {
            return super.onCancelLoad();
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        @Override
        public void onStartLoading() {
            super.onStartLoading();
        }

        @Override
        public void onStopLoading() {
            // Stopping cancels any load in progress, the same as the base class does.
            cancelLoad();
        }
    }


    public final BroadcastReceiver dayChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reloads the day already shown; if none is set yet, scheduleLoad falls back to today.
            scheduleLoad(getSelectedDate(AgendaDayFragment.this));
        }
    };

    public final BroadcastReceiver movedTodayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra gives time 0; the millisecond value goes through
            // removeTimeZoneOffset before the day is loaded.
            final Date date = DateTimeUtils.removeTimeZoneOffset(new Date(intent.getLongExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", 0)));
            loadDay(AgendaDayFragment.this, date);
        }
    };

    /**
     * Redraws the current rows without reloading them.
     */
    public final ViewUpdateListener adapterNotifier = new ViewUpdateListener() {
        @Override
        public void onViewUpdate() {
            getAdapter(AgendaDayFragment.this).notifyDataSetChanged();
        }
    };

    /**
     * Wraps adapterNotifier; registered in onStart and removed in onStop.
     */
    public final ViewUpdateListener.UpdateReceiver updateReceiver = new ViewUpdateListener.UpdateReceiver(adapterNotifier);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A new adapter per view has no rows until the loader delivers.
        adapter = new DrawerAdapter(getActivity());
        if (savedInstanceState != null) {
            // -1 marks "not saved", and since the test is >= 0, a negative (pre-1970) time is also
            // ignored.
            final long time = savedInstanceState.getLong(selectedDateKey, -1);
            if (time >= 0) {
                selectedDate = new Date(time);
            }
        }
        else if (pendingDay != null) {
            selectedDate = DateTimeUtils.removeTimeZoneOffset(new Date(pendingDay));
            pendingDay = null;
        }
        final View layout = inflater.inflate(R.layout.fragment_agenda_day, container, false);
        listView = layout.findViewById(R.id.fragment_calendar_agenda);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Removes exactly the three receivers that onResume registers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dayChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(movedTodayReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selectDayReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reloads the restored day, or today when selectedDate is null, each time the fragment
        // resumes.
        scheduleLoad(selectedDate);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dayChangedReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(movedTodayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
        final IntentFilter filter = new IntentFilter("ru.elvoro.organizer.view.GridFragment.SELECT_DAY");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selectDayReceiver, filter);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is saved when no day was chosen, so a restore leaves selectedDate null and
        // onResume picks today.
        if (selectedDate != null) {
            bundle.putLong(selectedDateKey, selectedDate.getTime());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lives from start to stop, longer than the pause/resume receivers, so the list can redraw
        // while visible but paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Coalesces reloads. Each call drops every pending message on the handler and posts a new load
     * 200 ms later. For example, three day picks 50 ms apart load only the last day, 200 ms after
     * the third pick.
     */
    public final void scheduleLoad(final Date day) {
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                // The date is stored even if the fragment is no longer added; only the loader work
                // is skipped then.
                setSelectedDate(AgendaDayFragment.this, day == null ? DateTimeUtils.getTodayUtcCalendar().getTime() : day);
                // The runnable can still fire after onPause or detaching, because pending handler
                // callbacks are not removed there.
                if (isAdded()) {
                    final Bundle bundle = new Bundle();
                    bundle.putLong(CURRENT_DATE_KEY, getSelectedDate(AgendaDayFragment.this).getTime());
                    LoaderManager loaderManager = getLoaderManager();
                    // An existing loader is restarted so a new DayLoader is made for the new day;
                    // initLoader would keep the old loader and its old date. forceLoad starts the
                    // query at once even if a cached result exists.
                    Loader<Object> loader = loaderManager.getLoader(1);
                    if (loader != null) {
                        loaderManager.restartLoader(1, bundle, getLoaderCallbacks(AgendaDayFragment.this)).forceLoad();
                    } else {
                        loaderManager.initLoader(1, bundle, getLoaderCallbacks(AgendaDayFragment.this)).forceLoad();
                    }
                }
            }
        };
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(load, 200);
    }

    public final BroadcastReceiver selectDayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ListView lv = getListView(AgendaDayFragment.this);
            // Queues the list's layout animation before the extra is checked, so it runs even when
            // no day is given.
            lv.scheduleLayoutAnimation();
            final long dayMilliseconds = intent.getLongExtra("ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE", -1);
            // -1 means the broadcast carried no day, and then nothing is reloaded.
            if (dayMilliseconds != -1) {
                scheduleLoad(new Date(dayMilliseconds));
            }
        }
    };

    /**
     * Keeps the last delivered result. On start it redelivers that result and queries again only
     * if content changed or nothing is cached.
     */
    public static abstract class CachedResultLoader<D> extends AsyncTaskLoader<D> {
        public D cachedResult;

        public CachedResultLoader(final Context context) {
            super(context);
        }

        /* Runs on the UI thread */
        @Override
        public void deliverResult(final D data) {
            if (isReset()) {
                // An async query came in while the loader is stopped
                return;
            }
            // The cache is filled before delivery so a later start can redeliver without a new
            // query.
            cachedResult = data;
            super.deliverResult(data);
        }

        @Override
        public void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            // With the cache empty, the next onStartLoading is forced to load.
            cachedResult = null;
        }

        @Override
        public void onStartLoading() {
            if (cachedResult != null) {
                deliverResult(cachedResult);
            }
            // Trace: on the first start the cache is null, so it loads. On a restart with no
            // content change, the cached data is delivered and nothing loads. After a content
            // change, the cached data is delivered and a new load follows.
            if (takeContentChanged() || cachedResult == null) {
                forceLoad();
            }
        }

        @Override
        public void onStopLoading() {
            cancelLoad();
        }

        public CachedResultLoader(final Context context, final int id) {
            super(context);
        }
    }
}
