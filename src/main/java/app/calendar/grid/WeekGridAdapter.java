/*
 * Month-stepped pager whose pages are WeekGridView instances. Each new view is given the adapter's
 * current selected day when it is created, so new pages carry the same selection.
 */
package app.calendar.grid;

import android.content.Context;

import agenda.DateFormatSettings;

import app.ui.AbstractCalendarView;

public class WeekGridAdapter extends AbstractPagerAdapter {

    public WeekGridAdapter(DateFormatSettings settings) {
        super(settings, 0);
    }

    public WeekGridAdapter(DateFormatSettings settings, int unused) {
        super(settings, 0);
    }


    @Override
    public AbstractCalendarView createView(Context context) {
        final AbstractCalendarView v = new WeekGridView(context, null);
        v.setSelectedDay(getSelectedDay());
        return v;
    }

}
