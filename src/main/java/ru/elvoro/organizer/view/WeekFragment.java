/*
 * Shows a week grid in a vertical pager and formats its subtitle as the week label plus the
 * week-of-year number. The pager layout depends on whether the screen counts as landscape for the
 * orientation given in the fragment arguments.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.LayoutInflater;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.Orientation;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;
import ru.elvoro.organizer.view.calendar.WeekPagerAdapter;

public class WeekFragment extends GridFragment<WeekPagerAdapter> {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();
        // The argument key is the class name plus a suffix, the same key WeekPlusAgendaFragment
        // writes. Without arguments, or without the flag, the normal screen orientation is used.
        final Orientation orientation = args != null
                && args.getBoolean(WeekFragment.class.getName() + ".IS_REVERSE_ORIENTATION", false)
                ? Orientation.ReverseScreen
                : Orientation.Screen;
        final View view = inflater.inflate(R.layout.fragment_week, container, false);
        // The adapter gets whether the screen counts as landscape for that orientation, so a
        // reversed orientation can switch the layout.
        final WeekPagerAdapter adapter = new WeekPagerAdapter(OrganizerView.isLandscape(getActivity().getApplicationContext(), orientation));
        setupPager(adapter, 5, new PagerBinding((HoloVerticalViewPager) view.findViewById(R.id.week_pager)), savedInstanceState);
        return view;
    }

    @Override
    protected String formatSubtitle(final Date date) {
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.setMinimalDaysInFirstWeek(DateUtils.getMinimalDaysInFirstWeek());
        return String.format("%s %s", OrganizerApplication.getContext().getString(R.string.view_mode_week), calendar.get(Calendar.WEEK_OF_YEAR));
    }
}
