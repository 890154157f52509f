/*
 * Base for pagers that step by whole months. The first page starts on the first day of the current
 * month, and each step adds months through DateTimeUtils.addMonths. Every page's grid is built
 * from its start time, the current theme colours and the shared date settings, so subclasses only
 * need to supply the view.
 */
package app.calendar.grid;

import agenda.CalendarEventItem;
import agenda.DateFormatSettings;
import agenda.EventGrid;

import app.core.ThemeColors;

import ru.elvoro.organizer.DateTimeUtils;

public abstract class AbstractPagerAdapter extends BasePagerAdapter {


    public AbstractPagerAdapter(DateFormatSettings settings) {
        super(settings);
    }

    public AbstractPagerAdapter(DateFormatSettings settings, int unused) {
        super(settings);
    }

    @Override
    public EventGrid createGrid(long startTime) {
        return CalendarEventItem.fromMillis(startTime, ThemeColors.forCurrentTheme(), settings);
    }

    @Override
    public long getStartMillis() {
        return DateTimeUtils.getFirstDayOfCurrentMonth().getTime();
    }


    @Override
    public long addPeriods(long oldPeriod, int periods) {
        return ru.elvoro.organizer.DateTimeUtils.addMonths(oldPeriod, periods);
    }

}
