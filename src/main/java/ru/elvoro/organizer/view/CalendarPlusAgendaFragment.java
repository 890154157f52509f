/*
 * Hosts three child fragments in one layout: a month view, an agenda list and a day agenda, on
 * themed panel backgrounds. On first creation it adds the children and hands each the start intent
 * stored by setStartIntent, then clears it. After a restore, it finds the existing month child
 * instead. The month view's title changes become this fragment's title, and the selected date is
 * taken from it.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;

import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.theme.Theme;

public class CalendarPlusAgendaFragment extends MainFragment {
    private SimpleMonthFragment monthFragment;
    private Intent setStartIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("CalendarPlusAgendaFragment.onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.calendar_plus_agenda, container, false);

        // The theme value is applied as a resource id to both panels.
        int color = Theme.getCurrent().panelBackground;
        view.findViewById(R.id.panel1).setBackgroundResource(color);
        view.findViewById(R.id.panel2).setBackgroundResource(color);
        // Only a fresh creation adds children; after a restore the fragment manager brings them
        // back itself.
        if (savedInstanceState == null) {
            monthFragment = new SimpleMonthFragment();
            AgendaFragment agendaFragment = new AgendaFragment();
            AgendaDayFragment agendaDayFragment = new AgendaDayFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.calendar_fragment, monthFragment).replace(R.id.agenda_fragment, agendaFragment).replace(R.id.agenda_day_fragment, agendaDayFragment).commit();

            // Handed over right after commit, which runs asynchronously, so each child has the
            // intent before its own view is created.
            monthFragment.setStartIntent(setStartIntent);
            agendaFragment.setStartIntent(setStartIntent);
            agendaDayFragment.setStartIntent(setStartIntent);
            // Cleared so only the first creation passes the intent on.
            setStartIntent = null;
        } else {
            // Found by container id, so the title listener below can be set again.
            monthFragment = (SimpleMonthFragment) getChildFragmentManager().findFragmentById(R.id.calendar_fragment);
        }
        monthFragment.setTitleListener(new MainFragment.TitleListener() {
            @Override
            public void onTitleChanged(String title1, String title2, boolean isForward) {
                updateTitle(title1, title2, false);
            }
        });

        return view;
    }

    @Override
    public Date getSelectedDate() {
        // Valid only after onCreateView has assigned monthFragment.
        return monthFragment.getSelectedDate();
    }

    @Override
    public void setStartIntent(Intent intent) {
        super.setStartIntent(intent);
        // Stored until onCreateView passes it to the children.
        setStartIntent = intent;
    }
}
