/*
 * Base for agenda widgets. It links them to WidgetAgendaPrefsActivity for configuration and
 * provides collectLines, which the widget providers and the remote views factory call to turn
 * agenda items into display lines.
 */
package ru.elvoro.organizer.homescreenwidget;

import java.util.ArrayList;

import ru.elvoro.organizer.lines.LineConverter;
import ru.elvoro.organizer.lines.LineItem;
import ru.elvoro.organizer.model.agenda.AgendaHelper;
import ru.elvoro.organizer.model.agenda.AgendaItem;
import ru.elvoro.organizer.prefs.WidgetSettings;
import ru.elvoro.organizer.view.WidgetAgendaPrefsActivity;

public abstract class WidgetProviderAgendaAbstract extends WidgetProviderAbstract{
    public WidgetProviderAgendaAbstract() {
        super(WidgetAgendaPrefsActivity.class);
    }

    protected static ArrayList<LineItem> collectLines(final WidgetSettings mWidgetPrefs) {
        final AgendaHelper agendaHelper = createAgendaHelper(mWidgetPrefs);
        final int listSize = agendaHelper.getCount();
        int ai;
        // The start index is 0 when the settings ask to start from the beginning, otherwise the
        // helper's current index. Items are copied until the count or the first null item.
        // Example: count 10 and current index 4 give items 4 to 9, unless a null item ends the
        // copy sooner.
        if (mWidgetPrefs.startFromBeginning()) {
            ai = 0;
        } else {
            ai = agendaHelper.getCurrentIndex();
        }
        final ArrayList<AgendaItem> cl = new ArrayList<AgendaItem>();
        for (; ai < listSize; ai++) {
            AgendaItem item = agendaHelper.getItem(ai);
            if (item == null) break;
            cl.add(item);
        }
        final ArrayList<LineItem> lineItems = LineConverter.convert(cl);
        return lineItems;
    }

}
