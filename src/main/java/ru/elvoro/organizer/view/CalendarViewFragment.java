/*
 * Base fragment for the calendar screens. The hosting activity must implement Host and is told
 * about the fragment once the activity is created, and a NavigationListener receives top and
 * bottom title text. The selected view type survives recreation through the saved-state bundle.
 * Launch and widget intents are turned into a day in epoch milliseconds. A Calendar queued with
 * setPendingCalendar is scrolled to in the shared AgendaList on the next resume.
 */
package ru.elvoro.organizer.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import app.agenda.AgendaList;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper.ViewType;

public abstract class CalendarViewFragment extends Fragment {
    public static final String VIEW_TYPE_KEY = "ru.elvoro.organizer.view.MainFragment.VIEW_TYPE";
    public static final String WIDGET_CLICK_ACTION = "widget_click";
    public static final String OPEN_ON_DAY_EXTRA = "ru.elvoro.organizer.view.MainFragment.OPEN_ON_DAY";
    public static final String DAY_FIELD_EXTRA = "day_field";

    public NavigationListener listener;
    public Host host;
    public ViewType viewType;

    /**
     * полученное активностью событие, но еще не обработанное.<br/>
     * 1) стартовая активность<br/>
     * 2) resume
     */
    public Long pendingDay = null;
    public Calendar pendingCalendar = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement Host, so every
        // activity showing these fragments must implement it.
        host = (Host) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach has set host, so host is non-null here.
        host.attach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(VIEW_TYPE_KEY)) {
                // valueOf needs the stored string to be an exact ViewType constant name, as
                // written by onSaveInstanceState; any other string throws
                // IllegalArgumentException.
                viewType = ViewType.valueOf(savedInstanceState.getString(VIEW_TYPE_KEY));
            }
        }
        // Resets the listener's top and bottom text to blank, without animation, each time a view
        // is created.
        notifyListener("                                       ", "                                       ", false);
        // No view here; subclasses call super and then inflate their own layout.
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (pendingCalendar != null) {
            showDay(pendingCalendar);
            // Cleared after use so the same day is not scrolled to again on later resumes.
            pendingCalendar = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewType != null) {
            outState.putString(VIEW_TYPE_KEY, viewType.toString());
        }
    }

    public void notifyListener(String topText, String bottomText, boolean inTweenAnimation) {
        if (listener != null) {
            listener.onNavigate(topText, bottomText, inTweenAnimation);
        }
    }

    public Date getSelectedDate() {
        // Default for subclasses that track no selection.
        return null;
    }

    public static Long getDayFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Widget clicks and open-on-day requests carry the day as a long extra; if it is missing,
        // the time of DateTimeUtils.getTodayCalendar() is returned.
        if (WIDGET_CLICK_ACTION.equals(intent.getAction()) || OPEN_ON_DAY_EXTRA.equals(intent.getAction())) {
            return intent.getLongExtra(DAY_FIELD_EXTRA, DateTimeUtils.getTodayCalendar().getTimeInMillis());
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            Context ctx = OrganizerApplication.getContext();
            // Accepts only a content URI from the com.android.calendar provider whose resolved
            // type is time/epoch.
            if ("time/epoch".equals(ctx.getContentResolver().getType(data)) && "content".equals(data.getScheme()) && "com.android.calendar".equals(data.getHost())) {
                try {
                    //ToDo понять, какое время выбрать 00:00 или текущее
                    long id = ContentUris.parseId(intent.getData());
                    id = DateTimeUtils.startOfDay(new Date(id)).getTime();
                    return id;
                } catch (NumberFormatException e) {

                }
            }
        }
        // Reached for other actions, non-matching URIs or an unparsable trailing segment; null
        // means no day was requested.
        return null;
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public void handleIntent(Intent intent) {
        // Only records the day; nothing is shown until something reads pendingDay.
        pendingDay = getDayFromIntent(intent);
    }

    public void onShowDay() {
    }


    public void showDay(Calendar d) {
        AgendaList agendaList = AgendaList.instance;
        // Subclass hook, called before AgendaList.instance scrolls to d.
        onShowDay();
        agendaList.scrollTo(d);
    }

    public void setPendingCalendar(Calendar pendingCalendar) {
        this.pendingCalendar = pendingCalendar;
    }

    public interface NavigationListener {
        void onNavigate(String topText, String bottomText, boolean inTweenAnimation);
    }

    public interface Host {
        void attach(CalendarViewFragment fragment);
    }
}
