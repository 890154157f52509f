/*
 * Pages through weeks. Each page id is the timestamp of a week's first day, found by walking back
 * from today to DateUtils.getFirstDayOfWeek, and neighbouring ids are a fixed seven days apart.
 * Models come from WeekModels with the landscape flag, shown in a WeekView.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.Context;

import java.util.Calendar;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.model.GridModel;
import ru.elvoro.organizer.model.WeekModels;
import ru.elvoro.organizer.view.OrganizerView;
import ru.elvoro.organizer.view.WeekView;

public class WeekPagerAdapter extends GridPagerAdapter {

    private final boolean mIsLandscape;

    public WeekPagerAdapter(boolean isLandscape) {
        this.mIsLandscape = isLandscape;
        // the superclass built the first pages before this field was set: build them again
        initGrids(getPageId(getCurrentPageId(), -1), getPageId(getCurrentPageId(), 1));
    }

    @Override
    protected GridModel createModel(long page) {
        return WeekModels.create(page, mIsLandscape);
    }

    @Override
    protected long getPageId(long page, int offset) {
        return getPage(page, offset);
    }

    @Override
    public long getCurrentPageId() {
        return getCurrentPage();
    }

    @Override
    protected OrganizerView createView(Context context) {
        return new WeekView(context);
    }

    public static long getCurrentPage() {
        final int firstDayOfWeek = DateUtils.getFirstDayOfWeek();
        final Calendar date = DateUtils.getToday();
        // Steps back one day at a time, at most six steps; if today is Thursday and weeks start on
        // Monday, it steps back three days.
        while (date.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date.getTimeInMillis();
    }

    public static long getPage(long currentPage, int offset) {
        // One week is 7 × 86400000 = 604800000 ms, so offset -1 gives the previous week's start.
        // Being static, it can be called without an adapter.
        return currentPage + 86400000L * 7 * offset;
    }

}
