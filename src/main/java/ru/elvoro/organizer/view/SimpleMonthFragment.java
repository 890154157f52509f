/*
 * Shows the simple month view: it inflates its layout and hands a new SimpleMonthPagerAdapter,
 * with its vertical pager and saved state, to the GridFragment setupPager logic.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;
import ru.elvoro.organizer.view.calendar.SimpleMonthPagerAdapter;

public class SimpleMonthFragment extends GridFragment<SimpleMonthPagerAdapter> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("SimpleMonthFragment.onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_simple_month, container, false);
        // The saved state is passed through so the base class can restore the pager when the
        // fragment is recreated.
        setupPager(new SimpleMonthPagerAdapter(), 4, new PagerBinding((HoloVerticalViewPager) view.findViewById(R.id.simple_calendar_pager)), savedInstanceState);
        return view;
    }

    /**
     * Returning true tells the GridFragment base that this screen uses the drawer panel.
     */
    @Override
    protected boolean usesDrawerPanel() {
        return true;
    }
}
