/*
 * Shows month pages in a SimpleMonthView, handing each new view the adapter's shared selected-day
 * Date, the same object setSelectedDay mutates.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.Context;

import ru.elvoro.organizer.view.OrganizerView;

public class SimpleMonthPagerAdapter extends MonthGridPagerAdapter {

    public SimpleMonthPagerAdapter() {
        super();
    }

    @Override
    protected OrganizerView createView(Context context) {
        SimpleMonthView view = new SimpleMonthView(context);
        view.setSelectedDay(getSelectedDay());
        return view;
    }
}
