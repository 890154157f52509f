/*
 * Shows months as a vertically paged text grid. It inflates its layout, builds date formatting
 * settings, and passes a MonthGridAdapter and the wrapped pager to initPager in
 * BaseCalendarFragment. Swiping is always enabled.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import agenda.DateFormatSettings;
import agenda.Orientation;
import app.calendar.grid.MonthGridAdapter;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;

public class TextMonthFragment extends BaseCalendarFragment<MonthGridAdapter>
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_text_month, container, false);
        // Landscape comes from the current screen orientation; the comma string and the default
        // locale complete the formatting settings.
        DateFormatSettings formatSettings = new DateFormatSettings(AbstractCalendarView.isLandscape(getActivity().getApplicationContext(), Orientation.Screen), getActivity().getApplicationContext().getString(R.string.comma), Locale.getDefault());
        initPager(new MonthGridAdapter(formatSettings, 0), 3, new PagerWrapper((HoloVerticalViewPager) v.findViewById(R.id.text_month_pager)), savedInstanceState);
        return v;
    }

    @Override
    public boolean isSwipeEnabled()
    {
        return true;
    }
}
