/*
 * Calendar view that puts a week fragment and an agenda fragment side by side in two panels with
 * the theme's tablet background. An intent passed to handleIntent is kept until the children are
 * first created and is then delivered to both. The selected date comes from the week fragment, and
 * its navigation text is relayed to this fragment's own listener.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;

import app.core.ThemeColors;
import app.ui.AgendaFragment;
import app.ui.WeekFragment;

import ru.elvoro.organizer.trial.R;

public class WeekAgendaFragment extends CalendarViewFragment {
    public WeekFragment weekFragment;
    public Intent pendingIntent;

    @Override
    public Date getSelectedDate() {
        // Valid only after onCreateView has set weekFragment.
        return weekFragment.getSelectedDate();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Kept because the children may not exist yet; onCreateView hands it over.
        pendingIntent = intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.week_plus_agenda, container, false);
        int color = ThemeColors.forCurrentTheme().tabletBackground;
        view.findViewById(R.id.panel1).setBackgroundResource(color);
        view.findViewById(R.id.panel2).setBackgroundResource(color);
        // Children are created only on first creation; after recreation the child fragment manager
        // restores them.
        if (savedInstanceState == null) {
            weekFragment = new WeekFragment();
            final Bundle bundle = new Bundle();
            // Argument for the week fragment, set before it is added.
            bundle.putBoolean("ru.elvoro.organizer.view.WeekFragment.IS_REVERSE_ORIENTATION", true);
            weekFragment.setArguments(bundle);
            AgendaFragment agendaFragment = new AgendaFragment();
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.week_fragment, weekFragment).replace(R.id.agenda_fragment, agendaFragment).commit();
            // Handed to both children right after the transaction, then dropped so it is delivered
            // only once.
            weekFragment.handleIntent(pendingIntent);
            agendaFragment.handleIntent(pendingIntent);
            pendingIntent = null;
        } else {
            // Looks up the restored week fragment by its container id; a pending intent is not
            // delivered in this branch.
            weekFragment = (WeekFragment) getChildFragmentManager().findFragmentById(R.id.week_fragment);
        }
        // Set on every view creation, so a restored week fragment also relays its text.
        weekFragment.setListener(new NavigationListener() {
            @Override
            public void onNavigate(String s, String s2, boolean inTweenAnimation) {
                // The animation flag is always passed as false.
                notifyListener(s, s2, false);
            }
        });
        return view;
    }

}
