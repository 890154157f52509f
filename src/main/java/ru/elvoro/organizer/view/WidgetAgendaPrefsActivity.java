/*
 * Widget preference screen configured for the Agenda view mode.
 */
package ru.elvoro.organizer.view;

public class WidgetAgendaPrefsActivity extends WidgetPrefsActivity {
    public WidgetAgendaPrefsActivity() {
        super(ViewMode.Agenda);
    }
}
