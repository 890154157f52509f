/*
 * Pairs a month calendar with a single-day agenda as two child fragments, and passes calendar
 * navigation up to this fragment's listener. Both children get the intent stored by handleIntent,
 * but only when they are first created. After a restore, the calendar child is found again by its
 * container id.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import app.ui.AgendaDayFragment;
import app.ui.SimpleMonthFragment;

import ru.elvoro.organizer.trial.R;

public class CompoundFragment extends CalendarViewFragment {

    /**
     * Last intent received; onCreateView reads it when the children are first created.
     */
    public Intent intent;
    public SimpleMonthFragment calendarFragment;

    @Override
    public void handleIntent(Intent newIntent) {
        super.handleIntent(newIntent);
        intent = newIntent;
    }

    @Override
    public Date getSelectedDate() {
        return calendarFragment.getSelectedDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View calendarAgendaFragment = inflater.inflate(R.layout.fragment_compound, container, false);

        if (savedInstanceState == null) {
            calendarFragment = new SimpleMonthFragment();
            AgendaDayFragment dayFragment = new AgendaDayFragment();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.compound_fragment_1, calendarFragment)
                    .replace(R.id.compound_fragment_2, dayFragment)
                    .commit();
            calendarFragment.handleIntent(intent);
            dayFragment.handleIntent(intent);
        } else {
            // The restored child is found by container id, and the cast assumes that container
            // still holds a SimpleMonthFragment.
            calendarFragment = (SimpleMonthFragment)getChildFragmentManager().findFragmentById(R.id.compound_fragment_1);
        }

        // Compact is forced to false when navigation is passed upward.
        calendarFragment.setListener(new NavigationListener() {
            @Override
            public void onNavigate(String action, String period, boolean compact) {
                notifyListener(action, period, false);
            }
        });
        return calendarAgendaFragment;
    }
}
