/*
 * Widget preference screen configured for the Calendar view mode.
 */
package ru.elvoro.organizer.view;

public class WidgetCalendarPrefsActivity extends WidgetPrefsActivity {
    public WidgetCalendarPrefsActivity() {
        super(ViewMode.Calendar);
    }
}
