package ru.elvoro.organizer.view;

import java.util.Calendar;

/** The activity that hosts a month page; the page tells it which month it shows. */
public interface CalendarHost {
    void onMonthChanged(Calendar month);
}
