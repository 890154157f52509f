/*
 * Week calendar screen: it inflates the week layout and builds a WeekPagerAdapter from date format
 * settings for the chosen orientation. The adapter and a vertical pager wrapper then go to the
 * base class's initPager. The title joins a localized label with the week number, and formatDate
 * gives the week-based year that goes with it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import agenda.DateFormatSettings;
import agenda.Orientation;

import app.calendar.grid.WeekPagerAdapter;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;

public class WeekFragment extends BaseCalendarFragment<WeekPagerAdapter> {

    public static final String REVERSE_ORIENTATION_ARG = "ru.elvoro.organizer.view.WeekFragment.IS_REVERSE_ORIENTATION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class view returned here is ignored; the view inflated below is the one
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_week, container, false);
        final Bundle arguments = getArguments();
        // Missing arguments or an absent or false flag give Orientation.Screen; only a true flag
        // reverses it.
        final Orientation orientation = arguments != null && arguments.getBoolean(REVERSE_ORIENTATION_ARG, false)
                ? Orientation.ReverseScreen : Orientation.Screen;
        final boolean isLandscape = AbstractCalendarView.isLandscape(getActivity().getApplicationContext(), orientation);
        final String comma = getActivity().getApplicationContext().getString(R.string.comma);

        // The landscape decision, the localized comma and the default locale together set how the
        // adapter formats dates.
        final DateFormatSettings formatSettings = new DateFormatSettings(isLandscape, comma, Locale.getDefault());

        final WeekPagerAdapter adapter = new WeekPagerAdapter(formatSettings, 0);
        final PagerWrapper wrapper = new PagerWrapper((HoloVerticalViewPager) view.findViewById(R.id.week_pager));
        initPager(adapter, 5, wrapper, savedInstanceState);

        return view;
    }

    @Override
    public String formatTitle(@NonNull final Date date) {
        // The week number is formatted with the default locale, so digits follow the device
        // settings.
        return String.format(Locale.getDefault(), "%s %d",
                OrganizerApplication.getContext().getString(R.string.week_view),
                DateTimeUtils.getWeekOfYear(date.getTime()));
    }

    /** The year that the week's number belongs to: a week from late December can be week 1 of the next year. */
    @Override
    public String formatDate(@NonNull final Date date) {
        final Calendar week = Calendar.getInstance();
        // Week rules are set before setTime, so getWeekYear uses the app's first day of week and
        // minimal days rather than the defaults of Calendar.getInstance.
        week.setFirstDayOfWeek(DateTimeUtils.getFirstDayOfWeek());
        week.setMinimalDaysInFirstWeek(DateTimeUtils.getMinDaysInFirstWeek());
        week.setTime(date);
        return String.valueOf(week.getWeekYear());
    }
}
