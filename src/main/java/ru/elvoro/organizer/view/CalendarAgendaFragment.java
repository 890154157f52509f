/*
 * Shows a month calendar, an agenda list and a single-day agenda as three child fragments in one
 * layout, and passes calendar navigation up to this fragment's own listener. handleIntent stores
 * the intent, and onCreateView hands it to the children it creates. After a restore from saved
 * state, only the calendar child is looked up again and no intent is delivered. getSelectedDate
 * reads from the calendar child, so it needs onCreateView to have run first.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import app.core.ThemeColors;
import app.ui.AgendaDayFragment;
import app.ui.AgendaFragment;
import app.ui.SimpleMonthFragment;

import ru.elvoro.organizer.trial.R;

public class CalendarAgendaFragment extends CalendarViewFragment {

    /**
     * Holds the intent from handleIntent until onCreateView gives it to newly created children,
     * and is then cleared.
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
        View calendarAgendaFragment = inflater.inflate(R.layout.calendar_plus_agenda, container, false);

        ThemeColors colors = ThemeColors.forCurrentTheme();
        // Both panels take the tablet background from the current theme's colors.
        calendarAgendaFragment.findViewById(R.id.panel1).setBackgroundResource(colors.tabletBackground);
        calendarAgendaFragment.findViewById(R.id.panel2).setBackgroundResource(colors.tabletBackground);

        // A null bundle means first creation, so new children are built; otherwise the child
        // manager already holds the restored ones.
        if (savedInstanceState == null) {
            calendarFragment = new SimpleMonthFragment();
            AgendaFragment agendaFragment = new AgendaFragment();
            AgendaDayFragment dayFragment = new AgendaDayFragment();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.calendar_fragment, calendarFragment)
                    .replace(R.id.agenda_fragment, agendaFragment)
                    .replace(R.id.agenda_day_fragment, dayFragment)
                    .commit();
            calendarFragment.handleIntent(intent);
            agendaFragment.handleIntent(intent);
            dayFragment.handleIntent(intent);
            // Cleared so the same intent is not handed to children again on a later view creation.
            intent = null;
        } else {
            calendarFragment = (SimpleMonthFragment)getChildFragmentManager().findFragmentById(R.id.calendar_fragment);
        }

        // Navigation from the month calendar is passed upward with compact always false, whatever
        // the calendar reported.
        calendarFragment.setListener(new NavigationListener() {
            @Override
            public void onNavigate(String action, String period, boolean compact) {
                notifyListener(action, period, false);
            }
        });
        return calendarAgendaFragment;
    }
}
