/*
 * Callbacks AgendaList sends when a load ends or a scroll targets a date.
 */
package app.agenda;

import java.util.Calendar;

public interface AgendaListener {
    void onNotifyUnlocked(final int position);
    void onNotifyChanged(final Calendar date, final int itemIndex);
}
