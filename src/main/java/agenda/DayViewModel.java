package agenda;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.time.TimeZones;

/**
 * Represents a view over a series of sequential whole days.
 *
 */
public class DayViewModel extends CalendarGrid
{
    public static int dayCountFor(boolean isPortrait)
    {
        return isPortrait ? 4 : 2;
    }

    public static int otherDayCountFor(boolean isPortrait)
    {
        return isPortrait ? 2 : 4;
    }

    public DayViewModel(Date date, DateFormatSettings settings)
    {
        // one day in milliseconds
        super(settings.isLandscape() ? 2 : 4, settings.isLandscape() ? 4 : 2, date, 86400000L,
                settings);
    }

    @Override
    public void refresh()
    {
        super.refresh();

        formatDayLabels();
    }

    @Override
    public void markWeekends()
    {
        // Mark weekends.
        int day = getFirstDayOfWeek();
        for (CalendarDay cell : cells)
        {
            cell.isOffDay = weekendDays.contains(day);
            if (++day > 7)
            {
                day = 1;
            }
        }
    }

    public final void formatDayLabels()
    {
        for (CalendarDay cell : cells)
        {
            // The date format in long form, or as close as possible, with the day of week shortened.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM" + format.getSeparator() + " EE", format.getLocale());
            sdf.setTimeZone(TimeZones.getDefaultZone());
            cell.label = sdf.format(cell.date.getTime());
        }
    }

}
