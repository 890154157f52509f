/*
 * Pages through single days. Each page id is a millisecond timestamp; the current page comes from
 * DateUtils.getToday, and neighbouring ids are exactly 86400000 ms apart. Each page gets a
 * DayModels model built with the orientation given to the constructor, shown in a DayView.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.Context;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.model.DayModels;
import ru.elvoro.organizer.model.GridModel;
import ru.elvoro.organizer.model.Orientation;
import ru.elvoro.organizer.view.DayView;
import ru.elvoro.organizer.view.OrganizerView;

public class DayPagerAdapter extends GridPagerAdapter {

    private final Orientation mOrientation;

    public DayPagerAdapter(final Orientation orientation) {
        this.mOrientation = orientation;
        // the superclass built the first pages before this field was set: build them again
        initGrids(getPageId(getCurrentPageId(), -1), getPageId(getCurrentPageId(), 1));
    }

    @Override
    protected GridModel createModel(long page) {
        return DayModels.create(page, mOrientation);
    }

    @Override
    protected long getPageId(long page, int offset) {
        // Fixed 24-hour step, so offset -1 from today's id gives 86400000 ms earlier and offset 2
        // gives 172800000 ms later.
        return page + 86400000L * offset;
    }

    @Override
    public long getCurrentPageId() {
        return DateUtils.getToday().getTimeInMillis();
    }

    @Override
    protected OrganizerView createView(Context context) {
        return new DayView(context);
    }
}
