/*
 * Month-stepped pager whose pages are MonthGridView instances; start date, month steps and grid
 * building are inherited from AbstractPagerAdapter.
 */
package app.calendar.grid;

import android.content.Context;

import agenda.DateFormatSettings;

import app.ui.AbstractCalendarView;

public class MonthGridAdapter extends AbstractPagerAdapter {


    public MonthGridAdapter(DateFormatSettings settings) {
        super(settings, 0);
    }

    public MonthGridAdapter(DateFormatSettings settings, int unused) {
        super(settings, 0);
    }

    @Override
    public AbstractCalendarView createView(Context context) {
        return new MonthGridView(context);
    }

}
