/*
 * Shows month pages as a TextMonthView, keeping month paging and models from
 * MonthGridPagerAdapter.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.Context;

import ru.elvoro.organizer.view.OrganizerView;

public class TextMonthPagerAdapter extends MonthGridPagerAdapter {

    public TextMonthPagerAdapter() {
        super();
    }

    @Override
    protected OrganizerView createView(Context context) {
        return new TextMonthView(context);
    }

}
