/*
 * Creates and holds a day grid whose model is a DayViewModel, with the week settings taken from
 * DateTimeUtils.
 */
package agenda;

import java.util.Date;

import app.core.ThemeColors;
import ru.elvoro.organizer.DateTimeUtils;

/**
 * Represents a view over a series of sequential whole days.
 *
 */
public class DayPage extends EventGrid
{
    public static DayPage create(long day, DateFormatSettings dateFormatSettings, ThemeColors theme)
    {
        DayPage dayPage = new DayPage(new Date(day), dateFormatSettings, theme);

        // The week start, the weekend days and the first-week rule come from DateTimeUtils, not
        // from the caller.
        dayPage.setFirstDayOfWeek(DateTimeUtils.getFirstDayOfWeek());
        dayPage.setWeekMask(DateTimeUtils.getWeekendDays());
        dayPage.setMinimalDaysInFirstWeek(DateTimeUtils.getMinDaysInFirstWeek());
        return dayPage;
    }

    public DayPage(Date startDay, DateFormatSettings dateFormatSettings, ThemeColors theme)
    {
        super(new DayViewModel(startDay, dateFormatSettings), theme);
    }

    public DayViewModel getDays()
    {
        // The cast holds because the constructor hands a DayViewModel to the superclass.
        return (DayViewModel) view;
    }
}
