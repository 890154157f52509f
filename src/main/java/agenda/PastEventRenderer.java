/*
 * Lays out a birthday line as an entry one step wide, starting where its date falls relative to
 * the grid start, and keeps the given colour in dayOffset.
 */
package agenda;

import java.util.Date;

import app.agenda.AgendaBirthdayLine;

public class PastEventRenderer extends AgendaLayoutItem<AgendaBirthdayLine> {
    public int dayOffset;
    public PastEventRenderer(AgendaBirthdayLine item, int columns, long start, long step, int color) {
        super(item, start);
        dayOffset = color;
        // With no item or no birthday the entry is left uninitialized; clone relies on this by
        // passing null.
        if (this.item == null) {
            return;
        }
        var repeat = item.birthday;
        if (repeat == null) {
            return;
        }
        Date birthdayDate = item.date;
        long actualDate = birthdayDate.getTime();
        double startFraction = AgendaLayoutItem.ratio(start, actualDate, step);
        double endFraction = startFraction + 1.0;


        init(columns, startFraction, endFraction, actualDate, actualDate, repeat.formatLabel(birthdayDate), color);
        updateKey();
    }

    @Override
    public AgendaLayoutItem clone() {
        var result = new PastEventRenderer(null, 0, 0, 0, 0);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void copyFrom(AgendaLayoutItem other) {
        super.copyFrom(other);
        dayOffset = ((PastEventRenderer) other).dayOffset;
    }

    public final void updateKey() {
        // itemId comes from the hash of the birthday's key, so the same birthday gives the same id
        // each time.
        sortRank = BASE_HEIGHT;
        var i = item;
        if (i != null) {
            itemId = i.birthday.getLookupKey().hashCode();
        }
    }
}
