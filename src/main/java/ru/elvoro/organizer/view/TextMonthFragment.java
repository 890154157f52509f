/*
 * Shows the text month view: it inflates its layout and hands a new TextMonthPagerAdapter, with
 * its vertical pager and any saved state, to the GridFragment setupPager logic.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;
import ru.elvoro.organizer.view.calendar.TextMonthPagerAdapter;

public class TextMonthFragment extends GridFragment<TextMonthPagerAdapter> {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.log("TextMonthFragment.onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_text_month, container, false);
        // The saved state is passed through so the base class can restore the pager position when
        // the fragment is recreated.
        setupPager(new TextMonthPagerAdapter(), 3, new PagerBinding((HoloVerticalViewPager) view.findViewById(R.id.text_month_pager)), savedInstanceState);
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
