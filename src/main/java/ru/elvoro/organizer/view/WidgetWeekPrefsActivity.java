/*
 * Widget preference screen configured for the Week view mode.
 */
package ru.elvoro.organizer.view;

public class WidgetWeekPrefsActivity extends WidgetPrefsActivity {

    public WidgetWeekPrefsActivity() {
        super(ViewMode.Week);
    }

}
