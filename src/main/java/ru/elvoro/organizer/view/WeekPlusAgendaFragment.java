/*
 * Combines a WeekFragment and an AgendaFragment as child fragments in a two-panel layout. The week
 * view is given the reverse-orientation flag, and its title updates are passed on as this
 * fragment's title. A start intent that arrives before the children exist is kept and handed to
 * both of them when they are first created.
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

public class WeekPlusAgendaFragment extends MainFragment {

    private WeekFragment weekFragment;
    private Intent pendingIntent;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.logFrom(this, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.week_plus_agenda, container, false);
        // Both panels take their background from the current app theme.
        final int bgResId = ru.elvoro.organizer.theme.AppTheme.getCurrent().panelBackground;
        view.findViewById(R.id.panel1).setBackgroundResource(bgResId);
        view.findViewById(R.id.panel2).setBackgroundResource(bgResId);
        // Children are created only on first creation. After recreation, the child fragment
        // manager has already restored them, so the week fragment is just looked up again.
        if (savedInstanceState == null) {
            Logger.logFrom(this, "onCreateView, savedInstanceState is null");
            weekFragment = new WeekFragment();
            final Bundle args = new Bundle();
            args.putBoolean(WeekFragment.class.getName() + ".IS_REVERSE_ORIENTATION", true);
            weekFragment.setArguments(args);

            final AgendaFragment agendaFragment = new AgendaFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.week_fragment, weekFragment)
                    .replace(R.id.agenda_fragment, agendaFragment)
                    .commit();
            // The pending intent is handed over once and then cleared, so later views do not
            // replay it.
            weekFragment.setStartIntent(pendingIntent);
            agendaFragment.setStartIntent(pendingIntent);
            pendingIntent = null;
        } else {
            weekFragment = (WeekFragment) getChildFragmentManager().findFragmentById(R.id.week_fragment);
        }
        // The title listener is set on every view creation because it is not restored with the
        // fragment. forceInvoke is always passed as false.
        weekFragment.setTitleListener(new TitleListener() {
            @Override
            public void updateTitle(final String title, final String subtitle, final boolean forceInvoke) {
                WeekPlusAgendaFragment.this.updateTitle(title, subtitle, false);
            }
        });

        return view;
    }

    /**
     * The selected date comes from the week view, so weekFragment must already be set by
     * onCreateView.
     */
    @Override
    public Date getSelectedDate() {
        return weekFragment.getSelectedDate();
    }

    @Override
    public void setStartIntent(final Intent intent) {
        super.setStartIntent(intent);
        // The intent is also kept here because the children may not exist yet when this is called.
        pendingIntent = intent;
    }
}
