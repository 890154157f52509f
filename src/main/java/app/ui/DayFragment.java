/*
 * Shows the calendar as a horizontal pager of single days backed by DayPagerAdapter. onCreateView
 * restores the saved orientation, builds date-format settings from it and the locale, and hands
 * the adapter and pager wrapper to the base class. The other methods read the current page's date
 * back through the adapter to build the title, the date text and the weekend flag.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import agenda.DateFormatSettings;
import agenda.Orientation;
import app.calendar.grid.DayPagerAdapter;
import app.time.TimeZones;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public class DayFragment extends BaseCalendarFragment<DayPagerAdapter> {

    private static final String ORIENTATION_KEY = "ru.elvoro.organizer.view.DayFragment.ORIENTATION_KEY";

    /**
     * Current fragment orientation.
     */
    private Orientation orientation = Orientation.Screen;

    private DayPagerAdapter adapter;

    @Override
    public boolean isVerticalPager() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // An unknown stored name is swallowed, leaving orientation at Screen.
        if (savedInstanceState != null && savedInstanceState.containsKey(ORIENTATION_KEY)) {
            try {
                orientation = Orientation.valueOf(savedInstanceState.getString(ORIENTATION_KEY));
            } catch (IllegalArgumentException e) {
            }
        }

        final View contentView = inflater.inflate(R.layout.fragment_day, container, false);

        final String comma = getActivity().getApplicationContext().getString(R.string.comma);

        final boolean landscape = AbstractCalendarView.isLandscape(getActivity().getApplicationContext(), orientation);
        final DateFormatSettings dateTextSettings = new DateFormatSettings(landscape, comma, Locale.getDefault());
        // Kept in a field so getCurrentDate can map the pager position back to a date.
        adapter = new DayPagerAdapter(dateTextSettings, 0);

        final PagerWrapper pager = new PagerWrapper((ViewPager) contentView.findViewById(R.id.day_hours_pager));
        setupPager(adapter, 7, pager, savedInstanceState);
        return contentView;
    }

    @Override
    public Date getCurrentDate() {
        // Returns null while no pager is set, so callers such as isNonWorkingDay must handle it.
        if (pager == null) {
            return null;
        }

        final int position = pager.getCurrentItem();
        return adapter.getDate(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ORIENTATION_KEY, orientation.toString());
    }

    /**
     * Builds text such as "Today, Monday": a relative prefix is added only when currentDate
     * equals, to the millisecond, today's value from getTodayCalendar or that value shifted by one
     * day back or forward. Any other time of day gets just the weekday name. The three targets
     * differ, so at most one prefix applies.
     */
    @Override
    public String formatDayTitle(Date currentDate) {
        String prefix = "";
        final long todayTime = DateTimeUtils.getTodayCalendar().getTimeInMillis();
        if (DateTimeUtils.addField(new Date(todayTime), Calendar.DATE, -1).getTime() == currentDate.getTime()) {
            prefix = getString(R.string.date_yesterday);
        } else if (todayTime == currentDate.getTime()) {
            prefix = getString(R.string.date_today);
        }
        if (DateTimeUtils.addField(new Date(todayTime), Calendar.DATE, 1).getTime() == currentDate.getTime()) {
            prefix = getString(R.string.date_tomorrow);
        }
        if (!prefix.equals("")) {
            prefix = prefix + getString(R.string.comma) + " ";
        }

        // Full weekday name, formatted with the default locale.
        @SuppressWarnings("SpellCheckingInspection") final DateFormat sdf = new SimpleDateFormat("EEEE");
        final String sddd = sdf.format(currentDate);
        return prefix + sddd;
    }

    @Override
    public String formatDate(Date currentDate) {
        // Day and month name, e.g. "5 March" in an English locale.
        return (new SimpleDateFormat("d MMMM")).format(currentDate);
    }

    @Override
    public boolean isNonWorkingDay() {
        Date currentDate = getCurrentDate();
        if (currentDate == null) {
            return false;
        }

        // The weekend is judged in the time zone from TimeZones, not the device default; with no
        // current date the result is false.
        final Calendar currentTime = Calendar.getInstance(TimeZones.getTimeZone());
        currentTime.setTime(currentDate);

        return DateTimeUtils.isWeekend(currentTime);
    }
}
