/*
 * Shows the month as a vertical pager of week grids. It inflates its layout, builds date-format
 * settings for the screen orientation and default locale, and hands a WeekGridAdapter, the wrapped
 * vertical pager and the saved state to the base class's setupPager.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import agenda.DateFormatSettings;
import agenda.Orientation;
import app.calendar.grid.WeekGridAdapter;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;

public class SimpleMonthFragment extends BaseCalendarFragment<WeekGridAdapter> {

    @Override
    public boolean isVerticalPager() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_simple_month, container, false);

        // Always uses the screen orientation; this fragment keeps no orientation of its own.
        final boolean landscape = AbstractCalendarView.isLandscape(getActivity().getApplicationContext(), Orientation.Screen);
        final String comma = getActivity().getApplicationContext().getString(R.string.comma);

        final DateFormatSettings dateTextSettings = new DateFormatSettings(landscape, comma, Locale.getDefault());
        final WeekGridAdapter adapter = new WeekGridAdapter(dateTextSettings, 0);

        final PagerWrapper pager = new PagerWrapper((HoloVerticalViewPager) contentView.findViewById(R.id.simple_calendar_pager));

        setupPager(adapter, 4, pager, savedInstanceState);

        return contentView;
    }
}
