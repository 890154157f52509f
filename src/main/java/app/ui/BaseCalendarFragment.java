package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.grid.BasePagerAdapter;

import ru.elvoro.organizer.DataChangedDetector;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.MonthNames;
import ru.elvoro.organizer.view.CalendarViewFragment;

/**
 * A paged calendar (month, text month, week, day): the pager over a {@link BasePagerAdapter}, the title of
 * the page shown, and the local broadcasts that move it: a day chosen in a grid (SELECT_DAY), the agenda
 * list moved to a day (ACTION_LOADER_ON_MOVED_TODAY), new data (ACTION_LOADER_ON_DATA_CHANGED).
 */
public abstract class BaseCalendarFragment<A extends BasePagerAdapter> extends CalendarViewFragment {
    public static final String SELECT_DAY_ACTION = "ru.elvoro.organizer.view.GridFragment.SELECT_DAY";
    public static final String SELECT_DAY_DATE_EXTRA = "ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE";
    public static final String MOVED_TODAY_ACTION = "ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY";
    private static final String SELECTED_DAY_KEY = "ru.elvoro.organizer.view.GridFragment.SELECTED_DAY";

    public PagerWrapper pager;
    public A adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SELECT_DAY_ACTION.equals(intent.getAction())) {
                adapter.setSelectedDay(intent.getLongExtra(SELECT_DAY_DATE_EXTRA, adapter.selectedDay.getTime()));
            } else if (MOVED_TODAY_ACTION.equals(intent.getAction())) {
                showDate(intent.getLongExtra(MOVED_TODAY_ACTION + "_DAY", System.currentTimeMillis()));
            } else {
                adapter.reload(context);
            }
        }
    };

    public void setupPager(A adapter, int loaderId, PagerWrapper pager, Bundle savedInstanceState) {
        this.adapter = adapter;
        this.pager = pager;
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);
        if (pager.isVertical) {
            pager.verticalPager.setSwipeEnabled(isSwipeEnabled());
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_DAY_KEY)) {
            adapter.setSelectedDay(savedInstanceState.getLong(SELECTED_DAY_KEY));
        }
        pager.setCurrentItem(BasePagerAdapter.START_POSITION, false);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageInfo();
            }
        });
    }

    public void initPager(A adapter, int loaderId, PagerWrapper pager, Bundle savedInstanceState) {
        setupPager(adapter, loaderId, pager, savedInstanceState);
    }

    /** Chooses the day (a time on it, local) and turns to its page. */
    public void showDate(long time) {
        final Date utcDay = DateTimeUtils.removeTimeZoneOffset(DateTimeUtils.startOfDay(new Date(time)));
        adapter.setSelectedDay(utcDay.getTime());
        pager.setCurrentItem(adapter.getPosition(utcDay.getTime() + DateUtils.DAY_IN_MILLIS / 2), false);
        updatePageInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter(SELECT_DAY_ACTION);
        filter.addAction(MOVED_TODAY_ACTION);
        filter.addAction(DataChangedDetector.ACTION_DATA_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        if (adapter != null) {
            adapter.reload(getActivity());
            updatePageInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingDay != null && adapter != null) {
            showDate(pendingDay);
            pendingDay = null;
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putLong(SELECTED_DAY_KEY, adapter.selectedDay.getTime());
        }
    }

    @Override
    public Date getSelectedDate() {
        return adapter == null ? null : adapter.getSelectedDay();
    }

    public Date getCurrentDate() {
        return pager == null ? null : adapter.getDate(pager.getCurrentItem());
    }

    /** The toolbar's title of the page shown; the page's start (midnight UTC of its date) is formatted as that local date. */
    public void updatePageInfo() {
        final Date date = getCurrentDate();
        if (date != null) {
            final Date localDate = DateTimeUtils.addTimeZoneOffset(date);
            notifyListener(formatDayTitle(localDate), formatDate(localDate), false);
        }
    }

    public String formatTitle(Date date) {
        return MonthNames.formatMonth(date);
    }

    public String formatDayTitle(Date date) {
        return formatTitle(date);
    }

    public String formatDate(Date date) {
        return new SimpleDateFormat("yyyy").format(date);
    }

    public boolean isVerticalPager() {
        return true;
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    public boolean isNonWorkingDay() {
        return false;
    }
}
